/*
 * Stores the state that an SSE reply carries for its PETICIO_SIGNATURA row, or logs an alert and
 * marks the row PERDUDA once attempts run out. Both paths throw through actualitzar when no row
 * has the request's id.
 */
package cat.gencat.justicia.tracom;

import org.apache.log4j.Logger;

import cat.gencat.justicia.sse.model.xmlbeans.SseJmsPeticioTractada;

/**
 * BO de les peticions de signatura de SSE
 */
public class SignaturaBO extends BaseBO {

	/**
	 * supportsTractamentIndividualPeticio: desa l'estat de la petició
	 */
	public void supportsTractamentIndividualPeticio(SseJmsPeticioTractada peticio) {
		actualitzar("UPDATE PETICIO_SIGNATURA SET ESTAT = ? WHERE ID = ?", peticio.getEstat(), peticio.getIdPeticio());
	}

	/**
	 * supportsPeticioPerduda
	 */
	public void supportsPeticioPerduda(SseJmsPeticioTractada peticio) {
		Logger.getLogger(this.getClass()).error("ALERTA: intents superats, la petició " + peticio.getIdPeticio() + " es perd");
		actualitzar("UPDATE PETICIO_SIGNATURA SET ESTAT = ? WHERE ID = ?", "PERDUDA", peticio.getIdPeticio());
	}
}
