/*
 * Turns a millisecond count into display text in one of six layouts chosen by FormatType, and the
 * two-argument overload uses LONG. The count is first split into whole days and the leftover
 * hours, minutes, seconds and milliseconds. The chosen layout then picks which parts to print and
 * how to pad them. The locale only reaches String.format for the digits, and the words stay fixed
 * English.
 */
package com.melravo.sdk.common;

import java.util.Locale;

public class TimeUtil {
    /**
     * For 90061001 ms (1 day, 1 h, 1 min, 1 s, 1 ms) the layouts in order give "1d 1h 1min 1s
     * 1ms", "1d01:01:01", "1 day ago", "25:01:01.001", "1501m01.0s" and "1501:01".
     */
    public enum FormatType {
        LONG,
        SHORT,
        PRETTY_PRINT,
        HHMMSSXXX,
        MMmSS_Ss,
        MM_SS;
    }

    public static String formatDuration(Locale locale, long millis) {
        return formatDuration(locale, millis, FormatType.LONG);
    }

    public static String formatDuration(Locale locale, long millis, FormatType ft) {
        // Each part is a remainder within the next larger unit, except days, which holds
        // everything above 24 hours.
        long milliseconds = millis % 1000;
        long seconds = (millis / 1000) % 60;
        long minutes = (millis / 1000 / 60) % 60;
        long hours = (millis / 1000 / 60 / 60) % 24;
        long days = (millis / 1000 / 60 / 60 / 24);
        StringBuilder sb = new StringBuilder();

        switch (ft) {
            case LONG:
                // Zero parts are skipped, so 0 ms gives an empty string after the final trim.
                if (days > 0) {
                    sb.append(String.format(locale, "%dd ", days));
                }
                if (hours > 0) {
                    sb.append(String.format(locale, "%dh ", hours));
                }
                if (minutes > 0) {
                    sb.append(String.format(locale, "%dmin ", minutes));
                }
                if (seconds > 0) {
                    sb.append(String.format(locale, "%ds ", seconds));
                }
                if (milliseconds > 0) {
                    sb.append(String.format(locale, "%dms ", milliseconds));
                }
                break;
            case SHORT:
                // Days get a prefix only when nonzero, so 3661000 ms gives "01:01:01";
                // milliseconds are dropped.
                if (days == 0) {
                    sb.append(String.format(locale, "%02d:%02d:%02d", hours, minutes, seconds));
                } else {
                    sb.append(String.format(locale, "%dd%02d:%02d:%02d", days, hours, minutes, seconds));
                }
                break;
            // Only the largest nonzero unit is shown. Up to two seconds reads as "now".
            case PRETTY_PRINT:
                if (days > 0) {
                    sb.append(String.format(locale, "%d day", days));
                    if (days > 1) {
                        sb.append("s");
                    }
                    sb.append(" ago");
                } else if (hours > 0) {
                    sb.append(String.format(locale, "%d hour", hours));
                    if (hours > 1) {
                        sb.append("s");
                    }
                    sb.append(" ago");
                } else if (minutes > 0) {
                    sb.append(String.format(locale, minutes > 1 ? "%d minutes ago" : "%d minute ago", minutes));
                } else if (seconds > 2) {
                    sb.append(String.format(locale, "%d seconds ago", seconds));
                } else {
                    sb.append("now");
                }
                break;
            case HHMMSSXXX:
                // Days fold into hours, so the hour field can pass 23 and grow past two digits.
                sb.append(String.format(locale, "%02d", days > 0 ? hours + 24 * days : hours));
                sb.append(":");
                sb.append(String.format(locale, "%02d", minutes));
                sb.append(":");
                sb.append(String.format(locale, "%02d", seconds));
                sb.append(".");
                sb.append(String.format(locale, "%03d", milliseconds));
                break;
            case MMmSS_Ss:
                // Days and hours fold into minutes, and minutes print only when nonzero.
                // Milliseconds shrink to tenths, so 5300 ms gives "05.3s".
                if (days > 0) {
                    hours = hours + days * 24;
                }
                if (hours > 0) {
                    minutes = minutes + hours * 60;
                }
                if (minutes > 0) {
                    sb.append(String.format(locale, "%02dm", minutes));
                }
                int decSecond = (int) (milliseconds / 100);
                sb.append(String.format(locale, "%02d.%ds", seconds, decSecond));
                break;
            case MM_SS:
                if (days > 0) {
                    hours = hours + days * 24;
                }
                if (hours > 0) {
                    minutes = minutes + hours * 60;
                }
                // Minutes are not padded, so 65000 ms gives "1:05".
                sb.append(String.format(locale, "%d:%02d", minutes, seconds));
        }

        // trim drops the trailing space that each LONG part leaves.
        return sb.toString().trim();
    }
}
