package com.lanmedex.telnetd.log;

import com.lanmedex.telnetd.util.E;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Error log of the server: timestamped records appended to telnet.log in the folder given by
 * setLogPath, or written to standard error while no folder is set.
 */
public class TelnetLOG {
	private static File c_Dir = null;
	private static PrintWriter c_Out = null;

	public static synchronized void setLogPath(String path) {
		// Closing first makes the next record open telnet.log in the new folder.
		stop();
		c_Dir = new File(path);
	}

	public static void error(String msg) {
		record(msg);
	}

	public static void error(String msg, Throwable t) {
		record(msg + "\n" + E.formatThrowable(t));
	}

	/**
	 * The folder and the file are made at the first record.
	 */
	private static synchronized void record(String msg) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " ERROR " + msg;
		try {
			if (c_Dir != null && c_Out == null) {
				c_Dir.mkdirs();
				// Appends to earlier records, and autoflush writes each line at once, so the file
				// can be read while the server runs.
				c_Out = new PrintWriter(new FileWriter(new File(c_Dir, "telnet.log"), true), true);
			}
		} catch (IOException e) {
			// The record then goes to standard error, and the next record tries to open the file
			// again.
			System.err.println("cannot open the log in " + c_Dir + ": " + e);
		}
		if (c_Out == null) {
			System.err.println(line);
		} else {
			c_Out.println(line);
		}
	}

	/**
	 * Closes the file; a later record opens it again.
	 */
	public static synchronized void stop() {
		if (c_Out != null) {
			c_Out.close();
			c_Out = null;
		}
	}
}
