/*
 * Boots a telnet server as a process-wide singleton and fills in a small demo command tree.
 * createTelnetD sets up the listener settings, creates the terminal manager and prepares a
 * PortListener bound to the shell class. start and stop then drive that listener. Login
 * credentials, the prompt and the OLD_VERSION completion switch live here. Other classes read them
 * through getInstance or the static fields.
 */
package com.lanmedex.telnetd;

import com.lanmedex.telnetd.cmds.CommandNode;
import com.lanmedex.telnetd.cmds.CommandTree;
import com.lanmedex.telnetd.io.terminal.TerminalManager;
import com.lanmedex.telnetd.log.TelnetLOG;
import com.lanmedex.telnetd.net.PortListener;
import com.lanmedex.telnetd.util.E;

import java.util.Properties;

public class TelnetD {
	/**
	 * Assigned in the constructor, so it is non-null from the moment an instance is built.
	 */
	private static TelnetD c_Self = null;

	private PortListener m_Listener;

	private String prompt = "lanmedex>";
	private String user;
	private String pass;
	/**
	 * Static, so calling enableLogin on the instance turns login on for every connection.
	 */
	public static boolean ENABLE_LOGIN = false;

	private static final String VERSION = "2.2";

	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public void enableLogin(String user, String pass) {
		this.user = user;
		this.pass = pass;
		ENABLE_LOGIN = true;
	}

	public String getUser() {
		return user;
	}

	public String getPass() {
		return pass;
	}

	private TelnetD() {
		c_Self = this;
	}

	public static TelnetD getInstance() {
		return c_Self;
	}

	public void start()
    {
		if (this.m_Listener != null) {
			this.m_Listener.start();
		}

	}

	public void stop(){
 	 // The log is stopped before the listener.
 	 TelnetLOG.stop();
		if (this.m_Listener != null) {
			this.m_Listener.stop();
		}
	}

	public String getVersion() {
		return VERSION;
	}

	private void prepareListener(String name, Properties settings,
	    Class<?> shclass) throws BootException {
		this.m_Listener = PortListener.createPortListener(name, settings);
		this.m_Listener.setShclass(shclass);
	}

	private void prepareShellManager(String key, Class<?> shclass) {

	}

	/**
	 * Only the first successful call builds an instance; once one exists, this returns null, and
	 * callers should use getInstance.
	 */
	public static TelnetD createTelnetD(int port) {
		if (c_Self == null) {
			try {
				String shclassname = "com.lanmedex.telnetd.shell.MyShell";

				Class<?> shclass = Class.forName(shclassname);
				TelnetD td = new TelnetD();
				Properties main = new Properties();

				// Every key carries the "std." prefix, matching the name passed to prepareListener
				// below.
				main.setProperty("std.port", port + "");
				main.setProperty("std.floodprotection", "5");
				main.setProperty("std.maxcon", "5");
				main.setProperty("std.time_to_warning", "3000000");
				main.setProperty("std.time_to_timedout", "60000");
				main.setProperty("std.housekeepinginterval", "1000");
				main.setProperty("std.connectionfilter", "none");
				main.setProperty("std.inputmode", "character");
				main.setProperty("std.loginshell", "myshell");

				// The terminal manager is created before the listener is prepared.
				TerminalManager.createTerminalManager();
				td.prepareListener("std", main, shclass);

				return td;
			} catch (ClassNotFoundException e) {

				TelnetLOG.error(E.formatException(e));
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The constructor already stored the half-built instance, so it is cleared here to let
			// a later call try again.
			c_Self = null;
		}

		return null;

	}

	public static void setLogPath(String path) {
		TelnetLOG.setLogPath(path);
	}
    /**
     * When true, TabFilter calls autoCompleteCommand; otherwise it calls autoComplete.
     */
    public static boolean OLD_VERSION = false;
	public static void main(String[] args) {

		TelnetD myTD = null;

		setLogPath("log/telnet");

		myTD = TelnetD.createTelnetD(6000);
		// createTelnetD has printed why it failed.
		if (myTD == null) {
			System.exit(1);
		}

		myTD.setPrompt("mytelnet>");

		myTD.start();
		// "store" has no executor, so running it lists its children "details" and "conn" (see
		// CommandNode.executeCmd).
		CommandNode storeRoot = CommandTree.registerCmd(null, "store", "show store stat", null);
		CommandTree.registerCmd(storeRoot, "details", "show detail", (p) -> {return TelnetD.storeDetails();});
		CommandTree.registerCmd(storeRoot, "conn", "conn status", (p) -> {return TelnetD.connStatus();});
	}
	public static String storeDetails(){
		return "store details";
	}
	public static String connStatus(){
		return "conn status";
	}


}
