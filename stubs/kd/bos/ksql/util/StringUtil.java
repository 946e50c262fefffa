/*
 * Stand-in for the host platform's KSQL string helper.
 */
package kd.bos.ksql.util;

public class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
