// Stand-in for the server library's shell policy.
package com.sshtools.server.policy;

public class ShellPolicyPermissions {
	private final SecurityManager securityManager;

	public ShellPolicyPermissions(SecurityManager securityManager) { this.securityManager = securityManager; }
}
