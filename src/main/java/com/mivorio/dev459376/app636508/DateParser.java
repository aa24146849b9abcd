/*
 * Static date reader that tries a fixed list of SimpleDateFormat patterns in order and returns the
 * first date whose pattern consumes the whole trimmed text.
 */
package com.mivorio.dev459376.app636508;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates feeds and tags carry: RFC 822 (with or without the weekday), ISO 8601, a plain
 * date or a bare year.
 */
public final class DateParser {

    /**
     * Order matters: the first full match wins, and the weekday form is tried before the one
     * without it.
     */
    private static final String[] FORMATS = {
        "EEE, dd MMM yyyy HH:mm:ss Z",
        "dd MMM yyyy HH:mm:ss Z",
        "EEE, dd MMM yyyy HH:mm Z",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy"
    };

    private DateParser() {
    }

    /**
     * Returns null for text in none of the formats.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // A trailing Z becomes +0000 so the Z pattern letter accepts it, e.g. 2024-05-01T10:00:00Z
        // is read as 2024-05-01T10:00:00+0000.
        String value = text.trim().replaceAll("Z$", "+0000");
        for (String format : FORMATS) {
            // A new parser per try, since SimpleDateFormat is not thread-safe; Locale.US keeps
            // English month and day names readable on any device.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // Strict mode rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(value, position);
            // The whole text must be read, so "2024-05-01" is not taken as the year 2024.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }
}
