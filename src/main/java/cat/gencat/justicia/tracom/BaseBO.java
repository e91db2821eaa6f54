package cat.gencat.justicia.tracom;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

import cat.gencat.justicia.common.util.JusticiaSystemException;

/**
 * Base dels BO: la regla dels intents, la base de dades i les carpetes de Documentum
 */
public abstract class BaseBO {

	protected JdbcTemplate jdbcTemplate;

	private int intentsMaxim;

	protected String gdoArrel;

	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	public void setIntentsMaxim(int intentsMaxim) {
		this.intentsMaxim = intentsMaxim;
	}

	public void setGdoArrel(String gdoArrel) {
		this.gdoArrel = gdoArrel;
	}

	/**
	 * notSupportedVerificarIntentsSuperats
	 */
	public boolean notSupportedVerificarIntentsSuperats(int numIntents) {
		return numIntents > this.intentsMaxim;
	}

	/**
	 * actualitzar: executa l'update i falla si no hi ha cap fila
	 */
	protected void actualitzar(String sql, Object... valors) {
		if (this.jdbcTemplate.update(sql, valors) == 0) {
			throw new JusticiaSystemException(null, "1", "Cap fila per " + Arrays.toString(valors), null);
		}
	}

	/**
	 * carpeta: la carpeta de Documentum del procediment, que es fa si no hi és
	 */
	protected File carpeta(long idProcediment) {
		final File carpeta = new File(this.gdoArrel, String.valueOf(idProcediment));
		try {
			Files.createDirectories(carpeta.toPath());
		} catch (final IOException e) {
			throw new JusticiaSystemException(e);
		}
		return carpeta;
	}

	/**
	 * copiar: copia el fitxer a la carpeta
	 */
	protected void copiar(File fitxer, File carpeta) {
		try {
			Files.copy(fitxer.toPath(), new File(carpeta, fitxer.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (final IOException e) {
			throw new JusticiaSystemException(e);
		}
	}
}
