package com.lanmedex.telnetd;

import com.lanmedex.telnetd.cmds.CommandNode;
import com.lanmedex.telnetd.cmds.CommandTree;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A test's telnet client on loopback: sends keys and reads the server's text, leaving telnet's
 * commands out.
 */
public class TelnetClient implements Closeable {
	public static final String UP = "\033[A";
	public static final String DOWN = "\033[B";

	private final Socket m_Socket;
	private final InputStream m_In;
	private final StringBuilder m_Text = new StringBuilder();

	public TelnetClient(int port) throws IOException {
		m_Socket = new Socket(InetAddress.getLoopbackAddress(), port);
		// Reads time out after 5 s with SocketTimeoutException, which also ends expect and
		// expectClosed on a silent server.
		m_Socket.setSoTimeout(5000);
		m_In = m_Socket.getInputStream();
	}

	public static int freePort() throws IOException {
		// Port 0 gets a free port from the system; closing it leaves it for the server.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Registers the commands that TelnetD.main registers. */
	public static void registerStore() {
		// A null parent makes a top-level command; with a null handler, "store" lists its
		// children.
		CommandNode storeRoot = CommandTree.registerCmd(null, "store", "show store stat", null);
		CommandTree.registerCmd(storeRoot, "details", "show detail", (p) -> TelnetD.storeDetails());
		CommandTree.registerCmd(storeRoot, "conn", "conn status", (p) -> TelnetD.connStatus());
	}

	public void send(String keys) throws IOException {
		send(keys.getBytes(StandardCharsets.UTF_8));
	}

	public void send(byte... bytes) throws IOException {
		m_Socket.getOutputStream().write(bytes);
	}

	private boolean readMore() throws IOException {
		int b = m_In.read();
		// WILL, WONT, DO and DONT carry one option byte, which is skipped; other commands lose
		// only their own byte.
		if (b == 255 && m_In.read() >= 251) {
			m_In.read();
		} else if (b >= 0 && b != 255) {
			// Each byte becomes one char, so only ASCII text compares as sent.
			m_Text.append((char) b);
		}
		// False at the end of the stream.
		return b >= 0;
	}

	/** Reads until text has come and returns all that came up to its end; fails after 5 s. */
	public String expect(String text) throws IOException {
		// The deadline is checked only after a byte has come; the socket timeout ends a silent
		// wait.
		long end = System.currentTimeMillis() + 5000;
		int at;
		while ((at = m_Text.indexOf(text)) < 0) {
			if (!readMore() || System.currentTimeMillis() > end) {
				throw new AssertionError("\"" + text + "\" did not come, after: " + m_Text);
			}
		}
		String read = m_Text.substring(0, at + text.length());
		// What was read is removed, so the next expect looks only after it.
		m_Text.delete(0, at + text.length());
		return read;
	}

	/** Reads until the server closes the connection; fails after 5 s. */
	public void expectClosed() throws IOException {
		while (readMore()) {
		}
	}

	@Override
	public void close() throws IOException {
		m_Socket.close();
	}
}
