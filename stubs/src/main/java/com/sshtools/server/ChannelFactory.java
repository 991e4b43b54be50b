// Stand-in for the server library's channel factory type.
package com.sshtools.server;

public interface ChannelFactory {
}
