// Stand-in for the server library's policy command revoke.
package com.sshtools.server.policy.commands;

import com.sshtools.server.vshell.ShellCommand;

public class Revoke extends ShellCommand {
}
