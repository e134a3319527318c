package com.brinerio.util;

public class StringUtil {

	/**
	 * Result key of a column or parameter name: leading underscores are dropped, so _inbox_id
	 * becomes inbox_id.
	 */
	public static String formatKey(String name) {
		int start = 0;
		while (start < name.length() && name.charAt(start) == '_') {
			start++;
		}
		return name.substring(start);
	}

}
