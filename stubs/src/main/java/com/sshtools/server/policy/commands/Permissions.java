// Stand-in for the server library's policy command permissions.
package com.sshtools.server.policy.commands;

import com.sshtools.server.vshell.ShellCommand;

public class Permissions extends ShellCommand {
}
