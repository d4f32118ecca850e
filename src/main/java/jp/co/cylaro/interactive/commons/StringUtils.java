/*
 * Null and the zero-length string count as empty; a blank string such as " " counts as not empty.
 */
package jp.co.cylaro.interactive.commons;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.equals("");
    }

    public static boolean isNotEmpty(String str) {
        return !(str == null) && !str.equals("");
    }
}
