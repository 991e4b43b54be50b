package com.sshtools.virtualsshd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server's settings: the defaults shipped in virtualsshd.properties, overridden by a
 * virtualsshd.properties in the configuration directory.
 */
public class VirtualConfiguration {

	public static final String ALLOWED_DENIED_KEX = "AllowDeniedKEX";

	private final File configurationDirectory;
	private final Properties properties = new Properties();

	public VirtualConfiguration(File configurationDirectory) throws IOException {
		this.configurationDirectory = configurationDirectory;
		// The bundled defaults are loaded first, so any key in the directory's file replaces them.
		InputStream in = VirtualConfiguration.class.getResourceAsStream("/virtualsshd.properties");
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		File file = new File(configurationDirectory, "virtualsshd.properties");
		if (file.exists()) {
			in = new FileInputStream(file);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		}
	}

	public File getConfigurationDirectory() {
		return configurationDirectory;
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public int getInt(String key) {
		// Fails when the key is missing or not an integer; whitespace around the number is trimmed
		// first.
		return Integer.parseInt(getString(key).trim());
	}

	public boolean getBoolean(String key) {
		// Only "true", in any case, gives true; a missing key gives false.
		return Boolean.parseBoolean(getString(key));
	}

	public boolean getBoolean(String key, Boolean defaultValue) {
		String value = getString(key);
		// Only a missing key uses the default; an empty or unrecognised value gives false.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	/**
	 * A comma separated value; an empty or missing one gives no entries.
	 */
	public String[] getStringArray(String key) {
		String value = getString(key, "").trim();
		// Spaces around commas are dropped: " a , b " gives ["a", "b"].
		return value.equals("") ? new String[0] : value.split("\\s*,\\s*");
	}

	public Password getPassword(String key) {
		return new Password(getString(key, ""));
	}

	/**
	 * A secret value, kept apart from plain strings.
	 */
	public static class Password {
		private final String value;

		Password(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
