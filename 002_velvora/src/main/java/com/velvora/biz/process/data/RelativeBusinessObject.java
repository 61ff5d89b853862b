package com.velvora.biz.process.data;

/**
 * The business data a process step works on (业务数据, BO type). Only named as a parameter type of
 * ProcessAssistor; no member is used.
 */
public class RelativeBusinessObject {
}
