/*
 * Moves each procedure of a TEMIS2 remittance to its new procedure. REMESA_PROCEDIMENT gives the
 * pairs of old and new ids. For each pair, the new folder is made under the Documentum root, the
 * files in the old procedure's TEMIS2 folder are copied into it, and its TEMIS2_NOTIFICACIO rows
 * become NOTIFICACIO rows of the new procedure. requiredMarcarAssumpteMigrat then stores the three
 * boolean outcomes in the pair's row. Both folder steps go through carpeta, which makes the folder
 * when it is missing, so the document copy does not need the folder step to run first.
 */
package cat.gencat.justicia.tracom;

import java.io.File;
import java.util.List;

/**
 * BO de la migració individual dels procediments d'una remesa de TEMIS2
 */
public class MigracioIndividualBO extends BaseBO {

	/**
	 * Root holding one folder per old procedure, named by its id.
	 */
	private String temis2Arrel;

	public void setTemis2Arrel(String temis2Arrel) {
		this.temis2Arrel = temis2Arrel;
	}

	/**
	 * Procediment de TEMIS2 d'una remesa i el procediment nou on es migra
	 */
	public static class RetornProcedimentsRemesa {

		private final long idProcedimentTra;

		private final long idProceTramitacio;

		public RetornProcedimentsRemesa(long idProcedimentTra, long idProceTramitacio) {
			this.idProcedimentTra = idProcedimentTra;
			this.idProceTramitacio = idProceTramitacio;
		}

		public long getIdProcedimentTra() {
			return this.idProcedimentTra;
		}

		public long getIdProceTramitacio() {
			return this.idProceTramitacio;
		}

		@Override
		public String toString() {
			// For example, Procediment TEMIS2 100 -> 200.
			return "Procediment TEMIS2 " + this.idProcedimentTra + " -> " + this.idProceTramitacio;
		}
	}

	/**
	 * readOnlyGetLlistaProcedimentsRemesa
	 */
	public List<RetornProcedimentsRemesa> readOnlyGetLlistaProcedimentsRemesa(int idRemesa) {
		// Gives an empty list when the remittance has no rows. The columns map by position, old id
		// first.
		return this.jdbcTemplate.query("SELECT ID_PROCEDIMENT_TRA, ID_PROCE_TRAMITACIO FROM REMESA_PROCEDIMENT WHERE ID_REMESA = ?",
				(fila, i) -> new RetornProcedimentsRemesa(fila.getLong(1), fila.getLong(2)), idRemesa);
	}

	/**
	 * supportsCreacioCarpeta
	 */
	public boolean supportsCreacioCarpeta(int idRemesa, long idProceTramitacio) {
		// carpeta throws instead of returning when the folder cannot be made.
		return carpeta(idProceTramitacio).isDirectory();
	}

	/**
	 * supportsMigracioIndividualDocuments: copia els documents de TEMIS2 a la carpeta nova
	 */
	public boolean supportsMigracioIndividualDocuments(int idRemesa, long idProcedimentTra, long idProceTramitacio) {
		final File[] documents = new File(this.temis2Arrel, String.valueOf(idProcedimentTra)).listFiles();
		// listFiles gives null when the old folder is missing or is not a directory; nothing is
		// copied then and no new folder is made. An empty folder gives an empty array, so the new
		// folder is still made and the result is true.
		if (documents == null) {
			return false;
		}
		final File carpeta = carpeta(idProceTramitacio);
		for (final File document : documents) {
			copiar(document, carpeta);
		}
		return true;
	}

	/**
	 * supportsMigracioIndividualNotificacions: copia les notificacions de TEMIS2 al procediment nou
	 */
	public boolean supportsMigracioIndividualNotificacions(int idRemesa, long idProceTramitacio) {
		// New ids follow the table's highest id, or 0 when the table is empty; with highest id 4
		// and two source rows, the new rows get 5 and 6. Only old procedures paired with this new
		// id in this remittance are copied. False means no row was inserted, for example when the
		// old procedure has no notifications.
		return this.jdbcTemplate.update("INSERT INTO NOTIFICACIO (ID, ID_PROCEDIMENT, TEXT, ESTAT) SELECT (SELECT COALESCE(MAX(ID), 0) FROM NOTIFICACIO) + ROWNUM(), ?, TEXT, ESTAT "
				+ "FROM TEMIS2_NOTIFICACIO WHERE ID_PROCEDIMENT IN "
				+ "(SELECT ID_PROCEDIMENT_TRA FROM REMESA_PROCEDIMENT WHERE ID_REMESA = ? AND ID_PROCE_TRAMITACIO = ?)", idProceTramitacio, idRemesa, idProceTramitacio) > 0;
	}

	/**
	 * requiredMarcarAssumpteMigrat
	 */
	public void requiredMarcarAssumpteMigrat(long idProcedimentTra, boolean carpeta, boolean documents, boolean notificacions) {
		// Updates every row with this old id, whatever its remittance, and throws through
		// actualitzar when there is none.
		actualitzar("UPDATE REMESA_PROCEDIMENT SET CARPETA = ?, DOCUMENTS = ?, NOTIFICACIONS = ? WHERE ID_PROCEDIMENT_TRA = ?", carpeta, documents, notificacions, idProcedimentTra);
	}
}
