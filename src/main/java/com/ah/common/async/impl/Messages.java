/*
 * Shares one JMS connection across the process and runs a class as a worker on its data queue.
 * session() opens the connection lazily and gives each caller a new session. serve finds the
 * class's static CONTEXT and public static request(Object, Response.Handler) by reflection. For
 * each text message it unmarshals the XML, calls request, and sends what the handler receives to
 * the message's reply-to queue.
 */
package com.ah.common.async.impl;

import com.ah.common.async.Response;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

public class Messages
{
	// how a servlet's worker unmarshals the messages it is sent
	public interface Context
	{
		JAXBContext marshal();
	}

	private static final Logger logger = Logger.getLogger(Messages.class);
	private static Connection connection;

	static public synchronized Session session() throws JMSException{
		if(connection == null){
			// The broker URL comes from the broker system property; otherwise an in-process broker
			// is used that keeps nothing on disk.
			connection = new ActiveMQConnectionFactory(System.getProperty("broker","vm://localhost?broker.persistent=false")).createConnection();
			connection.start();
		}
		return connection.createSession(false,Session.AUTO_ACKNOWLEDGE);
	}

	// runs servlet.request on each message sent to <servlet>.data and replies with its response
	static public void serve(Class<?> servlet) throws Exception{
		Field field = servlet.getDeclaredField("CONTEXT");
		field.setAccessible(true);
		JAXBContext context = ((Context)field.get(null)).marshal();
		Method request = servlet.getMethod("request",Object.class,Response.Handler.class);
		Session session = session();
		session.createConsumer(session.createQueue(servlet.getName() + ".data")).setMessageListener(message -> {
			try(MessageProducer producer = session.createProducer(message.getJMSReplyTo())){
				Response.Handler responder = response -> {
					// String.valueOf turns null data into the text null; an exception goes in the
					// property that ResponseTransformer checks.
					TextMessage reply = session.createTextMessage(String.valueOf(response.data));
					if(response.exception != null){
						reply.setStringProperty("exception",response.exception);
					}
					producer.send(reply);
				};
				try{
					request.invoke(null,context.createUnmarshaller().unmarshal(new StringReader(((TextMessage)message).getText())),responder);
				}catch(Exception e){
					Response failure = new Response(null);
					// A failure in unmarshalling or in request is still answered, unwrapped from
					// InvocationTargetException so that its own cause is named.
					failure.exception = String.valueOf(e instanceof InvocationTargetException ? e.getCause() : e);
					responder.responded(failure);
				}
			}catch(Exception e){
				logger.error(e,e);
			}
		});
	}
}
