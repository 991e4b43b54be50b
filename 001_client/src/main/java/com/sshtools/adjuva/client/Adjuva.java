/*
 * Builds and launches the desktop-sharing client. The constructor creates a hub connection manager
 * and an X11 VNC sharing service, configures the manager from the given configuration, and bundles
 * the three in a UiContext. configurePanel later hands that context to each panel the framework
 * creates. main sets up log4j from conf/log4j.properties or from a bundled default, builds the
 * application on FixedConfiguration, runs init and starts plugins, then opens the frame and
 * activates plugins on the Swing event thread. A startup exception is printed, shown in an error
 * dialog, and ends the process.
 */
package com.sshtools.adjuva.client;

import com.sshtools.adjuva.client.desktopsharing.DesktopSharingService;
import com.sshtools.adjuva.client.desktopsharing.X11VNCDesktopSharingService;
import com.sshtools.appframework.api.SshToolsApplicationException;
import com.sshtools.appframework.api.ui.SshToolsApplicationContainer;
import com.sshtools.appframework.api.ui.SshToolsApplicationPanel;
import com.sshtools.appframework.ui.IconStore;
import com.sshtools.appframework.ui.SshToolsApplication;
import com.sshtools.virtualsshd.callback.client.Callback;

import java.io.File;
import java.math.BigInteger;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.cli.CommandLine;
import org.apache.log4j.PropertyConfigurator;

public class Adjuva extends SshToolsApplication {

	/**
	 * Set once in the constructor and shared with every panel through configurePanel, so the
	 * constructor must finish before the framework creates panels.
	 */
	private UiContext context;

	@Override
	public boolean canUpgrade() {
		return false;
	}

	public Adjuva(Configuration configuration) throws Exception {
		// The framework instantiates these panel and frame classes.
		super(AdjuvaPanel.class, AdjuvaFrame.class);

		HubConnectionManager connectionManager = new HubConnectionManager();
		DesktopSharingService desktopSharingService = 
				new X11VNCDesktopSharingService();
		// configure creates the Callback, so it must run before anything calls getCallback,
		// including panels receiving this context.
		connectionManager.configure(configuration, desktopSharingService);
		context = new UiContext(configuration, connectionManager, desktopSharingService);
	}
		
	@Override
	public BigInteger getApplicationExponent() {
		return null;
	}

	@Override
	public Icon getApplicationLargeIcon() {
		return IconStore.getInstance().getIcon("contact-new", 64);
	}

	@Override
	public BigInteger getApplicationModulus() {
		return null;
	}

	@Override
	public String getApplicationName() {
		return "Adjuva";
	}

	@Override
	public File getApplicationPreferencesDirectory() {
		// Resolves to a ".adjuva" folder directly under the user's home directory.
		return new File(new File(System.getProperty("user.home")), ".adjuva");
	}

	@Override
	protected void configurePanel(SshToolsApplicationPanel panel, SshToolsApplicationContainer container)
			throws SshToolsApplicationException {
		// The cast assumes the framework only creates AdjuvaPanel instances, as passed to the
		// super constructor.
		// The context is set before the framework configures the panel so that setAvailableActions
		// and the listeners have a connection manager to read.
		((AdjuvaPanel) panel).setContext(context);
		super.configurePanel(panel, container);
	}

	@Override
	protected int getDefaultReusePort() {
		return 51902;
	}

	@Override
	protected String getUnlicensedDescription() {
		return "Free Edition";
	}

	@Override
	public boolean isReuseCapable() {
		return true;
	}

	@Override
	protected void postInitialization() {
	}

	public void reuseRequest(CommandLine commandLine) throws SshToolsApplicationException {
	}

	public static void main(final String[] args) {
		try {
			// A relative path, resolved against the process working directory.
			File file = new File("conf/log4j.properties");
			if (!file.exists()) {
				// With no local file, the defaults are read from the classpath root through the
				// Callback class's loader.
				PropertyConfigurator.configure(Callback.class.getResource("/default-log4j.properties"));
			} else {
				PropertyConfigurator.configure(file.getPath());
			}

			Configuration configuration = new FixedConfiguration();
			final Adjuva adjuva = new Adjuva(configuration);
			// init consumes the command-line arguments before plugins are started and before any
			// container exists.
			adjuva.init(args);
			adjuva.getPluginManager().start();
			final AdjuvaFrame container = new AdjuvaFrame();
			// Container creation and plugin activation are queued on the Swing event thread, after
			// init and plugin start have returned on the calling thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						adjuva.newContainer(container);
						adjuva.getPluginManager().activate();
					} catch (Exception e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						System.exit(0);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
	}
}
