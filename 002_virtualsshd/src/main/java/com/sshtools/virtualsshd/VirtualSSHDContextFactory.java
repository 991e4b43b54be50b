package com.sshtools.virtualsshd;

import com.sshtools.components.ComponentManager;
import com.sshtools.components.SshException;
import com.sshtools.components.SshKeyPair;
import com.sshtools.components.publickey.InvalidPassphraseException;
import com.sshtools.server.AuthenticationPolicy;
import com.sshtools.server.AuthenticationProvider;
import com.sshtools.server.ConnectionManager;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.SshServerContextFactory;
import com.sshtools.server.auth.DefaultAuthenticationMechanismFactory;
import com.sshtools.server.components.SshKeyExchangeServer;
import com.sshtools.server.engine.DaemonContext;
import com.sshtools.server.fs.VFSFileFactory;
import com.sshtools.server.fs.VirtualFileFactory;
import com.sshtools.server.fs.VirtualMountTemplate;
import com.sshtools.server.mina.MinaForwardingTransport;
import com.sshtools.server.policy.LocalForwardingPolicyPermissions;
import com.sshtools.server.policy.PolicyPermissionsProvider;
import com.sshtools.server.policy.RemoteForwardingPolicyPermissions;
import com.sshtools.server.policy.ShellPolicyPermissions;
import com.sshtools.server.policy.commands.Grant;
import com.sshtools.server.policy.commands.Permissions;
import com.sshtools.server.policy.commands.Revoke;
import com.sshtools.server.tunnel.ForwardingManager;
import com.sshtools.server.vshell.DefaultVirtualProcessFactory;
import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.ShellCommandFactory;
import com.sshtools.server.vshell.VirtualProcessFactory;
import com.sshtools.virtualsshd.auth.VirtualAuthenticationProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;

public class VirtualSSHDContextFactory extends SshServerContextFactory {

	private VirtualConfiguration config;
	private ConnectionManager connectionManager;
	protected ShellCommandFactory commandFactory;
	protected VirtualProcessFactory processFactory;
	private Log log = LogFactory.getLog(VirtualSSHDContextFactory.class);

	public VirtualSSHDContextFactory(VirtualConfiguration config, ComponentManager<SshKeyExchangeServer> componentManager)
			throws SshException, IOException {
		// Starts with no host keys; configureHostKeys adds them before the constructor returns,
		// and construction fails with an IOException if none could be loaded or generated.
		super(componentManager, new SshKeyPair[] {});
		this.config = config;
		// The directory must exist before host keys are written into it and before its URL is
		// handed to the policy provider.
		config.getConfigurationDirectory().mkdirs();

		configureHostKeys(config);
		// Commands must be installed before any context is created, because configureChannels
		// passes this same commandFactory to every channel factory.
		configureCommands();

		// One ConnectionManager is shared by every context this factory creates, so connection
		// limits and tracking span all clients.
		connectionManager = new ConnectionManager();
	}

	/**
	 * Creates a context for a new connection and applies the configuration to
	 * it.
	 * 
	 * @param remoteAddress
	 * @param localAddress
	 * @param daemonContext
	 * @return
	 * @throws IOException
	 */
	public SshServerContext createContext(SocketAddress remoteAddress, SocketAddress localAddress,
			DaemonContext daemonContext) throws IOException {
		// Each connection gets a fresh context, so per-connection changes such as trimmed
		// algorithm lists never leak into other connections.
		SshServerContext context = createDefaultContext(daemonContext);
		parseConfiguration(config, context);
		return context;
	}

	/**
	 * Applies the configuration to the context. Override this to customise how
	 * the context is set up.
	 * 
	 * @param config
	 * @param context
	 * @throws IOException
	 */
	protected void parseConfiguration(VirtualConfiguration config, SshServerContext context) throws IOException {

		// The order below matters: the algorithm lists are trimmed before the preferred algorithm
		// is set, and the channel factory is attached before the shell settings are applied.
		configureServer(config, context);
		configureChannels(config, context);

		configureCiphers(config, context);
		configureHmacs(config, context);
		configureKeyExchange(config, context);
		configureCompression(config, context);
		configureFileTransfer(config, context);

		configureForwarding(config, context);

		// Authentication
		configureAuthentication(config, context);

		// Control Access
		configureAccess(config, context);

		configureConnections(config, context);
		configureSession(config, context);
		configureSocketOptions(config, context);
		configureKerberos(config, context);

		// Command permissions
		configurePermissions(config, context);

		configureShell(config, context);

		context.setConnectionManager(connectionManager);
	}

	private void configureCommands() {
		commandFactory = new ShellCommandFactory();
		processFactory = new DefaultVirtualProcessFactory();

		/**
		 * Search for any commands on the class path. These are lines in files called
		 * META-INF/virtualsshd-commands.properties that have a command identifier and
		 * class name.
		 */
		try {

			// Every jar on the class path may supply its own file, so all matching resources are
			// read, not just the first.
			Enumeration<URL> e = getClass().getClassLoader()
					.getResources("META-INF/virtualsshd-commands.properties");
			while (e.hasMoreElements()) {
				InputStream in = e.nextElement().openStream();
				Properties p = new Properties();
				try {
					p.load(in);

				} finally {
					in.close();
				}

				// A command id that appears in two files is installed twice, and whichever is
				// installed last takes effect. One bad class is logged and skipped so the other
				// commands still load.
				for (Object k : p.keySet()) {
					try {
						String clazz = p.getProperty((String) k);
						log.info("Loading command " + clazz + " and assigning to " + k);
						@SuppressWarnings("unchecked")
						Class<? extends ShellCommand> clz = (Class<? extends ShellCommand>) getClass()
								.getClassLoader().loadClass(clazz);
						commandFactory.installCommand(k.toString(), clz);
					} catch (Exception ex) {
						log.error("Failed to load command " + k + ". ", ex);
					}
				}
			}
		} catch (IOException ioe) {
			log.error("Failed to load command extensions.", ioe);
		}
	}

	public VirtualConfiguration getConfiguration() {
		return config;
	}

	public ShellCommandFactory getCommandFactory() {
		return commandFactory;
	}

	public VirtualProcessFactory getProcessFactory() {
		return processFactory;
	}

	protected void configureChannels(VirtualConfiguration config, SshServerContext context) {
		VirtualSSHDChannelFactory channelFactory = new VirtualSSHDChannelFactory(commandFactory, processFactory);
		context.setChannelFactory(channelFactory);
	}

	private void configureShell(VirtualConfiguration config, SshServerContext context) throws IOException {
		context.setPrompt(config.getString("Prompt"));
		context.setWelcomeText(config.getString("WelcomeMsg"));
	}

	private void configurePermissions(VirtualConfiguration config, SshServerContext context) throws IOException {

		// The policy provider is given the configuration directory as a URL string, so policy
		// files are resolved relative to it.
		String configuration = config.getConfigurationDirectory().toURI().toURL().toExternalForm();

		// Start up a security manager and policy to control the user shell
		final SecurityManager securityManager = new SecurityManager();

		// Install the provider
		if (!PolicyPermissionsProvider.isInstalled()) {
			try {
				commandFactory.installCommand(Grant.class);
				commandFactory.installCommand(Revoke.class);
				commandFactory.installCommand(Permissions.class);
			} catch (Exception e) {
				// A failure here aborts creating the context, because the shell policies below
				// depend on these commands being present.
				throw new IOException("Failed to install policy commands", e);
			}
			PolicyPermissionsProvider.installProvider(configuration);
		}

		context.setShellPolicy(new ShellPolicyPermissions(securityManager));
		context.setLocalForwardingPolicy(new LocalForwardingPolicyPermissions(securityManager));
		context.setRemoteForwardingPolicy(new RemoteForwardingPolicyPermissions(securityManager));
	}

	private void configureSocketOptions(VirtualConfiguration config, SshServerContext defaultContext) {
		defaultContext.getDaemonContext()
				.setSocketOptionKeepAlive(config.getBoolean("SocketOptKeepAlive"));
		defaultContext.getDaemonContext()
				.setSocketOptionTcpNoDelay(config.getBoolean("SocketOptTcpNoDelay"));
		defaultContext.getDaemonContext()
				.setSocketOptionReuseAddress(config.getBoolean("SocketOptReuseAddress"));
		defaultContext.getDaemonContext().setSocketOptionLinger(config.getInt("SocketOptLinger"));
	}

	private void configureKerberos(VirtualConfiguration config, SshServerContext defaultContext) {
		defaultContext.setKerberosRealm(config.getString("KerberosRealm"));
		defaultContext.setKerberosDC(config.getString("KerberosDC"));
		defaultContext.setKerberosServicePassword(
				config.getPassword("KerberosServicePassword").getValue());
		defaultContext.setKerberosServicePrincipal(config.getString("KerberosServicePrincipal"));
	}

	private void configureServer(VirtualConfiguration config, SshServerContext defaultContext) {
		defaultContext.setSoftwareVersionComments(config.getString("SoftwareVersionComments"));
		defaultContext.setMaximumConnections(config.getInt("MaxConnections"));
		defaultContext.setMaximumPacketLength(config.getInt("MaxPacketLength"));
		defaultContext.setTooManyConnectionsText(config.getString("TooManyConnectionsMsg"));
	}

	private void configureFileTransfer(VirtualConfiguration config, SshServerContext defaultContext)
			throws IOException {
		String homeRoot = config.getString("HomeRoot");
		try {
			// HomeRoot is first tried as an absolute VFS URI or path. If VFS cannot resolve it, it
			// is resolved relative to the configuration directory.
			homeRoot = VFS.getManager().resolveFile(homeRoot).getURL().toExternalForm();
		} catch (FileSystemException e) {
			try {
				homeRoot = VFS.getManager().resolveFile(config.getConfigurationDirectory(), homeRoot).getURL()
						.toExternalForm();
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new FileNotFoundException("HomeRoot " + homeRoot + " was not found");
			}
		}
		if (!homeRoot.endsWith("/")) {
			homeRoot = homeRoot + "/";
		}

		String virtualHome = config.getString("VirtualRoot");
		// The trailing slash is stripped from the mount point, for example /home/ becomes /home,
		// except for the root "/" itself.
		if (!"/".equals(virtualHome) && virtualHome.endsWith("/")) {
			virtualHome = virtualHome.substring(0, virtualHome.length() - 1);
		}

		VFSFileFactory aff = new VFSFileFactory();
		VirtualFileFactory vff = new VirtualFileFactory(new VirtualMountTemplate(virtualHome, homeRoot, aff));
		// /tmp is always mounted on an in-memory RAM file system, whatever the configured roots
		// are, so its contents are not written to disk.
		vff.addMountTemplate(new VirtualMountTemplate("/tmp", "ram:///tmp", aff));
		defaultContext.setFileFactory(vff);
		defaultContext.setSFTPCharsetEncoding(config.getString("charset"));
	}

	protected void configureForwarding(VirtualConfiguration config, SshServerContext context) {
		String providerName = config.getString("ForwardingManagerClassName");
		try {
			// If the class is missing or has the wrong type, the error is only logged and the
			// context keeps its default forwarding manager.
			context.setForwardingManager((ForwardingManager) Class.forName(providerName).newInstance());
		} catch (Exception e) {
			log.error("Could not find ForwardingManager " + providerName);
		}
		context.setForwardingTransport(new MinaForwardingTransport());
		context.setRemoteForwardingCancelKillsTunnels(
				config.getBoolean("RemoteForwardingCancelKillsTunnels"));
	}

	protected void configureAuthentication(VirtualConfiguration configuration, SshServerContext defaultContext) {

		// Authentication
		defaultContext
				.setMaximumPublicKeyVerificationAttempts(configuration.getInt("MaxPKVerifications"));
		defaultContext.setMaxAuthentications(configuration.getInt("MaxAuthentications"));
		defaultContext.setBannerMessage(configuration.getString("BannerMsg"));

		String auths = configuration.getString("RequiredAuthentications");
		// An empty value means no extra required methods. Otherwise the value is a comma list such
		// as "password,publickey", and each entry is added to the required set.
		if (!"".equals(auths)) {
			StringTokenizer t = new StringTokenizer(auths, ",");
			while (t.hasMoreElements()) {
				defaultContext.getRequiredAuthentications()
						.add(AuthenticationPolicy.getAuthenticationPermission(t.nextToken()));
			}
		}

		DefaultAuthenticationMechanismFactory authenticationFactory = new DefaultAuthenticationMechanismFactory();

		// Can configure additional authentications methods from config properties
		createAuthenticationProviders(configuration, authenticationFactory);

		defaultContext.setAuthenicationMechanismFactory(authenticationFactory);
	}

	protected void configureAccess(VirtualConfiguration configuration, SshServerContext defaultContext) {
	}

	protected void createAuthenticationProviders(VirtualConfiguration configuration,
			DefaultAuthenticationMechanismFactory authenticationFactory) {

		String[] providers = configuration.getStringArray("AuthenticationProvider");
		for (String provider : providers) {
			// Each entry has the form ClassName|arg1|arg2. The first token is the class and the
			// remaining tokens are passed to init, so "a.B|x|y" gives init({"x","y"}).
			StringTokenizer t = new StringTokenizer(provider, "|");
			String providerClassName = t.nextToken();
			try {
				AuthenticationProvider authenticationProvider = ((AuthenticationProvider) Class.forName(providerClassName)
						.newInstance());
				// Virtual providers receive the whole configuration before init, so init can
				// already use configuration values.
				if (authenticationProvider instanceof VirtualAuthenticationProvider) {
					((VirtualAuthenticationProvider) authenticationProvider).initialise(configuration);
				}

				List<String> args = new ArrayList<String>();
				while (t.hasMoreTokens()) {
					args.add(t.nextToken());
				}
				authenticationProvider.init(args.toArray(new String[] {}));
				authenticationFactory.addProvider(authenticationProvider);
			} catch (Exception e) {
				// A provider that fails to load is skipped, so the server still starts with the
				// remaining providers.
				log.error("Failed to load authentication provider " + provider, e);
			}
		}
	}

	protected void configureConnections(VirtualConfiguration config, SshServerContext defaultContext) {
		defaultContext.setIdleConnectionTimeoutSeconds(config.getInt("IdleConnectionTimeout"));
		defaultContext.setChannelLimit(config.getInt("ChannelLimit"));
		defaultContext.setKeepAliveDataMaxLength(config.getInt("KeepAliveDataMaxLength"));
		defaultContext.setKeepAliveInterval(config.getInt("KeepAliveInterval"));
		defaultContext.setKeyExchangePacketLimit(config.getInt("KeyExchangePacketLimit"));
		defaultContext.setKeyExchangeTransferLimit(config.getInt("KeyExchangeTransferLimit"));
		defaultContext.setAllowDeniedKEX(
				config.getBoolean(VirtualConfiguration.ALLOWED_DENIED_KEX, Boolean.FALSE));
	}

	protected void configureSession(VirtualConfiguration config, SshServerContext defaultContext) {
		defaultContext.setDefaultTerminal(config.getString("DefaultTerminal"));
		defaultContext.setSessionTimeout(config.getInt("SessionTimeout"));
	}

	protected void configureCiphers(VirtualConfiguration config, SshServerContext defaultContext) {
		// If no value is configured, the context's own list is used, so removeAllBut keeps every
		// algorithm and the list is unchanged.
		String supported = config.getString("SupportedCipherCS",
				defaultContext.supportedCiphersCS().list(""));
		defaultContext.supportedCiphersCS().removeAllBut(supported);

		supported = config.getString("SupportedCipherSC",
				defaultContext.supportedCiphersSC().list(""));
		defaultContext.supportedCiphersSC().removeAllBut(supported);

		// An unsupported preferred algorithm, for example one just removed above, is only logged
		// and the previous preference stays in place.
		try {
			defaultContext.setPreferredCipherCS(config.getString("PreferredCipherCS"));
		} catch (Exception e) {
			log.error("Could not set preferred cipher client-server to "
					+ config.getString("PreferredCipherCS"), e);
		}
		try {
			defaultContext.setPreferredCipherSC(config.getString("PreferredCipherSC"));
		} catch (Exception e) {
			log.error("Could not set preferred cipher server->client to "
					+ config.getString("PreferredCipherSC"), e);
		}
	}

	protected void configureHmacs(VirtualConfiguration config, SshServerContext defaultContext) {
		String supported = config.getString("SupportedHmacCS",
				defaultContext.supportedMacsCS().list(""));
		defaultContext.supportedMacsCS().removeAllBut(supported);

		supported = config.getString("SupportedHmacSC",
				defaultContext.supportedMacsSC().list(""));
		defaultContext.supportedMacsSC().removeAllBut(supported);

		try {
			defaultContext.setPreferredMacCS(config.getString("PreferredHmacCS"));
		} catch (Exception e) {
			log.error("Could not set preferred hmac client-server to "
					+ config.getString("PreferredHmacCS"), e);
		}
		try {
			defaultContext.setPreferredMacSC(config.getString("PreferredHmacSC"));
		} catch (Exception e) {
			log.error("Could not set preferred hmac server->client to "
					+ config.getString("PreferredHmacSC"), e);
		}
	}

	protected void configureCompression(VirtualConfiguration config, SshServerContext defaultContext) {
		String supported = config.getString("SupportedCompressionCS",
				defaultContext.supportedCompressionsCS().list(""));
		defaultContext.supportedCompressionsCS().removeAllBut(supported);

		supported = config.getString("SupportedCompressionSC",
				defaultContext.supportedCompressionsSC().list(""));
		defaultContext.supportedCompressionsSC().removeAllBut(supported);

		try {
			defaultContext.setPreferredCompressionCS(config.getString("PreferredCompressionCS"));
		} catch (Exception e) {
			log.error("Could not set preferred compression client->server to "
					+ config.getString("PreferredCompressionCS", "none"), e);
		}
		try {
			defaultContext.setPreferredCompressionSC(config.getString("PreferredCompressionSC"));
		} catch (Exception e) {
			log.error("Could not set preferred compression server->client to "
					+ config.getString("PreferredCompressionSC", "none"), e);
		}
		defaultContext.setCompressionLevel(config.getInt("CompressionLevel"));
	}

	protected void configureKeyExchange(VirtualConfiguration config, SshServerContext defaultContext) {
		String supported = config.getString("SupportedKeyExchanges",
				defaultContext.supportedKeyExchanges().list(""));
		defaultContext.supportedKeyExchanges().removeAllBut(supported);

		try {
			// If no preferred key exchange is configured, diffie-hellman-group-exchange-sha1 is
			// used. It must still be in the supported list trimmed just above.
			defaultContext.setPreferredKeyExchange(config.getString("PreferredKeyExchange",
					"diffie-hellman-group-exchange-sha1"));
		} catch (Exception e) {
			log.error(
					"Could not set preferred key exchange to " + config.getString(
							"PreferredKeyExchange", "diffie-hellman-group-exchange"),
					e);
		}
	}

	protected void configureHostKeys(VirtualConfiguration config) throws IOException {
		int keysLoaded = 0;
		try {
			try {
				// Each key type is tried on its own, so a failure with the RSA key does not stop
				// the DSA key from loading.
				loadOrGenerateHostKey(new File(config.getConfigurationDirectory(), "ssh_host_rsa_key"), "ssh-rsa", 2048);
				keysLoaded++;
			} catch (SshException e) {
				log.error("Caught error attempting to load/generate RSA host key", e);
			}
		} catch (InvalidPassphraseException ex) {
			log.error("Caught error attempting to load/generate RSA host key", ex);
		}

		try {
			try {
				loadOrGenerateHostKey(new File(config.getConfigurationDirectory(), "ssh_host_dsa_key"), "ssh-dss", 1024);
				keysLoaded++;
			} catch (SshException e) {
				log.error("Caught error attempting to load/generate DSA host key", e);
			}
		} catch (InvalidPassphraseException ex) {
			log.error("Caught error attempting to load/generate DSA host key", ex);
		}

		// The server can run with a single key type, but it cannot run with none.
		if (keysLoaded == 0) {
			throw new IOException("No hosts keys could be loaded!");
		}
	}
}
