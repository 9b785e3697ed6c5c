package util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats times in the local time zone.
 */
public class CalendarTime {

    private CalendarTime() {
    }

    /**
     * Returns the local date of a time in the format "yyyyMMdd".
     *
     * @param millis The time in milliseconds since the epoch.
     * @return The date.
     */
    public static String dateToString(long millis) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(millis));
    }

    /**
     * Returns the local time of day of a time in the format "HHmm".
     *
     * @param millis The time in milliseconds since the epoch.
     * @return The hours and minutes.
     */
    public static String hoursMinsToString(long millis) {
        return new SimpleDateFormat("HHmm").format(new Date(millis));
    }
}
