/*
 * Null-safe equality, and boxing of int and long arrays into new wrapper arrays of the same
 * length.
 */
package org.belveto.framework.controller.util.imp;

/**
 * @description 对象工具
 */
public class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * 两者都为null，或equals为true
	 */
	public static boolean isEquals(Object actual, Object expected) {
		// == covers both the both-null case and the same-instance case; a null actual with a
		// non-null expected gives false.
		return actual == expected || (actual != null && actual.equals(expected));
	}

	public static Integer[] transformIntArray(int[] source) {
		Integer[] destin = new Integer[source.length];
		for (int i = 0; i < source.length; i++) {
			destin[i] = source[i];
		}
		return destin;
	}

	public static Long[] transformLongArray(long[] source) {
		Long[] destin = new Long[source.length];
		for (int i = 0; i < source.length; i++) {
			destin[i] = source[i];
		}
		return destin;
	}

}
