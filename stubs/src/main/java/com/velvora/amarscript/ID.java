package com.velvora.amarscript;

/**
 * Stand-in for the script engine's lexical token: kind (Name), sub-type (Attribute: arity word
 * for operators, value type for operands), source text (Content), value text and priority (Order).
 * Not an Any.
 */
public class ID {
	public String Name;
	public String Content;
	public String Attribute;
	public String Value;
	public int Order;

	public ID(String name, String content, String attribute, String value, int order) {
		Name = name;
		Content = content;
		Attribute = attribute;
		Value = value;
		Order = order;
	}
}
