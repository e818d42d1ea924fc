package com.lanmedex.telnetd.io.toolkit;

import com.lanmedex.telnetd.io.BasicTerminalIO;

import java.awt.Point;
import java.io.IOException;

/**
 * A fixed text on the terminal.
 */
public class Label {
	private final BasicTerminalIO m_IO;
	private final String m_Text;
	private Point m_Location = null;

	public Label(BasicTerminalIO io, String name, String text) {
		m_IO = io;
		m_Text = text;
	}

	/**
	 * Null draws at the cursor; a point (x the column, y the row, from 1) moves there first.
	 */
	public void setLocation(Point location) {
		m_Location = location;
	}

	public void draw() throws IOException {
		if (m_Location != null) {
			// moveCursor takes the row first, so y comes before x.
			m_IO.moveCursor(m_Location.y, m_Location.x);
		}
		m_IO.write(m_Text);
	}
}
