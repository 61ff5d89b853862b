/*
 * Handles single-item impairment records. accept takes only records whose CALCULATEFLAG equals
 * RESERVE_SINGLE. calculate stores the calculateSingleReserve result in RESERVESUM and, when
 * autoSingle2Comp allows it, turns records with a result of zero or less into RESERVE_COMP.
 */
package com.velvora.biz.reserve.batch;

import com.velvora.are.ARE;
import com.velvora.are.dpx.recordset.Field;
import com.velvora.are.dpx.recordset.Record;
import com.velvora.are.dpx.recordset.RecordSetException;
import com.velvora.biz.reserve.business.ReserveConstants;

/**
 * 单项计提减值准备的计算处理器
 */
public class SingleCalculateHandler extends ReserveCalculateHandler {
	public SingleCalculateHandler() {
		super();
	}

	public boolean accept(Record r) {
		boolean isAccept = false;
		// 只处理计算标志为20的记录
		Field f_CalculateFlag = r.getField("CALCULATEFLAG");
		if (!f_CalculateFlag.isNull() && ReserveConstants.RESERVE_SINGLE.equals(f_CalculateFlag.getString())) {
			isAccept = true;
		}
		return isAccept;
	}

	protected void calculate(Record r) throws RecordSetException {
			double result = 0;
			result = RCUnitForPage.calculateSingleReserve(r,isWithRate());
			Field f_ReserveSum = r.getField("RESERVESUM");
			f_ReserveSum.setValue(result);
			// 配置是否减值为0的贷款转为组合认定
			String autoSingle2Comp = ARE.getProperty("autoSingle2Comp");
			// An unset property counts as "true". Any other value, even "TRUE", keeps zero-result
			// records as single.
			if (autoSingle2Comp == null) {
				autoSingle2Comp = "true";
			}
			if (autoSingle2Comp.equals("true")) {
				if(result<=0.0){
					Field f_CalculateFlag = r.getField("CALCULATEFLAG");
					f_CalculateFlag.setValue(ReserveConstants.RESERVE_COMP);
				}
			}
	}

}
