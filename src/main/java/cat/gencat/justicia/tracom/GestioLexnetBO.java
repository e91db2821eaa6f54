package cat.gencat.justicia.tracom;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;

import cat.gencat.justicia.cee.model.xmlbeans.CeeNotificacioRetornDocument;

/**
 * BO de les notificacions de retorn de LexNET
 */
public class GestioLexnetBO extends BaseBO {

	/**
	 * requiresNewTractarMissatgeNotificacio: l'estat de la notificació passa a ser el de la sol·licitud
	 */
	public void requiresNewTractarMissatgeNotificacio(CeeNotificacioRetornDocument.CeeNotificacioRetorn.SolicitudRetorn solicitud) {
		actualitzar("UPDATE NOTIFICACIO SET ESTAT = ? WHERE ID = ?", solicitud.getEstat(), solicitud.getIdNotificacio());
	}

	/**
	 * notSupportedAlertaError
	 */
	public void notSupportedAlertaError(XmlObject document, Exception e) {
		Logger.getLogger(this.getClass()).error("ALERTA: no s'ha pogut tractar " + document + " per " + e);
	}

	/**
	 * notSupportedAlertaNotificacioIrrecuperable
	 */
	public void notSupportedAlertaNotificacioIrrecuperable(CeeNotificacioRetornDocument document) {
		Logger.getLogger(this.getClass()).error("ALERTA: intents superats, no s'aplicaran les notificacions " + document);
	}
}
