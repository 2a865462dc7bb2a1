package igpp.util;

import java.text.SimpleDateFormat;

/**
 * Date and time stamps.
 */
public class Date {
    /**
     * Get the current local time.
     *
     * @return the time as yyyy-MM-dd'T'HH:mm:ss
     */
    public static String now() {
        return format(System.currentTimeMillis());
    }

    /**
     * Get a local time.
     *
     * @param time the time in ms since the epoch
     * @return the time as yyyy-MM-dd'T'HH:mm:ss
     */
    public static String format(long time) {
        // The stamp uses the default time zone and has no zone suffix, so stamps made in different
        // zones do not compare.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date(time));
    }
}
