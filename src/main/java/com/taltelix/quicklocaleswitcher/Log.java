/*
 * A static front for android.util.Log that uses one tag and a global threshold. Each method writes
 * only when DEBUG_LVL is at least its level, so the default of NONE silences everything until
 * setLogLevel raises it. For example, with DEBUG (3), e, w and d print, but i (INFO, 4) and v do
 * not.
 */
package com.taltelix.quicklocaleswitcher;

/**
 * Used to easy debug controlling globally the output
 *
 */
public class Log {

	public static final int NONE		= 0;
	public static final int ERROR		= 1;
	public static final int WARNING		= 2;
	public static final int DEBUG		= 3;
	public static final int INFO		= 4;
	public static final int VERBOSE		= 5;
	
	private static String LOGTAG = "Quick Locale Switcher";
	private static int DEBUG_LVL = NONE;
	
	public static void setLogLevel(int lvl) {
		DEBUG_LVL = lvl;
	}
	
	public static void i(String string) {
		if (DEBUG_LVL >= INFO) android.util.Log.i(LOGTAG,string);
	}
	
	public static void e(String string) {
		if (DEBUG_LVL >= ERROR) android.util.Log.e(LOGTAG,string);
	}
	
	public static void d(String string) {
		if (DEBUG_LVL >= DEBUG) android.util.Log.d(LOGTAG,string);
	}
	
	public static void v(String string) {
		if (DEBUG_LVL >= VERBOSE) android.util.Log.v(LOGTAG,string);
	}

	public static void w(String string) {
		if (DEBUG_LVL >= WARNING) android.util.Log.w(LOGTAG,string);
	}

}
