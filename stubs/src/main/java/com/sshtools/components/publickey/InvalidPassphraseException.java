// Stand-in for the server library's exception for a key file that cannot be read.
package com.sshtools.components.publickey;

@SuppressWarnings("serial")
public class InvalidPassphraseException extends Exception {
	public InvalidPassphraseException(String message, Throwable cause) { super(message, cause); }
}
