package com.ah.common.util.network;

public class ServLet
{
	// the value of a request parameter given as in ServletRequest.getParameterMap()
	static public String parameter(String[] values){
		// Only the first value counts; later values of a repeated parameter are ignored.
		return values[0];
	}
}
