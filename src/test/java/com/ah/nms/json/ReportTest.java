/*
 * Tests the whole path: Devices and Main.start on a free port, then HTTP GETs to /report checked
 * as JSON, and direct calls into Report's request method and its slot gate.
 */
package com.ah.nms.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ah.common.async.Response;
import com.ah.nms.Main;
import com.ah.nms.service.report.Data;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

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
		// Devices is in the default package, so it loads by its simple name; it answers
		// Report.result with the message's properties as JSON.
		Class.forName("Devices").getMethod("serve").invoke(null);
		base = "http://localhost:" + ((ServerConnector)Main.start(0).getConnectors()[0]).getLocalPort() + "/report?";
	}

	static String get(String query) throws Exception{
		// An error status such as 504 makes openStream throw, which fails the test.
		try(InputStream in = new URL(base + query).openStream()){
			return new String(in.readAllBytes());
		}
	}

	static void assertRows(String expected,String answer){
		// similar compares the arrays element by element, so row order counts.
		assertTrue(answer,new JSONArray(expected).similar(new JSONArray(answer)));
	}

	@Test
	public void reportDataOverHttp() throws Exception{
		// Bytes summed per producer, in descending order: 2500, 1700, 1500.
		assertRows("[{producerId:'0019770002',bytes:2500},{producerId:'0019770003',bytes:1700},{producerId:'0019770001',bytes:1500}]",
			get("axis=traffic&fields=producerId,sum(bytes)%20as%20bytes&groupBy=producerId&sk=bytes&sd=desc&axis-parameter.period=3600"));
	}

	@Test
	public void answersAtOnceWithoutAxisParameterOrAxis() throws Exception{
		// Without an axis-parameter the answer comes at once as result code 5; an unknown axis
		// returns an exception.
		assertEquals("{\"result\":5}",get("axis=traffic&fields=producerId"));
		assertTrue(new JSONObject(get("axis=none&axis-parameter.period=3600")).has("exception"));
	}

	@Test
	public void portResultFromDeviceService() throws Exception{
		// MAC 0x0019770001 arrives as 427229185 and include=T arrives as true; without include,
		// the property is absent.
		String answer = get("operation=result&NetworkDeviceMAC=0x0019770001&port=2&include=T");
		assertTrue(answer,new JSONObject("{NetworkDeviceMAC:427229185,port:2,include:true}").similar(new JSONObject(answer)));
		assertFalse(new JSONObject(get("operation=result&NetworkDeviceMAC=0x0019770001&port=2")).has("include"));
	}

	@Test
	public void resultCodesWithoutMacOrPort() throws Exception{
		// A missing MAC gives code 2, and a missing port gives code 3.
		assertEquals("{\"result\":2}",get("operation=result&port=2"));
		assertEquals("{\"result\":3}",get("operation=result&NetworkDeviceMAC=0x0019770001"));
	}

	@Test
	public void monitorScopingByEarn() throws Exception{
		String rows = "&fields=producerId,port&sk=port&axis-parameter.period=3600";
		String device = "[{producerId:'0019770001',port:1},{producerId:'0019770001',port:2}]";
		// Parameter order does not change the rows. On the hive axis, range.hiveId=1 and
		// range.deviceId=0019770001 both give the ports of 0019770003.
		assertRows(device,get("range.deviceId=0019770001&axis=device" + rows));
		assertRows(device,get("axis=device&range.deviceId=0019770001" + rows));
		String hive = "[{producerId:'0019770003',port:1},{producerId:'0019770003',port:2}]";
		assertRows(hive,get("range.hiveId=1&axis=hive" + rows));
		assertRows(hive,get("axis=hive&range.deviceId=0019770001" + rows));
	}

	static Data data(String requestId){
		Data data = new Data();
		data.setAxis("traffic");
		data.setFields("count(*) as n");
		data.setRequestId(requestId);
		return data;
	}

	@Test
	public void requestAnswersRowsAndReleasesItsSlot() throws Exception{
		Response[] answer = new Response[1];
		// The answer is read right after request returns, so the handler must already have run.
		Report.request(data("d1_w1"),response -> answer[0] = response);
		assertEquals("[{\"n\":5}]",answer[0].data);
		assertNull(answer[0].exception);
		assertTrue(Report.requestQueue.isEmpty());
	}

	@Test
	public void slotGate() throws Exception{
		assertTrue(Report.beginRequest(data("d1_w1")));
		assertTrue(Report.beginRequest(data("d1_w2")));
		// Two ids in d1 hold slots together, and a held id is refused a second time; d2 is then
		// answered busy with an empty list.
		assertFalse(Report.beginRequest(data("d1_w1")));
		Response[] answer = new Response[1];
		Report.request(data("d2_w1"),response -> answer[0] = response);
		assertEquals("system.is.busy",answer[0].exception);
		assertEquals(List.of(),answer[0].data);
		// a slot older than an hour is dropped when its domain asks again
		Report.requestQueue.get("d1").get(0).setTime(System.currentTimeMillis() - Report.KEEP_MAX_TIME - 1);
		assertTrue(Report.beginRequest(data("d1_w1")));
		// requestQueue is static, so it is cleared to keep these slots out of other tests.
		Report.requestQueue.clear();
	}
}
