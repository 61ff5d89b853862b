/*
 * Template for batch calculation handlers. The record set calls handleRecord for each record,
 * which runs calculate only when accept returns true; start and end do nothing. withRate is false
 * by default, is set from outside, and is read by subclasses to decide whether to apply the
 * exchange rate.
 */
package com.velvora.biz.reserve.batch;

import com.velvora.are.ARE;
import com.velvora.are.dpx.recordset.Handler;
import com.velvora.are.dpx.recordset.Record;
import com.velvora.are.dpx.recordset.RecordSet;
import com.velvora.are.dpx.recordset.RecordSetException;
import com.velvora.are.log.Log;

/**
 * 计提批量中计算使用的Handler的基类，该计算Handler继承于RecordSet中的Handler。
 * 子类需要实现accept和calculate抽象方法。
 * Handler可以实现对RecordSet的操作,在分拆计算过程中,需要根据Record中的某些字段值进行转换,故继承Handler
 * 功能设置扩展点：accept方法需要判断是否处理该点，
 * calculate方法进行处理。处理包括规则和数据查询的处理。
 */
public abstract class ReserveCalculateHandler implements Handler {

	/**
	 * 日志对象类
	 */
	protected Log logger = ARE.getLog();
	
	/**
	 * 是否带入汇率计算
	 */
	protected boolean withRate = false;
	
	/**
	 * 判断该点是否处理
	 */
	public abstract boolean accept(Record record);
	
	/**
	 * 计算
	 */
	protected abstract void calculate(Record record)throws RecordSetException;
	
	
	public void end(RecordSet recordset) throws RecordSetException {

	}

	
	
	public void handleRecord(RecordSet recordset, Record record)
			throws RecordSetException {
		// Records that fail accept are passed over without any change.
		if(accept(record)){
			calculate(record);
		}else{
			return;
		}
	}

	
	
	public void start(RecordSet recordset) throws RecordSetException {

	}

	public boolean isWithRate() {
		return withRate;
	}

	public void setWithRate(boolean withRate) {
		this.withRate = withRate;
	}
	
	
}
