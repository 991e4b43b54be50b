package com.sshtools.adjuva.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sshtools.server.engine.Daemon;
import com.sshtools.virtualsshd.VirtualSSHD;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the client's window as Adjuva.main joins it, against the hub; needs a display and x11vnc.
 */
public class AdjuvaTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Daemon hub;
	private final List<AdjuvaFrame> frames = new ArrayList<AdjuvaFrame>();

	@Before
	public void clearStoredDetails() throws Exception {
		// Each test starts with no stored client details; a stored identifier would otherwise fill
		// the identifier field and lock it.
		Preferences.userRoot().node("adjuvaClient").clear();
	}

	@After
	public void tearDown() throws Exception {
		for (AdjuvaFrame frame : frames) {
			frame.dispose();
		}
		if (hub != null) {
			hub.close();
		}
	}

	private void startHub(int port) throws Exception {
		File conf = folder.newFolder();
		// Port 0 lets the hub listen on any free port, which is read back with hub.getPort().
		Files.write(new File(conf, "virtualsshd.properties").toPath(), ("Port=" + port + "\n").getBytes());
		hub = VirtualSSHD.start(conf);
	}

	private AdjuvaFrame open(final int port) throws Exception {
		final Adjuva adjuva = new Adjuva(new Configuration() {
			public String getCallbackHost() {
				return "localhost";
			}

			public int getCallbackPort() {
				return port;
			}
		});
		final AdjuvaFrame frame = new AdjuvaFrame();
		frames.add(frame);
		onEventThread(new Callable<Object>() {
			public Object call() throws Exception {
				adjuva.newContainer(frame);
				return null;
			}
		});
		return frame;
	}

	/**
	 * Runs the call on the Swing event thread and waits for it; task.get rethrows a failure
	 * wrapped in ExecutionException.
	 */
	private static <T> T onEventThread(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/**
	 * Depth-first: the component itself and every descendant of the type are added to found, in
	 * tree order.
	 */
	private static <T extends Component> List<T> find(Component component, Class<T> type, List<T> found) {
		if (type.isInstance(component)) {
			found.add(type.cast(component));
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				find(child, type, found);
			}
		}
		return found;
	}

	/** Waits until a label in one of the windows, all when none are named, holds the text. */
	private static void awaitText(final String text, final Window... windows) throws Exception {
		// 600 polls 50 ms apart give up after about 30 seconds.
		for (int i = 0; i < 600; i++) {
			boolean shown = onEventThread(new Callable<Boolean>() {
				public Boolean call() {
					for (Window window : windows.length == 0 ? Window.getWindows() : windows) {
						for (JLabel label : find(window, JLabel.class, new ArrayList<JLabel>())) {
							// Only visible windows count, so a hidden window still holding the
							// text does not match.
							if (window.isVisible() && label.getText() != null && label.getText().contains(text)) {
								return true;
							}
						}
					}
					return false;
				}
			});
			if (shown) {
				return;
			}
			Thread.sleep(50);
		}
		fail("No window shows " + text);
	}

	private static void click(final AdjuvaFrame frame, final String text) throws Exception {
		onEventThread(new Callable<Object>() {
			public Object call() {
				for (JButton button : find(frame, JButton.class, new ArrayList<JButton>())) {
					// Every button with exactly this text is clicked, not only the first.
					if (button.getText().equals(text)) {
						button.doClick();
					}
				}
				return null;
			}
		});
	}

	/**
	 * Index 0 is the customer identifier field; index 1 holds the eight-character value an
	 * operator sends after ATTACH.
	 */
	private static SelectableLabel field(AdjuvaFrame frame, int index) {
		return find(frame, SelectableLabel.class, new ArrayList<SelectableLabel>()).get(index);
	}

	private static void enterCustomerId(final AdjuvaFrame frame, final String text) throws Exception {
		onEventThread(new Callable<Object>() {
			public Object call() {
				field(frame, 0).setText(text);
				return null;
			}
		});
	}

	@Test
	public void anOperatorAttachingToTheSharedClientGetsTheDesktop() throws Exception {
		startHub(0);
		AdjuvaFrame frame = open(hub.getPort());
		assertTrue(field(frame, 0).isEditable());
		assertEquals(8, field(frame, 1).getText().length());
		enterCustomerId(frame, "customer");
		// The button with empty text starts the callback, as the awaited message shows.
		click(frame, "");
		awaitText("Connected to hub, waiting for operator to connect", frame);

		try (Socket operator = new Socket("localhost", hub.getPort())) {
			BufferedReader in = new BufferedReader(new InputStreamReader(operator.getInputStream(), "UTF-8"));
			PrintWriter out = new PrintWriter(operator.getOutputStream(), true);
			out.println("ATTACH customer " + field(frame, 1).getText());
			assertEquals("OK Adjuva", in.readLine());
			assertEquals("MESSAGE Client has shared their desktop on VNC", in.readLine());
			// 5900 is the standard VNC port; an RFB greeting there shows x11vnc is serving the
			// desktop.
			try (Socket vnc = new Socket("localhost", 5900)) {
				assertEquals("RFB", new String(vnc.getInputStream().readNBytes(3)));
			}
			awaitText("Operator attached");
			// The frame is iconified while an operator is attached and back to normal once
			// detached.
			assertEquals(Frame.ICONIFIED, frame.getExtendedState());
			out.println("DETACH");
			awaitText("Operator detached");
		}
		assertEquals(Frame.NORMAL, frame.getExtendedState());
		// A connection to 5900 must now be refused, showing that the detach stopped x11vnc.
		try {
			new Socket("localhost", 5900).close();
			fail("x11vnc still runs");
		} catch (IOException e) {
		}

		click(frame, "Cancel");
		awaitText("Press the <b>Share</b> button", frame);
	}

	@Test
	public void anEmptyIdFailsAndAStartedCallbackResumesAfterARestart() throws Exception {
		// Binding port 0 and closing it gives a port nobody listens on, so every attempt to reach
		// the hub fails.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		AdjuvaFrame frame = open(port);
		// The identifier is still empty here, so the start fails at once.
		click(frame, "");
		awaitText("Failed to connect.", frame);

		enterCustomerId(frame, "customer");
		click(frame, "");
		awaitText("Connection to hub failed. Reconnecting in ", frame);

		// A second frame on the same preferences resumes the started callback with the stored
		// identifier and password, the identifier no longer editable.
		AdjuvaFrame restarted = open(port);
		assertEquals("customer", field(restarted, 0).getText());
		assertFalse(field(restarted, 0).isEditable());
		assertEquals(field(frame, 1).getText(), field(restarted, 1).getText());
		awaitText("Connection to hub failed. Reconnecting in ", restarted);
		click(frame, "Cancel");
		click(restarted, "Cancel");
	}
}
