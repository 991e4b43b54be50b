// Stand-in for the server library's host key pair: a key type name and a java.security key pair.
package com.sshtools.components;

import java.security.KeyPair;

public class SshKeyPair {
	private final String type;
	private final KeyPair keyPair;

	public SshKeyPair(String type, KeyPair keyPair) { this.type = type; this.keyPair = keyPair; }
}
