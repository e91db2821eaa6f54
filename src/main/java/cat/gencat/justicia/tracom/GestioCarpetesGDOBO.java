package cat.gencat.justicia.tracom;

import java.io.File;
import java.util.List;

import javax.jms.Message;

import org.apache.log4j.Logger;

/**
 * BO de les carpetes de Documentum dels procediments
 */
public class GestioCarpetesGDOBO extends BaseBO {

	/**
	 * supportsDemanarCarpetaDocumentum
	 */
	public void supportsDemanarCarpetaDocumentum(long idProcediment, String codiUsuari) {
		Logger.getLogger(this.getClass()).warn("Carpeta " + carpeta(idProcediment) + " demanada per " + codiUsuari);
	}

	/**
	 * supportsCopiarDocsProcediment: copia el document original i els annexos a la carpeta del procediment
	 */
	public void supportsCopiarDocsProcediment(long idProcediment, String codiUsuari, String idDocumentOriginal, List<String> idAnnexosOriginals) {
		final File carpeta = carpeta(idProcediment);
		copiar(new File(this.gdoArrel, idDocumentOriginal), carpeta);
		for (final String idAnnex : idAnnexosOriginals) {
			copiar(new File(this.gdoArrel, idAnnex), carpeta);
		}
	}

	/**
	 * notSupportedAlertaJMSCarpeta
	 */
	public void notSupportedAlertaJMSCarpeta(Message message) {
		Logger.getLogger(this.getClass()).error("ALERTA: intents superats, no es fa la carpeta per " + message);
	}
}
