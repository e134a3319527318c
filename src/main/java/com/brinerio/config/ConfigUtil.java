package com.brinerio.config;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

/**
 * Settings from config.properties on the classpath, loaded once. List delimiters are not parsed,
 * so texts with commas stay whole.
 */
public class ConfigUtil {

	private static final Logger LOG = Logger.getLogger(ConfigUtil.class);

	private static final PropertiesConfiguration CONFIG = new PropertiesConfiguration();

	static {
		CONFIG.setDelimiterParsingDisabled(true);
		try {
			CONFIG.load(ConfigUtil.class.getClassLoader().getResource("config.properties"));
		} catch (ConfigurationException e) {
			LOG.error("Failed to load config.properties", e);
			throw new RuntimeException(e);
		}
	}

	public static Configuration getConfig() {
		return CONFIG;
	}

	public static String getString(String key, String defaultValue) {
		return CONFIG.getString(key, defaultValue);
	}

}
