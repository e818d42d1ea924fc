package com.lanmedex.telnetd.io.toolkit;

/**
 * A value longer than the field that is to hold it.
 */
public class BufferOverflowException extends Exception
{

    private static final long serialVersionUID = -2306418532795862176L;

    /**
     * The message gives the length of the value and that of the field.
     */
    public BufferOverflowException(String msg)
    {
	super(msg);
    }
}
