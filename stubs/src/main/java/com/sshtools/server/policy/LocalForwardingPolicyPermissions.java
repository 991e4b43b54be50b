// Stand-in for the server library's local forwarding policy.
package com.sshtools.server.policy;

public class LocalForwardingPolicyPermissions {
	private final SecurityManager securityManager;

	public LocalForwardingPolicyPermissions(SecurityManager securityManager) { this.securityManager = securityManager; }
}
