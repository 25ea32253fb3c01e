/*
 * Supplies the JMS connection factory and topic that the queued dispatcher sends through, resolved
 * once by JNDI lookup when the class is first initialised and shared by all instances.
 */
package es.brilezo.jee.ejb.request;

import javax.jms.ConnectionFactory;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultEntityListener extends QueuedEntityListener {
	private static final Logger log = LoggerFactory.getLogger(DefaultEntityListener.class);
	private static ConnectionFactory connectionFactory;
	private static Topic topic;

	static {
		// A failed lookup is logged and rethrown unchecked, which makes class initialisation fail,
		// so no instance can be created.
		try {
			Context ctx = new InitialContext();
			connectionFactory = (ConnectionFactory) ctx.lookup("jms/ConnectionFactory");
			topic = (Topic) ctx.lookup("jms/Topic");
		} catch (NamingException e) {
			log.error("Exception caught", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public Topic getTopic() {
		return topic;
	}

	@Override	
	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}
}
