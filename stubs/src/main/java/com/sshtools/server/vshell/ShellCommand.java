// Stand-in for the server library's shell command type.
package com.sshtools.server.vshell;

public abstract class ShellCommand {
}
