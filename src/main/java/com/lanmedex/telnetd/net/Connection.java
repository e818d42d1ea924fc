package com.lanmedex.telnetd.net;

import com.lanmedex.telnetd.io.BasicTerminalIO;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * One client of a PortListener: its socket, its terminal and the listeners of its events.
 */
public class Connection {
	private static final int ACTIVE = 0;
	private static final int WARNED = 1;
	private static final int TIMED_OUT = 2;

	private final PortListener m_Listener;
	private final Socket m_Socket;
	private final BasicTerminalIO m_IO;
	/**
	 * Copy-on-write, so fire can go through the list while listeners are added.
	 */
	private final List<ConnectionListener> m_ConnectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
	private volatile long m_LastInput = System.currentTimeMillis();
	/**
	 * Written by the session thread in inputReceived and read by the housekeeping timer's thread.
	 */
	private volatile int m_IdleState = ACTIVE;
	private boolean m_Closed = false;

	Connection(PortListener listener, Socket socket) throws IOException {
		m_Listener = listener;
		m_Socket = socket;
		// The terminal sends the character-mode negotiation here, so this can throw IOException.
		m_IO = new BasicTerminalIO(this, socket.getInputStream(), socket.getOutputStream());
	}

	public BasicTerminalIO getTerminalIO() {
		return m_IO;
	}

	public void addConnectionListener(ConnectionListener cl) {
		m_ConnectionListeners.add(cl);
	}

	/**
	 * Called by the terminal for every byte that the client sends: the idle count starts again.
	 */
	public void inputReceived() {
		m_LastInput = System.currentTimeMillis();
		m_IdleState = ACTIVE;
	}

	public void fire(BiConsumer<ConnectionListener, ConnectionEvent> event) {
		ConnectionEvent ce = new ConnectionEvent(this);
		for (ConnectionListener cl : m_ConnectionListeners) {
			event.accept(cl, ce);
		}
	}

	/**
	 * Housekeeping: connectionIdle once after warning ms without input, connectionTimedOut once
	 * after timedout ms more.
	 */
	void checkIdle(long now, long warning, long timedout) {
		long idle = now - m_LastInput;
		// ACTIVE, then WARNED, then TIMED_OUT, each event fired once; input goes back to ACTIVE.
		// With warning 60000 and timedout 30000, idle comes at 60 s and timed out at 90 s.
		if (m_IdleState == ACTIVE && idle >= warning) {
			m_IdleState = WARNED;
			fire(ConnectionListener::connectionIdle);
		} else if (m_IdleState == WARNED && idle >= warning + timedout) {
			m_IdleState = TIMED_OUT;
			fire(ConnectionListener::connectionTimedOut);
		}
	}

	/**
	 * Closes the socket and leaves the listener; a second call does nothing.
	 */
	public void close() {
		// Only the flag is under the lock; the first caller closes, and the rest return.
		synchronized (this) {
			if (m_Closed) {
				return;
			}
			m_Closed = true;
		}
		try {
			m_Socket.close();
		} catch (IOException e) {
			// the socket is gone either way
		}
		// Leaving the list frees a place under maxcon.
		m_Listener.connectionClosed(this);
	}
}
