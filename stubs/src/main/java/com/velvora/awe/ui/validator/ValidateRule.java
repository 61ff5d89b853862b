package com.velvora.awe.ui.validator;

/**
 * Stand-in for the platform's form-validation rule: a plain bean (it is saved inside documents).
 * type is one of Require, Regular, Length (function = maximum length), Range (min/max), Compare
 * (equal to the request field named by compareto); other types always pass.
 */
public class ValidateRule {
	private String name, type, errmsg, controlto, regular, function, compareto, min, max, sortno;
	private String[] params;

	public String getName() { return name; }
	public void setName(String v) { name = v; }
	public String getType() { return type; }
	public void setType(String v) { type = v; }
	public String getErrmsg() { return errmsg; }
	public void setErrmsg(String v) { errmsg = v; }
	public String getControlto() { return controlto; }
	public void setControlto(String v) { controlto = v; }
	public String getRegular() { return regular; }
	public void setRegular(String v) { regular = v; }
	public String getFunction() { return function; }
	public void setFunction(String v) { function = v; }
	public String getCompareto() { return compareto; }
	public void setCompareto(String v) { compareto = v; }
	public String getMin() { return min; }
	public void setMin(String v) { min = v; }
	public String getMax() { return max; }
	public void setMax(String v) { max = v; }
	public String getSortno() { return sortno; }
	public void setSortno(String v) { sortno = v; }
	public String[] getParams() { return params; }
	public void setParams(String[] v) { params = v; }
}
