/*
 * Forwards each HTTP GET over JMS and writes back the JSON text of the reply. doGet picks a
 * Transformer by the operation parameter and passes it a session and the queue named by class name
 * plus operation, such as com.ah.nms.json.Report.data. ResponseTransformer sends the request
 * message with a temporary reply queue and waits for the answer.
 */
package com.ah.common.async;

import com.ah.common.async.impl.Messages;

import java.io.IOException;
import java.util.Set;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public abstract class ServLet extends HttpServlet
{
	// request parameters that the servlet itself reads
	static public final Set<String> PARAMETERs = Set.of("operation");

	protected abstract Transformer transformer(String operation);

	@Override
	protected void doGet(HttpServletRequest req,HttpServletResponse resp) throws ServletException,IOException{
		String operation = req.getParameter("operation");
		// With no operation the request goes to the data queue, which Messages.serve listens on.
		if(operation == null){
			operation = "data";
		}
		String answer;
		// Closing the session also closes the producer that the transform opened on it.
		try(Session session = Messages.session()){
			answer = transformer(operation).transform(req,session,session.createQueue(getClass().getName() + "." + operation));
		}catch(Exception e){
			throw new ServletException(e);
		}
		// Null means no reply came within the wait, and it is sent as 504.
		if(answer == null){
			resp.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT);
			return;
		}
		resp.setContentType("application/json");
		resp.getWriter().write(answer);
	}

	public interface Transformer
	{
		// the answer to write, or null when none came in time
		String transform(ServletRequest req,Session session,Destination queue) throws Exception;
	}

	static public abstract class ResponseTransformer implements Transformer
	{
		protected abstract Message unmarshal(ServletRequest req,Session session) throws Exception;

		public String transform(ServletRequest req,Session session,Destination queue) throws Exception{
			Message msg = unmarshal(req,session);
			// A message that already has a result code skips the round trip; for example, code 5
			// gives {"result":5}.
			if(msg.propertyExists("result")){
				return new JSONObject().put("result",msg.getByteProperty("result")).toString();
			}
			TemporaryQueue replyTo = session.createTemporaryQueue();
			msg.setJMSReplyTo(replyTo);
			Message reply;
			try(MessageConsumer consumer = session.createConsumer(replyTo)){
				session.createProducer(queue).send(msg);
				// receive returns null after 60 seconds without a reply.
				reply = consumer.receive(60000);
			}
			replyTo.delete();
			if(reply == null){
				return null;
			}
			String exception = reply.getStringProperty("exception");
			if(exception != null){
				return new JSONObject().put("exception",exception).toString();
			}
			return ((TextMessage)reply).getText();
		}
	}
}
