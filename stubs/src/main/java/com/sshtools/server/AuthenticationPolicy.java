// Stand-in for the server library's authentication policy: a method name is its own permission.
package com.sshtools.server;

public class AuthenticationPolicy {
	public static String getAuthenticationPermission(String method) { return method; }
}
