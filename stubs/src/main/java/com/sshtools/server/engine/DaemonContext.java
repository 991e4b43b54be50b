// Stand-in for the server library's daemon settings: it holds the socket options given.
package com.sshtools.server.engine;

public class DaemonContext {
	private boolean keepAlive, tcpNoDelay, reuseAddress;
	private int linger;

	public void setSocketOptionKeepAlive(boolean keepAlive) { this.keepAlive = keepAlive; }
	public void setSocketOptionTcpNoDelay(boolean tcpNoDelay) { this.tcpNoDelay = tcpNoDelay; }
	public void setSocketOptionReuseAddress(boolean reuseAddress) { this.reuseAddress = reuseAddress; }
	public void setSocketOptionLinger(int linger) { this.linger = linger; }
}
