package com.lanmedex.telnetd.net;

import com.lanmedex.telnetd.BootException;
import com.lanmedex.telnetd.io.terminal.TerminalManager;
import com.lanmedex.telnetd.log.TelnetLOG;
import com.lanmedex.telnetd.shell.Shell;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts telnet clients on one port and runs a shell for each on its own thread. Settings, each
 * under "name.": port, floodprotection (the accept backlog), maxcon (sessions at once),
 * time_to_warning, time_to_timedout and housekeepinginterval (ms). Every connection is in
 * character mode: the client sends each key and the server echoes.
 */
public class PortListener implements Runnable {
	private final ServerSocket m_Server;
	private final int m_MaxCon;
	private final long m_Warning;
	private final long m_TimedOut;
	private final long m_Housekeeping;
	private final List<Connection> m_Connections = new CopyOnWriteArrayList<Connection>();
	/**
	 * A daemon thread, so the timer does not keep the JVM running.
	 */
	private final Timer m_Housekeeper = new Timer("telnetd-housekeeping", true);
	private Class<?> m_Shclass;

	private PortListener(ServerSocket server, int maxcon, long warning, long timedout, long housekeeping) {
		m_Server = server;
		m_MaxCon = maxcon;
		m_Warning = warning;
		m_TimedOut = timedout;
		m_Housekeeping = housekeeping;
	}

	/**
	 * Binds the port; throws BootException for a missing or non-numeric setting, a port that is
	 * out of range or taken, or when no TerminalManager has been created.
	 */
	public static PortListener createPortListener(String name, Properties settings) throws BootException {
		// BasicTerminalIO takes the reference when it is made, so a missing manager would fail
		// only at the first client.
		if (TerminalManager.getReference() == null) {
			throw new BootException("create the TerminalManager before the listener " + name);
		}
		long port = setting(settings, name + ".port");
		// The cast keeps the low 32 bits of a larger value.
		int backlog = (int) setting(settings, name + ".floodprotection");
		int maxcon = (int) setting(settings, name + ".maxcon");
		long warning = setting(settings, name + ".time_to_warning");
		long timedout = setting(settings, name + ".time_to_timedout");
		long housekeeping = setting(settings, name + ".housekeepinginterval");
		// Port 0 is allowed; the ServerSocket then takes a free port.
		if (port < 0 || port > 65535) {
			throw new BootException("port out of range: " + port);
		}
		try {
			return new PortListener(new ServerSocket((int) port, backlog), maxcon, warning, timedout, housekeeping);
		} catch (IOException e) {
			throw new BootException("cannot listen on port " + port + ": " + e.getMessage());
		}
	}

	private static long setting(Properties settings, String key) throws BootException {
		try {
			// A missing key parses "" and fails as well; spaces around the number are allowed.
			return Long.parseLong(settings.getProperty(key, "").trim());
		} catch (NumberFormatException e) {
			throw new BootException("setting " + key + " is missing or not a number");
		}
	}

	/**
	 * The class whose static createShell() gives each connection its shell.
	 */
	public void setShclass(Class<?> shclass) {
		m_Shclass = shclass;
	}

	/**
	 * Accepts on a thread of its own and returns at once.
	 */
	public void start() {
		// The first check comes one interval after start; Timer rejects an interval of 0 or less
		// with IllegalArgumentException.
		m_Housekeeper.schedule(new TimerTask() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				for (Connection con : m_Connections) {
					con.checkIdle(now, m_Warning, m_TimedOut);
				}
			}
		}, m_Housekeeping, m_Housekeeping);
		new Thread(this, "telnetd-listener-" + m_Server.getLocalPort()).start();
	}

	@Override
	public void run() {
		while (!m_Server.isClosed()) {
			Socket socket = null;
			try {
				socket = m_Server.accept();
				// Over maxcon the client is closed without a message.
				if (m_Connections.size() >= m_MaxCon) {
					socket.close();
					continue;
				}
				// createShell is static, so invoke gets null. Without setShclass before clients
				// arrive, every accept fails here, is logged and its socket closed.
				Shell shell = (Shell) m_Shclass.getMethod("createShell").invoke(null);
				Connection con = new Connection(this, socket);
				// Added before the thread starts, so maxcon and housekeeping count it at once.
				m_Connections.add(con);
				new Thread(() -> {
					try {
						shell.run(con);
					} finally {
						// Closes even when the shell throws, so the place under maxcon is freed.
						con.close();
					}
				}, "telnetd-session").start();
			} catch (Exception e) {
				// stop closes the server socket, accept then throws, and the loop ends without a
				// log entry.
				if (m_Server.isClosed()) {
					return;
				}
				TelnetLOG.error("accept()", e);
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (IOException ioe) {
					// already broken
				}
			}
		}
	}

	void connectionClosed(Connection con) {
		m_Connections.remove(con);
	}

	/**
	 * Stops accepting, then closes every connection and the port.
	 */
	public void stop() {
		m_Housekeeper.cancel();
		try {
			m_Server.close();
		} catch (IOException e) {
			TelnetLOG.error("stop()", e);
		}
		// The list is copy-on-write, so close can remove each connection while this loop goes on.
		for (Connection con : m_Connections) {
			con.close();
		}
	}
}
