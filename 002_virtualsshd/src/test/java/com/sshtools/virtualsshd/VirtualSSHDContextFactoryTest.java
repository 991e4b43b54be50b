package com.sshtools.virtualsshd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sshtools.components.ComponentManager;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.components.SshKeyExchangeServer;
import com.sshtools.server.engine.Daemon;
import com.sshtools.server.engine.DaemonContext;
import com.sshtools.virtualsshd.auth.VirtualAuthenticationProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VirtualSSHDContextFactoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File configure(String properties) throws IOException {
		File conf = folder.newFolder();
		Files.write(new File(conf, "virtualsshd.properties").toPath(), properties.getBytes());
		return conf;
	}

	private VirtualSSHDContextFactory factory(File conf) throws Exception {
		return new VirtualSSHDContextFactory(new VirtualConfiguration(conf), new ComponentManager<SshKeyExchangeServer>());
	}

	@Test
	public void startConfiguresEachConnectionWithTheSameHostKeys() throws Exception {
		// The preferred cipher is expected first in the logged list, ahead of the order given in
		// SupportedCipherCS.
		File conf = configure("Port=0\nSupportedCipherCS=aes128-ctr,aes256-ctr\nPreferredCipherCS=aes256-ctr\n");
		StringWriter log = new StringWriter();
		Logger.getLogger(Daemon.class).addAppender(new WriterAppender(new SimpleLayout(), log));
		Daemon daemon = VirtualSSHD.start(conf);
		// The first start created this key file; it is compared after a second start.
		byte[] key = Files.readAllBytes(new File(conf, "ssh_host_rsa_key").toPath());
		try (Socket socket = new Socket("localhost", daemon.getPort())) {
			// A blank line is not a request the daemon knows, so it answers with an error line.
			socket.getOutputStream().write("\n".getBytes());
			assertEquals("ERROR Unknown request",
					new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
		} finally {
			daemon.close();
		}
		// The whole log is the failure message, so a mismatch shows what was logged.
		assertTrue(log.toString(), log.toString().contains("ciphers aes256-ctr,aes128-ctr;"));
		assertTrue(new File(conf, "ssh_host_dsa_key").exists());
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(conf, "ssh_host_rsa_key")))) {
			// A generated RSA host key is a serialized KeyPair with a 2048-bit modulus.
			assertEquals(2048, ((RSAPublicKey) ((KeyPair) in.readObject()).getPublic()).getModulus().bitLength());
		}
		VirtualSSHD.start(conf).close();
		// A restart must load the existing host key, not generate a new one.
		assertArrayEquals(key, Files.readAllBytes(new File(conf, "ssh_host_rsa_key").toPath()));
	}

	@Test
	public void unreadableHostKeysFailConstruction() throws Exception {
		File conf = configure("");
		// With both key files unreadable, no host key loads and construction fails rather than
		// generating new keys.
		Files.write(new File(conf, "ssh_host_rsa_key").toPath(), "not a key".getBytes());
		Files.write(new File(conf, "ssh_host_dsa_key").toPath(), "not a key".getBytes());
		try {
			factory(conf);
			fail();
		} catch (IOException e) {
			assertEquals("No hosts keys could be loaded!", e.getMessage());
		}
	}

	@Test
	public void authenticationProviderLinesReachInitAndBadOnesAreSkipped() throws Exception {
		// Entries are comma separated, with init arguments after "|"; the unknown class is skipped
		// rather than failing.
		File conf = configure("AuthenticationProvider=no.such.Provider," + RecordingProvider.class.getName() + "|a|b\n");
		factory(conf).createContext(null, null, new DaemonContext());
		assertArrayEquals(new String[] { "a", "b" }, RecordingProvider.args);
		assertEquals(conf, RecordingProvider.configuration.getConfigurationDirectory());
	}

	@Test
	public void algorithmPreferencesAndHomeRootErrors() throws Exception {
		// A preferred cipher trimmed from the list is only logged; the earlier preference stays.
		File conf = configure("SupportedCipherCS=aes128-ctr,aes256-ctr\nPreferredCipherCS=3des-cbc\n");
		SshServerContext context = factory(conf).createContext(null, null, new DaemonContext());
		assertEquals("aes128-ctr,aes256-ctr", context.supportedCiphersCS().toString());

		try {
			factory(configure("HomeRoot=zip:/no/such.zip!/\n")).createContext(null, null, new DaemonContext());
			fail();
		} catch (FileNotFoundException e) {
			assertEquals("HomeRoot zip:/no/such.zip!/ was not found", e.getMessage());
		}
	}

	public static class RecordingProvider implements VirtualAuthenticationProvider {
		/**
		 * Static, because the factory creates its own instance, whose values the test reads here.
		 */
		static String[] args;
		static VirtualConfiguration configuration;

		public void initialise(VirtualConfiguration configuration) {
			RecordingProvider.configuration = configuration;
		}

		public void init(String[] args) {
			RecordingProvider.args = args;
		}
	}
}
