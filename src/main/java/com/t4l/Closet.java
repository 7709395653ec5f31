package com.t4l;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps large arrays and other reusable objects between uses, so they need not be allocated
 * again. An object taken out of the closet belongs to the caller until it is put back.
 */
public class Closet {
	/** At most this many arrays are kept for each type. */
	static final int LIMIT = 8;

	private static Vector intArrays = new Vector();
	private static Vector byteArrays = new Vector();
	private static Hashtable objects = new Hashtable();

	/**
	 * Returns an array of exactly the given length, reused when one was put back.
	 */
	public static int[] getIntArray(int length) {
		synchronized (intArrays) {
			for (int i = 0; i < intArrays.size(); i++) {
				int[] array = (int[])intArrays.get(i);
				if (array.length == length) {
					intArrays.remove(i);
					return array;
				}
			}
		}
		return new int[length];
	}

	public static void putIntArray(int[] array) {
		if (array == null)
			return;
		synchronized (intArrays) {
			if (intArrays.contains(array))
				return;
			intArrays.add(0, array);
			if (intArrays.size() > LIMIT)
				intArrays.remove(intArrays.size() - 1);
		}
	}

	public static byte[] getByteArray(int length) {
		synchronized (byteArrays) {
			for (int i = 0; i < byteArrays.size(); i++) {
				byte[] array = (byte[])byteArrays.get(i);
				if (array.length == length) {
					byteArrays.remove(i);
					return array;
				}
			}
		}
		return new byte[length];
	}

	public static void putByteArray(byte[] array) {
		if (array == null)
			return;
		synchronized (byteArrays) {
			if (byteArrays.contains(array))
				return;
			byteArrays.add(0, array);
			if (byteArrays.size() > LIMIT)
				byteArrays.remove(byteArrays.size() - 1);
		}
	}

	/**
	 * Takes the object stored under the key out of the closet, or returns null.
	 */
	public static Object get(Object key) {
		return objects.remove(key);
	}

	public static void put(Object key, Object value) {
		if (value == null)
			objects.remove(key);
		else
			objects.put(key, value);
	}
}
