package com.ah.nms.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ah.nms.Main;

import java.io.InputStream;
import java.net.URL;

import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReportTest
{
	static String base;

	@BeforeClass
	static public void start() throws Exception{
		base = "http://localhost:" + ((ServerConnector)Main.start(0).getConnectors()[0]).getLocalPort() + "/report?";
	}

	static String get(String query) throws Exception{
		try(InputStream in = new URL(base + query).openStream()){
			return new String(in.readAllBytes());
		}
	}

	static void assertRows(String expected,String answer){
		assertTrue(answer,new JSONArray(expected).similar(new JSONArray(answer)));
	}

	@Test
	public void reportDataOverHttp() throws Exception{
		assertRows("[{producerId:'0019770002',bytes:2500},{producerId:'0019770003',bytes:1700},{producerId:'0019770001',bytes:1500}]",
			get("axis=traffic&fields=producerId,sum(bytes)%20as%20bytes&groupBy=producerId&sk=bytes&sd=desc&axis-parameter.period=3600"));
	}

	@Test
	public void answersAtOnceWithoutAxisParameterOrAxis() throws Exception{
		assertEquals("{\"result\":5}",get("axis=traffic&fields=producerId"));
		assertTrue(new JSONObject(get("axis=none&axis-parameter.period=3600")).has("exception"));
	}
}
