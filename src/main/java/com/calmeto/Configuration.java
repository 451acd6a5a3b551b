/*
 * Loads config.properties from the classpath into a Properties table on the first getInstance call
 * and returns that one shared instance afterwards; getValue gives null for an absent key.
 */
package com.calmeto;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 商户配置
 * Reads config.properties from the classpath once, on first use.
 */
public class Configuration {

	private static String configFile = "config.properties";
	private static Configuration instance = null;
	private Properties props = new Properties();

	private Configuration() {
		InputStream in = Configuration.class.getClassLoader().getResourceAsStream(configFile);
		// A failure here leaves instance null, so each later getInstance call tries the load
		// again.
		if (in == null) {
			throw new RuntimeException(configFile + " not found");
		}
		try {
			props.load(in);
			in.close();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public static synchronized Configuration getInstance() {
		if (instance == null) {
			instance = new Configuration();
		}
		return instance;
	}

	public String getValue(String key) {
		return props.getProperty(key);
	}
}
