// Stand-in for the server library's policy command grant.
package com.sshtools.server.policy.commands;

import com.sshtools.server.vshell.ShellCommand;

public class Grant extends ShellCommand {
}
