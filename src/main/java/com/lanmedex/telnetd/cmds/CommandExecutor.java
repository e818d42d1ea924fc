/*
 * Callback that runs a command with its space-split parameters and returns the output text.
 */
package com.lanmedex.telnetd.cmds;

@FunctionalInterface
public interface CommandExecutor {

    String execute(String... params);

}
