package cat.gencat.justicia.jms.impl;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

import cat.gencat.justicia.jms.EJCATQueueSender;
import cat.gencat.justicia.jms.JMSParameters;

/**
 * Stand-in for the maker's JMS library: sends over the ActiveMQ broker of this JVM instead of WebLogic
 */
public class WeblogicQueueSender implements EJCATQueueSender {

	public boolean sendJmsMessage(String cua, String operacio, String text, JMSParameters parametres) {
		for (int intent = 1; intent <= parametres.getReintents(); intent++) {
			try (Connection connexio = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false").createConnection()) {
				final Session sessio = connexio.createSession(false, Session.AUTO_ACKNOWLEDGE);
				final TextMessage missatge = sessio.createTextMessage(text);
				missatge.setStringProperty("OPERACIO", operacio);
				sessio.createProducer(sessio.createQueue(cua)).send(missatge);
				return true;
			} catch (final JMSException e) {
				Logger.getLogger(this.getClass()).error("Intent " + intent + " d'enviament a " + cua + ": " + e);
			}
		}
		return false;
	}
}
