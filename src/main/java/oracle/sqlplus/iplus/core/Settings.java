package oracle.sqlplus.iplus.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings that JNItoSqlPlusBridge passes to the native side when it is first used; a caller
 * sets them before that.
 */
public class Settings {
	/**
	 * The connect identifiers a login may name; when empty, any is taken.
	 */
	public static List connectIdList = new ArrayList();
	/**
	 * Whether a script may be loaded from a URL.
	 */
	public static boolean allowURL = false;
	/**
	 * The markup a user may set; "none" allows none.
	 */
	public static String allowUserMarkup = "none";
}
