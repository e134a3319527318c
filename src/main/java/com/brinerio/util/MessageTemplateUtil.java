package com.brinerio.util;

import com.brinerio.config.ConfigUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MessageTemplateUtil {

	/**
	 * A new map of the fields of one template, read from the keys template.&lt;id&gt;.&lt;field&gt;
	 * with the field names in lower case. An unknown id throws.
	 */
	public static Map<String, String> getTemplate(String templateId) {
		String prefix = "template." + templateId;
		Map<String, String> template = new HashMap<String, String>();
		Iterator<String> keys = ConfigUtil.getConfig().getKeys(prefix);
		while (keys.hasNext()) {
			String key = keys.next();
			template.put(key.substring(prefix.length() + 1).toLowerCase(), ConfigUtil.getString(key, ""));
		}
		if (template.isEmpty()) {
			throw new IllegalArgumentException("Unknown message template: " + templateId);
		}
		return template;
	}

}
