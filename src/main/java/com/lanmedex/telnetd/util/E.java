/*
 * Turns an exception into text: its toString line, then one line per stack frame, each ending in a
 * newline.
 */
package com.lanmedex.telnetd.util;

public class E
{
    
    public static String formatException(Exception e)
    {
        String msg = e.toString() + "\n";
        // Only this throwable's own frames are added, not those of its causes.
        for (StackTraceElement el : e.getStackTrace())
        {
            msg += el + "\n";
        }
        return msg;
    }
    
    /**
     * Gives the same output as formatException, but also accepts Errors.
     */
    public static String formatThrowable(Throwable e)
    {
        String msg = e.toString() + "\n";
        for (StackTraceElement el : e.getStackTrace())
        {
            msg += el + "\n";
        }
        return msg;
    }
    
    public static void main(String[] args)
    {
        System.out.println(formatException(new Exception("shit")));
    }
    
}
