/*
 * True for a non-null string of length one or more; whitespace counts.
 */
package kd.fi.cas.util;

public class EmptyUtil {

    /**
     * 字符串非空
     */
    public static boolean isNoEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
