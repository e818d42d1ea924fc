/*
 * Integration tests start one embedded TelnetD on a free port and drive it with TelnetClient
 * sessions, each of which first waits for the shell prompt. Tests run in name order, so
 * stopClosesSessionsAndFreesThePort sorts last and stops the shared server only after the others
 * have used it. The idle and bad-settings tests build their own PortListener from a Properties set
 * instead of using the shared server.
 */
package com.lanmedex.telnetd.net;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanmedex.telnetd.BootException;
import com.lanmedex.telnetd.TelnetClient;
import com.lanmedex.telnetd.TelnetD;
import com.lanmedex.telnetd.shell.MyShell;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The listener's settings and events, and TelnetD's embedding calls; stop runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortListenerTest {
	private static final String PROMPT = "lanmedex>";
	private static int port;
	private static TelnetD td;

	@BeforeClass
	public static void startServer() throws Exception {
		// 70000 is above the TCP maximum of 65535, so creation must yield null, and a port held by
		// another open socket must yield null too.
		assertNull(TelnetD.createTelnetD(70000));
		try (ServerSocket busy = new ServerSocket(0)) {
			assertNull(TelnetD.createTelnetD(busy.getLocalPort()));
		}
		// A free port is taken for the shared server only after both failure cases have passed.
		port = TelnetClient.freePort();
		td = TelnetD.createTelnetD(port);
		assertNotNull(td);
		td.start();
	}

	/**
	 * Waiting for the prompt means the shell is ready before a test sends any input.
	 */
	private static TelnetClient session(int port) throws Exception {
		TelnetClient c = new TelnetClient(port);
		c.expect(PROMPT);
		return c;
	}

	private static Properties settings(String port, long warning, long timedout) {
		Properties p = new Properties();
		p.setProperty("t.port", port);
		p.setProperty("t.floodprotection", "5");
		p.setProperty("t.maxcon", "2");
		p.setProperty("t.time_to_warning", "" + warning);
		p.setProperty("t.time_to_timedout", "" + timedout);
		p.setProperty("t.housekeepinginterval", "50");
		return p;
	}

	@Test
	public void breakInterruptAndNegotiationDoNotReachTheField() throws Exception {
		try (TelnetClient c = session(port)) {
			c.send("he");
			// Bytes 255 243 are telnet IAC BRK and 255 244 are IAC IP, and each is expected to
			// arrive as its own connection event line.
			c.send((byte) 255, (byte) 243);
			c.expect("CONNECTION_BREAK\r\n");
			c.send((byte) 255, (byte) 244);
			c.expect("CONNECTION_LOGOUTREQUEST\r\n");
			// IAC WILL NAWS, a NAWS subnegotiation for 80 by 24, and IAC DO TTYPE fall between the
			// halves of "help", so the help output proves none of these bytes reached the field.
			c.send((byte) 255, (byte) 251, (byte) 31, (byte) 255, (byte) 250, (byte) 31, (byte) 0, (byte) 80,
					(byte) 0, (byte) 24, (byte) 255, (byte) 240, (byte) 255, (byte) 253, (byte) 24);
			c.send("lp\r\n");
			c.expect("help            show command help\r\n");
		}
	}

	@Test
	public void badSettingsThrowBootException() throws Exception {
		// A non-numeric t.port and an empty t.port must each make createPortListener throw.
		for (Properties p : new Properties[] { settings("abc", 1, 1), settings("", 1, 1) }) {
			try {
				PortListener.createPortListener("t", p);
				fail("no BootException");
			} catch (BootException expected) {
			}
		}
	}

	@Test
	public void idleWarningThenTimeOut() throws Exception {
		int idlePort = TelnetClient.freePort();
		PortListener pl = PortListener.createPortListener("t", settings("" + idlePort, 400, 600));
		pl.setShclass(MyShell.class);
		pl.start();
		try (TelnetClient c = session(idlePort)) {
			c.expect("CONNECTION_IDLE\r\n");
			c.send("s");
			// Typing restarts the idle clock, so the close is expected at least 900 ms after this
			// key.
			long key = System.currentTimeMillis();
			c.expect("CONNECTION_IDLE\r\n");
			c.expectClosed();
			assertTrue(System.currentTimeMillis() - key >= 900);
		} finally {
			pl.stop();
		}
	}

	@Test
	public void maxconClosesOneMore() throws Exception {
		List<TelnetClient> open = new ArrayList<TelnetClient>();
		try {
			// The shared server must accept five sessions and close a sixth, and after one session
			// quits and a short pause, a new session must get a prompt again.
			for (int i = 0; i < 5; i++) {
				open.add(session(port));
			}
			try (TelnetClient sixth = new TelnetClient(port)) {
				sixth.expectClosed();
			}
			open.get(0).send("q\r\n");
			open.get(0).expectClosed();
			Thread.sleep(200);
			open.add(session(port));
		} finally {
			for (TelnetClient c : open) {
				c.close();
			}
		}
	}

	@Test
	public void stopClosesSessionsAndFreesThePort() throws Exception {
		try (TelnetClient c = session(port)) {
			td.stop();
			c.expectClosed();
		}
		// This bind succeeds only if stop released the port; otherwise it throws and the test
		// fails.
		new ServerSocket(port).close();
	}
}
