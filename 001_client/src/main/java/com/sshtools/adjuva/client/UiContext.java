/*
 * Carries the configuration and the already-configured hub connection manager, which Adjuva builds
 * once and hands to each panel through setContext. Panels reach the hub callback through
 * getConnectionManager. The desktop-sharing service is stored here but not exposed.
 */
package com.sshtools.adjuva.client;

import com.sshtools.adjuva.client.desktopsharing.DesktopSharingService;

import java.io.IOException;
import java.text.ParseException;

public class UiContext {

	private Configuration configuration;
	private HubConnectionManager connectionManager;
	@SuppressWarnings("unused")
	private DesktopSharingService desktopSharingService;
	
	public UiContext(Configuration configuration,
			HubConnectionManager connectionManager, DesktopSharingService desktopSharingService) throws IOException, ParseException {
		
		this.configuration = configuration;
		this.connectionManager = connectionManager;
		this.desktopSharingService = desktopSharingService;
	}

	public Configuration getConfiguration() {
		return configuration;
	}
	
	public HubConnectionManager getConnectionManager() {
		return connectionManager;
	}
}
