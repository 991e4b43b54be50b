// Stand-in for the server library's remote forwarding policy.
package com.sshtools.server.policy;

public class RemoteForwardingPolicyPermissions {
	private final SecurityManager securityManager;

	public RemoteForwardingPolicyPermissions(SecurityManager securityManager) { this.securityManager = securityManager; }
}
