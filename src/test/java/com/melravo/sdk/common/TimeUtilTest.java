/*
 * Checks TimeUtil.formatDuration in the US locale against fixed durations, one assertion or more
 * per format type, built from the millisecond unit constants below.
 */
package com.melravo.sdk.common;

import org.junit.Test;

import java.util.Locale;

import static com.melravo.sdk.common.TimeUtil.FormatType.HHMMSSXXX;
import static com.melravo.sdk.common.TimeUtil.FormatType.MM_SS;
import static com.melravo.sdk.common.TimeUtil.FormatType.MMmSS_Ss;
import static com.melravo.sdk.common.TimeUtil.FormatType.PRETTY_PRINT;
import static com.melravo.sdk.common.TimeUtil.FormatType.SHORT;
import static org.junit.Assert.assertEquals;

public class TimeUtilTest {
    /**
     * All constants are milliseconds, so DAY is 86400000 and sums like HOUR + 1 read as one hour
     * and one millisecond.
     */
    private static final long SECOND = 1000, MINUTE = 60 * SECOND, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    /**
     * Fixes Locale.US so the expected strings do not depend on the machine's default locale.
     */
    private static String format(long millis, TimeUtil.FormatType type) {
        return TimeUtil.formatDuration(Locale.US, millis, type);
    }

    @Test
    public void eachFormatTypeGivesWhatItsCommentSays() {
        // 90061001 is 86400000 + 3600000 + 60000 + 1000 + 1, one of each unit; the next line shows
        // zero units are left out, and a negative duration gives an empty string.
        assertEquals("1d 1h 1min 1s 1ms", TimeUtil.formatDuration(Locale.US, 90061001));
        assertEquals("1h 1ms", TimeUtil.formatDuration(Locale.US, HOUR + 1));
        assertEquals("", TimeUtil.formatDuration(Locale.US, -5));
        assertEquals("1d01:01:01", format(90061001, SHORT));
        assertEquals("01:01:01", format(HOUR + MINUTE + SECOND, SHORT));
        // PRETTY_PRINT keeps only the largest whole unit, so 1 minute 30 seconds is "1 minute
        // ago", and 2 seconds is "now".
        assertEquals("2 days ago", format(2 * DAY + HOUR, PRETTY_PRINT));
        assertEquals("1 hour ago", format(HOUR + 5 * MINUTE, PRETTY_PRINT));
        assertEquals("5 minutes ago", format(5 * MINUTE + 30 * SECOND, PRETTY_PRINT));
        assertEquals("30 seconds ago", format(30 * SECOND, PRETTY_PRINT));
        assertEquals("1 minute ago", format(MINUTE + 30 * SECOND, PRETTY_PRINT));
        assertEquals("now", format(2 * SECOND, PRETTY_PRINT));
        // Hours do not roll into days here: 24 + 2 gives 26.
        assertEquals("26:03:04.005", format(DAY + 2 * HOUR + 3 * MINUTE + 4 * SECOND + 5, HHMMSSXXX));
        assertEquals("05.6s", format(5678, MMmSS_Ss));
        // Minutes absorb days, 1440 + 2 = 1442, and 5678 ms shows as 05.6, the tenths cut rather
        // than rounded.
        assertEquals("1442m05.6s", format(DAY + 2 * MINUTE + 5678, MMmSS_Ss));
        assertEquals("123:04", format(2 * HOUR + 3 * MINUTE + 4 * SECOND, MM_SS));
    }
}
