/*
 * Formats playback times and byte counts for display. Times go from milliseconds to whole seconds
 * to a clock string. Sizes use the platform's short file size format, placed into a pattern the
 * caller supplies.
 */
package com.mivorio.dev459376.app636508;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatTime(int milliseconds) {
        // Negative input is clamped to 0 and the division truncates, so 1999 ms shows as "0:01".
        return formatDuration(Math.max(0, milliseconds) / 1000);
    }

    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            // Example: 3725 s gives 1 hour, 2 minutes and 5 seconds, so "1:02:05"; Locale.US keeps
            // the digits ASCII.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        // Under an hour, minutes are not padded: 65 s gives "1:05".
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * format with the two byte counts as sizes, such as "Downloading 1.2 MB of 3.4 MB".
     */
    public static String formatProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, done), Formatter.formatShortFileSize(context, total));
    }

    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * A byte count in KiB, so a progress bar's int holds files of any real size.
     */
    public static int toProgress(long bytes) {
        // Shifting right by 10 divides by 1024: 1048576 bytes gives 1024. Int KiB reach 2 TiB
        // before overflowing.
        return (int) (bytes >> 10);
    }
}
