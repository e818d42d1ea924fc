package com.lanmedex.telnetd.io.toolkit;

import java.io.IOException;

/**
 * Sees each key of an Editfield before the field does.
 */
public interface InputFilter
{
    /** Returns -2000 for a key that the filter has handled, which the field then ignores, or the key to use. */
    int filterInput(int key) throws IOException;
}
