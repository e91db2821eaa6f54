package cat.gencat.justicia.jms;

/**
 * Stand-in for the maker's JMS library: sends a text message with its OPERACIO to a queue
 */
public interface EJCATQueueSender {

	boolean sendJmsMessage(String cua, String operacio, String text, JMSParameters parametres);
}
