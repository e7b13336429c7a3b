/*
 * Marshals an object to XML with the given JAXB context and wraps the text in a JMS text message,
 * the form that Messages.serve unmarshals on the worker side.
 */
package com.ah.common.util.network;

import java.io.StringWriter;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class MessageService
{
	static public TextMessage createTextMessage(JAXBContext context,Session session,Object data) throws JMSException,JAXBException{
		StringWriter xml = new StringWriter();
		context.createMarshaller().marshal(data,xml);
		return session.createTextMessage(xml.toString());
	}
}
