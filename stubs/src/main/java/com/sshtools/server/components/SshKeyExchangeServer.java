// Stand-in for the server library's key exchange component type.
package com.sshtools.server.components;

public interface SshKeyExchangeServer {
}
