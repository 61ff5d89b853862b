/*
 * Abstract base that joins the map-backed context to ProcessService.
 */
package com.velvora.biz.process;

public abstract class AbstractProcessService 
	extends ExtendProcessServiceAdapter 
	implements ProcessService{

}
