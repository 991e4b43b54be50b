// Stand-in for the application framework's application: arguments, one running instance, and the
// windows that show its panel. It has no plug-ins.
package com.sshtools.appframework.ui;

import com.sshtools.appframework.api.SshToolsApplicationException;
import com.sshtools.appframework.api.ui.SshToolsApplicationContainer;
import com.sshtools.appframework.api.ui.SshToolsApplicationPanel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SshToolsApplication {

	static final Log LOG = LogFactory.getLog(SshToolsApplication.class);

	private final Class<? extends SshToolsApplicationPanel> panelClass;
	private final PluginManager pluginManager = new PluginManager();

	public SshToolsApplication(Class<? extends SshToolsApplicationPanel> panelClass,
			Class<? extends SshToolsApplicationContainer> containerClass) {
		this.panelClass = panelClass;
	}

	public abstract boolean canUpgrade();
	public abstract BigInteger getApplicationExponent();
	public abstract Icon getApplicationLargeIcon();
	public abstract BigInteger getApplicationModulus();
	public abstract String getApplicationName();
	public abstract File getApplicationPreferencesDirectory();
	protected abstract int getDefaultReusePort();
	protected abstract String getUnlicensedDescription();
	public abstract boolean isReuseCapable();
	protected abstract void postInitialization();
	public abstract void reuseRequest(CommandLine commandLine) throws SshToolsApplicationException;

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public void init(String[] args) throws SshToolsApplicationException {
		try {
			new DefaultParser().parse(new Options(), args);
			getApplicationPreferencesDirectory().mkdirs();
			if (isReuseCapable()) {
				listenForReuse(args);
			}
		} catch (IOException | ParseException e) {
			throw new SshToolsApplicationException(e);
		}
		postInitialization();
	}

	/**
	 * The first instance listens on the reuse port; a later one hands it its arguments, a line
	 * each, and exits.
	 */
	private void listenForReuse(String[] args) throws IOException {
		final ServerSocket server;
		try {
			server = new ServerSocket(getDefaultReusePort(), 0, InetAddress.getLoopbackAddress());
		} catch (BindException e) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), getDefaultReusePort())) {
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				for (String arg : args) {
					out.println(arg);
				}
			}
			LOG.info(getApplicationName() + " is already running, it is handed the arguments");
			System.exit(0);
			return;
		}
		Thread thread = new Thread("Reuse") {
			public void run() {
				while (true) {
					try (Socket socket = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						List<String> received = new ArrayList<String>();
						for (String line; (line = in.readLine()) != null;) {
							received.add(line);
						}
						reuseRequest(new DefaultParser().parse(new Options(), received.toArray(new String[0])));
					} catch (Exception e) {
						LOG.error("Failed to take a reuse request", e);
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public void newContainer(SshToolsApplicationContainer container) throws SshToolsApplicationException {
		SshToolsApplicationPanel panel;
		try {
			panel = panelClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new SshToolsApplicationException(e);
		}
		configurePanel(panel, container);
		container.init(this, panel);
		container.setVisible(true);
	}

	protected void configurePanel(SshToolsApplicationPanel panel, SshToolsApplicationContainer container)
			throws SshToolsApplicationException {
		panel.setApplicationContainer(container);
	}

	public static class PluginManager {
		public void start() {
		}

		public void activate() {
		}
	}
}
