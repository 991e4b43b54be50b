// Stand-in for the server library's shell command registry: command names and their classes.
package com.sshtools.server.vshell;

import java.util.HashMap;
import java.util.Map;

public class ShellCommandFactory {
	private final Map<String, Class<? extends ShellCommand>> commands = new HashMap<String, Class<? extends ShellCommand>>();

	public void installCommand(String name, Class<? extends ShellCommand> command) { commands.put(name, command); }
	public void installCommand(Class<? extends ShellCommand> command) { installCommand(command.getSimpleName().toLowerCase(), command); }
}
