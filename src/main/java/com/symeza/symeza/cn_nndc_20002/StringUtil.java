/*
 * Returns true for a null reference or a string of length zero.
 */
package com.symeza.symeza.cn_nndc_20002;

public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
