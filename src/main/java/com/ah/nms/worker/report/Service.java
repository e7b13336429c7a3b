/*
 * Static lookup tables for report axes: which Axis class serves each axis name, and the monitor
 * settings of the device and hive axes.
 */
package com.ah.nms.worker.report;

import java.util.HashMap;
import java.util.Map;

public class Service
{
	// axis name to the earn (field), earnValue and earnLevel of a monitor
	static public final Map<String, Map<String, Object>> perfMap = new HashMap<>(Map.of(
		"device",Map.of("earn","producerId","earnLevel",(byte) 6),
		"hive",Map.of("earn","hiveId","earnValue",2,"earnLevel",(byte) 5)));

	static private final Map<String, Class<? extends Axis>> AXISES = Map.of("traffic",TableAxis.class,"device",TableAxis.class,"hive",TableAxis.class);

	static public Map<String, Class<? extends Axis>> getAXISES(){
		return AXISES;
	}

	/**
	 * Returns 6 for device and 5 for hive; an axis with no perfMap entry, such as traffic, throws
	 * NullPointerException.
	 */
	static public byte levelOfAXES(String axis){
		return (Byte)perfMap.get(axis).get("earnLevel");
	}
}
