/*
 * Checks CommandTree on a small tree: matching a line to a command and its parameters, help and
 * watch prefixes, line normalising, help rows, both completion queries and MyShell's completion
 * helpers. register puts conn and details under store and all under conn; conn's action joins its
 * parameters with commas, so each test can see how a line was split.
 */
package com.lanmedex.telnetd.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmedex.telnetd.shell.MyShell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the commands, help and completion.
 */
public class CommandTreeTest {

	@BeforeClass
	public static void register() {
		CommandNode store = CommandTree.registerCmd(null, "store", "show store stat", null);
		CommandNode conn = CommandTree.registerCmd(store, "conn", "conn status", (p) -> "conn " + String.join(",", p));
		CommandTree.registerCmd(store, "details", "show detail", (p) -> "details");
		CommandTree.registerCmd(conn, "all", "all connections", (p) -> "all");
	}

	private static List<String> names(List<CommandNode> nodes) {
		List<String> names = new ArrayList<String>();
		for (CommandNode node : nodes) {
			names.add(node.getFullCmdName());
		}
		return names;
	}

	@Test
	public void longestMatchTakesTheRestAsParameters() {
		// The longest registered path wins and the remaining words are parameters; with none, conn
		// joins an empty list.
		assertEquals("conn ", CommandTree.findAndExecute("store conn"));
		assertEquals("conn a,b", CommandTree.findAndExecute("  store   conn a  b "));
		// all is a child of conn, so it is matched as a command, not as a parameter.
		assertEquals("all", CommandTree.findAndExecute("store conn all"));
		assertEquals("conn status", CommandTree.findAndExecute("help store conn"));
		assertEquals("conn ", CommandTree.findAndExecute("watch store conn"));
		// Unknown and empty lines give null.
		assertNull(CommandTree.findAndExecute("nothing"));
		assertNull(CommandTree.findAndExecute(""));
		assertTrue(CommandTree.findAndExecute("help").startsWith("help            show command help\r\n"));
		// store has no action, so it answers with its children's help rows.
		assertEquals("conn            conn status\r\ndetails         show detail\r\n", CommandTree.findAndExecute("store"));
	}

	@Test
	public void formatCmdAndHelpRows() {
		assertEquals("store conn", CommandTree.formatCmd("  store   conn "));
		// A line of only spaces comes back unchanged.
		assertEquals("  ", CommandTree.formatCmd("  "));
		// The 17-character name is longer than the 15-character column, so it gets only the one
		// separating space.
		assertEquals("a-name-of-sixteen show", CommandTree.registerCmd(null, "a-name-of-sixteen", "show", null).showHelp());
	}

	@Test
	public void possibleNodes() {
		assertEquals(Arrays.asList("store"), names(CommandTree.possibleNodes("st")));
		// A full command name, with or without a trailing space, offers its children.
		assertEquals(Arrays.asList("store conn", "store details"), names(CommandTree.possibleNodes("store")));
		assertEquals(Arrays.asList("store conn", "store details"), names(CommandTree.possibleNodes("store ")));
		assertEquals(Arrays.asList("store conn all"), names(CommandTree.possibleNodes("store conn")));
		// After help or watch, the rest of the line is completed.
		assertEquals(Arrays.asList("store"), names(CommandTree.possibleNodes("help st")));
		assertEquals(Arrays.asList("store"), names(CommandTree.possibleNodes("watch st")));
		assertEquals(Arrays.asList(), names(CommandTree.possibleNodes("store x")));
		assertEquals(Arrays.asList(), names(CommandTree.possibleNodes("xyz")));
	}

	@Test
	public void getPossible() {
		// Unlike possibleNodes, getPossible gives full names as strings and includes the matched
		// command itself.
		assertTrue(CommandTree.getPossible("").containsAll(Arrays.asList("help", "watch", "store")));
		assertEquals(Arrays.asList("store"), CommandTree.getPossible("st"));
		assertEquals(new HashSet<String>(Arrays.asList("store", "store conn", "store details")),
				new HashSet<String>(CommandTree.getPossible("store")));
		assertEquals(Arrays.asList("store details"), CommandTree.getPossible("store d"));
		assertEquals(Arrays.asList(), CommandTree.getPossible("xyz"));
	}

	@Test
	public void tryCompleteGivesTheCommonPrefixOfTheTwoShortest() {
		MyShell sh = new MyShell();
		assertEquals("store ", sh.tryComplete("store", new ArrayList<String>(Arrays.asList("store details", "store conn"))));
		// Of the two-character values ab and cd, the later one is expected.
		assertEquals("cd", sh.getShortest(Arrays.asList("xyz", "ab", "cd", "abcd")));
	}
}
