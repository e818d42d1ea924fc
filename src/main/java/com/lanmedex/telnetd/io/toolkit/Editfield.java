package com.lanmedex.telnetd.io.toolkit;

import com.lanmedex.telnetd.io.BasicTerminalIO;

import java.io.IOException;

/**
 * A one-line input field at the cursor, holding at most length characters.
 */
public class Editfield {
	private final BasicTerminalIO m_IO;
	private final int m_Length;
	private final StringBuilder m_Value = new StringBuilder();
	private boolean m_Password = false;
	private InputFilter m_Filter = null;
	/**
	 * Volatile, so a change made on another thread is seen by the others.
	 */
	private volatile boolean m_Watching = false;

	public Editfield(BasicTerminalIO io, String name, int length) {
		m_IO = io;
		m_Length = length;
	}

	public void registerInputFilter(InputFilter filter) {
		m_Filter = filter;
	}

	/**
	 * A password field echoes '*' for each character.
	 */
	public void setPasswordField(boolean password) {
		m_Password = password;
	}

	public void setWatching(boolean watching) {
		m_Watching = watching;
	}

	public boolean isWatching() {
		return m_Watching;
	}

	public String getValue() {
		return m_Value.toString();
	}

	/**
	 * Empties the value and leaves the screen as it is.
	 */
	public void clearValue() {
		m_Value.setLength(0);
	}

	/**
	 * Erases the value shown and writes the new one where it began.
	 */
	public void setValue(String value) throws BufferOverflowException, IOException {
		if (value.length() > m_Length) {
			throw new BufferOverflowException(value.length() + " characters in a field of " + m_Length);
		}
		// Each "\b \b" goes back, blanks the character and goes back again.
		for (int i = m_Value.length(); i > 0; i--) {
			m_IO.write("\b \b");
		}
		m_Value.setLength(0);
		m_Value.append(value);
		draw();
	}

	public void draw() throws IOException {
		m_IO.write(shown(m_Value.toString()));
	}

	private String shown(String text) {
		return m_Password ? "*".repeat(text.length()) : text;
	}

	/**
	 * Reads keys until Enter, each through the filter first; clears the watching flag when it
	 * returns.
	 */
	public void run() throws IOException {
		try {
			while (true) {
				int key = m_IO.read();
				if (m_Filter != null) {
					// A filter's -2000 matches no branch below, so the key is ignored.
					key = m_Filter.filterInput(key);
				}
				if (key == BasicTerminalIO.ENTER) {
					return;
				} else if (key == BasicTerminalIO.BACKSPACE || key == BasicTerminalIO.DELETE) {
					if (m_Value.length() > 0) {
						m_Value.setLength(m_Value.length() - 1);
						m_IO.write("\b \b");
					}
				} else if (key >= ' ' && key <= '~' && m_Value.length() < m_Length) {
					m_Value.append((char) key);
					m_IO.write(shown(String.valueOf((char) key)));
				}
			}
		} finally {
			// Also when read throws, for example on EOFException.
			m_Watching = false;
		}
	}
}
