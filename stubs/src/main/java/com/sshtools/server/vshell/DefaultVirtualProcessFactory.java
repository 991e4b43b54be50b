// Stand-in for the server library's default process factory.
package com.sshtools.server.vshell;

public class DefaultVirtualProcessFactory implements VirtualProcessFactory {
}
