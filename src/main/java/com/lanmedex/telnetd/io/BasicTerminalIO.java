package com.lanmedex.telnetd.io;

import com.lanmedex.telnetd.io.terminal.TerminalManager;
import com.lanmedex.telnetd.net.Connection;
import com.lanmedex.telnetd.net.ConnectionListener;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The terminal of one connection. Reading answers or skips telnet's commands and hands up keys:
 * characters, ENTER, BACKSPACE, DELETE, TABULATOR and the arrows UP and DOWN. Writing is
 * buffered until flush, and each call's text goes out whole.
 */
public class BasicTerminalIO {
	public static final int ENTER = 10;
	public static final int UP = 1001;
	public static final int DOWN = 1002;
	public static final int TABULATOR = 1301;
	public static final int DELETE = 1302;
	public static final int BACKSPACE = 1303;

	// telnet's bytes (RFC 854) and the options of character mode (RFC 857, 858)
	private static final int IAC = 255;
	private static final int DONT = 254;
	private static final int DO = 253;
	private static final int WONT = 252;
	private static final int WILL = 251;
	private static final int SB = 250;
	private static final int IP = 244;
	private static final int BRK = 243;
	private static final int SE = 240;
	private static final int ECHO = 1;
	private static final int SGA = 3;

	private final Connection m_Connection;
	private final InputStream m_In;
	private final OutputStream m_Out;
	private final TerminalManager m_Terminal = TerminalManager.getReference();
	private boolean m_LastWasCR = false;

	public BasicTerminalIO(Connection con, InputStream in, OutputStream out) throws IOException {
		m_Connection = con;
		m_In = in;
		// Buffered, so echo and prompt go out together when read flushes before waiting.
		m_Out = new BufferedOutputStream(out);
		// character mode: the server echoes and the client sends each key at once
		writeAndFlush(new byte[] { (byte) IAC, (byte) WILL, ECHO, (byte) IAC, (byte) WILL, SGA });
	}

	/**
	 * Flushes what was written, then waits for the next key.
	 */
	public int read() throws IOException {
		flush();
		while (true) {
			int b = readByte();
			// IAC IAC is one data byte 255; any other byte after IAC is a command and is handled
			// here.
			if (b == IAC && (b = readByte()) != IAC) {
				command(b);
				continue;
			}
			// A CR is remembered so that CR LF gives one ENTER, while a lone LF still gives ENTER.
			boolean afterCR = m_LastWasCR;
			m_LastWasCR = b == '\r';
			// ESC: a sequence with no key in TerminalManager is dropped and reading goes on.
			if (b == 27) {
				int key = m_Terminal.getKey(readEscape());
				if (key != -1) {
					return key;
				}
			} else if (b == '\r' || (b == '\n' && !afterCR)) {
				return ENTER;
			} else if (b == 8 || b == 127) {
				return BACKSPACE;
			} else if (b == '\t') {
				return TABULATOR;
			} else if (b != '\n' && b != 0) {
				return b;
			}
		}
	}

	private int readByte() throws IOException {
		int b = m_In.read();
		// End of stream ends the session with EOFException.
		if (b < 0) {
			throw new EOFException("the client closed the connection");
		}
		// Every byte, telnet's commands too, restarts the idle count.
		m_Connection.inputReceived();
		return b;
	}

	/**
	 * The rest of an escape sequence: ESC [ or ESC O, then bytes up to a final one from '@' to '~'.
	 */
	private String readEscape() throws IOException {
		// A byte other than '[' or 'O' after ESC makes a sequence of that one byte.
		StringBuilder seq = new StringBuilder().append((char) readByte());
		if (seq.charAt(0) == '[' || seq.charAt(0) == 'O') {
			int b;
			do {
				b = readByte();
				seq.append((char) b);
			} while (b < '@' || b > '~');
		}
		return seq.toString();
	}

	private void command(int cmd) throws IOException {
		switch (cmd) {
		case BRK:
			m_Connection.fire(ConnectionListener::connectionSentBreak);
			break;
		case IP:
			m_Connection.fire(ConnectionListener::connectionLogoutRequest);
			break;
		case DO:
		case WILL:
			// refuse every option but the two of character mode, which this side has on
			int option = readByte();
			if (option != ECHO && option != SGA) {
				// DO is refused with WONT and WILL with DONT; the reply is flushed at once.
				writeAndFlush(new byte[] { (byte) IAC, (byte) (cmd == DO ? WONT : DONT), (byte) option });
			}
			break;
		case DONT:
		case WONT:
			readByte();
			break;
		case SB:
			// subnegotiation is skipped up to IAC SE
			while (readByte() != IAC || readByte() != SE) {
			}
			break;
		default:
			// NOP, Data Mark, Are You There and the others are skipped
		}
	}

	public synchronized void write(String s) throws IOException {
		// Encoded as UTF-8; read hands up single bytes and does not decode.
		m_Out.write(s.getBytes(StandardCharsets.UTF_8));
	}

	public synchronized void flush() throws IOException {
		m_Out.flush();
	}

	public synchronized void writeAndFlush(String s) throws IOException {
		write(s);
		flush();
	}

	/**
	 * Negotiation bytes go out at once, before any other text waits in the buffer.
	 */
	private synchronized void writeAndFlush(byte[] bytes) throws IOException {
		m_Out.write(bytes);
		m_Out.flush();
	}

	public void homeCursor() throws IOException {
		write(m_Terminal.homeCursor());
	}

	public void eraseScreen() throws IOException {
		write(m_Terminal.eraseScreen());
	}

	/**
	 * Row and column count from 1.
	 */
	public void moveCursor(int row, int column) throws IOException {
		write(m_Terminal.moveCursor(row, column));
	}

	/**
	 * Flushes and closes the output, and with it the socket.
	 */
	public void close() throws IOException {
		m_Out.close();
	}
}
