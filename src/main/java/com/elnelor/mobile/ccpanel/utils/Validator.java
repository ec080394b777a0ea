package com.elnelor.mobile.ccpanel.utils;

import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * Checks the values read from the settings store and the old preferences. Each valid...From
 * returns the value when it is valid, else the given fallback. Numbers may come as numbers or as
 * text (preferences keep them as text); a bounded integer must lie in 0..max.
 */
public class Validator {

    /**
     * Each part must be 0..255 with no leading zero, so "01" fails.
     */
    private static final Pattern IP_ADDRESS = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    /**
     * Labels are 1 to 63 letters, digits or hyphens, and a label never starts or ends with a
     * hyphen.
     */
    private static final Pattern HOSTNAME = Pattern.compile("([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*");

    private static String textOf(Object value) {
        // JSONObject.NULL counts as null. Other values become trimmed text.
        return (value == null || value == JSONObject.NULL) ? null : String.valueOf(value).trim();
    }

    public static int validIntegerFrom(Object value, int fallback) {
        return validIntegerFrom(value, fallback, Integer.MAX_VALUE);
    }

    public static int validIntegerFrom(Object value, int fallback, int max) {
        try {
            // A null from textOf makes parseInt throw NumberFormatException, so a missing value
            // gives the fallback.
            int result = Integer.parseInt(textOf(value));
            // Negative or above max gives the fallback. For example, "70000" with max 65535 gives
            // the fallback.
            return (result >= 0 && result <= max) ? result : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static int validRoleIdFrom(Object value, int fallback, int max) {
        return validIntegerFrom(value, fallback, max);
    }

    public static long validLongFrom(Object value, long fallback) {
        try {
            // There is no range check here, and a missing value gives the fallback.
            return Long.parseLong(textOf(value));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static boolean validBooleanFrom(Object value, boolean fallback) {
        String text = textOf(value);
        // Only "true" or "false", in any case, decides the result; anything else, null included,
        // gives the fallback.
        return "true".equalsIgnoreCase(text) || (!"false".equalsIgnoreCase(text) && fallback);
    }

    public static String validStringFrom(Object value, String fallback) {
        return validStringFrom(value, fallback, Integer.MAX_VALUE, false);
    }

    public static String validStringFrom(Object value, String fallback, int maxLength) {
        return validStringFrom(value, fallback, maxLength, false);
    }

    /**
     * A valid string is not empty and at most maxLength long; trim (user and profile names) drops
     * the surrounding blanks first.
     */
    public static String validStringFrom(Object value, String fallback, int maxLength, boolean trim) {
        if (value == null || value == JSONObject.NULL) {
            return fallback;
        }
        String text = trim ? String.valueOf(value).trim() : String.valueOf(value);
        // Length counts UTF-16 chars.
        return (text.isEmpty() || text.length() > maxLength) ? fallback : text;
    }

    /**
     * Passwords are kept as typed, blanks included.
     */
    public static String validPasswordStringFrom(String value, String fallback, int maxLength, boolean trim) {
        return validStringFrom(value, fallback, maxLength, trim);
    }

    public static String validPasswordStringFromPreference(Object value, String fallback) {
        return validStringFrom(value, fallback);
    }

    /**
     * True for a dotted IPv4 address or a host name of at most maxLength characters. The caller
     * puts the fallback in place of a value that fails.
     */
    public static boolean validateIPAddressAndHostname(Object value, String fallback, int maxLength) {
        String text = textOf(value);
        if (text == null || text.isEmpty() || text.length() > maxLength) {
            return false;
        }
        return IP_ADDRESS.matcher(text).matches() || (HOSTNAME.matcher(text).matches() && !text.matches("[\\d.]+"));
    }
}
