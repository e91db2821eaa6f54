package cat.gencat.justicia.common.util;

/**
 * Stand-in for the maker's common library: an unchecked error of the system
 */
public class JusticiaSystemException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JusticiaSystemException(Throwable causa) {
		super(causa);
	}

	public JusticiaSystemException(String clau, String codi, String missatge, Throwable causa) {
		super("[" + codi + "] " + missatge, causa);
	}
}
