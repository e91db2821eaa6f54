/*
 * Deploys the bean once, as a container would, against an in-memory H2 database, temporary
 * Documentum and TEMIS2 folders and a local eNotum HTTP server. Tests drive it with ActiveMQ
 * messages built by the missatge helpers. Each test seeds tables, sends messages, then checks
 * rows, copied files or the captured log. The delivery count set on a message decides whether the
 * bean processes it or only raises the attempts alert.
 */
package cat.gencat.justicia.tracom.ejb;

import static org.junit.Assert.*;

import java.io.Serializable;
import java.io.StringWriter;
import java.nio.file.*;
import java.util.*;

import javax.jms.*;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.*;
import org.apache.log4j.*;
import org.junit.*;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import cat.aoc.eNotum.ServeiEnotum;
import cat.gencat.justicia.common.util.JusticiaSystemException;

import com.sun.net.httpserver.HttpServer;

/**
 * Proves del bean, desplegat com ho fa el contenidor
 */
public class MDBTraLexnetEJBBeanTest {

	/**
	 * Only the first SolicitudRetorn takes the id given to format; the second always targets
	 * notification 2.
	 */
	private static final String LEXNET = "<CeeNotificacioRetorn xmlns=\"http://cee.justicia.gencat.cat/model/xmlbeans\">"
			+ "<SolicitudRetorn><idNotificacio>%d</idNotificacio><estat>ACCEPTADA</estat></SolicitudRetorn>"
			+ "<SolicitudRetorn><idNotificacio>2</idNotificacio><estat>REBUTJADA</estat></SolicitudRetorn></CeeNotificacioRetorn>";

	private static final String SSE = "<xml-fragment><idPeticio>%d</idPeticio><estat>SIGNADA</estat></xml-fragment>";

	private static final Map<String, String> COLEGI = Map.of("nom", "Col·legi", "email", "colegi@example.cat");

	/**
	 * Collects everything logged through the root logger, which is added as an appender during
	 * deployment.
	 */
	private static final StringWriter LOG = new StringWriter();

	/**
	 * Snapshot of the log taken right after ejbCreate, before any test clears the buffer.
	 */
	private static String arrencada;

	private static MDBTraLexnetEJBBean bean;

	private static JdbcTemplate bd;

	private static HttpServer enotum;

	private static Path gdo;

	private static Path temis2;

	@BeforeClass
	public static void desplegar() throws Exception {
		// Port 0 lets the system pick a free port. The real port is then written into enotum.url
		// before the bean is created.
		enotum = ServeiEnotum.iniciar("http://localhost:0/enotum");
		System.setProperty("enotum.url", "http://localhost:" + enotum.getAddress().getPort() + "/enotum");
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so this
		// class's own JdbcTemplate sees the bean's tables.
		System.setProperty("bd.url", "jdbc:h2:mem:tracom;DB_CLOSE_DELAY=-1");
		gdo = Files.createTempDirectory("gdo");
		temis2 = Files.createTempDirectory("temis2");
		System.setProperty("gdo.arrel", gdo.toString());
		System.setProperty("temis2.arrel", temis2.toString());
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), LOG));
		bean = new MDBTraLexnetEJBBean();
		bean.setMessageDrivenContext(null);
		bean.ejbCreate();
		arrencada = LOG.toString();
		bd = new JdbcTemplate(new DriverManagerDataSource(System.getProperty("bd.url")));
	}

	@Before
	public void buidar() {
		// TEMIS2_NOTIFICACIO is not cleared here, which is why recuperacioTemis2 seeds it with
		// MERGE rather than INSERT.
		bd.execute("DELETE FROM NOTIFICACIO; DELETE FROM PETICIO_SIGNATURA; DELETE FROM ENOTUM; DELETE FROM REMESA_PROCEDIMENT");
		// Emptied so that log checks see only the current test's output.
		LOG.getBuffer().setLength(0);
	}

	/**
	 * A String body gives a text message and anything else an object message. lliuraments is the
	 * delivery count, so 4 sets a redelivery counter of 3. propietats are read as name and value
	 * pairs.
	 */
	private static ActiveMQMessage missatge(String operacio, Serializable cos, int lliuraments, String... propietats) throws JMSException {
		final ActiveMQMessage missatge;
		if (cos instanceof String) {
			missatge = new ActiveMQTextMessage();
			((ActiveMQTextMessage) missatge).setText((String) cos);
		} else {
			missatge = new ActiveMQObjectMessage();
			((ActiveMQObjectMessage) missatge).setObject(cos);
		}
		missatge.setStringProperty("OPERACIO", operacio);
		missatge.setRedeliveryCounter(lliuraments - 1);
		for (int i = 0; i < propietats.length; i += 2) {
			missatge.setStringProperty(propietats[i], propietats[i + 1]);
		}
		return missatge;
	}

	private static ActiveMQMessage enotum(String idEnotum, int lliuraments, Map<String, String> dadesColegi) throws JMSException {
		// Copied into a HashMap so the map can be passed as a Serializable body.
		return missatge("ENVIA_ENOTUM_ASINCRON", new HashMap<String, String>(dadesColegi), lliuraments, "idNotificacio", "1", "idEnotum", idEnotum, "codiUsuari", "u1", "codiIdioma", "ca");
	}

	private static List<String> columna(String sql) {
		return bd.queryForList(sql, String.class);
	}

	private static List<String> estats(String taula) {
		return columna("SELECT ESTAT FROM " + taula + " ORDER BY ID");
	}

	/**
	 * Each file's content is its own path, so a copy's content shows which file it came from.
	 */
	private static void escriure(Path fitxer) throws Exception {
		Files.createDirectories(fitxer.getParent());
		Files.writeString(fitxer, fitxer.toString());
	}

	private static void assertCopiat(Path original, Path copia) throws Exception {
		assertEquals(original.toString(), Files.readString(copia));
	}

	@Test
	public void arrencada() {
		assertTrue(arrencada.contains("versio.modul=1.0"));
		assertFalse(arrencada.contains("Exception"));
	}

	@Test
	public void diagnostics() throws Exception {
		// An unknown OPERACIO and a bytes message are expected to be logged, not thrown.
		bean.onMessage(missatge("XYZ", "", 1));
		bean.onMessage(new ActiveMQBytesMessage());
		assertTrue(LOG.toString().contains("OPERACIO DESCONEGUDA: XYZ"));
		assertTrue(LOG.toString().contains("Message rebut de tipus desconegut"));
		assertThrows(RuntimeException.class, () -> bean.onMessage(missatge("PROVES_ALBA_ERROR", "", 1)));
	}

	@Test
	public void lexnet() throws Exception {
		bd.update("INSERT INTO NOTIFICACIO (ID, ESTAT) VALUES (1, 'NOVA'), (2, 'NOVA')");
		bean.onMessage(missatge("NOTIFICACIO_LEXNET", String.format(LEXNET, 1), 1));
		assertEquals(List.of("ACCEPTADA", "REBUTJADA"), estats("NOTIFICACIO"));
	}

	@Test
	public void lexnetErrors() throws Exception {
		bd.update("INSERT INTO NOTIFICACIO (ID, ESTAT) VALUES (1, 'NOVA'), (2, 'NOVA')");
		// Four deliveries exceed the limit, so neither notification changes and only the alert is
		// logged.
		bean.onMessage(missatge("NOTIFICACIO_LEXNET", String.format(LEXNET, 1), 4));
		assertEquals(List.of("NOVA", "NOVA"), estats("NOTIFICACIO"));
		assertTrue(LOG.toString().contains("ALERTA: intents superats"));
		// Three deliveries are still processed. Id 99 matches no row and its failure is logged,
		// yet notification 2 is updated, so each SolicitudRetorn is handled on its own.
		bean.onMessage(missatge("NOTIFICACIO_LEXNET", String.format(LEXNET, 99), 3));
		assertEquals(List.of("NOVA", "REBUTJADA"), estats("NOTIFICACIO"));
		assertTrue(LOG.toString().contains("Cap fila per [ACCEPTADA, 99]"));
	}

	@Test
	public void reenviamentLexnet() throws Exception {
		try (Connection connexio = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false").createConnection()) {
			connexio.start();
			final Session sessio = connexio.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The consumer exists before the resend, so the message is delivered to it. receive
			// waits up to five seconds.
			final MessageConsumer consumidor = sessio.createConsumer(sessio.createQueue("TRA-LEXNET"));
			assertTrue(bean.requiredReenviarNotificacioLEXNETCaiguda("<notificacio/>"));
			final TextMessage rebut = (TextMessage) consumidor.receive(5000);
			assertEquals("NOTIFICACIO_LEXNET", rebut.getStringProperty("OPERACIO"));
			assertEquals("<notificacio/>", rebut.getText());
		}
	}

	@Test
	public void carpetes() throws Exception {
		escriure(gdo.resolve("entrada/a.pdf"));
		escriure(gdo.resolve("entrada/b.pdf"));
		bean.onMessage(missatge("INCORPORACIO_SAFATA_ENTRADA", "", 1, "idProcediment", "10", "codiUsuari", "u1"));
		assertTrue(Files.isDirectory(gdo.resolve("10")));
		// Annexes are split on ';'. a.pdf is copied twice and the second copy replaces the first.
		bean.onMessage(missatge("CANVI_PROCEDIMENT", "", 1, "idProcediment", "11", "codiUsuari", "u1", "idDocumentOriginal", "entrada/a.pdf", "idAnnexosOriginals", "entrada/b.pdf;entrada/a.pdf"));
		assertCopiat(gdo.resolve("entrada/a.pdf"), gdo.resolve("11/a.pdf"));
		assertCopiat(gdo.resolve("entrada/b.pdf"), gdo.resolve("11/b.pdf"));
	}

	@Test
	public void carpetesErrors() throws Exception {
		// A source document that does not exist makes the copy throw out of onMessage.
		assertThrows(JusticiaSystemException.class, () -> bean.onMessage(missatge("CANVI_PROCEDIMENT", "", 1, "idProcediment", "12", "codiUsuari", "u1", "idDocumentOriginal", "entrada/cap.pdf")));
		bean.onMessage(missatge("INCORPORACIO_SAFATA_ENTRADA", "", 4, "idProcediment", "13", "codiUsuari", "u1"));
		assertFalse(Files.exists(gdo.resolve("13")));
		// The alert logs the whole message, which includes its properties.
		assertTrue(LOG.toString().contains("idProcediment=13"));
	}

	@Test
	public void recuperacioTemis2() throws Exception {
		// Only procedure 100 gets files and a notification. Procedure 101 therefore gets its
		// folder but no documents or notifications, which explains the second expected row below.
		bd.update("INSERT INTO REMESA_PROCEDIMENT (ID_REMESA, ID_PROCEDIMENT_TRA, ID_PROCE_TRAMITACIO) VALUES (7, 100, 200), (7, 101, 201)");
		bd.update("MERGE INTO TEMIS2_NOTIFICACIO VALUES (1, 100, 'Citació', 'NOVA')");
		escriure(temis2.resolve("100/d1.pdf"));
		bean.onMessage(missatge("RECUPERACIO_INDIVIDUAL_TEMIS2", "", 1, "idRemesa", "7"));
		assertCopiat(temis2.resolve("100/d1.pdf"), gdo.resolve("200/d1.pdf"));
		assertEquals(List.of("Citació"), columna("SELECT TEXT FROM NOTIFICACIO WHERE ID_PROCEDIMENT = 200"));
		assertEquals(List.of("TRUE TRUE TRUE", "TRUE FALSE FALSE"), columna("SELECT CARPETA || ' ' || DOCUMENTS || ' ' || NOTIFICACIONS FROM REMESA_PROCEDIMENT ORDER BY ID_PROCEDIMENT_TRA"));
	}

	@Test
	public void signatura() throws Exception {
		bd.update("INSERT INTO PETICIO_SIGNATURA VALUES (5, 'PENDENT'), (6, 'PENDENT')");
		bean.onMessage(missatge("sseJmsPeticioTractada", String.format(SSE, 5), 1));
		assertEquals(List.of("SIGNADA", "PENDENT"), estats("PETICIO_SIGNATURA"));
	}

	@Test
	public void signaturaPerduda() throws Exception {
		bd.update("INSERT INTO PETICIO_SIGNATURA VALUES (5, 'PENDENT')");
		// An unknown request id throws out of onMessage, while a row that is over its attempts is
		// marked PERDUDA.
		assertThrows(JusticiaSystemException.class, () -> bean.onMessage(missatge("sseJmsPeticioTractada", String.format(SSE, 9), 1)));
		bean.onMessage(missatge("sseJmsPeticioTractada", String.format(SSE, 5), 4));
		assertEquals(List.of("PERDUDA"), estats("PETICIO_SIGNATURA"));
	}

	@Test
	public void enviamentEnotum() throws Exception {
		bd.update("INSERT INTO NOTIFICACIO (ID, TEXT) VALUES (1, 'Citació')");
		bd.update("INSERT INTO ENOTUM (ID, ID_NOTIFICACIO, ESTAT) VALUES (7, 1, 'PENDENT')");
		bean.onMessage(enotum("7", 1, COLEGI));
		final List<String> enviada = columna("SELECT ESTAT || ' ' || ID_ENOTUM FROM ENOTUM");
		// The server numbers accepted requests from 1 after each start, and no earlier request
		// here is accepted.
		assertEquals(List.of("ENVIADA 1"), enviada);
		// The row is no longer PENDENT, so the second message must leave it unchanged.
		bean.onMessage(enotum("7", 1, COLEGI));
		assertEquals(enviada, columna("SELECT ESTAT || ' ' || ID_ENOTUM FROM ENOTUM"));
	}

	@Test
	public void enviamentEnotumErrors() throws Exception {
		bd.update("INSERT INTO NOTIFICACIO (ID, TEXT) VALUES (1, 'Citació')");
		bd.update("INSERT INTO ENOTUM (ID, ID_NOTIFICACIO, ESTAT) VALUES (8, 1, 'PENDENT'), (9, 1, 'PENDENT'), (10, 1, 'PENDENT')");
		// Without an email the server answers 0002, which is stored as REBUTJADA.
		bean.onMessage(enotum("8", 1, Map.of("nom", "Col·legi")));
		bean.onMessage(enotum("9", 4, COLEGI));
		// With the server stopped, the send fails. The row must still be stored as PENDENT with
		// the ConnectException text, and onMessage must throw.
		enotum.stop(0);
		try {
			assertThrows(JusticiaSystemException.class, () -> bean.onMessage(enotum("10", 1, COLEGI)));
		} finally {
			// Restarted on the same URL so later tests still reach a server.
			enotum = ServeiEnotum.iniciar(System.getProperty("enotum.url"));
		}
		// CONCAT_WS skips a null ERROR, so an INTENTS_SUPERATS row shows its state alone.
		final List<String> enviaments = columna("SELECT CONCAT_WS(' ', ESTAT, ERROR) FROM ENOTUM ORDER BY ID");
		assertTrue(enviaments.get(0).startsWith("REBUTJADA 0002"));
		assertEquals("INTENTS_SUPERATS", enviaments.get(1));
		assertTrue(enviaments.get(2).matches("PENDENT .*ConnectException.*"));
	}
}
