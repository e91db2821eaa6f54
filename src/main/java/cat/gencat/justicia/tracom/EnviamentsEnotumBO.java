/*
 * Drives one send of a notification to eNotum through the ENOTUM row that names it.
 * readOnlyEstatValidNotificacio says whether the row is still PENDENT, and readOnlyGenerarXML
 * builds the CrearNotificacio request from the caller's data and the NOTIFICACIO text.
 * readOnlyEnviaNotificacioEnotum posts that request and parses the answer, and
 * requiredDesaRespostaNotificacionsPartAsincrona writes the outcome back to the row. A row whose
 * attempts ran out is closed as INTENTS_SUPERATS instead. Only a PENDENT row passes the check, so
 * a caller that checks first never resends a row stored as ENVIADA or REBUTJADA.
 */
package cat.gencat.justicia.tracom;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import javax.jms.Message;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

import cat.aoc.eNotum.CrearNotificacioDocument;
import cat.aoc.eNotum.CrearNotificacioDocument.CrearNotificacio;
import cat.aoc.eNotum.ErrorType;
import cat.aoc.eNotum.RespostaCrearNotificacioDocument;
import cat.aoc.eNotum.RespostaCrearNotificacioDocument.RespostaCrearNotificacio.ResultatCrearNotificacio;
import cat.gencat.justicia.common.util.JusticiaSystemException;

/**
 * BO dels enviaments de notificacions a eNotum
 */
public class EnviamentsEnotumBO extends BaseBO {

	/**
	 * Codis de resposta d'eNotum
	 */
	public enum RespostaEnviament {
		/**
		 * An answer with this error code leaves the row PENDENT, so the pending check still passes
		 * for it. Any other error code marks the row REBUTJADA.
		 */
		ERROR_GENERIC("9999");

		private final String codi;

		RespostaEnviament(String codi) {
			this.codi = codi;
		}

		public String getCodi() {
			return this.codi;
		}
	}

	/**
	 * Built once and shared by every send of this instance.
	 */
	private final HttpClient httpClient = HttpClient.newHttpClient();

	/**
	 * Must be set before sending, because URI.create fails on a null string.
	 */
	private String enotumUrl;

	public void setEnotumUrl(String enotumUrl) {
		this.enotumUrl = enotumUrl;
	}

	/**
	 * readOnlyEstatValidNotificacio: l'enviament encara és pendent
	 */
	public boolean readOnlyEstatValidNotificacio(long idNotificacio, long idEnotum) {
		// COUNT(*) always gives one row, so a missing row yields false rather than an exception.
		// The result is true only when the row matches both ids and is still PENDENT.
		return this.jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ENOTUM WHERE ID = ? AND ID_NOTIFICACIO = ? AND ESTAT = ?", Integer.class, idEnotum, idNotificacio, "PENDENT") > 0;
	}

	/**
	 * readOnlyGenerarXML: la petició CrearNotificacio d'eNotum, a la clau xml
	 */
	public Map<String, String> readOnlyGenerarXML(long idNotificacio, long idEnotum, String codiUsuari, String codiIdioma, Map<String, String> dadesColegi) {
		final CrearNotificacioDocument document = CrearNotificacioDocument.Factory.newInstance();
		final CrearNotificacio peticio = document.addNewCrearNotificacio();
		peticio.setCodiUsuari(codiUsuari);
		peticio.setIdioma(codiIdioma);
		peticio.setNom(dadesColegi.get("nom"));
		// When the map has no email key, the email element is left out of the request entirely.
		// The tests expect eNotum to answer such a request with error 0002.
		if (dadesColegi.containsKey("email")) {
			peticio.setEmail(dadesColegi.get("email"));
		}
		// queryForObject throws when no NOTIFICACIO row has this id, so a missing notification
		// fails before anything is sent.
		peticio.setText(this.jdbcTemplate.queryForObject("SELECT TEXT FROM NOTIFICACIO WHERE ID = ?", String.class, idNotificacio));
		return Map.of("xml", document.xmlText());
	}

	/**
	 * readOnlyEnviaNotificacioEnotum: envia la petició a eNotum i en retorna la resposta
	 */
	public RespostaCrearNotificacioDocument readOnlyEnviaNotificacioEnotum(String xml) {
		try {
			final HttpRequest peticio = HttpRequest.newBuilder(URI.create(this.enotumUrl)).POST(HttpRequest.BodyPublishers.ofString(xml)).build();
			// The HTTP status is not read. Whatever body comes back is parsed, so a body that is
			// not XML surfaces as an XmlException.
			return RespostaCrearNotificacioDocument.Factory.parse(this.httpClient.send(peticio, HttpResponse.BodyHandlers.ofInputStream()).body());
		} catch (final IOException | InterruptedException | XmlException e) {
			throw new JusticiaSystemException(e);
		}
	}

	/**
	 * requiredDesaRespostaNotificacionsPartAsincrona: desa el resultat de l'enviament
	 */
	public void requiredDesaRespostaNotificacionsPartAsincrona(long idNotificacio, long idEnotum, RespostaCrearNotificacioDocument resposta, Exception e) {
		// These are the values for a failed exchange. The row stays PENDENT, its eNotum id is
		// cleared, and the exception's text is stored, such as a ConnectException message. In that
		// case resposta is not read.
		String estat = "PENDENT";
		String idRetornat = null;
		String error = String.valueOf(e);
		if (e == null) {
			// When there is no exception, resposta must hold at least one result, and only the
			// first one is used.
			final ResultatCrearNotificacio resultat = resposta.getRespostaCrearNotificacio().getResultatCrearNotificacioArray(0);
			final ErrorType errorEnotum = resultat.getError();
			idRetornat = resultat.getIdNotificacio();
			// No error gives ENVIADA, error 9999 keeps the row PENDENT, and any other code, for
			// example 0002, gives REBUTJADA. The stored error is then the code, a space and
			// eNotum's message.
			estat = errorEnotum == null ? "ENVIADA" : RespostaEnviament.ERROR_GENERIC.getCodi().equals(errorEnotum.getCodiError()) ? "PENDENT" : "REBUTJADA";
			error = errorEnotum == null ? null : errorEnotum.getCodiError() + " " + errorEnotum.getMissatgeError();
		}
		// actualitzar throws when no row has both ids, so a mismatched pair is reported rather
		// than ignored.
		actualitzar("UPDATE ENOTUM SET ESTAT = ?, ID_ENOTUM = ?, ERROR = ? WHERE ID = ? AND ID_NOTIFICACIO = ?", estat, idRetornat, error, idEnotum, idNotificacio);
	}

	/**
	 * requiredMarcaIntentsSuperat
	 */
	public void requiredMarcaIntentsSuperat(long idEnotum, Message message) {
		Logger.getLogger(this.getClass()).error("ALERTA: intents superats, l'enviament " + idEnotum + " a eNotum no es farà");
		// Matches on the row id alone, and throws through actualitzar if that row is gone.
		actualitzar("UPDATE ENOTUM SET ESTAT = ? WHERE ID = ?", "INTENTS_SUPERATS", idEnotum);
	}
}
