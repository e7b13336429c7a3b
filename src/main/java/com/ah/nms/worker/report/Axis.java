package com.ah.nms.worker.report;

import com.ah.common.async.Response;
import com.ah.nms.service.report.Data;

// a report axis: computes the rows of one kind of report
public abstract class Axis
{
	/**
	 * Response.data is sent to the servlet as its String.valueOf text.
	 */
	public abstract Response respond(Data data) throws Exception;
}
