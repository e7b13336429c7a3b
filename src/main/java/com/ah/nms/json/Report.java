/*
 * Serves report requests. Servlet parameters become JMS messages through the DATA or RESULT
 * transformer, picked by operation name. request() answers a report Data by creating the axis
 * class registered for its axis and turning the rows into a JSON array string. The static
 * requestQueue, shared by beginRequest and endRequest, lets requests from one domain run at a
 * time, keyed by the request id before its last underscore, and drops entries after an hour.
 * endRequest runs in a finally block only after beginRequest has granted the request.
 */
package com.ah.nms.json;

import com.ah.common.async.Response;
import com.ah.common.async.ServLet;
import com.ah.common.async.impl.Messages;
import com.ah.common.util.StringX;
import com.ah.common.util.network.MessageService;
import com.ah.nms.service.report.Data;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.Service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.servlet.ServletRequest;
import javax.xml.bind.JAXBContext;

import org.apache.log4j.Logger;
import org.json.JSONArray;

public class Report extends ServLet
{
	@Override
	protected Transformer transformer(String operation)
	{
		// Only the operation "result" maps to RESULT; every other operation name, including
		// unknown ones, falls through to DATA.
		switch(operation){
			case "result":
				return RESULT;
	        default:
	        }
		return DATA;
	}
	
	/**
	 * Callers get exactly one responded() call: a busy response when the slot is refused,
	 * otherwise whatever the axis returned, possibly null.
	 */
	static public void request(Object data,Response.Handler responder) throws Exception{
		Data request = (Data)data;
		logger.info(request.getAxis());
		
		// reject the request directly while the system is busy with another request domain
		if(!beginRequest(request)){
			Response busy = new Response(new ArrayList());
			busy.exception = "system.is.busy";
			responder.responded(busy);
			logger.info("[requestId=" + request.getRequestId() + ", axis="+ request.getAxis()+"] is not permitted for system busying now");
			return;
		}
		
		// The busy path returns before this try, so endRequest never runs for a refused request
		// and cannot remove the entry of the domain that holds the slot.
		try{
			// The axis name is looked up in the registry and a fresh instance is created per
			// request, so axis objects keep no state between calls.
			Class axisClazz = Service.getAXISES().get(request.getAxis());
			Axis axis = (Axis)axisClazz.newInstance();
			Response response = axis.respond(request);
	        if(response != null){
	        	// A null data list is replaced by an empty list so the serialization below always
	        	// yields a string, never null.
	        	if(response.data == null) {
	        		response.data = new ArrayList();
	        	} else {
	        		logger.info(response.data);
	        	}
				String ret = "[]";
                // Data that is not a non-empty List stays "[]"; for example a list of two maps
                // becomes a two-element JSON array, while a Map value alone is not serialized.
                if (response.data != null && (response.data instanceof List<?>) && ((List<?>)response.data).size() > 0){
                    ret = new JSONArray((List<?>) response.data).toString();
                }
                // A list holding one empty object is also reported as an empty array.
                if("[{}]".equals(ret)){
                	ret = "[]";
                }
	        	response.data = ret;
	        }
	        responder.responded(response);
		}finally{
			// release the slot taken by beginRequest
			endRequest(request);
		}
	}
	
    // Logger
    protected static final Logger logger      = Logger.getLogger(Report.class);
    private static final Transformer DATA = new ResponseTransformer(){
        protected Message unmarshal(ServletRequest req,Session session)
            throws Exception {
            Data data = new Data();
            // perfMap is first looked up from the raw "axis" parameter so the range cases below
            // can use it even if they are visited before the axis entry in the parameter map.
            Map<String, Object> 	perfMap = Service.perfMap.get(req.getParameter("axis"));
            boolean noAxisParameters = true;
        	for(Map.Entry<String,String[]> nvp : req.getParameterMap().entrySet()){
        		final String key = nvp.getKey();
        		// Names in PARAMETERs are skipped and never reach Data.
        		if(PARAMETERs.contains(key)){
        			continue;
        		}
                final String value = com.ah.common.util.network.ServLet.parameter(nvp.getValue());
                switch(key){
	                case "axis":
	                	data.setAxis(value);
	                	if(perfMap == null) {
	                		perfMap = Service.perfMap.get(value);
	                	}
	                	// axis has been defined with earn level or not, if not, default level is 0
	                	if(perfMap != null && perfMap.get("earnLevel") != null) {
	                		data.setLevel(Service.levelOfAXES(value));
	                	}else{
	                		data.setLevel((byte) 0);
	                	}
	                	break;
	                case "fields":
	                	data.setFields(value);
	                	break;
	                case "groupBy":
	                	data.setGroupBy(value);
	                	break;
	                case "range":
	                	data.setRange(value);
	                	break;
	                case "resume":
	                	data.setResume(value);
	                	break;
	                case "filters":
	                	data.setFilters(value);
	                	break;
	                case "sk":
	                	data.setSort(value);
	                	break;
	                case "si":
	                	data.setSi(value);
	                	break;
	                case "sd":
	                	data.setSd(value);
	                	break;
	                case "range.deviceId":
	                	// if talking about a monitor of level 6(device), only response to its monitored device
	                	if(perfMap != null && perfMap.get("earnLevel") != null) {
	                		if("producerId".equals(perfMap.get("earn"))) {
	                			data.addFilter(new FilterParams("producerId", "=", value));
	                		}else{
		                		data.addFilter(new FilterParams(perfMap.get("earn").toString(), "=", perfMap.get("earnValue")+""));
	                		}
	                	}
	                	data.addRangeParameters("deviceId", value);
	                	break;
	                case "range.hiveId":
	                	// if talking about a planning net mode of level 5(group), only response to its monitored group
	                	if(perfMap != null && perfMap.get("earnLevel") != null) {
	                		data.addFilter(new FilterParams(perfMap.get("earn").toString(), "=", perfMap.get("earnValue")+""));
	                	}
	                	data.addRangeParameters("hiveId", value);
	                	break;
	                case "range.vhmId":
	                	// if talking about a monitor of level 6(device), only response to its monitored vhm
	                	if(perfMap != null && perfMap.get("earnLevel") != null) {
	                		if("producerId".equals(perfMap.get("earn"))) {
	                			data.addFilter(new FilterParams("producerId", "=", value));
	                		}else{
		                		data.addFilter(new FilterParams(perfMap.get("earn").toString(), "=", perfMap.get("earnValue")+""));
	                		}
	                	}
	                	data.addRangeParameters("vhmId", value);
	                	break;
	                default:
	                	// The prefix "axis-parameter." is 15 characters, so "axis-parameter.top"
	                	// adds axis parameter "top".
	                	if (key.startsWith("axis-parameter.")){
	                		final String parameter = key.substring(15);
	                		data.addAxisParameters(parameter,value);
	                		noAxisParameters = false;
	                		break;
	                	}
	                	// "range." is 6 characters; deviceId, hiveId and vhmId never get here
	                	// because their cases above catch them first.
	                	if (key.startsWith("range.")){
	                		final String parameter = key.substring(6);
	                		data.addRangeParameters(parameter,value);
	                		break;
	                	}
                }
        	}
            // Without at least one axis-parameter.* entry no Data message is built and a result
            // code 5 message is returned instead.
            if(noAxisParameters) {
            	return Response.result(session,(byte) 5);
            }
            return MessageService.createTextMessage(Data.contextJAXB(),session,data);
        }
    };
    private static final Transformer RESULT = new ResponseTransformer(){
        protected Message unmarshal(ServletRequest req,Session session)
            throws JMSException {
            final String NetworkDeviceMAC  = req.getParameter("NetworkDeviceMAC");
            if(null == NetworkDeviceMAC){
                // Missing NetworkDeviceMAC gives result code 2 and missing port gives code 3; the
                // MAC is checked first.
                return Response.result(session,(byte) 2);
            }
            final String port = req.getParameter("port");
            if(null == port){
                return Response.result(session,(byte) 3);
            }
            Message msg = session.createMessage();
            // Long.decode accepts decimal or "0x"-prefixed hex, and Byte.parseByte accepts only
            // -128 to 127; malformed values throw NumberFormatException out of unmarshal.
            msg.setLongProperty("NetworkDeviceMAC",Long.decode(NetworkDeviceMAC));
            msg.setByteProperty("port",Byte.parseByte(port));

            String include = req.getParameter("include");
            // include is set only when its first character is an uppercase 'T', so "True" sets it
            // but "true" does not; otherwise the property is left unset.
            if(!StringX.empty(include) && 'T' == include.charAt(0)){
                msg.setBooleanProperty("include",true);
            }

            return msg;
        }};

    /**
     * CONTEXT marshal implementation
     */
    private static final Messages.Context CONTEXT = new Messages.Context(){
        public JAXBContext marshal(){
            return Data.contextJAXB();
        }
    };
    
	/**
	 * Maps a domain to the widgets running in it. Compound reads and writes go through the
	 * synchronized static methods; the synchronized map alone does not make them atomic.
	 */
	static Map<String, List<WidgetTime>> requestQueue = Collections.synchronizedMap(new HashMap<>());
	/**
	 * One hour in milliseconds (3,600,000); a widget entry older than this counts as expired.
	 */
	final static long KEEP_MAX_TIME = 60 * 60 * 1000;
	
	// requestId is "<domain>_<widget>"; only one domain may hold running requests at a time
	static synchronized boolean beginRequest(Data request){
		String requestId = request.getRequestId();
    	if(requestId==null || requestId.trim().length()==0){
    		return true;
    	}
    	
		// The widget part keeps the underscore: "dash7_w3" yields domain "dash7" and widget "_w3".
		// An id with no underscore, or only a leading one, is used whole as both keys.
		final int index = requestId.lastIndexOf('_');
		String widgetId = requestId;
		if (index > 0) {
			widgetId = requestId.substring(index);
			requestId = requestId.substring(0, index);
		}
		
		// Only the requesting domain is purged here, so expired entries of another domain still
		// block until that domain is requested again.
		cleanWidgetExpired(requestId);
		
		int count = requestQueue.size();
		if(count==0){
			// grant all
			List<WidgetTime> widgets = new ArrayList<>();
			widgets.add(new WidgetTime(widgetId));
			requestQueue.put(requestId, widgets);
			return true;
		}else if(count == 1){
			if(!requestQueue.containsKey(requestId)){
				// reject if top is not the same domain
	    		return false;
	    	}
			List<WidgetTime> widgets = requestQueue.get(requestId);
			boolean expired = false;
			WidgetTime block = null;
			for(WidgetTime wt : widgets){
				if(!widgetId.equals(wt.getWidgetId())){
	    			continue;
	    		}
				if(KEEP_MAX_TIME < System.currentTimeMillis()-wt.getTime()){
	    			expired = true;
	    			block = wt;
		    		break;
	    		}
	    		return false;
			}
			if(expired){
				// An expired entry for the same widget is replaced by a fresh one with the current
				// time.
				widgets.remove(block);
			}
			widgets.add(new WidgetTime(widgetId));
			return true;
		}else{
    		return false;
    	}
    }   
    static synchronized void endRequest(Data request){
    	String requestId = request.getRequestId();
    	if(requestId==null || requestId.trim().length()==0){
    		return;
    	}
    	
    	if(requestQueue.isEmpty()){
			return;
		}
		
		final int index = requestId.lastIndexOf('_');
		String widgetId = requestId;
		if (index > 0) {
			widgetId = requestId.substring(index);
			requestId = requestId.substring(0, index);
		}
		
		if(!requestQueue.containsKey(requestId)){
			return;
    	}
		List<WidgetTime> widgets = requestQueue.get(requestId);
		WidgetTime oldOne = null;
		// Only the first entry with a matching widget id is removed, and removing the last entry
		// frees the domain for others.
		for(WidgetTime wt : widgets){
			if(!widgetId.equals(wt.getWidgetId())){
    			continue;
    		}
			oldOne = wt;
			break;
		}
		if(oldOne!=null){
			widgets.remove(oldOne);
		}
		
		if(widgets.isEmpty()){
			requestQueue.remove(requestId);
		}
   }

	/**
	 * Called from beginRequest while it holds the class lock; it removes every entry of this
	 * domain older than KEEP_MAX_TIME and drops the domain once its list is empty.
	 */
	static void cleanWidgetExpired(String requestId){
		if(requestQueue.isEmpty()){
			return;
		}
		if(!requestQueue.containsKey(requestId)){
			return;
		}
		List<WidgetTime> widgets = requestQueue.get(requestId);
		List<WidgetTime> expiredWidgets = new ArrayList<>();
		for(WidgetTime wt : widgets){
			if(KEEP_MAX_TIME >= System.currentTimeMillis()-wt.getTime()){
	    		continue;
    		}
			expiredWidgets.add(wt);
		}
		if(!expiredWidgets.isEmpty()){
			widgets.removeAll(expiredWidgets);
		}
		if(widgets.isEmpty()){
			requestQueue.remove(requestId);
		}
	}

	/**
	 * Records a widget id with its creation time in milliseconds.
	 */
	static class WidgetTime{
		String widgetId;
		long time;
		
		public WidgetTime(String _widgetId){
			this.widgetId = _widgetId;
			this.time = System.currentTimeMillis();
		}
		
		public String getWidgetId() {
			return widgetId;
		}
		public void setWidgetId(String widgetId) {
			this.widgetId = widgetId;
		}
		public long getTime() {
			return time;
		}
		public void setTime(long time) {
			this.time = time;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (time ^ (time >>> 32));
			result = prime * result + ((widgetId == null) ? 0 : widgetId.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			WidgetTime other = (WidgetTime) obj;
			if (time != other.time)
				return false;
			if (widgetId == null) {
				if (other.widgetId != null)
					return false;
			} else if (!widgetId.equals(other.widgetId))
				return false;
			return true;
		}
	}
}
