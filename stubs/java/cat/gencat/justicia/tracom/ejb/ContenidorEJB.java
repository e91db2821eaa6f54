package cat.gencat.justicia.tracom.ejb;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;

import cat.aoc.eNotum.ServeiEnotum;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the application server and its JMS server: deploys the bean on TRA-LEXNET,
 * sends it the message OPERACIO [nom=valor ...] [fitxer] and ends when the queue is empty
 */
public class ContenidorEJB {

	public static void main(String[] args) throws Exception {
		final MDBTraLexnetEJBBean bean = new MDBTraLexnetEJBBean();
		// Passes a null context, whereas an EJB container hands the bean its MessageDrivenContext
		// before ejbCreate, so here the bean has no context to use.
		bean.setMessageDrivenContext(null);
		bean.ejbCreate();
		final HttpServer enotum = ServeiEnotum.iniciar(System.getProperty("enotum.url", ResourceBundle.getBundle("tracom").getString("enotum.url")));
		final Connection connexio = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false&jms.trustAllPackages=true").createConnection();
		connexio.start();

		final Session sessio = connexio.createSession(false, Session.AUTO_ACKNOWLEDGE);
		final ActiveMQQueue cua = new ActiveMQQueue("TRA-LEXNET");
		// One bean instance listens on one session, so messages reach it one at a time, whereas an
		// EJB container may pool several instances and deliver concurrently.
		sessio.createConsumer(cua).setMessageListener(bean);

		final Session enviament = connexio.createSession(false, Session.AUTO_ACKNOWLEDGE);
		int finalPropietats = args.length;
		Message missatge = enviament.createTextMessage("");
		final File fitxer = new File(args[args.length - 1]);
		if (args.length > 1 && fitxer.isFile()) {
			finalPropietats--;
			if (fitxer.getName().endsWith(".properties")) {
				final Properties dadesColegi = new Properties();
				try (Reader entrada = Files.newBufferedReader(fitxer.toPath())) {
					dadesColegi.load(entrada);
				}
				missatge = enviament.createObjectMessage(new HashMap<Object, Object>(dadesColegi));
			} else {
				missatge = enviament.createTextMessage(Files.readString(fitxer.toPath()));
			}
		}
		missatge.setStringProperty("OPERACIO", args[0]);
		for (int i = 1; i < finalPropietats; i++) {
			final String[] propietat = args[i].split("=", 2);
			missatge.setStringProperty(propietat[0], propietat[1]);
		}
		enviament.createProducer(cua).send(missatge);

		final BrokerService broker = BrokerRegistry.getInstance().lookup("localhost");
		while (broker.getDestination(cua).getDestinationStatistics().getMessages().getCount() > 0) {
			Thread.sleep(500);
		}
		bean.ejbRemove();
		connexio.close();
		enotum.stop(0);
	}
}
