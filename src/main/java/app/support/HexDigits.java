package app.support;

/**
 * Hex digit lookup table for converting bytes to hex strings.
 */
public final class HexDigits
{
    
    /**
     * Lookup table of hex digit characters indexed by value.
     */
    public static final char[] hexDigits = "0123456789ABCDEF".toCharArray ();
    
}
