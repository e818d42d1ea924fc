package com.lanmedex.telnetd.command;

import java.util.ArrayList;
import java.util.List;

/**
 * The newest commands of a session, oldest first, with a cursor that the arrow keys move.
 */
public class History {
	private final int m_Size;
	private final List<String> m_Entries = new ArrayList<String>();
	private int m_Cursor = 0;

	public History(int size) {
		m_Size = size;
	}

	/**
	 * Empty commands are not kept; past the size, the oldest entry is dropped.
	 */
	public void addToHistory(String cmd) {
		if (cmd == null || cmd.isEmpty()) {
			return;
		}
		m_Entries.add(cmd);
		// Keeps at most m_Size entries: with a size of 3, the fourth command drops the first.
		if (m_Entries.size() > m_Size) {
			m_Entries.remove(0);
		}
	}

	/**
	 * Puts the cursor past the newest entry, so movePrevious gives the newest.
	 */
	public void moveToEnd() {
		m_Cursor = m_Entries.size();
	}

	public boolean movePrevious() {
		if (m_Cursor == 0) {
			return false;
		}
		m_Cursor--;
		return true;
	}

	public boolean moveNext() {
		// Stops on the newest entry, so moveNext never brings the cursor past the end again.
		if (m_Cursor >= m_Entries.size() - 1) {
			return false;
		}
		m_Cursor++;
		return true;
	}

	public String current() {
		// Throws on an empty history, and right after moveToEnd until a movePrevious has
		// succeeded.
		return m_Entries.get(m_Cursor);
	}
}
