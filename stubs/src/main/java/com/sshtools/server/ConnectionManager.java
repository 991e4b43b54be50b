// Stand-in for the server library's connection tracker.
package com.sshtools.server;

public class ConnectionManager {
}
