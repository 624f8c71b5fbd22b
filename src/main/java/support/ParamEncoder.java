/*
 * URL-encodes values for query strings, so "a b&c" becomes "a+b%26c" and an & or space stays
 * inside its own parameter.
 */
package support;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class ParamEncoder {
    /**
     * @return the value URL-encoded (UTF-8) for a query parameter; "" for null.
     */
    public static String encode(final String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
