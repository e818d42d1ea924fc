package com.lanmedex.telnetd.io.terminal;

import com.lanmedex.telnetd.io.BasicTerminalIO;

import java.util.HashMap;
import java.util.Map;

/**
 * The ANSI/vt100 terminal that every connection speaks: the sequences written to the screen and
 * the keys that the escape sequences read from the client stand for.
 */
public class TerminalManager {
	private static TerminalManager c_Self = null;

	private final Map<String, Integer> m_Keys = new HashMap<String, Integer>();

	private TerminalManager() {
		// arrows come as ESC [ x, or ESC O x in the keypad's application mode
		for (String intro : new String[] { "[", "O" }) {
			m_Keys.put(intro + "A", BasicTerminalIO.UP);
			m_Keys.put(intro + "B", BasicTerminalIO.DOWN);
		}
		m_Keys.put("[3~", BasicTerminalIO.DELETE);
	}

	/**
	 * Makes the one instance at the first call; later calls return the same one.
	 */
	public static TerminalManager createTerminalManager() {
		if (c_Self == null) {
			c_Self = new TerminalManager();
		}
		return c_Self;
	}

	/**
	 * Null until createTerminalManager has run.
	 */
	public static TerminalManager getReference() {
		return c_Self;
	}

	/**
	 * The key of an escape sequence given without its ESC, or -1 for one that means nothing here.
	 */
	public int getKey(String sequence) {
		// For example "[A" gives UP and "[3~" gives DELETE; unknown sequences give -1.
		return m_Keys.getOrDefault(sequence, -1);
	}

	public String homeCursor() {
		return "\033[H";
	}

	public String eraseScreen() {
		return "\033[2J";
	}

	/**
	 * Row and column count from 1.
	 */
	public String moveCursor(int row, int column) {
		// moveCursor(2, 5) gives ESC [2;5H.
		return "\033[" + row + ";" + column + "H";
	}
}
