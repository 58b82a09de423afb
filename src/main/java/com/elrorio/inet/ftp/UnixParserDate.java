package com.elrorio.inet.ftp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A date read from a Unix LIST line, with the format it is shown in and whether the line gave the year.
 */
public class UnixParserDate {

    private final Date date;
    private final String format;
    private final boolean yearSet;

    /**
     * format is a SimpleDateFormat pattern, used by the getter that takes no argument.
     */
    public UnixParserDate(Date date, String format, boolean yearSet) {
        this.date = date;
        this.format = format;
        this.yearSet = yearSet;
    }

    public String getFormattedDateAsString() {
        return getFormattedDateAsString(format);
    }

    /**
     * A new formatter on every call because SimpleDateFormat is not thread-safe; Locale.US fixes
     * the month names.
     */
    public String getFormattedDateAsString(String format) {
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    public boolean isYearSet() {
        return yearSet;
    }
}
