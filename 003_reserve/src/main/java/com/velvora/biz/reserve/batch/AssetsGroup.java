/*
 * Contract for turning one loan record into its provision amount, called once per record by
 * CompCalculateHandler.
 */
package com.velvora.biz.reserve.batch;

import com.velvora.are.dpx.recordset.Record;
import com.velvora.are.dpx.recordset.RecordSetException;

/**
 * 按照客户类型分别计算企业业务和个人业务的计提金额
 * 
 */
public interface AssetsGroup {

	public double assetsGroupSplit(Record record)throws RecordSetException;
	
}
