/*
 * Path helpers: name validation for single path segments, and joining of two path parts with one
 * slash.
 */
package com.quabetor;

import android.text.TextUtils;

public class FileUtils {
    public static boolean isValidName(String name) {
        return !(TextUtils.isEmpty(name) ||
                name.contains("/") ||
                name.equals(".") ||
                name.equals(".."));
    }

    /*
    One slash only! Removes / at the end of the string!
     */
    public static String joinPath(String a, String b) {
        String result = a + "/" + b;
        // The loop repeats until no double slash remains. For example, joinPath("/a/", "/b/")
        // gives "/a///b/", then "/a/b/", then "/a/b". joinPath("/", "") collapses to "/", which is
        // kept because its length is 1.
        while (result.contains("//")) {
            result = result.replaceAll("//", "/");
        }
        if (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
