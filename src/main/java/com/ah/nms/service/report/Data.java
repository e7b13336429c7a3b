/*
 * JAXB field access marshals each private field directly, so values with only a setter, such as
 * level, range or filters, still travel in the XML. contextJAXB builds one JAXBContext for the
 * class and shares it.
 */
package com.ah.nms.service.report;

import com.ah.nms.json.FilterParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

// a report request, as the servlet sends it to the report worker
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Data
{
	private String requestId;
	private String axis;
	private byte level;
	private String fields;
	private String groupBy;
	private String range;
	private String resume;
	private String filters;
	private String sort;
	private String si;
	private String sd;
	/**
	 * Filters keep the order they are added in; TableAxis binds their values to the query's
	 * parameters in that same order.
	 */
	private List<FilterParams> filterParams = new ArrayList<>();
	/**
	 * In either map, a repeated name replaces the earlier value.
	 */
	private Map<String, String> rangeParameters = new HashMap<>();
	private Map<String, String> axisParameters = new HashMap<>();

	private static JAXBContext context;

	/**
	 * Synchronized so that the context is built once, on first use; a JAXBException is rethrown
	 * unchecked as IllegalStateException.
	 */
	static public synchronized JAXBContext contextJAXB(){
		if(context == null){
			try{
				context = JAXBContext.newInstance(Data.class);
			}catch(JAXBException e){
				throw new IllegalStateException(e);
			}
		}
		return context;
	}

	public String getRequestId() {
		return requestId;
	}
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	public String getAxis() {
		return axis;
	}
	public void setAxis(String axis) {
		this.axis = axis;
	}
	public void setLevel(byte level) {
		this.level = level;
	}
	public String getFields() {
		return fields;
	}
	public void setFields(String fields) {
		this.fields = fields;
	}
	public String getGroupBy() {
		return groupBy;
	}
	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
	}
	public void setRange(String range) {
		this.range = range;
	}
	public void setResume(String resume) {
		this.resume = resume;
	}
	public void setFilters(String filters) {
		this.filters = filters;
	}
	public String getSort() {
		return sort;
	}
	public void setSort(String sort) {
		this.sort = sort;
	}
	public void setSi(String si) {
		this.si = si;
	}
	public String getSd() {
		return sd;
	}
	public void setSd(String sd) {
		this.sd = sd;
	}
	/**
	 * Returns the field itself, so changes made through the list show in this request.
	 */
	public List<FilterParams> getFilterParams() {
		return filterParams;
	}
	/**
	 * Appends, so adding the same filter twice adds a second condition to the query.
	 */
	public void addFilter(FilterParams filter) {
		filterParams.add(filter);
	}
	/**
	 * Range and axis parameters have no getter here; they reach the worker only through the
	 * marshalled fields.
	 */
	public void addRangeParameters(String name,String value) {
		rangeParameters.put(name,value);
	}
	public void addAxisParameters(String name,String value) {
		axisParameters.put(name,value);
	}
}
