package com.sshtools.virtualsshd;

import com.sshtools.server.ChannelFactory;
import com.sshtools.server.vshell.ShellCommandFactory;
import com.sshtools.server.vshell.VirtualProcessFactory;

/**
 * Gives each connection's channels the factory's shell commands and processes.
 */
public class VirtualSSHDChannelFactory implements ChannelFactory {

	/**
	 * Both factories are fixed at construction; the same instances serve every connection.
	 */
	private final ShellCommandFactory commandFactory;
	private final VirtualProcessFactory processFactory;

	public VirtualSSHDChannelFactory(ShellCommandFactory commandFactory, VirtualProcessFactory processFactory) {
		this.commandFactory = commandFactory;
		this.processFactory = processFactory;
	}
}
