/*
 * Adapter giving the context a sample extension method that only returns null.
 */
package com.velvora.biz.process;

public class ExtendProcessServiceAdapter 
	extends DefaultContext
	implements ExtendProcessService{

	public String sampleExtendMethod() {
		return null;
	}

}
