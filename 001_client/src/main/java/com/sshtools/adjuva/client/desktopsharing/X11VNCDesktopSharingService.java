package com.sshtools.adjuva.client.desktopsharing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shares the current X display over VNC with x11vnc, listening on loopback only.
 */
public class X11VNCDesktopSharingService implements DesktopSharingService {

	final static Log LOG = LogFactory.getLog(X11VNCDesktopSharingService.class);

	private Process process;

	/**
	 * Returns once x11vnc reports the port it listens on.
	 */
	public synchronized void enable() throws IOException {
		// A running x11vnc is kept, so a second enable starts no second process.
		if (isEnabled()) {
			return;
		}
		// -nopw skips the password prompt and -forever keeps it running across viewer reconnects.
		Process started = new ProcessBuilder("x11vnc", "-localhost", "-nopw", "-forever").redirectErrorStream(true)
				.start();
		final BufferedReader in = new BufferedReader(new InputStreamReader(started.getInputStream()));
		String line, last = null;
		// End of stream before a PORT= line means x11vnc exited, and its last output line goes
		// into the error.
		while ((line = in.readLine()) != null && !line.startsWith("PORT=")) {
			last = line;
		}
		if (line == null) {
			started.destroy();
			throw new IOException("x11vnc exited: " + last);
		}
		// "PORT=" is five characters, so substring(5) leaves only the number, e.g. "5900".
		LOG.info("x11vnc is sharing the display on port " + line.substring(5));
		process = started;
		// Its output is still read, so that x11vnc never blocks on a full pipe.
		new Thread("x11vnc output") {
			public void run() {
				try {
					while (in.readLine() != null) {
					}
				} catch (IOException e) {
				}
			}
		}.start();
	}

	public synchronized void disable() throws IOException {
		if (process != null) {
			process.destroy();
			try {
				// Waiting here means disable returns only after x11vnc has exited and its
				// listening socket is closed.
				process.waitFor();
			} catch (InterruptedException e) {
				throw new IOException("Interrupted while stopping x11vnc", e);
			}
			process = null;
		}
	}

	public synchronized boolean isEnabled() {
		// An x11vnc that exited on its own counts as disabled, so the next enable starts a new
		// one.
		return process != null && process.isAlive();
	}

	public String getSchemeName() {
		return "VNC";
	}
}
