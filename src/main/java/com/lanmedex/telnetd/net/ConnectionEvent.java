/*
 * Built once per Connection.fire call and handed to every listener; its source is that connection.
 */
package com.lanmedex.telnetd.net;

import java.util.EventObject;

public class ConnectionEvent extends EventObject
{

    private static final long serialVersionUID = -3527155240425412389L;

    public ConnectionEvent(Connection source)
    {
	super(source);
    }
}
