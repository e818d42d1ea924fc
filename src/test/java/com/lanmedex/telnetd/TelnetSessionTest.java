/*
 * Drives a live server through TelnetClient and checks the exact bytes it echoes and writes for
 * editing keys, commands, help, clear, quitting, history, completion, watch, login and the error
 * log. The server and the store commands are set up once, and each test opens sessions through
 * session(), which consumes the greeting.
 */
package com.lanmedex.telnetd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sessions of a real server, as TelnetD.main sets it up, on a free loopback port.
 */
public class TelnetSessionTest {
	private static final String PROMPT = "mytelnet>";
	private static int port;
	private static File logDir;

	@BeforeClass
	public static void startServer() throws Exception {
		logDir = Files.createTempDirectory("telnetlog").toFile();
		// The log path is set before the server starts, so session errors land in telnet.log of
		// this temporary folder, which droppedClientIsLogged reads.
		TelnetD.setLogPath(logDir.getPath());
		port = TelnetClient.freePort();
		TelnetD td = TelnetD.createTelnetD(port);
		assertNotNull(td);
		td.setPrompt(PROMPT);
		td.start();
		TelnetClient.registerStore();
	}

	private static TelnetClient session() throws Exception {
		TelnetClient c = new TelnetClient(port);
		// A session opens by homing the cursor and erasing the screen, the sequences
		// TerminalManager writes, before the greeting.
		c.expect("\033[H\033[2Jwelcome to telnet!\r\n");
		c.expect("use exit|quit or just q to close current session\r\n" + PROMPT);
		return c;
	}

	@Test
	public void commandsHelpClearAndBackspace() throws Exception {
		try (TelnetClient c = session()) {
			// Byte 127 reads as BACKSPACE, so the x is dropped and echoed as "\b \b"; the \n after
			// \r is skipped, giving one ENTER.
			c.send("stx\177ore conn\r\n");
			c.expect("stx\b \bore conn\r\nconn status\r\n" + PROMPT);
			c.send("store\r\n");
			c.expect("details         show detail\r\nconn            conn status\r\n");
			c.send("store details\r\n");
			c.expect("\r\nstore details\r\n" + PROMPT);
			// The extra word x becomes a parameter, so conn still runs.
			c.send("store conn x\r\n");
			c.expect("\r\nconn status\r\n" + PROMPT);
			c.send("blah\r\n");
			c.expect("blah\r\n" + PROMPT);
			c.send("help\r\n");
			c.expect("help            show command help\r\nwatch           execute");
			c.expect("store           show store stat\r\n");
			c.send("help store conn\r\n");
			c.expect("\r\nconn status\r\n" + PROMPT);
			c.send("clear\r\n");
			c.expect("clear\033[H\033[2J" + PROMPT);
		}
	}

	@Test
	public void quitEndsTheSession() throws Exception {
		// Surrounding spaces and upper case still quit.
		for (String quit : new String[] { "q", "quit", " EXIT " }) {
			try (TelnetClient c = session()) {
				c.send(quit + "\r\n");
				c.expect("Goodbye!....\r\n\r\n");
				c.expectClosed();
			}
		}
	}

	@Test
	public void droppedClientIsLogged() throws Exception {
		try (TelnetClient c = session()) {
			c.send("sto");
			c.expect("sto");
		}
		File log = new File(logDir, "telnet.log");
		// telnet.log is made only at the first record, so this waits up to 50 × 100 ms for the
		// session thread to hit EOF and log it.
		for (int i = 0; i < 50 && !log.exists(); i++) {
			Thread.sleep(100);
		}
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text, text.contains("ERROR run()\njava.io.EOFException"));
	}

	@Test
	public void historyUpAndDown() throws Exception {
		try (TelnetClient c = session()) {
			c.send("store conn\r\n");
			c.expect("conn status\r\n" + PROMPT);
			c.send("help\r\n");
			c.expect("store           show store stat\r\n\r\n" + PROMPT);
			c.send(TelnetClient.UP);
			c.expect("help");
			c.send(TelnetClient.UP + TelnetClient.UP);
			// Two more UPs reach store conn, the oldest entry, after the four characters of help
			// are erased.
			c.expect("\b \b\b \b\b \b\b \bstore conn");
			// History.moveNext stops at the newest entry, so two DOWNs from store conn leave help,
			// not an empty line.
			c.send(TelnetClient.DOWN + TelnetClient.DOWN + "\r\n");
			c.expect("help\r\nhelp            show command help");
		}
	}

	@Test
	public void tabCompletion() throws Exception {
		try (TelnetClient c = session()) {
			c.send("st\t");
			c.expect("st\b \b\b \bstore");
			c.send("\t");
			c.expect("\r\ndetails         show detail\r\nconn            conn status\r\n\r\n" + PROMPT + "store ");
			c.send("d\t\r\n");
			c.expect("store details\r\nstore details\r\n" + PROMPT);
			c.send("help st\t\r\n");
			c.expect("help store\r\nshow store stat\r\n" + PROMPT);
			c.send("watch st\t");
			c.expect("\bwatch store");
			// Eleven DELs clear the eleven characters of "watch store", and TAB on an empty line
			// lists every command, help first.
			c.send("\177\177\177\177\177\177\177\177\177\177\177\t");
			c.expect("\r\nhelp            show command help\r\n");
		}
	}

	@Test
	public void legacyModeCompletesThroughCommandManager() throws Exception {
		// OLD_VERSION is static and shared with the other tests, so finally sets it back;
		// meanwhile the candidates come through CommandManager, each followed by a tab.
		TelnetD.OLD_VERSION = true;
		try (TelnetClient c = session()) {
			c.send("store conn\r\n");
			c.expect("\r\nconn status\r\n" + PROMPT);
			c.send("st\t");
			c.expect("\bstore");
			c.send("\t");
			String list = c.expect("\r\n" + PROMPT + "store");
			assertTrue(list, list.contains("store\t") && list.contains("store details\t") && list.contains("store conn\t"));
			c.send(" d\t\r\n");
			c.expect("store details\r\nstore details\r\n" + PROMPT);
		} finally {
			TelnetD.OLD_VERSION = false;
		}
	}

	@Test
	public void watchRepeatsUntilEnter() throws Exception {
		try (TelnetClient c = session()) {
			c.send("watch store conn\r\n");
			c.expect("\r\nconn status\r\n");
			long start = System.currentTimeMillis();
			c.expect("\r\nconn status\r\n");
			// Without -n the repeat comes no sooner than 800 ms after the first output.
			assertTrue(System.currentTimeMillis() - start >= 800);
			c.send("\r\n");
			c.expect(PROMPT);
			// the ended loop is cancelled, so the next watch starts at once
			c.send("watch -n 2 store details\r\n");
			c.expect("\r\nstore details\r\n");
			start = System.currentTimeMillis();
			c.expect("\r\nstore details\r\n");
			assertTrue(System.currentTimeMillis() - start >= 1800);
			c.send("\r\n");
			String after = c.expect(PROMPT);
			// The text up to the prompt must hold no help listing.
			assertFalse(after, after.contains("show command help"));
			// The 2.5 s pause outlasts the 2 s interval, so output of either loop still running
			// would show up before the help reply.
			Thread.sleep(2500);
			c.send("help store conn\r\n");
			String between = c.expect("help store conn\r\nconn status\r\n");
			assertFalse(between, between.contains("store details") || between.contains("conn status\r\n\r\n"));
		}
	}

	@Test
	public void login() throws Exception {
		TelnetD.getInstance().enableLogin("admin", "secret");
		try {
			try (TelnetClient c = new TelnetClient(port)) {
				c.expect("Username:");
				c.send("admin\r\n");
				c.expect("Password:");
				c.send("secret\r\n");
				// The six characters of secret echo as six asterisks before the screen is cleared
				// for the greeting.
				c.expect("******\033[H\033[2Jwelcome to telnet!");
			}
			for (String tries : new String[] { "\r\nx\r\nroot\r\nx\r\nadm\r\nsecret\r\n", "admin\r\nx\r\nx\r\nx\r\n" }) {
				try (TelnetClient c = new TelnetClient(port)) {
					c.send(tries);
					c.expect(">Goodbye!....");
					c.expectClosed();
				}
			}
		} finally {
			// Clears the static flag so sessions of other tests get no login prompt.
			TelnetD.ENABLE_LOGIN = false;
		}
	}
}
