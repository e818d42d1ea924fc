/*
 * Session contract: run serves one connection; ConnectionListener delivers its events.
 */
package com.lanmedex.telnetd.shell;

import com.lanmedex.telnetd.net.Connection;
import com.lanmedex.telnetd.net.ConnectionListener;

public interface Shell extends ConnectionListener
{
    void run(Connection con);
}
