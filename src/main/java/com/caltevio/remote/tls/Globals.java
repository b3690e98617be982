/*
 * Holds shared size limits and short-valued true and false flags.
 */
package com.caltevio.remote.tls;

public class Globals
{
    public static final short CONST_BUFFER_SIZE = (short) 1024;
    public static final short TLS_FRAGMENT_LEN = (short) 2 * 1024;
    public static final short MAX_ARRAY_OFFSET = (short)32767;
    
    public static final short TRUE = (short) 1;
    public static final short FALSE = (short) 0;
}
