package com.sshtools.virtualsshd;

import com.sshtools.components.ComponentManager;
import com.sshtools.components.SshException;
import com.sshtools.server.components.SshKeyExchangeServer;
import com.sshtools.server.engine.Daemon;
import com.sshtools.virtualsshd.callback.client.Callback;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.PropertyConfigurator;

/**
 * Starts the server with the configuration directory given as the argument, "conf" by default.
 */
public class VirtualSSHD {

	/**
	 * Creates the context factory for the directory and starts a daemon on its configured Port.
	 */
	public static Daemon start(File configurationDirectory) throws IOException, SshException {
		VirtualConfiguration config = new VirtualConfiguration(configurationDirectory);
		VirtualSSHDContextFactory factory = new VirtualSSHDContextFactory(config,
				new ComponentManager<SshKeyExchangeServer>());
		// The tests configure Port=0 and read the chosen port back with getPort.
		Daemon daemon = new Daemon(factory, config.getInt("Port"));
		daemon.start();
		return daemon;
	}

	public static void main(String[] args) throws Exception {
		File file = new File("conf/log4j.properties");
		// The log setup always comes from conf under the working directory, even when another
		// configuration directory is given.
		if (!file.exists()) {
			PropertyConfigurator.configure(Callback.class.getResource("/default-log4j.properties"));
		} else {
			PropertyConfigurator.configure(file.getPath());
		}
		start(new File(args.length > 0 ? args[0] : "conf"));
	}
}
