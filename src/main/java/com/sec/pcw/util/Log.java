/*
 * Wraps android.util.Log so that output appears only when a marker file exists at SL_DEBUG_PATH.
 * The file is checked once when the class loads, and the result in IS_SHIP gates every public
 * method. The v/d/i/w/e methods pass a priority constant to a log dispatcher, which calls the
 * matching android.util.Log method. The info/debug/warn/error/trace variants first turn "{}"
 * placeholders into String.format specifiers.
 */
package com.sec.pcw.util;

import java.io.File;

public class Log {
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;
	public static final int ASSERT = 7;
	
	/**
	 * True means every call is silently dropped; it is set once by the static block and never
	 * changes afterwards.
	 */
	private static boolean IS_SHIP;
	private static int LOGLEVEL = VERBOSE;
	static {
		/* if debug(SL_DEBUG) enabled , log exposed ; debug mode
		 * if debug(SL_DEBUG) disabled, nothing is logged ; release mode 
		 */
		IS_SHIP = !isLoggable();
		// Runs after IS_SHIP is assigned, so this line is printed only when the marker file
		// exists.
		Log.i("SL_DEBUG", "IS_SHIP : " + IS_SHIP);
	}
	public static final String SL_DEBUG_PATH = "/mnt/sdcard/SL_DEBUG";

	
	/**
	 * Returns true only if the marker file exists. Any exception from the check is reported and
	 * gives false. It writes through android.util.Log directly because it runs during static
	 * initialisation, before IS_SHIP is set.
	 */
	public static boolean isLoggable() {
		boolean enable = false;
		
		try {
			File file = new File(SL_DEBUG_PATH);
			android.util.Log.i("SL_DEBUG", "isLoggable:: SL_DEBUG_EXIST = " + file.exists());
			if (file.exists()) {
				enable = true;
			}
		} catch (Exception e) {
			android.util.Log.w("SL_DEBUG", "isLoggable:: Exception occurred : " + e.getMessage());
		}
		return enable;
	}
	
	
	/**
	 * Any type outside VERBOSE..ERROR, including ASSERT, is logged at info level.
	 */
	public static void log(String tag, String msg, int type){
		if(!IS_SHIP){
			switch (type) {
			case Log.VERBOSE:
				android.util.Log.v(tag, msg);
				break;
			case Log.DEBUG:
				android.util.Log.d(tag, msg);
				break;
			case Log.INFO:
				android.util.Log.i(tag, msg);
				break;
			case Log.WARN:
				android.util.Log.w(tag, msg);
				break;
			case Log.ERROR:
				android.util.Log.e(tag, msg);
				break;
			default:
				android.util.Log.i(tag, msg);
				break;
			}
		}
	}

	
	private static void log(String tag, String msg, Throwable tr, int type){
		if(!IS_SHIP){
			switch (type) {
			case Log.VERBOSE:
				android.util.Log.v(tag, msg, tr);
				break;
			case Log.DEBUG:
				android.util.Log.d(tag, msg, tr);
				break;
			case Log.INFO:
				android.util.Log.i(tag, msg, tr);
				break;
			case Log.WARN:
				android.util.Log.w(tag, msg, tr);
				break;
			case Log.ERROR:
				android.util.Log.e(tag, msg, tr);
				break;
			default:
				android.util.Log.i(tag, msg, tr);
				break;
			}
		}
	}	

	
	public static void v(String tag, String msg) {
		Log.log(tag, msg, Log.VERBOSE);
	}
	
	public static void v(String tag, String msg, Throwable tr) {
		Log.log(tag, msg, tr, Log.VERBOSE);
	}


	public static void d(String tag, String msg) {
		Log.log(tag, msg, Log.DEBUG);
	}

	public static void d(String tag, String msg, Throwable tr) {
		Log.log(tag, msg, tr, Log.DEBUG);
	}
	
	public static void i(String tag, String msg) {
		Log.log(tag, msg, Log.INFO);
	}

	public static void i(String tag, String msg, Throwable tr) {
		Log.log(tag, msg, tr, Log.INFO);
	}

	public static void w(String tag, String msg) {
		Log.log(tag, msg, Log.WARN);
	}

	public static void w(String tag, String msg, Throwable tr) {
		Log.log(tag, msg, tr, Log.WARN);
	}

	/**
	 * Has no message, so it skips the dispatchers, but it is still gated by IS_SHIP.
	 */
	public static void w(String tag, Throwable tr) {
		if(!IS_SHIP){
			android.util.Log.w(tag, tr);
		}
	}

	public static void e(String tag, String msg) {
		Log.log(tag, msg, Log.ERROR);
	}	

	public static void e(String tag, String msg, Throwable tr) {
		Log.log(tag, msg, tr, Log.ERROR);
	}

	public static void info(String tag, String format, Object... args) {
		Log.log(tag, Log.getString(format, args), Log.INFO);
	}
	
	public static void debug(String tag, String format, Object... args) {
		Log.log(tag, Log.getString(format, args), Log.DEBUG);
	}	
	
	public static void warn(String tag, String format, Object... args) {
		Log.log(tag, Log.getString(format, args), Log.WARN);
	}	
	
	public static void error(String tag, String format, Object... args) {
		Log.log(tag, Log.getString(format, args), Log.ERROR);
	}	
	
	public static void trace(String tag, String format, Object... args) {
		Log.log(tag, Log.getString(format, args), Log.VERBOSE);
	}
	
	/**
	 * Each argument converts the next "{}" to %d for Integer or Long, %s for String, or %f for
	 * Float or Double; an argument of any other type, or null, converts none. For example, "got {}
	 * of {}" with (3, "files") becomes "got %d of %s" and then "got 3 of files".
	 */
	private static String getString(String format, Object... args) {
		// log4j pattern to java String.format
		String formatTmp = format;
		try {
			for (Object obj : args) {
				if (obj instanceof Integer
						|| obj instanceof Long) {
					formatTmp = formatTmp.replaceFirst("\\{\\}", "%d");
				} else if (obj instanceof String) {
					formatTmp = formatTmp.replaceFirst("\\{\\}", "%s");
				} else if (obj instanceof Float
						|| obj instanceof Double) {
					formatTmp = formatTmp.replaceFirst("\\{\\}", "%f");
				}

			}
		
			formatTmp = String.format(formatTmp, args);
		} catch (Exception e) {
			System.out.println("Log::getString::Exception : " + e.getMessage());
		}
		return formatTmp;
	}
}
