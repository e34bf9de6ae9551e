/*
 * Mutable holder of a number, name, id, rule and unknown value; the constructor and clear() both
 * reset it through set().
 */
package com.fenvidex.phone2crm.structure;

public class NumberRuleInfo {
	public String  number = "";
	public String  name   = "";
	public long    id     = -1;
	public int	   rule   = -10;
	public int	   unknown  = 0;

	
	public NumberRuleInfo() {
		clear();
	}

	/**
	 * Matches the field initializers.
	 */
	public void clear() {
		set(-1, "", "", -10, 0);
	}
	
	public void set(long id_, String number_, String name_, int rule_, int unknown_) {
		number = number_;
		name = name_;
		id = id_;
		rule = rule_;
		unknown = unknown_;
	}
}
