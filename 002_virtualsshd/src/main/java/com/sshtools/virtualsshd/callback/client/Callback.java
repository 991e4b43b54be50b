package com.sshtools.virtualsshd.callback.client;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps a connection from this machine to the hub, registered under a client identifier and
 * password, and reports when an operator attaches to it through the hub.
 */
public class Callback {

	/**
	 * Normal order: STOPPED, STARTING, STARTED, CONNECTING, CONNECTED, then ATTACHED and back on
	 * DETACH; a failure returns to STARTED until the retry, and a stop passes through STOPPING to
	 * STOPPED.
	 */
	public enum CallbackState {
		STOPPED, STARTING, STARTED, CONNECTING, CONNECTED, ATTACHED, STOPPING
	}

	public interface Listener {
		/**
		 * Called on the thread that changed the state, often the callback thread, with no lock
		 * held.
		 */
		void stateChanged(CallbackState oldState, CallbackState newState);
	}

	static final Log LOG = LogFactory.getLog(Callback.class);

	/** Milliseconds between a failed or lost connection and the next attempt. */
	static final long RETRY_INTERVAL = 10000;

	private static final String STARTED = "started";
	private static final String CLIENT_IDENTIFIER = "clientIdentifier";
	private static final String PASSWORD = "password";

	private final String host;
	private final int port;
	private final Preferences node;
	/**
	 * Copy-on-write lets listeners be added while events are being delivered, without locking.
	 */
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private CallbackState state = CallbackState.STOPPED;
	private String memo = "";
	private long timeToLive;
	private boolean persistent;
	private boolean persistentClientDetails;
	private boolean stayConnected;
	private String clientIdentifier;
	private char[] password;
	private volatile Exception lastServerConnectionError;
	/**
	 * Written by the callback thread and read by others for the countdown.
	 */
	private volatile long nextAttempt;
	private Thread thread;
	private Socket socket;
	private PrintWriter out;

	public Callback(String host, int port, Preferences node) {
		this.host = host;
		this.port = port;
		this.node = node;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public synchronized CallbackState getState() {
		return state;
	}

	public boolean isStarting() {
		return getState() == CallbackState.STARTING;
	}

	public boolean isStarted() {
		return getState() == CallbackState.STARTED;
	}

	public boolean isConnecting() {
		return getState() == CallbackState.CONNECTING;
	}

	public boolean isConnected() {
		return getState() == CallbackState.CONNECTED;
	}

	public boolean isAttached() {
		return getState() == CallbackState.ATTACHED;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public void setTimeToLive(long timeToLive) {
		this.timeToLive = timeToLive;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	/**
	 * With persistent client details the identifier and password are kept in the preferences
	 * node, and any stored ones are read back now.
	 */
	public void setPersistentClientDetails(boolean persistentClientDetails) {
		this.persistentClientDetails = persistentClientDetails;
		if (persistentClientDetails) {
			// A stored identifier replaces one already set; with none stored the current one is
			// kept.
			clientIdentifier = node.get(CLIENT_IDENTIFIER, clientIdentifier);
			String stored = node.get(PASSWORD, null);
			if (stored != null) {
				password = stored.toCharArray();
			}
		}
	}

	public void setStayConnected(boolean stayConnected) {
		this.stayConnected = stayConnected;
	}

	public String getClientIdentifier() {
		return clientIdentifier;
	}

	public void setClientIdentifier(String clientIdentifier) {
		this.clientIdentifier = clientIdentifier;
		if (persistentClientDetails) {
			node.put(CLIENT_IDENTIFIER, clientIdentifier);
		}
	}

	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
		if (persistentClientDetails) {
			node.put(PASSWORD, new String(password));
		}
	}

	public Exception getLastServerConnectionError() {
		return lastServerConnectionError;
	}

	public long getRemainingTimeBeforeNextServerConnectionAttempt() {
		// Zero before any failure, since nextAttempt starts at 0, and once the retry time has
		// passed.
		return Math.max(0, nextAttempt - System.currentTimeMillis());
	}

	/**
	 * Whether a persistent callback was started and not stopped since, in this run or an earlier one.
	 */
	public boolean isCallbackStarted() {
		// The stored value is the first start time in milliseconds; zero means none.
		return node.getLong(STARTED, 0) != 0;
	}

	public boolean isExpired() {
		long started = node.getLong(STARTED, 0);
		// Counted from the first start: one started at 1000 with a time to live of 60000 expires
		// after 61000. Without a stored start it never expires.
		return started != 0 && System.currentTimeMillis() - started > timeToLive;
	}

	/**
	 * Starts connecting to the hub on the callback's own thread; does nothing if already started.
	 */
	public void startCallback() throws IOException {
		// Checked before anything else, so this failure leaves the state STOPPED and stores no
		// start time.
		if (clientIdentifier == null || clientIdentifier.equals("")) {
			throw new IOException("No client identifier.");
		}
		Thread started;
		synchronized (this) {
			if (thread != null) {
				return;
			}
			// A resumed start keeps the time of the first one, so the time to live still counts from it.
			if (persistent && !isCallbackStarted()) {
				node.putLong(STARTED, System.currentTimeMillis());
			}
			started = thread = new Thread("Callback") {
				public void run() {
					runCallback();
				}
			};
		}
		// STARTING is set before the thread runs; otherwise the thread's STARTED could come first
		// and then be overwritten.
		setState(CallbackState.STARTING, null);
		started.start();
	}

	public void stopCallback() {
		Thread running;
		synchronized (this) {
			// Removed even when nothing runs, so a start stored by an earlier run is cleared too.
			node.remove(STARTED);
			running = thread;
			// Once thread is cleared, the callback thread's isRunning and setState checks fail and
			// it reports no more states.
			thread = null;
		}
		if (running == null) {
			return;
		}
		setState(CallbackState.STOPPING, null);
		// Closing the socket ends a blocked readLine, which an interrupt does not; the interrupt
		// ends a retry sleep.
		closeConnection();
		running.interrupt();
		// The callback thread itself calls this after a lost registered connection, and joining
		// itself would never return.
		if (running != Thread.currentThread()) {
			try {
				running.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		setState(CallbackState.STOPPED, null);
	}

	/**
	 * Sends the text to the hub for the attached operator.
	 */
	public void sendMessage(String text) {
		PrintWriter writer;
		synchronized (this) {
			// Read under the lock but used outside it; with no connection the message is dropped,
			// and PrintWriter reports no write errors.
			writer = out;
		}
		if (writer != null) {
			writer.println("MESSAGE " + text);
		}
	}

	private void runCallback() {
		Thread current = Thread.currentThread();
		setState(CallbackState.STARTED, current);
		while (isRunning(current)) {
			setState(CallbackState.CONNECTING, current);
			boolean registered = false;
			try {
				Socket connection = new Socket(host, port);
				synchronized (this) {
					// Stopped while connecting: stopCallback could not close this connection.
					if (thread != current) {
						connection.close();
						return;
					}
					socket = connection;
					out = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8), true);
					// Written under the lock, so closeConnection cannot close the socket between
					// the check and the write.
					out.println("CALLBACK " + clientIdentifier + " " + new String(password) + " " + memo);
				}
				BufferedReader in = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				String line = in.readLine();
				// Anything but exactly "OK", including end of stream, counts as a failed
				// connection.
				if (!"OK".equals(line)) {
					throw new IOException("The hub refused the callback: " + line);
				}
				registered = true;
				lastServerConnectionError = null;
				setState(CallbackState.CONNECTED, current);
				while ((line = in.readLine()) != null) {
					// Lines other than ATTACH and DETACH are ignored.
					if (line.equals("ATTACH")) {
						setState(CallbackState.ATTACHED, current);
					} else if (line.equals("DETACH")) {
						setState(CallbackState.CONNECTED, current);
					}
				}
				throw new EOFException("The hub closed the connection.");
			} catch (IOException e) {
				closeConnection();
				// After a stop the exception comes from the closed socket and is not logged.
				if (!isRunning(current)) {
					break;
				}
				LOG.warn("Connection to " + host + ":" + port + " failed. " + e.getMessage());
				// The error is set before the STARTED event, so listeners can show it.
				lastServerConnectionError = e;
				// Without stayConnected a drop after registration ends the callback; a failure
				// before registration is always retried.
				if (registered && !stayConnected) {
					stopCallback();
					break;
				}
				nextAttempt = System.currentTimeMillis() + RETRY_INTERVAL;
				setState(CallbackState.STARTED, current);
				try {
					Thread.sleep(RETRY_INTERVAL);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
	}

	private synchronized boolean isRunning(Thread current) {
		return thread == current;
	}

	private synchronized void closeConnection() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		socket = null;
		out = null;
	}

	/**
	 * Moves to the new state and tells the listeners; a change from the callback thread is
	 * dropped once the callback has been stopped.
	 */
	private void setState(CallbackState newState, Thread from) {
		CallbackState oldState;
		synchronized (this) {
			// Calls with no thread, from startCallback and stopCallback, always apply.
			if (from != null && thread != from) {
				return;
			}
			oldState = state;
			state = newState;
		}
		for (Listener listener : listeners) {
			listener.stateChanged(oldState, newState);
		}
	}
}
