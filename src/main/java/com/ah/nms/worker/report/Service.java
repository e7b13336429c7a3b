package com.ah.nms.worker.report;

import java.util.Map;

public class Service
{
	// axis name to the earn (field), earnValue and earnLevel of a monitor
	static public final Map<String, Map<String, ?>> perfMap = Map.of();

	static private final Map<String, Class<? extends Axis>> AXISES = Map.of("traffic",TableAxis.class);

	static public Map<String, Class<? extends Axis>> getAXISES(){
		return AXISES;
	}

	static public byte levelOfAXES(String axis){
		return (Byte)perfMap.get(axis).get("earnLevel");
	}
}
