/*
 * Checks a phone number's format; 13912345678 passes, and 12800000000 fails on its second digit.
 */
package com.lorvaza.manyiwang.utils;

public class StringFormat_Tools {
	/** 手机号：1开头，第二位3到9，共11位数字 */
	public static boolean isMobile(String mobile) {
		return mobile.matches("^1[3-9]\\d{9}$");
	}
}
