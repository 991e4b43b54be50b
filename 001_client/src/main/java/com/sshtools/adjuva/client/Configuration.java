package com.sshtools.adjuva.client;

/**
 * Supplies the host and port of the callback endpoint.
 */
public interface Configuration {
	
	String getCallbackHost();
	int getCallbackPort();
	
}
