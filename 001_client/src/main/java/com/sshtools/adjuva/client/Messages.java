package com.sshtools.adjuva.client;

import java.util.ResourceBundle;

/**
 * The user interface's texts, from messages.properties beside this class.
 */
public class Messages {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.sshtools.adjuva.client.messages");

	public static String getString(String key) {
		// Throws MissingResourceException when the key is not in the bundle.
		return BUNDLE.getString(key);
	}
}
