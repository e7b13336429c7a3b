package com.ah.common.async;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * The worker sends data as message text; a non-null exception goes in an "exception" property,
 * which replaces that text.
 */
public class Response
{
	public Object data;
	public String exception;

	public Response(Object data){
		this.data = data;
	}

	// a message that carries a result code is answered at once as {"result":N}
	static public Message result(Session session,byte code) throws JMSException{
		Message msg = session.createMessage();
		// ResponseTransformer checks for this property name and never sends such a message to the
		// queue.
		msg.setByteProperty("result",code);
		return msg;
	}

	public interface Handler
	{
		void responded(Response response) throws Exception;
	}
}
