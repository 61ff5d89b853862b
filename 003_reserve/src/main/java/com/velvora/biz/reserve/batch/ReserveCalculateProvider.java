package com.velvora.biz.reserve.batch;

import com.velvora.are.dpx.recordset.DefaultDataSourceProvider;

/**
 * 计提计算数据获取类，该类型为所有计提计算提供数据
 */
public class ReserveCalculateProvider extends DefaultDataSourceProvider {

	
}
