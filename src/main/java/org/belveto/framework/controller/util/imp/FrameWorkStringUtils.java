/*
 * String helpers for capitalizing, parsing numbers with defaults, full-width and half-width
 * conversion, unescaping HTML entities, pulling out link text and URL-encoding. Most of them go
 * through isEmpty, which treats null, blank text and the exact words "null" and "NULL" as empty;
 * such inputs are returned unchanged or replaced by a default.
 */
package org.belveto.framework.controller.util.imp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * @Title : {@link }字符串相关工具。
 * @Descripton : {@link }字符串状态判断或常用操作处理。
 */
public class FrameWorkStringUtils {

	/**
	 * 
	 * @param str
	 *            源字符类
	 * @return 首字母大写后的结果。
	 */
	public static String capitalizeFirstLetter(String str) {
		if (isEmpty(str)) {
			return str;
		}

		char c = str.charAt(0);
		// Only a lowercase first letter changes, e.g. "abc" gives "Abc"; "1abc" and "Abc" are
		// returned as the same object.
		return (!Character.isLetter(c) || Character.isUpperCase(c)) ? str
				: new StringBuilder(str.length()).append(Character.toUpperCase(c)).append(str.substring(1)).toString();
	}

	/**
	 * 字符串状态为null或”“或“null”或“0”则赋默认值。
	 * 
	 * @param source
	 *            源字符窜
	 * @param defValue
	 * @return 格式化结果
	 */
	public static double formatDoubleNumber(String source, double defValue) {
		// "0" and "0.0" count as missing, so a zero is returned only when defValue is zero; other
		// non-numeric text throws NumberFormatException.
		if (isEmpty(source) || source.equals("0") || source.equals("0.0")) {
			return defValue;
		} else {
			return Double.parseDouble(source);
		}
	}

	/**
	 * 字符串状态为null或”“或“null”或“0”则赋默认值。
	 * 
	 * @param source
	 * @param defValue
	 * @return 格式化结果
	 */
	public static int formatIntNumber(String source, int defValue) {
		// "0.0" is matched before parseInt and gives defValue, but "2.5" still throws
		// NumberFormatException.
		if (isEmpty(source) || source.equals("0") || source.equals("0.0")) {
			return defValue;
		} else {
			return Integer.parseInt(source);
		}
	}

	/**
	 * 字符串状态为null或”“或“null”或“0”则赋默认值。
	 * 
	 * @param source
	 * @param defValue
	 * @return 格式化结果
	 */
	public static long formatLongNumber(String source, int defValue) {
		// The int default is widened to long on return.
		if (isEmpty(source) || source.equals("0") || source.equals("0.0")) {
			return defValue;
		} else {
			return Long.parseLong(source);
		}
	}

	/**
	 * 如果传入原字符串为null或者"null"，将其转化为默认值。
	 * 
	 * @param source
	 *            原字符串。
	 * @param defVal
	 *            默认值。
	 * @return 目标字符串。
	 */
	public static String formatString(Object source, String defVal) {
		// Only the exact text "null" gives the default; "NULL" and blank strings pass through,
		// unlike isEmpty.
		if (source == null || source.toString().equals("null")) {
			return defVal;
		} else {
			return source.toString();
		}
	}

	public static String fullWidthToHalfWidth(String s) {
		if (isEmpty(s)) {
			return s;
		}

		char[] source = s.toCharArray();
		for (int i = 0; i < source.length; i++) {
			// 12288 is the ideographic space U+3000; 65281 to 65374 are the full-width forms
			// U+FF01 to U+FF5E, and subtracting 65248 maps them to ASCII 33 to 126, e.g.
			// full-width A (65313) becomes 'A' (65).
			if (source[i] == 12288) {
				source[i] = ' ';
			} else if (source[i] >= 65281 && source[i] <= 65374) {
				source[i] = (char) (source[i] - 65248);
			} else {
				source[i] = source[i];
			}
		}
		return new String(source);
	}

	public static String getHrefInnerHtml(String href) {
		if (isEmpty(href)) {
			return "";
		}

		// matches() must cover the whole input, and without DOTALL a string with a line break does
		// not match and is returned as is; "<a href=x>Home</a>" gives "Home".
		String hrefReg = ".*<[\\s]*a[\\s]*.*>(.+?)<[\\s]*/a[\\s]*>.*";
		Pattern hrefPattern = Pattern.compile(hrefReg, Pattern.CASE_INSENSITIVE);
		Matcher hrefMatcher = hrefPattern.matcher(href);
		if (hrefMatcher.matches()) {
			return hrefMatcher.group(1);
		}
		return href;
	}

	/**
	 * 字符串半角转全角
	 * 
	 * @param s
	 *            String.
	 * @return 结果
	 */
	public static String halfWidthToFullWidth(String s) {
		if (isEmpty(s)) {
			return s;
		}

		char[] source = s.toCharArray();
		for (int i = 0; i < source.length; i++) {
			if (source[i] == ' ') {
				// Inverse of fullWidthToHalfWidth, e.g. 'A' (65) becomes 65313 and a space becomes
				// 12288.
				source[i] = (char) 12288;
			} else if (source[i] >= 33 && source[i] <= 126) {
				source[i] = (char) (source[i] + 65248);
			} else {
				source[i] = source[i];
			}
		}
		return new String(source);
	}

	public static String htmlEscapeCharsToString(String source) {
		// &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
		return isEmpty(source) ? source
				: source.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("&amp;", "&");
	}

	/**
	 * 判断字符串是否为空，包含null,""及只含空白字符.
	 * 
	 * @param input
	 *            String.
	 * @return 结果
	 */
	public static boolean isBlank(String input) {
		// Unlike isEmpty, the text "null" is not blank here.
		return input == null || input.trim().length() == 0;
	}

	/**
	 * 判断字符串是否为空，包含null,"",“null”.
	 * 
	 * @param input
	 *            String.
	 * @return 结果
	 */
	public static boolean isEmpty(String input) {
		// Only "null" and "NULL" match exactly; "Null" counts as not empty.
		return input == null || input.trim().length() == 0 || "null".equals(input) || "NULL".equals(input);
	}

	public static boolean isEquals(String actual, String expected) {
		return ObjectUtils.isEquals(actual, expected);
	}

	/**
	 * 判断源字符串是否为null,不是为源字符串，是则返回空字符串""。
	 * 
	 * @param str
	 *            原字符串。
	 * @return 目标字符串。
	 */
	public static String nullStrToEmpty(String str) {
		return (str == null ? "" : str);
	}

	/**
	 * 如果原字符串为空值，则以替换字符串替换。
	 * 
	 * @param source
	 *            原字符串。
	 * @param replace
	 *            替换字符串。
	 * @return 目标字符串。
	 */
	public static String replaceEmpty(String source, String replace) {
		if (isEmpty(source)) {
			return replace;
		} else {
			return source;
		}
	}

	public static String utf8Encode(String str) {
		// When the default charset gives one byte per char, as for plain ASCII, the string is
		// returned unencoded, so "a b&c" stays as it is while "a é" becomes "a+%C3%A9".
		if (!isEmpty(str) && str.getBytes().length != str.length()) {
			try {
				return URLEncoder.encode(str, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// The Java platform must support UTF-8, so this exception is not expected here.
				throw new RuntimeException("UnsupportedEncodingException occurred. ", e);
			}
		}
		return str;
	}

	/**
	 * 转换语句为Encode编码，不支持该编码时返回默认值.
	 * 
	 * @param input
	 *            原字符串
	 * @param defReturn
	 *            默认返回值
	 * @return
	 */
	public static String utf8Encode(String input, String defReturn) {
		if (!isEmpty(input) && input.getBytes().length != input.length()) {
			try {
				return URLEncoder.encode(input, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// defReturn is used only on this exception; an empty or single-byte input is
				// returned itself.
				return defReturn;
			}
		}
		return input;
	}
}
