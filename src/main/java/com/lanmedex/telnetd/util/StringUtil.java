package com.lanmedex.telnetd.util;

public class StringUtil
{

    private static final int COLUMN_WIDTH = 16;

    /**
     * One row of a table: every value but the last is left-aligned in a column of COLUMN_WIDTH
     * characters, with at least one space after it, so the last values line up.
     */
    public static String formatObjs(Object... objs)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < objs.length - 1; i++)
        {
            // "%-15s " makes 16 characters: "conn" becomes "conn" and 12 spaces. A longer value
            // pushes the rest to the right, with one space after it.
            sb.append(String.format("%-" + (COLUMN_WIDTH - 1) + "s ", objs[i]));
        }
        // No values give "".
        return objs.length == 0 ? "" : sb.append(objs[objs.length - 1]).toString();
    }
}
