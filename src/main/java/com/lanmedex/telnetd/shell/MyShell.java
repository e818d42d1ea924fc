/*
 * Runs one interactive telnet session: run wires the connection's terminal, checks credentials
 * through login, then loops reading a line from an edit field, recording it in the history and
 * executing it, until a quit command. The tab filter on that field is handed this shell, the field
 * and the prompt label. The watch form repeats a command on a single background thread while the
 * field waits for the next line. The listener callbacks close the link on timeout or echo a status
 * word for other connection events.
 */
package com.lanmedex.telnetd.shell;

import com.lanmedex.telnetd.TabFilter;
import com.lanmedex.telnetd.TelnetD;
import com.lanmedex.telnetd.cmds.CommandNode;
import com.lanmedex.telnetd.cmds.CommandTree;
import com.lanmedex.telnetd.command.CommandManager;
import com.lanmedex.telnetd.command.History;
import com.lanmedex.telnetd.io.BasicTerminalIO;
import com.lanmedex.telnetd.io.toolkit.BufferOverflowException;
import com.lanmedex.telnetd.io.toolkit.Editfield;
import com.lanmedex.telnetd.io.toolkit.Label;
import com.lanmedex.telnetd.log.TelnetLOG;
import com.lanmedex.telnetd.net.Connection;
import com.lanmedex.telnetd.net.ConnectionEvent;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyShell implements Shell {

	/**
	 * Null until run builds it, so the history getters return null before then.
	 */
	private History myHis = null;

	private Connection m_Connection;
	private BasicTerminalIO m_IO;
    private Editfield m_EF;
    
    /**
     * One thread, so at most one watch loop runs at a time; run's finally shuts it down whichever
     * way run's try exits.
     */
    private ExecutorService watchPool = Executors.newSingleThreadExecutor();
    
	public static final int HISTORY_LEN = 500;

	/**
	 * Login steps: username expected, password expected, logged in; loginStatus holds the current
	 * one.
	 */
	private static final int LOGIN_STATUS_USERNAME = 1;
	private static final int LOGIN_STATUS_PASSWORD = 2;
	private static final int LOGIN_STATUS_LOGIN = 3;

	public void run(Connection con) {
		try {
			// A fresh history per session, sized by HISTORY_LEN.
			myHis = new History(HISTORY_LEN);

			String prompt = TelnetD.getInstance().getPrompt();
			m_Connection = con;
			m_IO = m_Connection.getTerminalIO();
			// Registered before login, so timeout and break events reach this shell during the
			// login prompts as well.
			m_Connection.addConnectionListener(this);
			resetShell();

			boolean bValid = login();
			// On failure login has already closed the terminal and connection, so run only returns
			// and the finally shuts the pool.
			if (!bValid)
				return;

			boolean done = false;
			showhelp();
			Label l = new Label(m_IO, "promptLabel", prompt);
			m_EF = new Editfield(m_IO, "edit", 80);
			TabFilter filter = new TabFilter();
			filter.setMyED(m_EF);
			filter.setMysh(this);
			filter.setMyLB(l);
			m_EF.registerInputFilter(filter);
			// Each pass redraws the prompt label and empties the field; the typed value is read
			// after the field's run returns.
			while (!done) {
				l.setLocation(null);
				l.draw();
				m_EF.clearValue();
				m_EF.run();
				String _command = m_EF.getValue().trim();
				// Every trimmed line, quit and clear included, enters the history before it is
				// dispatched.
				myHis.addToHistory(_command);
				myHis.moveToEnd();
				if (CommandTree.isQuitCmd(_command)) {
					break;
				} else if (_command.equals("clear")) {
					resetShell();
					continue;
				}
				String ret = null;
				if(TelnetD.OLD_VERSION) {
					ret = CommandManager.executeCommand(_command);
				} else {
					//处理watch
					if(_command.startsWith("watch")) {//处理watch
						String watchCmd = null;
						// Matches "watch " (interval 1s) or "watch -n 5 " (interval 5s). An "-n"
						// without a number from 1 and a command after it, or a bare "watch" with no
						// trailing space, does not match, so watchCmd stays null.
						String regex = "watch (-n [1-9][0-9]* )?(?!-n)";
						Pattern p = Pattern.compile(regex);
						Matcher matcher = p.matcher(_command);
						if(matcher.find()) {
							watchCmd = matcher.group();
						}
						if(watchCmd != null) {
							m_EF.setWatching(true);
							// Strips the matched prefix: "watch -n 5 date" leaves "date" with
							// interval 5, so the loop below sleeps 5000 ms between runs.
							final String realCmd = _command.replaceAll(regex, "");
							// "watch " splits to one element, so the interval is 1. "watch -n 5 "
							// splits to three, and index 2 is the number.
							String[] watches = watchCmd.split(" ");
							final int watchInterval = watches.length == 1 ? 1: Integer.parseInt(watches[2]);
							Future<?> watchTask = watchPool.submit(()->{
								// The loop stops when the edit field's watching flag clears, when
								// the watch is cancelled, when the socket fails, or when any other
								// exception is thrown.
								while(m_EF.isWatching()) {
									String re = CommandTree.findAndExecute(realCmd);
									try {
										m_IO.writeAndFlush("\r\n" + re + "\r\n");
										Thread.sleep(watchInterval * 1000);
									} catch (SocketException | InterruptedException se) {
										break;
									} catch (Exception e) {
										e.printStackTrace();
										break;
									}
								}
							});
							// The field is read again while the task prints; the line entered here
							// only ends the watch and is dropped, because the next pass clears the
							// field before reading.
							m_EF.clearValue();
							m_EF.run();
							// Ends this loop at once, so a next watch does not queue behind it, and
							// the watch line is not run once more.
							watchTask.cancel(true);
							m_IO.writeAndFlush("\r\n");
							continue;
						}
						
					}
					//执行command
					ret = CommandTree.findAndExecute(_command);
				}
				// A null result prints only the trailing newline; this write is flushed by the
				// writeAndFlush below.
				if (ret != null) {
					m_IO.write("\r\n" + ret);
				}
				m_IO.writeAndFlush("\r\n");
			}
			// Reached only through a quit command: the screen is cleared, then the farewell is
			// sent and the terminal is closed before the connection.
			resetShell();
			m_IO.writeAndFlush("Goodbye!....\r\n\r\n");
			m_IO.close();
			m_Connection.close();
			return;
		} catch (Exception ex) {
			// Any exception from the session closes the connection and is logged.
			m_Connection.close();
			TelnetLOG.error("run()", ex);
		} finally {
			watchPool.shutdownNow();
		}
	}

	/**
	 * Timeout closes the connection; an error from close is only logged.
	 */
	public void connectionTimedOut(ConnectionEvent ce) {
		try {
			m_Connection.close();
		} catch (Exception ex) {
			TelnetLOG.error("connectionTimedOut()", ex);
		}
	}

	public void resetShell() throws IOException {
		m_IO.homeCursor();
		m_IO.eraseScreen();
	}

	/**
	 * Like the logout and break callbacks below, writes a fixed status word and flushes; write
	 * errors are logged, not rethrown.
	 */
	public void connectionIdle(ConnectionEvent ce) {
		try {
			m_IO.write("CONNECTION_IDLE\r\n");
			m_IO.flush();
		} catch (IOException ioe) {
			TelnetLOG.error("connectionIdle()", ioe);
		}
	}

	public void connectionLogoutRequest(ConnectionEvent ce) {
		try {
			m_IO.write("CONNECTION_LOGOUTREQUEST\r\n");
			m_IO.flush();
		} catch (Exception ex) {
			TelnetLOG.error("connectionLogoutRequest()", ex);
		}
	}

	public void connectionSentBreak(ConnectionEvent ce) {
		try {
			m_IO.write("CONNECTION_BREAK\r\n");
			m_IO.flush();
		} catch (Exception ex) {
			TelnetLOG.error("connectionSentBreak()", ex);
		}
	}

	/**
	 * Each call returns a new instance, so history, watch thread and login state belong to one
	 * session.
	 */
	public static Shell createShell() {
		return new MyShell();
	}

	private void writeString(String info) throws IOException {
	}

	/**
	 * Returns null before run creates the history or when the cursor cannot move back;
	 * getNextCommand follows the same rule moving forward.
	 */
	public String getPrevCommand() {
		if (myHis != null && myHis.movePrevious()) {
			return myHis.current();
		}
		return null;
	}

	public String getNextCommand() {
		if (myHis != null && myHis.moveNext()) {
			return myHis.current();
		}
		return null;
	}

	/**
	 * Completes against the command tree: no candidates leave the field untouched, one replaces
	 * the field, several are each shown by their help line, the prompt is redrawn and the field
	 * gets their common prefix. A leading help or watch is kept in front of the completed name.
	 */
	public void autoComplete(String preCmd, Label myLB, Editfield myED) {
		List<CommandNode> tempList = CommandTree.possibleNodes(preCmd);
		String pre = "";
		if(preCmd.startsWith("help")) {
			pre = "help ";
		}
		if(preCmd.startsWith("watch")) {
			pre = "watch ";
		}
		try {
			int size = tempList.size();
			if(size == 1) {
				CommandNode node = tempList.get(0);
				myED.setValue(pre + node.getFullCmdName());
			}else if(size > 1) {
				m_IO.write("\r\n");
				List<String> fullNames = new ArrayList<String>();
				for (int i = 0; i < size; i++) {
					CommandNode node = tempList.get(i);
					fullNames.add(node.getFullCmdName());
					m_IO.write(node.showHelp() + "\r\n");
				}
				m_IO.write("\r\n");
				myLB.setLocation(null);
				myLB.draw();
				myED.clearValue();
				myED.setValue(pre + tryComplete(preCmd, fullNames));
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// common prefix of all names; removes the shortest from cmds
	public String tryComplete(String preCmd, List<String> cmds) {
		// For status, stats, start: getShortest picks start, comparing it with status and stats
		// matches s, t, a and stops at index 3, so sta returns. With a single name the list is
		// empty after removal, allMatch holds, and the whole name returns.
		String shortest = getShortest(cmds);
		cmds.remove(shortest);
		int index = 0;
		// Bounded by the shortest length, and every other name is at least that long, so charAt
		// stays in range.
		for(int i = 0; i < shortest.length(); i++) {
			final int at = i;
			if(cmds.stream().allMatch(s -> s.charAt(at) == shortest.charAt(at))) {
				index ++;
			}else {
				break;
			}
		}
		return shortest.substring(0, index);
	}
	
	/**
	 * The <= makes the last of equal-length names win; an empty list throws from get(0), and
	 * autoComplete calls this only with two or more names.
	 */
	public String getShortest(List<String> strs) {
		String shortest = strs.get(0);
		for(String str : strs) {
			if(str.length() <= shortest.length()) {
				shortest = str;
			}
		}
		return shortest;
	}

	/**
	 * Completes against CommandManager; a leading "help " is stripped before lookup and put back
	 * before the result. One match fills the field; several are printed tab-separated and the
	 * field gets a shared stem or the typed text.
	 */
	public void autoCompleteCommand(String cmd, Label myLB, Editfield myED) {
		ArrayList<String> _templist = new ArrayList<String>();
		String preHelp = "";
		if (cmd.startsWith("help ")) {
			cmd = cmd.substring(4);
			cmd = cmd.trim();
			preHelp = "help ";
		}
		CommandManager.complete(cmd, _templist);
		try {
			if (_templist.size() == 1) {
				String _command = _templist.get(0);
				myED.setValue(preHelp + _command);
			} else if (_templist.size() > 1) {
				// Takes the first candidate up to the end of the word after the typed part: for sh
				// with "show status" and "show stats", the first non-space from index 2 is at 2
				// and the next space at 4, so text is show.
				String text = _templist.get(0);
				int startPos = 0;
				int endPos = text.length();
				for (int i = cmd.length(); i < text.length(); i++) {
					if (text.charAt(i) != ' ') {
						startPos = i;
						break;
					}
				}
				// If no non-space was found, startPos stays 0 and the space search starts at index
				// 1.
				if (startPos < text.length() - 1) {
					for (int i = startPos + 1; i < text.length(); i++) {
						if (text.charAt(i) == ' ') {
							endPos = i;
							break;
						}
					}
				}
				text = text.substring(0, endPos);
				// startPos is reused to hold the index of the first candidate that does not start
				// with text. It stays at size when all of them match.
				startPos = _templist.size();
				for (int i = 1; i < _templist.size(); i++) {
					if (!_templist.get(i).startsWith(text)) {
						startPos = i;
						break;
					}
				}
				m_IO.write("\r\n");
				for (int i = 0; i < _templist.size(); i++) {
					m_IO.write(_templist.get(i) + "\t");
				}
				m_IO.write("\r\n");
				myLB.setLocation(null);
				myLB.draw();
				myED.clearValue();
				// The field fills with text only when startPos ends at size. Otherwise the typed
				// command is restored.
				if (startPos == _templist.size()) {
					// In the example above both candidates start with show, so the field becomes
					// show, or help show when help was typed.
					myED.setValue(preHelp + text);
				} else {
					myED.setValue(preHelp + cmd);

				}
			}
		} catch (BufferOverflowException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Clears the screen, then prints the welcome banner and how to close the session.
	 */
	public void showhelp() throws IOException {
		resetShell();
		m_IO.write("welcome to telnet!\r\n");
		m_IO.write("current version is 2.2, get the latest at \r\n"
				+ "http://wiki.example:8090/pages/viewpage.action?pageId=8257856\r\n");
		m_IO.write("use exit|quit or just q to close current session\r\n");

	}

	/**
	 * Starts at the username step and is never reset, as login runs once per instance.
	 */
	private int loginStatus = LOGIN_STATUS_USERNAME;

	/**
	 * Returns true at once when login is disabled. Otherwise a password prompt follows every
	 * round, even after a wrong username, and each adds one to errorCount; a matching username
	 * resets the count and keeps the state at password. Example: two wrong usernames bring the
	 * count to 2, a right one resets it to 0, then three wrong passwords reach 3 and end the
	 * session.
	 */
	private boolean login() throws IOException {
		if (!TelnetD.ENABLE_LOGIN) {
			return true;
		}
		String telUser = TelnetD.getInstance().getUser();
		String telPwd = TelnetD.getInstance().getPass();
		int errorCount = 0;
		// Nothing sets the logged-in state, so the loop ends only by the return on a correct
		// password or the break at three counted attempts.
		while (LOGIN_STATUS_LOGIN != loginStatus) {
			String username = "";
			String password = "";

			if (LOGIN_STATUS_USERNAME == loginStatus) {
				if (errorCount > 0){
					m_IO.write("\r\n");
					m_IO.flush();
				}
				Label lbUsername = new Label(m_IO, "Username", "Username:");
				Editfield edUsername = new Editfield(m_IO, "edit", 32);
				lbUsername.draw();
				edUsername.draw();
				edUsername.run();
				username = edUsername.getValue();
				if (username.equals(telUser)) {
					loginStatus = LOGIN_STATUS_PASSWORD;
					errorCount = 0;
				}
			}
			m_IO.write("\r\n");
			m_IO.flush();
			Label lbPassword = new Label(m_IO, "Password", "Password:");
			Editfield edPassword = new Editfield(m_IO, "edit", 32);
			lbPassword.draw();
			edPassword.draw();
			edPassword.setPasswordField(true);
			edPassword.run();
			password = edPassword.getValue();
			errorCount++;
			if (loginStatus == LOGIN_STATUS_PASSWORD && password.equals(telPwd)) {
				return true;
			}
			if (errorCount == 3) {
				break;
			}
		}
		// On failure the screen is cleared, goodbye is sent and the terminal and connection are
		// closed, so a caller must not use them after false.
		m_IO.homeCursor();
		m_IO.eraseScreen();
		m_IO.write(">Goodbye!....\r\n\r\n");
		m_IO.flush();
		m_IO.close();
		m_Connection.close();
		return false;
	}
}
