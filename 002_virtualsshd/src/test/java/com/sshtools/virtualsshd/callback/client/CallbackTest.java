package com.sshtools.virtualsshd.callback.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sshtools.server.engine.Daemon;
import com.sshtools.virtualsshd.VirtualSSHD;
import com.sshtools.virtualsshd.callback.client.Callback.CallbackState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CallbackTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * tearDown removes this node and every child, so stored details and start times do not reach
	 * the next test.
	 */
	private final Preferences node = Preferences.userRoot().node("callbackTest");
	private Daemon hub;

	@After
	public void tearDown() throws Exception {
		if (hub != null) {
			hub.close();
		}
		node.removeNode();
	}

	private Daemon startHub(int port) throws Exception {
		File conf = folder.newFolder();
		Files.write(new File(conf, "virtualsshd.properties").toPath(), ("Port=" + port + "\n").getBytes());
		return hub = VirtualSSHD.start(conf);
	}

	private Callback callback(int port, String identifier) throws Exception {
		// A child node per identifier keeps the two clients' stored values apart.
		Callback callback = new Callback("localhost", port, node.node(identifier));
		callback.setMemo("Test memo");
		// A registered connection that drops is retried instead of stopping the callback.
		callback.setStayConnected(true);
		callback.setClientIdentifier(identifier);
		callback.setPassword("1234".toCharArray());
		callback.startCallback();
		return callback;
	}

	private static void await(Callback callback, CallbackState state) throws InterruptedException {
		// Polls every 20 ms for up to 20 seconds; the final assert then reports the last state
		// seen.
		for (int i = 0; i < 1000 && callback.getState() != state; i++) {
			Thread.sleep(20);
		}
		assertEquals(state, callback.getState());
	}

	static class Operator {
		final Socket socket;
		final BufferedReader in;
		final PrintWriter out;

		Operator(int port, String identifier, String password) throws IOException {
			socket = new Socket("localhost", port);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			out = new PrintWriter(socket.getOutputStream(), true);
			out.println("ATTACH " + identifier + " " + password);
		}
	}

	@Test
	public void operatorsAttachToTheirOwnClientAndDetach() throws Exception {
		int port = startHub(0).getPort();
		Callback first = callback(port, "first");
		Callback second = callback(port, "second");
		await(first, CallbackState.CONNECTED);
		await(second, CallbackState.CONNECTED);

		Operator wrong = new Operator(port, "first", "9999");
		// A wrong password gets an ERROR line and the closed connection, and the client stays
		// connected.
		assertTrue(wrong.in.readLine().startsWith("ERROR "));
		assertEquals(null, wrong.in.readLine());
		assertEquals(CallbackState.CONNECTED, first.getState());

		Operator one = new Operator(port, "first", "1234");
		Operator two = new Operator(port, "second", "1234");
		assertEquals("OK Test memo", one.in.readLine());
		assertEquals("OK Test memo", two.in.readLine());
		await(first, CallbackState.ATTACHED);
		await(second, CallbackState.ATTACHED);
		// Sent in reverse order to show that each message reaches only its own client's operator.
		second.sendMessage("from second");
		first.sendMessage("from first");
		assertEquals("MESSAGE from first", one.in.readLine());
		assertEquals("MESSAGE from second", two.in.readLine());

		one.out.println("DETACH");
		await(first, CallbackState.CONNECTED);
		// Closing the operator's socket without DETACH also returns the client to CONNECTED.
		two.socket.close();
		await(second, CallbackState.CONNECTED);

		first.stopCallback();
		assertEquals(CallbackState.STOPPED, first.getState());
		second.stopCallback();
	}

	@Test
	public void withNoHubItCountsDownAndConnectsOnceTheHubStarts() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Callback callback = callback(port, "waiting");
		await(callback, CallbackState.STARTED);
		assertNotNull(callback.getLastServerConnectionError());
		// After a failed attempt the next one is still ahead, at most RETRY_INTERVAL away.
		assertTrue(callback.getRemainingTimeBeforeNextServerConnectionAttempt() > 0);

		startHub(port);
		await(callback, CallbackState.CONNECTED);
		assertEquals(null, callback.getLastServerConnectionError());
		callback.stopCallback();
	}

	@Test
	public void persistentDetailsAndStartSurviveARestartUntilStoppedOrExpired() throws Exception {
		Preferences details = node.node("persistent");
		Callback callback = new Callback("localhost", 1, details);
		callback.setPersistent(true);
		callback.setPersistentClientDetails(true);
		try {
			callback.startCallback();
			fail();
		} catch (IOException e) {
			// The empty identifier fails the start and leaves the state STOPPED.
			assertEquals(CallbackState.STOPPED, callback.getState());
		}
		callback.setClientIdentifier("customer");
		callback.setPassword("4321".toCharArray());
		callback.setTimeToLive(60000);
		callback.startCallback();

		// A second Callback on the same node reads what the first stored, as after a restart.
		Callback restarted = new Callback("localhost", 1, details);
		restarted.setPersistentClientDetails(true);
		restarted.setTimeToLive(60000);
		assertEquals("customer", restarted.getClientIdentifier());
		assertArrayEquals("4321".toCharArray(), restarted.getPassword());
		assertTrue(restarted.isCallbackStarted());
		assertFalse(restarted.isExpired());
		// After 5 ms the start is more than 1 ms old, so a time to live of 1 has expired.
		Thread.sleep(5);
		restarted.setTimeToLive(1);
		assertTrue(restarted.isExpired());

		callback.stopCallback();
		// Stopping removes the stored start for every Callback on the node.
		assertFalse(restarted.isCallbackStarted());
	}
}
