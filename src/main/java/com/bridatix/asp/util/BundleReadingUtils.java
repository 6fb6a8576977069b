/*
 * Reads a value by key from several Android Bundles at once, treating them as layers searched in
 * argument order. Every lookup walks the varargs array, skips null entries, and answers from the
 * first bundle whose containsKey reports the key, so earlier bundles shadow later ones. The typed
 * getters hand off to the matching getter of that bundle. When no bundle holds the key, they
 * return a caller default or null, zero or false. The aggregate methods at the end combine all
 * bundles instead of stopping at the first.
 */
package com.bridatix.asp.util;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BundleReadingUtils {

	private BundleReadingUtils() {
		// private constructor to avoid instantiation
	}

	/**
	 * Shared lookup rule: a null element is skipped, but a null array itself makes the for-each
	 * throw a NullPointerException. With no bundles passed the loop does not run and the fallback
	 * is returned.
	 */
	public static boolean containsKey(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Because containsKey is tested before reading, a key stored with a null value stops the
	 * search and returns null. It does not fall through to a later bundle that might hold a
	 * non-null value.
	 */
	public static Object get(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.get(key);
				}
			}
		}
		return null;
	}

	/**
	 * Without a default, the result is false both when the key is absent everywhere and when the
	 * first holder stores false. Use containsKey to tell these apart.
	 */
	public static boolean getBoolean(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getBoolean(key);
				}
			}
		}
		return false;
	}

	/**
	 * Example: getBoolean("k", true, null, a, b) with a lacking "k" and b holding false skips
	 * null, skips a, and returns b's false. Only if neither a nor b holds "k" is true returned.
	 * The default applies only on absence: once a bundle contains the key, that bundle's own
	 * getBoolean result is returned as is.
	 */
	public static boolean getBoolean(String key, boolean defaultValue, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getBoolean(key);
				}
			}
		}
		return defaultValue;
	}

	public static boolean[] getBooleanArray(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getBooleanArray(key);
				}
			}
		}
		return null;
	}

	public static Bundle getBundle(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getBundle(key);
				}
			}
		}
		return null;
	}

	public static byte getByte(String key, Bundle... bundles) {
		return getByte(key, (byte) 0, bundles);
	}

	/**
	 * Returns a Byte object, but it only ever holds the found byte or the supplied default, so it
	 * is never null.
	 */
	public static Byte getByte(String key, byte defaultValue, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getByte(key);
				}
			}
		}
		return defaultValue;
	}

	public static byte[] getByteArray(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getByteArray(key);
				}
			}
		}
		return null;
	}

	public static char getChar(String key, Bundle... bundles) {
		return getChar(key, (char) 0, bundles);
	}

	public static char getChar(String key, char defaultValue, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getChar(key);
				}
			}
		}
		return defaultValue;
	}

	public static char[] getCharArray(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getCharArray(key);
				}
			}
		}
		return null;
	}

	public static CharSequence getCharSequence(String key, CharSequence defaultValue, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getCharSequence(key);
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Passing null as the default makes a missing key indistinguishable from a key stored with a
	 * null value.
	 */
	public static CharSequence getCharSequence(String key, Bundle... bundles) {
		return getCharSequence(key, null, bundles);
	}

	public static CharSequence[] getCharSequenceArray(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getCharSequenceArray(key);
				}
			}
		}
		return null;
	}

	public static ArrayList<CharSequence> getCharSequenceArrayList(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getCharSequenceArrayList(key);
				}
			}
		}
		return null;
	}

	public static double getDouble(String key, Bundle... bundles) {
		return getDouble(key, 0.0D, bundles);
	}

	public static double getDouble(String key, double defaultValue, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getDouble(key);
				}
			}
		}
		return defaultValue;
	}

	public static double[] getDoubleArray(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getDoubleArray(key);
				}
			}
		}
		return null;
	}

	public static float getFloat(String key, Bundle... bundles) {
		return getFloat(key, 0.0F, bundles);
	}

	public static float getFloat(String key, float defaultValue, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getFloat(key);
				}
			}
		}
		return defaultValue;
	}

	public static float[] getFloatArray(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getFloatArray(key);
				}
			}
		}
		return null;
	}

	/**
	 * Example: getInt("n", 5, a, b) where a holds n=3 and b holds n=7 returns 3, since a comes
	 * first. If only b held the key the result would be 7, and if neither did, 5.
	 */
	public static int getInt(String key, int defaultValue, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getInt(key);
				}
			}
		}
		return defaultValue;
	}

	public static int getInt(String key, Bundle... bundles) {
		return getInt(key, 0, bundles);
	}

	public static int[] getIntArray(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getIntArray(key);
				}
			}
		}
		return null;
	}

	public static ArrayList<Integer> getIntegerArrayList(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getIntegerArrayList(key);
				}
			}
		}
		return null;
	}

	public static long getLong(String key, Bundle... bundles) {
		return getLong(key, 0L, bundles);
	}

	public static long getLong(String key, long defaultValue, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getLong(key);
				}
			}
		}
		return defaultValue;
	}

	public static long[] getLongArray(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getLongArray(key);
				}
			}
		}
		return null;
	}

	/**
	 * T is inferred at the call site and erased at runtime, so a stored Parcelable of another
	 * class is not caught here. It surfaces as a ClassCastException where the caller uses the
	 * result.
	 */
	public static <T extends Parcelable> T getParcelable(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getParcelable(key);
				}
			}
		}
		return null;
	}

	public static Parcelable[] getParcelableArray(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getParcelableArray(key);
				}
			}
		}
		return null;
	}

	public static <T extends Parcelable> ArrayList<T> getParcelableArrayList(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getParcelableArrayList(key);
				}
			}
		}
		return null;
	}

	public static Serializable getSerializable(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getSerializable(key);
				}
			}
		}
		return null;
	}

	public static short getShort(String key, Bundle... bundles) {
		return getShort(key, (short) 0, bundles);
	}

	public static short getShort(String key, short defaultValue, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getShort(key);
				}
			}
		}
		return defaultValue;
	}

	public static short[] getShortArray(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getShortArray(key);
				}
			}
		}
		return null;
	}

	public static <T extends Parcelable> SparseArray<T> getSparseParcelableArray(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getSparseParcelableArray(key);
				}
			}
		}
		return null;
	}

	public static String getString(String key, String defaultValue, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getString(key);
				}
			}
		}
		return defaultValue;
	}

	public static String getString(String key, Bundle... bundles) {
		return getString(key, null, bundles);
	}

	public static String[] getStringArray(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getStringArray(key);
				}
			}
		}
		return null;
	}

	public static ArrayList<String> getStringArrayList(String key, Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.containsKey(key)) {
					return temp.getStringArrayList(key);
				}
			}
		}
		return null;
	}

	/**
	 * Returns true as soon as any non-null bundle carries file descriptors, and false when no
	 * non-null bundle does.
	 */
	public static boolean hasFileDescriptors(Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (temp.hasFileDescriptors()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reverses the usual short circuit: returns false at the first non-empty bundle. It returns
	 * true only when every non-null bundle is empty, including when all are null or none are
	 * passed.
	 */
	public static boolean isEmpty(Bundle... bundles) {
		for (Bundle temp : bundles) {
			if (temp != null) {
				if (!temp.isEmpty()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Builds the union of keys from every non-null bundle into a fresh HashSet, so a key present
	 * in several bundles appears once and edits to the result leave the bundles untouched.
	 * Iteration order is not defined, and the set does not show which bundle would win a lookup.
	 */
	public static Set<String> keySet(Bundle... bundles) {
		Set<String> retval = new HashSet<String>();
		for (Bundle temp : bundles) {
			if (temp != null) {
				retval.addAll(temp.keySet());
			}
		}
		return retval;

	}
}
