package igpp.util;

import java.util.ArrayList;

/**
 * Text tests and formatting shared by the command line tools and the web classes.
 */
public class Text {
    /** Units for toUnitizedBytes, each 1024 times the one before. */
    private static String[] mUnits = { "bytes", "KB", "MB", "GB" };

    /**
     * Determine if a value starts with any entry of a list of prefixes.
     *
     * @param value
     *            the value to test
     * @param list
     *            the prefixes
     * @return true if value starts with an entry in list
     */
    public static boolean isInPrefixList(String value, ArrayList<String> list) {
        for (String prefix : list) {
            // An empty prefix matches every value. An empty list matches none.
            if (value.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Format a count with a comma between each group of thousands, for example "1,234,567".
     *
     * @param value
     *            the count
     * @return the formatted count
     */
    public static String toThousands(long value) {
        // Locale.US fixes the separator as ','. Other locales may use '.' or a space.
        return String.format(java.util.Locale.US, "%,d", value);
    }

    /**
     * Format a byte count in the largest unit it reaches, for example "512 bytes" or "1.5 KB".
     *
     * @param value
     *            the number of bytes
     * @return the formatted size
     */
    public static String toUnitizedBytes(long value) {
        // Values below 1024 are printed whole: 1023 gives "1023 bytes".
        if (value < 1024) {
            return value + " " + mUnits[0];
        }
        double size = value;
        int unit = 0;
        // 1536 gives 1.5, shown as "1.5 KB". Growth stops at GB, so 5 TB shows as "5120.0 GB".
        while (size >= 1024 && unit < mUnits.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(java.util.Locale.US, "%.1f %s", size, mUnits[unit]);
    }

    /**
     * Format a duration as hours, minutes, seconds and milliseconds, for example "0:01:05.250".
     *
     * @param millis
     *            the duration in milliseconds
     * @return the formatted duration
     */
    public static String toDuration(long millis) {
        // Hours do not wrap at 24: 90,061,250 ms gives "25:01:01.250".
        return String.format("%d:%02d:%02d.%03d", millis / 3600000, (millis / 60000) % 60,
                (millis / 1000) % 60, millis % 1000);
    }

    /**
     * Determine if two strings are the same.
     *
     * @param a
     *            the first string
     * @param b
     *            the second string
     * @return true if both are equal
     */
    public static boolean isMatch(String a, String b) {
        // a must not be null.
        return a.equals(b);
    }

    /**
     * Split a comma separated list into its trimmed entries.
     *
     * @param value
     *            the list
     * @return the entries, or null if value is null
     */
    public static String[] parseList(String value) {
        if (value == null) {
            return null;
        }
        // split drops trailing empty entries, so "a,b," gives two entries. An empty middle entry
        // as in "a, ,b" is kept as "", and "" gives one empty entry.
        String[] list = value.split(",");
        for (int i = 0; i < list.length; i++) {
            list[i] = list[i].trim();
        }
        return list;
    }

    /**
     * Join entries into a comma separated list.
     *
     * @param list
     *            the entries
     * @return the entries joined with ", ", or an empty string if list is null
     */
    public static String makeList(String[] list) {
        if (list == null) {
            return "";
        }
        return String.join(", ", list);
    }
}
