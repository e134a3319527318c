package com.brinerio.util;

import org.apache.commons.lang.StringUtils;

public class StringUtil {

	/**
	 * Result key of a column or parameter name: leading underscores are dropped, so _inbox_id
	 * becomes inbox_id.
	 */
	public static String formatKey(String name) {
		return StringUtils.stripStart(name, "_");
	}

}
