package com.velvora.biz.process.data;

/**
 * One past task of a process (处理活动历史). Only named as the element type of
 * ProcessAssistor.getProcessHistory/getPartProcessHistory; no member is used.
 */
public class HistoryTaskObject {
}
