// Stand-in for the device service, the server that commands the network devices, which this machine lacks:
// it answers each message sent to com.ah.nms.json.Report.result with a JSON object of the message's properties.
import com.ah.common.async.impl.Messages;
import com.ah.nms.Main;
import com.ah.nms.json.Report;

import java.util.Collections;

import javax.jms.MessageProducer;
import javax.jms.Session;

import org.json.JSONObject;

public class Devices
{
	static public void serve() throws Exception{
		Session session = Messages.session();
		session.createConsumer(session.createQueue(Report.class.getName() + ".result")).setMessageListener(message -> {
			try(MessageProducer producer = session.createProducer(message.getJMSReplyTo())){
				JSONObject properties = new JSONObject();
				for(Object name : Collections.list(message.getPropertyNames())){
					properties.put((String)name,message.getObjectProperty((String)name));
				}
				producer.send(session.createTextMessage(properties.toString()));
			}catch(Exception e){
				throw new IllegalStateException(e);
			}
		});
	}

	static public void main(String[] args) throws Exception{
		serve();
		Main.main(args);
	}
}
