// Stand-in for the server library's context factory: host keys and default contexts.
package com.sshtools.server;

import com.sshtools.components.ComponentManager;
import com.sshtools.components.SshException;
import com.sshtools.components.SshKeyPair;
import com.sshtools.components.publickey.InvalidPassphraseException;
import com.sshtools.server.engine.DaemonContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.SocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SshServerContextFactory {
	private final List<SshKeyPair> hostKeys = new ArrayList<SshKeyPair>();

	public SshServerContextFactory(ComponentManager<?> componentManager, SshKeyPair[] hostKeys) {
		this.hostKeys.addAll(Arrays.asList(hostKeys));
	}

	public abstract SshServerContext createContext(SocketAddress remoteAddress, SocketAddress localAddress,
			DaemonContext daemonContext) throws IOException;

	public SshServerContext createDefaultContext(DaemonContext daemonContext) {
		return new SshServerContext(daemonContext);
	}

	/** Loads the key pair from the file, or generates one of the type and size and writes it there. */
	public SshKeyPair loadOrGenerateHostKey(File file, String type, int bits)
			throws IOException, SshException, InvalidPassphraseException {
		KeyPair pair;
		if (file.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				pair = (KeyPair) in.readObject();
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				throw new InvalidPassphraseException(file + " cannot be read as a key", e);
			}
		} else {
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance(
						type.equals("ssh-rsa") ? "RSA" : type.equals("ssh-dss") ? "DSA" : type);
				generator.initialize(bits);
				pair = generator.generateKeyPair();
			} catch (GeneralSecurityException e) {
				throw new SshException("Cannot generate a " + type + " key", e);
			}
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
				out.writeObject(pair);
			}
		}
		SshKeyPair key = new SshKeyPair(type, pair);
		hostKeys.add(key);
		return key;
	}
}
