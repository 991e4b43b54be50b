// Stand-in for the server library's forwarding transport.
package com.sshtools.server.mina;

public class MinaForwardingTransport {
}
