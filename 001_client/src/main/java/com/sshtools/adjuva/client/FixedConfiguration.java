/*
 * A configuration with hard-coded values: the callback goes to localhost on port 4000.
 */
package com.sshtools.adjuva.client;

import org.freedesktop.icons.IconService;

public class FixedConfiguration implements Configuration {
	
	@Override
	public String getCallbackHost() {
		return "localhost";
	}

	@Override
	public int getCallbackPort() {
		return 4000;
	}

	public IconService getIconService() {
		return null;
	}

}
