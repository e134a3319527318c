package com.brinerio.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss" };

	/**
	 * Text to epoch milliseconds: the digits the mapper writes for dates, or one of PATTERNS.
	 * Anything else throws.
	 */
	public static long parse(String text) throws ParseException {
		if (text.matches("-?\\d+")) {
			return Long.parseLong(text);
		}
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);
			if (date != null && position.getIndex() == text.length()) {
				return date.getTime();
			}
		}
		throw new ParseException("Unparseable date: " + text, 0);
	}

}
