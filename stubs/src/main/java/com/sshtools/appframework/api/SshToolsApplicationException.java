// Stand-in for the application framework's exception.
package com.sshtools.appframework.api;

@SuppressWarnings("serial")
public class SshToolsApplicationException extends Exception {
	public SshToolsApplicationException(Throwable cause) { super(cause); }
}
