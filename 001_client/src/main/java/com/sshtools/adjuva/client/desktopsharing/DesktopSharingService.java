package com.sshtools.adjuva.client.desktopsharing;

import java.io.IOException;

/**
 * Shares this desktop with a viewer of the named scheme while enabled.
 */
public interface DesktopSharingService {

	void enable() throws IOException;

	void disable() throws IOException;

	boolean isEnabled();

	/**
	 * The protocol a viewer needs to use, for example "VNC".
	 */
	String getSchemeName();
}
