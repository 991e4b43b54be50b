// Stand-in for the server library's per-connection context: it holds what the factory sets.
package com.sshtools.server;

import com.sshtools.server.auth.DefaultAuthenticationMechanismFactory;
import com.sshtools.server.engine.DaemonContext;
import com.sshtools.server.mina.MinaForwardingTransport;
import com.sshtools.server.policy.LocalForwardingPolicyPermissions;
import com.sshtools.server.policy.RemoteForwardingPolicyPermissions;
import com.sshtools.server.policy.ShellPolicyPermissions;
import com.sshtools.server.sftp.AbstractFileFactory;
import com.sshtools.server.tunnel.ForwardingManager;

import java.util.ArrayList;
import java.util.Collection;

public class SshServerContext {
	private final DaemonContext daemonContext;
	private final Collection<String> requiredAuthentications = new ArrayList<String>();
	private final AlgorithmList ciphersCS = new AlgorithmList("aes128-ctr,aes192-ctr,aes256-ctr,aes128-cbc,3des-cbc");
	private final AlgorithmList ciphersSC = new AlgorithmList(ciphersCS.list(""));
	private final AlgorithmList macsCS = new AlgorithmList("hmac-sha2-256,hmac-sha2-512,hmac-sha1");
	private final AlgorithmList macsSC = new AlgorithmList(macsCS.list(""));
	private final AlgorithmList compressionsCS = new AlgorithmList("none,zlib");
	private final AlgorithmList compressionsSC = new AlgorithmList(compressionsCS.list(""));
	private final AlgorithmList keyExchanges = new AlgorithmList(
			"diffie-hellman-group14-sha256,diffie-hellman-group-exchange-sha256,diffie-hellman-group-exchange-sha1,diffie-hellman-group14-sha1");
	private ConnectionManager connectionManager;
	private ChannelFactory channelFactory;
	private String prompt, welcomeText, kerberosRealm, kerberosDC, kerberosServicePassword, kerberosServicePrincipal;
	private String softwareVersionComments, tooManyConnectionsText, sftpCharsetEncoding, bannerMessage, defaultTerminal;
	private ShellPolicyPermissions shellPolicy;
	private LocalForwardingPolicyPermissions localForwardingPolicy;
	private RemoteForwardingPolicyPermissions remoteForwardingPolicy;
	private AbstractFileFactory fileFactory;
	private ForwardingManager forwardingManager;
	private MinaForwardingTransport forwardingTransport;
	private DefaultAuthenticationMechanismFactory authenticationMechanismFactory;
	private boolean remoteForwardingCancelKillsTunnels, allowDeniedKEX;
	private int maximumConnections, maximumPacketLength, maximumPublicKeyVerificationAttempts, maxAuthentications;
	private int idleConnectionTimeoutSeconds, channelLimit, keepAliveDataMaxLength, keepAliveInterval;
	private int keyExchangePacketLimit, keyExchangeTransferLimit, sessionTimeout, compressionLevel;

	public SshServerContext(DaemonContext daemonContext) { this.daemonContext = daemonContext; }

	public DaemonContext getDaemonContext() { return daemonContext; }
	public Collection<String> getRequiredAuthentications() { return requiredAuthentications; }
	public AlgorithmList supportedCiphersCS() { return ciphersCS; }
	public AlgorithmList supportedCiphersSC() { return ciphersSC; }
	public AlgorithmList supportedMacsCS() { return macsCS; }
	public AlgorithmList supportedMacsSC() { return macsSC; }
	public AlgorithmList supportedCompressionsCS() { return compressionsCS; }
	public AlgorithmList supportedCompressionsSC() { return compressionsSC; }
	public AlgorithmList supportedKeyExchanges() { return keyExchanges; }
	public void setPreferredCipherCS(String name) { ciphersCS.setPreferred(name); }
	public void setPreferredCipherSC(String name) { ciphersSC.setPreferred(name); }
	public void setPreferredMacCS(String name) { macsCS.setPreferred(name); }
	public void setPreferredMacSC(String name) { macsSC.setPreferred(name); }
	public void setPreferredCompressionCS(String name) { compressionsCS.setPreferred(name); }
	public void setPreferredCompressionSC(String name) { compressionsSC.setPreferred(name); }
	public void setPreferredKeyExchange(String name) { keyExchanges.setPreferred(name); }

	public void setConnectionManager(ConnectionManager connectionManager) { this.connectionManager = connectionManager; }
	public void setChannelFactory(ChannelFactory channelFactory) { this.channelFactory = channelFactory; }
	public void setPrompt(String prompt) { this.prompt = prompt; }
	public void setWelcomeText(String welcomeText) { this.welcomeText = welcomeText; }
	public void setShellPolicy(ShellPolicyPermissions shellPolicy) { this.shellPolicy = shellPolicy; }
	public void setLocalForwardingPolicy(LocalForwardingPolicyPermissions policy) { this.localForwardingPolicy = policy; }
	public void setRemoteForwardingPolicy(RemoteForwardingPolicyPermissions policy) { this.remoteForwardingPolicy = policy; }
	public void setKerberosRealm(String kerberosRealm) { this.kerberosRealm = kerberosRealm; }
	public void setKerberosDC(String kerberosDC) { this.kerberosDC = kerberosDC; }
	public void setKerberosServicePassword(String password) { this.kerberosServicePassword = password; }
	public void setKerberosServicePrincipal(String principal) { this.kerberosServicePrincipal = principal; }
	public void setSoftwareVersionComments(String comments) { this.softwareVersionComments = comments; }
	public void setMaximumConnections(int maximumConnections) { this.maximumConnections = maximumConnections; }
	public void setMaximumPacketLength(int maximumPacketLength) { this.maximumPacketLength = maximumPacketLength; }
	public void setTooManyConnectionsText(String text) { this.tooManyConnectionsText = text; }
	public void setFileFactory(AbstractFileFactory fileFactory) { this.fileFactory = fileFactory; }
	public void setSFTPCharsetEncoding(String encoding) { this.sftpCharsetEncoding = encoding; }
	public void setForwardingManager(ForwardingManager forwardingManager) { this.forwardingManager = forwardingManager; }
	public void setForwardingTransport(MinaForwardingTransport transport) { this.forwardingTransport = transport; }
	public void setRemoteForwardingCancelKillsTunnels(boolean kills) { this.remoteForwardingCancelKillsTunnels = kills; }
	public void setMaximumPublicKeyVerificationAttempts(int attempts) { this.maximumPublicKeyVerificationAttempts = attempts; }
	public void setMaxAuthentications(int maxAuthentications) { this.maxAuthentications = maxAuthentications; }
	public void setBannerMessage(String bannerMessage) { this.bannerMessage = bannerMessage; }
	public void setAuthenicationMechanismFactory(DefaultAuthenticationMechanismFactory factory) { this.authenticationMechanismFactory = factory; }
	public void setIdleConnectionTimeoutSeconds(int seconds) { this.idleConnectionTimeoutSeconds = seconds; }
	public void setChannelLimit(int channelLimit) { this.channelLimit = channelLimit; }
	public void setKeepAliveDataMaxLength(int length) { this.keepAliveDataMaxLength = length; }
	public void setKeepAliveInterval(int keepAliveInterval) { this.keepAliveInterval = keepAliveInterval; }
	public void setKeyExchangePacketLimit(int limit) { this.keyExchangePacketLimit = limit; }
	public void setKeyExchangeTransferLimit(int limit) { this.keyExchangeTransferLimit = limit; }
	public void setAllowDeniedKEX(boolean allowDeniedKEX) { this.allowDeniedKEX = allowDeniedKEX; }
	public void setDefaultTerminal(String defaultTerminal) { this.defaultTerminal = defaultTerminal; }
	public void setSessionTimeout(int sessionTimeout) { this.sessionTimeout = sessionTimeout; }
	public void setCompressionLevel(int compressionLevel) { this.compressionLevel = compressionLevel; }
}
