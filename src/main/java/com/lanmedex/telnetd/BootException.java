/*
 * Checked exception with a message only, used when startup fails.
 */
package com.lanmedex.telnetd;

public class BootException extends Exception
{

    private static final long serialVersionUID = 5941475714299355504L;

    public BootException(String msg)
    {
	super(msg);
    }
}
