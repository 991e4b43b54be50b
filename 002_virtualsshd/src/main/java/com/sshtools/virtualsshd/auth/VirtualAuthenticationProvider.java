package com.sshtools.virtualsshd.auth;

import com.sshtools.server.AuthenticationProvider;
import com.sshtools.virtualsshd.VirtualConfiguration;

/**
 * An authentication provider that is handed the server's configuration before init.
 */
public interface VirtualAuthenticationProvider extends AuthenticationProvider {

	/**
	 * Receives the server's configuration, including its directory, before init runs.
	 */
	void initialise(VirtualConfiguration configuration);
}
