// Stand-in for the server library's forwarding manager.
package com.sshtools.server.tunnel;

public class ForwardingManager {
}
