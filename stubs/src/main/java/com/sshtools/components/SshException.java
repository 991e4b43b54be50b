// Stand-in for the server library's SSH exception.
package com.sshtools.components;

@SuppressWarnings("serial")
public class SshException extends Exception {
	public SshException(String message, Throwable cause) { super(message, cause); }
}
