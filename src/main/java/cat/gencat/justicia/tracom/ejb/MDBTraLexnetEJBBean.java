/*
 * Receives JMS messages and, from each message's string property OPERACIO, hands it to one of
 * several private handlers that read message properties or an XML body and call business objects
 * taken from a Spring bean factory. setMessageDrivenContext sets the locator and key that the
 * inherited Spring ejbCreate uses to load that factory, and onEjbCreate then looks up the business
 * objects, so onMessage depends on that order. Each handler reads the JMS delivery count and asks
 * a business object whether the retry limit is exceeded; if so it alerts or marks instead of
 * processing. Failures are wrapped in JusticiaSystemException and rethrown out of onMessage. A
 * separate public method puts an XML text back on a queue after a pause.
 */
package cat.gencat.justicia.tracom.ejb;

import cat.aoc.eNotum.ErrorType;
import cat.aoc.eNotum.RespostaCrearNotificacioDocument;
import cat.gencat.justicia.cee.model.xmlbeans.CeeNotificacioRetornDocument;
import cat.gencat.justicia.common.util.JusticiaSystemException;
import cat.gencat.justicia.jms.EJCATQueueSender;
import cat.gencat.justicia.jms.JMSParameters;
import cat.gencat.justicia.jms.impl.WeblogicQueueSender;
import cat.gencat.justicia.sse.model.xmlbeans.SseJmsPeticioTractada;
import cat.gencat.justicia.tracom.EnviamentsEnotumBO;
import cat.gencat.justicia.tracom.GestioCarpetesGDOBO;
import cat.gencat.justicia.tracom.GestioLexnetBO;
import cat.gencat.justicia.tracom.MigracioIndividualBO;
import cat.gencat.justicia.tracom.SignaturaBO;
import cat.gencat.justicia.tracom.util.UtilsTRACOM;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import net.opentrends.openframe.services.configuration.springframework.beans.factory.config.HostPropertyPlaceholderConfigurer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.access.BeanFactoryLocator;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;
import org.springframework.ejb.support.AbstractJmsMessageDrivenBean;

/**
 * Bean implementation class for Enterprise Bean: MDBTraLexnetEJB
 */
public class MDBTraLexnetEJBBean extends AbstractJmsMessageDrivenBean implements MessageDrivenBean, MessageListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Business objects for each operation, set once in onEjbCreate and only read afterwards.
	 */
	private GestioLexnetBO gestioLexnetBO;

	private GestioCarpetesGDOBO gestioCarpetesGDOBO;

	private MigracioIndividualBO migracioIndividualBO;

	private SignaturaBO signaturaBO;

	private EnviamentsEnotumBO enviamentsEnotumBO;

	/**
	 * Expected values of the OPERACIO property that onMessage compares against.
	 */
	final private static String NOTIFICACIO_LEXNET = "NOTIFICACIO_LEXNET";

	final private static String INCORPORACIO_SAFATA_ENTRADA = "INCORPORACIO_SAFATA_ENTRADA";

	final private static String CANVI_PROCEDIMENT = "CANVI_PROCEDIMENT";

	final private static String RECUPERACIO_INDIVIDUAL_TEMIS2 = "RECUPERACIO_INDIVIDUAL_TEMIS2";

	/**
	 * Names of the two message properties that printMessageProperties leaves out of its log.
	 */
	final private static String OIT_CONNECTION_NAME = "OIT_CONNECTION_NAME";

	final private static String OIT_QUEUE_NAME = "OIT_QUEUE_NAME";

	/**
	 * JMS-defined property giving how many times this message has been delivered, starting at 1,
	 * which every handler passes to a retry-limit check.
	 */
	final private static String JMSXDeliveryCount = "JMSXDeliveryCount";

	/**
	 * Its value differs from the constant's name; the OPERACIO property must carry this value to
	 * reach tractamentSignaturaSSE.
	 */
	final private static String SIGNATURA_SSE = "sseJmsPeticioTractada";

	final static private String ENVIA_ENOTUM_ASINCRON = "ENVIA_ENOTUM_ASINCRON";

	/**
	 * Used only by printMessageProperties; it prints time of day only, and SSSS pads milliseconds
	 * to four digits, so 45 ms prints as 0045.
	 */
	private final DateFormat df = new SimpleDateFormat("HH:mm:ss,SSSS");

	/**
	 * ejbCreate
	 */
	public void ejbCreate() {
		// The Spring base class loads the bean factory here through the configured locator and
		// then calls onEjbCreate.
		super.ejbCreate();
	}

	/**
	 * ejbRemove
	 */
	public void ejbRemove() {
		// The Spring base class releases its bean factory reference here.
		super.ejbRemove();
	}

	/**
	 * onEjbCreate
	 */

	@Override
	public void onEjbCreate() {

		Logger.getLogger(this.getClass()).warn("onEjbCreate()");
		try {

			// The configuration bean is used only to log the module version.
			final HostPropertyPlaceholderConfigurer configurationService = (HostPropertyPlaceholderConfigurer) getBeanFactory().getBean("configurationService");
			final String versio = configurationService.getProperty("versio.modul");
			Logger.getLogger(this.getClass()).warn("versio.modul=" + versio);

			// Each lookup is by bean name with a cast; a missing bean or wrong type throws, and
			// the catch below turns it into JusticiaSystemException, so creation fails rather than
			// leaving a field null.
			this.gestioLexnetBO = (GestioLexnetBO) getBeanFactory().getBean("gestioLexnetBO");
			Logger.getLogger(this.getClass()).warn("gestioLexnetBO  OK!");

			this.gestioCarpetesGDOBO = (GestioCarpetesGDOBO) getBeanFactory().getBean("gestioCarpetesGDOBO");
			Logger.getLogger(this.getClass()).warn("gestioCarpetesGDOBO  OK!");

			this.migracioIndividualBO = (MigracioIndividualBO) getBeanFactory().getBean("migracioIndividualBO");
			Logger.getLogger(this.getClass()).warn("migracioIndividualBO  OK!");

			this.signaturaBO = (SignaturaBO) getBeanFactory().getBean("signaturaBO");
			Logger.getLogger(this.getClass()).warn("signaturaBO  OK!");

			this.enviamentsEnotumBO = (EnviamentsEnotumBO) getBeanFactory().getBean("enviamentsEnotumBO");
			Logger.getLogger(this.getClass()).warn("enviamentsEnotumBO OK!");

		} catch (final Exception e) {
			Logger.getLogger(this.getClass()).error(UtilsTRACOM.getStackTrace(e));
			throw new JusticiaSystemException(e);
		}

	}

	/**
	 * setMessageDrivenContext
	 * 
	 * @param context
	 */

	@Override
	public void setMessageDrivenContext(MessageDrivenContext context) {
		Logger.getLogger(this.getClass()).warn("setMessageDrivenContext()");
		super.setMessageDrivenContext(context);

		// The classpath*: prefix gathers the file from every classpath root; the key chooses which
		// context defined there becomes the bean factory.
		final BeanFactoryLocator bfl = ContextSingletonBeanFactoryLocator.getInstance("classpath*:spring/beanRefContext.xml");
		setBeanFactoryLocator(bfl);
		setBeanFactoryLocatorKey("serviceLayer-context");
	}

	/**
	 * tractamentLexnet
	 * 
	 * @param message
	 * @throws JusticiaSystemException
	 */
	private void tractamentLexnet(Message message) {

		// Starts as null so the outer catch can still pass it to the alert when parsing fails
		// before it is set.
		CeeNotificacioRetornDocument notificIn = null;
		try {

			final int numIntents = message.getIntProperty(JMSXDeliveryCount);

			// Three body forms are accepted: an ObjectMessage holding the parsed document, an
			// ObjectMessage holding its XML as a String, or a TextMessage with the XML; any other
			// object type throws.
			if (message instanceof ObjectMessage) {

				final ObjectMessage objectMessage = (ObjectMessage) message;
				if (objectMessage.getObject() instanceof CeeNotificacioRetornDocument) {
					notificIn = (CeeNotificacioRetornDocument) objectMessage.getObject();
				} else if (objectMessage.getObject() instanceof String) {
					notificIn = CeeNotificacioRetornDocument.Factory.parse((String) objectMessage.getObject());
				} else {
					throw new JusticiaSystemException(null, "1", "Error al recuperar el document - classe no reconeguda", null);
				}

			} else {
				// The cast holds because onMessage only dispatches ObjectMessage or TextMessage
				// here.
				final TextMessage textMessage = (TextMessage) message;
				notificIn = CeeNotificacioRetornDocument.Factory.parse(textMessage.getText());

			}

			Logger.getLogger(this.getClass()).warn("Paquet de solicituds de retorn que es tractaran: ");
			Logger.getLogger(this.getClass()).warn(String.valueOf(notificIn));

			// Below the limit, each return request in the package is processed separately.
			if (!this.gestioLexnetBO.notSupportedVerificarIntentsSuperats(numIntents)) {
				Logger.getLogger(this.getClass()).warn("Num intents NO superats, per tant es tracten");

				final CeeNotificacioRetornDocument.CeeNotificacioRetorn.SolicitudRetorn[] arrayDocument = notificIn.getCeeNotificacioRetorn().getSolicitudRetornArray();

				CeeNotificacioRetornDocument.CeeNotificacioRetorn.SolicitudRetorn document = null;
				// Null entries are skipped, and a failure in one request is alerted and swallowed,
				// so later requests still run and the message is not failed for it.
				for (int i = 0; i < arrayDocument.length; i++) {
					document = arrayDocument[i];
					if (null != document) {
						try {
							this.gestioLexnetBO.requiresNewTractarMissatgeNotificacio(document);
						} catch (final Exception e) {
							this.gestioLexnetBO.notSupportedAlertaError(document, e);
						}
					}

				}
			} else {
				// Past the limit nothing is processed; the whole package is alerted as
				// unrecoverable and the message ends without an exception.
				Logger.getLogger(this.getClass()).warn("Num intents superats, per tant NO es tracten");
				this.gestioLexnetBO.notSupportedAlertaNotificacioIrrecuperable(notificIn);
			}
		} catch (final Exception e) {
			// Covers property reads, parsing and the alert calls above: the alert gets the
			// document, or null if parsing failed, and the rethrow fails the message.
			this.gestioLexnetBO.notSupportedAlertaError(notificIn, e);
			throw new JusticiaSystemException(e);
		}
	}

	/**
	 * tractamentIncorporacioSafataEntrada
	 * 
	 * @param message
	 * @throws JusticiaSystemException
	 */
	private void tractamentIncorporacioSafataEntrada(Message message) {

		try {
			// One-second pause before reading the message; an interruption or any other exception
			// here is ignored and processing goes on.
			Thread.sleep(1000);
		} catch (final Exception e) {
		}

		try {
			final int numIntents = message.getIntProperty(JMSXDeliveryCount);
			long idProcediment = -1l;
			// The id may arrive as a numeric string or as a long property; if the string is absent
			// or not a number, getLongProperty is tried, and if that also fails the exception
			// reaches the outer catch.
			try {
				idProcediment = Long.parseLong(message.getStringProperty("idProcediment"));
			} catch (final Exception e) {
				idProcediment = message.getLongProperty("idProcediment");
			}

			final String codiUsuari = message.getStringProperty("codiUsuari");

			Logger.getLogger(this.getClass()).warn("tractamentIncorporacioSafataEntrada(): idProcediment=" + idProcediment + ", codiUsuari=" + codiUsuari);

			// Past the limit the folder is not requested; the whole message is passed to the alert
			// instead.
			if (!this.gestioCarpetesGDOBO.notSupportedVerificarIntentsSuperats(numIntents)) {
				this.gestioCarpetesGDOBO.supportsDemanarCarpetaDocumentum(idProcediment, codiUsuari);
			} else {
				this.gestioCarpetesGDOBO.notSupportedAlertaJMSCarpeta(message);
			}

		} catch (final Exception e) {
			Logger.getLogger(this.getClass()).error(UtilsTRACOM.getStackTrace(e));
			throw new JusticiaSystemException(e);
		}
	}

	/**
	 * tractamentCanviProcediment
	 * 
	 * @param message
	 * @throws JusticiaSystemException
	 */
	private void tractamentCanviProcediment(Message message) {

		try {
			Thread.sleep(1000);
		} catch (final Exception e) {
		}

		try {
			final int numIntents = message.getIntProperty(JMSXDeliveryCount);
			long idProcediment = -1l;
			try {
				idProcediment = Long.parseLong(message.getStringProperty("idProcediment"));
			} catch (final Exception e) {
				idProcediment = message.getLongProperty("idProcediment");
			}

			final String codiUsuari = message.getStringProperty("codiUsuari");

			final String idDocumentOriginal = message.getStringProperty("idDocumentOriginal");

			final String idAnnexosOriginals = message.getStringProperty("idAnnexosOriginals");
			// Stays empty when the property is absent or blank.
			List<String> idAnnexosOriginalsList = new ArrayList<String>();

			if (StringUtils.isNotBlank(idAnnexosOriginals)) {
				// Splits the semicolon-separated ids, so "a;b" gives a list of two.
				idAnnexosOriginalsList = UtilsTRACOM.getStringAsList(idAnnexosOriginals, ";");
			}

			Logger.getLogger(this.getClass()).warn("tractamentCanviProcediment(): idProcediment=" + idProcediment + ", codiUsuari=" + codiUsuari + ", idDocumentOriginal=" + idDocumentOriginal + ", idAnnexosOriginals=" + idAnnexosOriginals);

			if (!this.gestioCarpetesGDOBO.notSupportedVerificarIntentsSuperats(numIntents)) {
				// The folder request runs first; if it throws, the document copy is never
				// attempted and the outer catch fails the message.
				this.gestioCarpetesGDOBO.supportsDemanarCarpetaDocumentum(idProcediment, codiUsuari);
				this.gestioCarpetesGDOBO.supportsCopiarDocsProcediment(idProcediment, codiUsuari,idDocumentOriginal,idAnnexosOriginalsList);
			} else {
				this.gestioCarpetesGDOBO.notSupportedAlertaJMSCarpeta(message);
			}

		} catch (final Exception e) {
			Logger.getLogger(this.getClass()).error(UtilsTRACOM.getStackTrace(e));
			throw new JusticiaSystemException(e);
		}
	}

	/**
	 * tractamentRecuperacioIndividualTEMIS2
	 * 
	 * @param message
	 * @throws JusticiaSystemException
	 */
	private void tractamentRecuperacioIndividualTEMIS2(Message message) {

		try {
			final int numIntents = message.getIntProperty(JMSXDeliveryCount);
			int idRemesa = -1;
			try {
				// Same string-then-numeric fallback as the other ids, here as an int.
				idRemesa = Integer.parseInt(message.getStringProperty("idRemesa"));
			} catch (final Exception e) {
				idRemesa = message.getIntProperty("idRemesa");
			}

			Logger.getLogger(this.getClass()).warn("tractamentRecuperacioIndividualTEMIS2(): idRemesa=" + idRemesa);

			// The retry limit is checked through gestioCarpetesGDOBO even though the work below
			// goes through migracioIndividualBO.
			if (!this.gestioCarpetesGDOBO.notSupportedVerificarIntentsSuperats(numIntents)) {

				final List<MigracioIndividualBO.RetornProcedimentsRemesa> llistaProcediments = this.migracioIndividualBO.readOnlyGetLlistaProcedimentsRemesa(idRemesa);
				// Reset before each step so each log line shows that step's elapsed milliseconds.
				long time = 0l;
				for (final MigracioIndividualBO.RetornProcedimentsRemesa retorn : llistaProcediments) {

					// Flags record how far the chain got: each step runs only if the previous one
					// returned true.
					boolean creacioCarpeta = false;
					boolean recuperacioDocuments = false;
					boolean recuperacioNotificacions = false;
					try {
						time = System.currentTimeMillis();
						if (this.migracioIndividualBO.supportsCreacioCarpeta(idRemesa, retorn.getIdProceTramitacio())) {
							Logger.getLogger(this.getClass()).warn(retorn + ": creacioCarpeta OK=(" + (System.currentTimeMillis() - time) + ")");
							creacioCarpeta = true;
							time = System.currentTimeMillis();
							if (this.migracioIndividualBO.supportsMigracioIndividualDocuments(idRemesa, retorn.getIdProcedimentTra(), retorn.getIdProceTramitacio())) {
								Logger.getLogger(this.getClass()).warn(retorn + ": recuperacioDocuments OK=(" + (System.currentTimeMillis() - time) + ")");
								recuperacioDocuments = true;
								time = System.currentTimeMillis();
								if (this.migracioIndividualBO.supportsMigracioIndividualNotificacions(idRemesa, retorn.getIdProceTramitacio())) {
									Logger.getLogger(this.getClass()).warn(retorn + ": recuperacioNotificacions OK=(" + (System.currentTimeMillis() - time) + ")");
									recuperacioNotificacions = true;
								}
							}
						}
					} catch (Exception e) {
						Logger.getLogger(this.getClass()).error(UtilsTRACOM.getStackTrace(e));

					} finally {
						// Runs for every procedure whatever happened; for example a folder created
						// and documents failing marks (true, false, false) and notifications are
						// never tried. If this call throws, the remaining procedures are skipped
						// and the outer catch fails the message.
						this.migracioIndividualBO.requiredMarcarAssumpteMigrat(retorn.getIdProcedimentTra(), creacioCarpeta, recuperacioDocuments, recuperacioNotificacions);
					}
				}

			} else {
				this.gestioCarpetesGDOBO.notSupportedAlertaJMSCarpeta(message);
			}

		} catch (final Exception e) {
			Logger.getLogger(this.getClass()).error(UtilsTRACOM.getStackTrace(e));
			throw new JusticiaSystemException(e);
		}
	}

	/**
	 * tractamentSignaturaSSE
	 * 
	 * @param message
	 * @throws JusticiaSystemException
	 */
	private void tractamentSignaturaSSE(Message message) {

		try {
			final int numIntents = message.getIntProperty(JMSXDeliveryCount);
			SseJmsPeticioTractada peticio = null;

			// Same three accepted body forms as in tractamentLexnet.
			if (message instanceof ObjectMessage) {
				final ObjectMessage objectMessage = (ObjectMessage) message;
				if (objectMessage.getObject() instanceof SseJmsPeticioTractada) {
					peticio = (SseJmsPeticioTractada) objectMessage.getObject();
				} else if (objectMessage.getObject() instanceof String) {
					peticio = SseJmsPeticioTractada.Factory.parse((String) objectMessage.getObject());
				} else {
					throw new JusticiaSystemException(null, "1", "Error al recuperar el document - classe no reconeguda", null);
				}

			} else {
				final TextMessage textMessage = (TextMessage) message;
				peticio = SseJmsPeticioTractada.Factory.parse(textMessage.getText());

			}

			// Below the limit the request is processed; past it the request is handed over as
			// lost, without failing the message.
			if (!this.signaturaBO.notSupportedVerificarIntentsSuperats(numIntents)) {
				this.signaturaBO.supportsTractamentIndividualPeticio(peticio);
			} else {
				this.signaturaBO.supportsPeticioPerduda(peticio);
			}

		} catch (final Exception e) {
			Logger.getLogger(this.getClass()).error(UtilsTRACOM.getStackTrace(e));
			throw new JusticiaSystemException(e);
		}
	}

	/**
	 * enviaNotificacionsEnotum
	 * 
	 * @param message
	 * @throws JusticiaSystemException
	 */
	private void enviaNotificacionsEnotum(Message message) throws JusticiaSystemException {

		final Logger logger = Logger.getLogger(this.getClass());
		int numIntents = 0;
		long idNotificacio;
		long idEnotum;
		String codiUsuari;
		String codiIdioma;
		Map<String, String> dadesColegi;
		try {
			numIntents = message.getIntProperty(JMSXDeliveryCount);
			try {
				// Both ids use the string-then-numeric fallback; a NumberFormatException from the
				// numeric read is not a JMSException and leaves the method uncaught.
				idNotificacio = Long.parseLong(message.getStringProperty("idNotificacio"));
			} catch (final Exception e) {
				idNotificacio = message.getLongProperty("idNotificacio");
			}
			try {
				idEnotum = Long.parseLong(message.getStringProperty("idEnotum"));
			} catch (final Exception e) {
				idEnotum = message.getLongProperty("idEnotum");
			}

			codiUsuari = message.getStringProperty("codiUsuari");
			codiIdioma = message.getStringProperty("codiIdioma");
			// This operation needs an ObjectMessage whose body is the map of data; a TextMessage
			// is rejected, and that exception is not caught by the JMSException catch below.
			if (!(message instanceof ObjectMessage)) {
				throw new JusticiaSystemException(null, "1", "Error al recuperar el document - classe no reconeguda", null);
			}
			final ObjectMessage objectMessage = (ObjectMessage) message;
			dadesColegi = (Map<String, String>) objectMessage.getObject();
			logger.warn("enviaNotificacionsEnotum(): idNotificacio=" + idNotificacio + " idEnotum=" + idEnotum + " codiUsuari=" + codiUsuari + ", codiIdioma=" + codiIdioma + ", dadesColegi=" + dadesColegi);
		} catch (final JMSException e) {
			logger.error("", e);
			throw new JusticiaSystemException(e);
		}

		// Past the limit the record is marked and the method returns normally, so nothing is sent
		// and the message is not failed.
		if (this.enviamentsEnotumBO.notSupportedVerificarIntentsSuperats(numIntents)) {
			this.enviamentsEnotumBO.requiredMarcaIntentsSuperat(idEnotum, message);
			return;
		}

		RespostaCrearNotificacioDocument respostaNotificacioEnotum = null;
		try {
			// When the state check returns false nothing is sent or stored and the method ends
			// without error.
			final boolean permet = this.enviamentsEnotumBO.readOnlyEstatValidNotificacio(idNotificacio, idEnotum);
			if (permet) {
				final Map<String, String> retorn = this.enviamentsEnotumBO.readOnlyGenerarXML(idNotificacio, idEnotum, codiUsuari, codiIdioma, dadesColegi);
				// If the generated map has no "xml" entry nothing is sent, and a null response is
				// still stored below.
				if (retorn.containsKey("xml")) {
					respostaNotificacioEnotum = this.enviamentsEnotumBO.readOnlyEnviaNotificacioEnotum(retorn.get("xml"));
				}
				this.enviamentsEnotumBO.requiredDesaRespostaNotificacionsPartAsincrona(idNotificacio, idEnotum, respostaNotificacioEnotum, null);
			}
		} catch (final Exception e) {
			// Any failure while checking, generating, sending or storing is stored with its
			// exception and then rethrown to fail the message.
			this.enviamentsEnotumBO.requiredDesaRespostaNotificacionsPartAsincrona(idNotificacio, idEnotum, null, e);
			throw e;
		}

		// Only the first result of the response is examined: the generic error code turns into an
		// exception that fails the message, while other error codes stay recorded only.
		if (respostaNotificacioEnotum != null) {
			final ErrorType error = respostaNotificacioEnotum.getRespostaCrearNotificacio().getResultatCrearNotificacioArray(0).getError();
			if (error != null && EnviamentsEnotumBO.RespostaEnviament.ERROR_GENERIC.getCodi().equals(error.getCodiError())) {
				throw new JusticiaSystemException("error.generic", "2", error.getMissatgeError(), null);
			}
		}
	}

	/**
	 * printMessageProperties
	 * 
	 * @param message
	 */
	private void printMessageProperties(Message message) {
		String valueString;
		Object property;
		try {
			// Logs every property except the two connection and queue names.
			for (final Enumeration props = message.getPropertyNames(); props.hasMoreElements();) {
				property = props.nextElement();
				valueString = String.valueOf(property);
				if (!valueString.equals(OIT_QUEUE_NAME) && !valueString.equals(OIT_CONNECTION_NAME)) {
					Logger.getLogger(this.getClass()).warn(property + " : " + message.getObjectProperty(String.valueOf(property)));
				}
			}

			// For example a timestamp at 10:15:30.045 local time prints as 10:15:30,0045; an
			// expiration of 0, meaning no expiry in JMS, prints as the local time of epoch zero.
			Logger.getLogger(this.getClass()).warn("getJMSTimestamp() : " + this.df.format(new Date(message.getJMSTimestamp())));
			Logger.getLogger(this.getClass()).warn("getJMSExpiration() : " + this.df.format(new Date(message.getJMSExpiration())));

		} catch (final Exception e) {
			// Errors only log their class and never propagate, so the logging cannot stop the
			// caller.
			Logger.getLogger(this.getClass()).error("Error llegint propietats :" + e.getClass());
		}
	}

	/**
	 * Entry point for each delivered message: rejects unsupported message kinds, reads OPERACIO
	 * and runs the matching handler.
	 */
	@Override
	public void onMessage(Message msg) {

		Logger.getLogger(this.getClass()).warn("onMessage()");

		try {
			// Any other message kind has its properties logged as fatal and is dropped without an
			// exception.
			if (!(msg instanceof ObjectMessage) && !(msg instanceof TextMessage)) {
				printMessageProperties(msg);
				Logger.getLogger(this.getClass()).fatal("Message rebut de tipus desconegut: " + msg.getClass());
			}

			else {

				// A missing property gives null, which matches no branch and ends in the
				// unknown-operation branch.
				final String operacio = msg.getStringProperty("OPERACIO");

				if (SIGNATURA_SSE.equals(operacio)) {
					tractamentSignaturaSSE(msg);
				} else if (NOTIFICACIO_LEXNET.equals(operacio)) {
					tractamentLexnet(msg);
				} else if (INCORPORACIO_SAFATA_ENTRADA.equals(operacio)) {
					tractamentIncorporacioSafataEntrada(msg);
				} else if (CANVI_PROCEDIMENT.equals(operacio)) {
					tractamentCanviProcediment(msg);
				} else if (RECUPERACIO_INDIVIDUAL_TEMIS2.equals(operacio)) {
					tractamentRecuperacioIndividualTEMIS2(msg);
				} else if (ENVIA_ENOTUM_ASINCRON.equals(operacio)) {
					enviaNotificacionsEnotum(msg);
				} else if ("PROVES_ALBA_ERROR".equals(operacio)) {
					printMessageProperties(msg);
					Logger.getLogger(this.getClass()).error("PROVOCAR\u00c9 UNA EXCEPCI\u00d3 I FUERA");
					throw new RuntimeException();
				} else if ("PROVES_ALBA".equals(operacio)) {
					printMessageProperties(msg);
					Logger.getLogger(this.getClass()).warn("NO FAIG RES");
				} else {
					// An unknown operation is logged as fatal and the message ends without an
					// exception.
					printMessageProperties(msg);
					Logger.getLogger(this.getClass()).fatal("OPERACIO DESCONEGUDA: " + operacio);
				}
			}
		} catch (JMSException e) {
			Logger.getLogger(this.getClass()).error(UtilsTRACOM.getStackTrace(e));
			throw new JusticiaSystemException(e);
		}

	}

	/**
	 * requiredReenviarNotificacioLEXNETCaiguda
	 * 
	 * @param xmlText
	 */
	public boolean requiredReenviarNotificacioLEXNETCaiguda(String xmlText) {

		// Puts the given XML back on the TRA-LEXNET queue tagged with the NOTIFICACIO_LEXNET value
		// after a pause, returning true on success; every failure is logged and gives false, never
		// an exception.
		Logger.getLogger(this.getClass()).warn("supportsReenviarNotificacioLEXNET(): missatge=" + xmlText);

		try {

			// Six-second pause before sending; an interruption falls into the catch and gives
			// false.
			Thread.sleep(6000);

			final EJCATQueueSender sender = new WeblogicQueueSender();

			final JMSParameters parameters = new JMSParameters();
			parameters.setReintents(5);
			// The sender is created new on each call, with its retry count set to 5 in the
			// parameters.
			final boolean resultat = sender.sendJmsMessage("TRA-LEXNET", NOTIFICACIO_LEXNET, xmlText, parameters);

			// A false send result becomes an exception so that the single catch handles every
			// failure the same way.
			if (!resultat) {
				throw new Exception("Problema enviament a la cua");
			}

			Logger.getLogger(this.getClass()).warn("JMS message sent");
			return true;

		} catch (final Exception e) {
			Logger.getLogger(this.getClass()).error(e);
			return false;
		}
	}
}
