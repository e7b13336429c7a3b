package com.ah.nms.json;

// one condition of a report query: <field> <operator> <value>
public class FilterParams
{
	public String field;
	public String operator;
	public String value;

	/**
	 * No-argument constructor for JAXB unmarshalling.
	 */
	FilterParams(){
	}

	public FilterParams(String field,String operator,String value){
		this.field = field;
		this.operator = operator;
		this.value = value;
	}
}
