package cat.aoc.eNotum;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.xmlbeans.XmlException;

import cat.aoc.eNotum.RespostaCrearNotificacioDocument.RespostaCrearNotificacio.ResultatCrearNotificacio;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the eNotum server: it takes the posted CrearNotificacio and answers a new id of its own count, or an error
 */
public class ServeiEnotum {

	public static HttpServer iniciar(String url) throws IOException {
		final URI uri = URI.create(url);
		final AtomicLong comptador = new AtomicLong();
		final HttpServer servidor = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		servidor.createContext(uri.getPath(), intercanvi -> {
			final RespostaCrearNotificacioDocument resposta = RespostaCrearNotificacioDocument.Factory.newInstance();
			final ResultatCrearNotificacio resultat = resposta.addNewRespostaCrearNotificacio().addNewResultatCrearNotificacio();
			try {
				final CrearNotificacioDocument peticio = CrearNotificacioDocument.Factory.parse(intercanvi.getRequestBody());
				if (!peticio.validate()) {
					error(resultat, "9999", "Peticio no valida");
				} else if (!peticio.getCrearNotificacio().isSetEmail()) {
					error(resultat, "0002", "El destinatari no te correu");
				} else {
					resultat.setIdNotificacio(String.valueOf(comptador.incrementAndGet()));
				}
			} catch (final XmlException e) {
				error(resultat, "9999", e.getMessage());
			}
			intercanvi.sendResponseHeaders(200, 0);
			try (OutputStream sortida = intercanvi.getResponseBody()) {
				resposta.save(sortida);
			}
		});
		servidor.start();
		return servidor;
	}

	private static void error(ResultatCrearNotificacio resultat, String codi, String missatge) {
		final ErrorType error = resultat.addNewError();
		error.setCodiError(codi);
		error.setMissatgeError(missatge);
	}
}
