/*
 * Starts the Report worker before Jetty, so its queue already has a listener when requests arrive.
 * Port 0 picks a free port. main takes the port system property, default 8080, and blocks until
 * the server stops.
 */
package com.ah.nms;

import com.ah.common.async.impl.Messages;
import com.ah.nms.json.Report;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class Main
{
	// the report worker, and Jetty with Report at /report
	static public Server start(int port) throws Exception{
		Messages.serve(Report.class);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(Report.class,"/report");
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		return server;
	}

	static public void main(String[] args) throws Exception{
		start(Integer.getInteger("port",8080)).join();
	}
}
