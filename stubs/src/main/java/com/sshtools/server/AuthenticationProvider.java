// Stand-in for the server library's authentication provider.
package com.sshtools.server;

public interface AuthenticationProvider {
	void init(String[] args);
}
