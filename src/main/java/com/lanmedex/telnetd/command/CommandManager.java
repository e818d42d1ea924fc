package com.lanmedex.telnetd.command;

import com.lanmedex.telnetd.cmds.CommandTree;

import java.util.List;

/**
 * The legacy entry to the registered commands (TelnetD.OLD_VERSION).
 */
public class CommandManager {

	/**
	 * Returns the command's output, or null when nothing matches, as CommandTreeTest shows for an
	 * unknown or empty line.
	 */
	public static String executeCommand(String cmd) {
		return CommandTree.findAndExecute(cmd);
	}

	/**
	 * Adds to candidates every full command that cmd can become.
	 */
	public static void complete(String cmd, List<String> candidates) {
		candidates.addAll(CommandTree.getPossible(cmd));
	}
}
