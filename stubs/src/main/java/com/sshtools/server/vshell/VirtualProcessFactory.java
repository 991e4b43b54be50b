// Stand-in for the server library's process factory type.
package com.sshtools.server.vshell;

public interface VirtualProcessFactory {
}
