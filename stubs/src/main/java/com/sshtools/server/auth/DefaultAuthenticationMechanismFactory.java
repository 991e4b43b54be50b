// Stand-in for the server library's authentication mechanism factory: it holds the providers given.
package com.sshtools.server.auth;

import com.sshtools.server.AuthenticationProvider;

import java.util.ArrayList;
import java.util.List;

public class DefaultAuthenticationMechanismFactory {
	private final List<AuthenticationProvider> providers = new ArrayList<AuthenticationProvider>();

	public void addProvider(AuthenticationProvider provider) { providers.add(provider); }
}
