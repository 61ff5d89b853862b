package com.velvora.biz.process;

/**
 * @ClassName ExtendProcessService
 */
public interface ExtendProcessService 
	extends Context{

	/**
	 * 扩展例子 方法
	 * @return
	 */
	public String sampleExtendMethod();

}
