// Stand-in for the server library's daemon, also acting as the hub: it makes each connection's
// context, then relays between callback clients (CALLBACK) and the operators that ATTACH to them.
package com.sshtools.server.engine;

import com.sshtools.server.SshServerContext;
import com.sshtools.server.SshServerContextFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Daemon implements Runnable {

	static final Log LOG = LogFactory.getLog(Daemon.class);

	private final SshServerContextFactory factory;
	private final DaemonContext daemonContext = new DaemonContext();
	private final ServerSocket serverSocket;
	private final Map<String, Registration> clients = new ConcurrentHashMap<String, Registration>();

	public Daemon(SshServerContextFactory factory, int port) throws IOException {
		this.factory = factory;
		serverSocket = new ServerSocket(port);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void start() {
		LOG.info("Listening on port " + getPort());
		new Thread(this, "Daemon " + getPort()).start();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				new Thread("Connection " + socket.getRemoteSocketAddress()) {
					public void run() {
						handle(socket);
					}
				}.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					LOG.error("Failed to accept a connection", e);
				}
			}
		}
	}

	private void handle(Socket socket) {
		try {
			SshServerContext context = factory.createContext(socket.getRemoteSocketAddress(),
					socket.getLocalSocketAddress(), daemonContext);
			LOG.info("Context for " + socket.getRemoteSocketAddress() + ": ciphers " + context.supportedCiphersCS()
					+ "; macs " + context.supportedMacsCS() + "; key exchanges " + context.supportedKeyExchanges()
					+ "; compressions " + context.supportedCompressionsCS());
			serve(socket);
		} catch (Exception e) {
			LOG.error("Connection from " + socket.getRemoteSocketAddress() + " closed", e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void serve(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
		String line = in.readLine();
		String[] words = line == null ? new String[0] : line.split(" ", 4);
		if (words.length >= 3 && words[0].equals("CALLBACK")) {
			Registration client = new Registration(out, words[2], words.length > 3 ? words[3] : "");
			clients.put(words[1], client);
			out.println("OK");
			try {
				while ((line = in.readLine()) != null) {
					PrintWriter operator = client.operator;
					if (operator != null && line.startsWith("MESSAGE ")) {
						operator.println(line);
					}
				}
			} finally {
				clients.remove(words[1], client);
			}
		} else if (words.length == 3 && words[0].equals("ATTACH")) {
			Registration client = clients.get(words[1]);
			if (client == null || !client.password.equals(words[2])) {
				out.println(client == null ? "ERROR Unknown client " + words[1] : "ERROR Wrong password");
				return;
			}
			client.operator = out;
			out.println("OK " + client.memo);
			client.out.println("ATTACH");
			try {
				while ((line = in.readLine()) != null && !line.equals("DETACH")) {
				}
			} finally {
				client.operator = null;
				client.out.println("DETACH");
			}
		} else {
			out.println("ERROR Unknown request");
		}
	}

	static class Registration {
		final PrintWriter out;
		final String password, memo;
		volatile PrintWriter operator;

		Registration(PrintWriter out, String password, String memo) {
			this.out = out;
			this.password = password;
			this.memo = memo;
		}
	}
}
