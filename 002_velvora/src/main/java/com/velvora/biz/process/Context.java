package com.velvora.biz.process;

import java.util.Set;

/**
 * @ClassName Context
 */
public interface Context {
	/**
	 * These are fixed key names, so code that reads the context and code that writes it must use
	 * the same key.
	 */
	public static String CONTEXTNAME_SQLCA = "Sqlca";
	public static String CONTEXTNAME_TRANSACTION = "LocalTransaction";
	
	public String getName();
	
	/**
	 * 从缓存中获得指定对象
	 * @param objectName 对象在上下文中的key值
	 * @return Object 上下文对象
	 */
	public Object get(String objectName);
	
	/**
	 * 缓存中是否存在指定的对象
	 * @param objectName 对象在上下文中的key值
	 * @return true-包含，false-不包含
	 */
	public boolean has(String objectName);
	
	/**
	 * 新增上下文对象
	 * <br>
	 * 在上下文中若存在同名的对象，将覆盖原有对象值
	 * @param objectName 对象在上下文中的key值
	 * @param contextObject 上下文对象
	 * @return
	 * @throws Exception
	 */
	public Object set(String objectName,Object contextObject) throws Exception;
	
	/**
	 * 获得上下文所有对象的key值
	 * @return key set
	 */
	public Set<String> keys();
}
