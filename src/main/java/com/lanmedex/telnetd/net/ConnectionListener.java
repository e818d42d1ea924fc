package com.lanmedex.telnetd.net;

public interface ConnectionListener
{
    /**
     * Called from the housekeeping timer's thread, once per idle spell.
     */
    void connectionIdle(ConnectionEvent ce);

    void connectionTimedOut(ConnectionEvent ce);

    /** The client sent telnet's Interrupt Process. */
    void connectionLogoutRequest(ConnectionEvent ce);

    /** The client sent telnet's BREAK. */
    void connectionSentBreak(ConnectionEvent ce);
}
