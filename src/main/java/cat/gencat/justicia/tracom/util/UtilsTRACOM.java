package cat.gencat.justicia.tracom.util;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Utilitats del mòdul
 */
public final class UtilsTRACOM {

	/**
	 * getStackTrace
	 */
	public static String getStackTrace(Exception e) {
		return ExceptionUtils.getStackTrace(e);
	}

	/**
	 * getStringAsList: els elements del text entre separadors
	 */
	public static List<String> getStringAsList(String text, String separador) {
		return Arrays.asList(StringUtils.split(text, separador));
	}
}
