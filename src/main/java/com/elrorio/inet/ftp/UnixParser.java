/*
 * Turns Unix-style LIST lines into FtpFile objects and later rebuilds their modification dates.
 * Each line goes through parseLine, which needs at least eight space-separated fields and then
 * reads permissions, a skipped field, owner, group, size, a date made of month, day and either a
 * year or hour:minute, and finally the name and link target. getDateTime and getFileDate reparse
 * stored date text. When no year is present they take the current year and step back one year if
 * the result lies in the future. The static tables are decoded once at class load and are then
 * read by position.
 */
package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Parses file entries sent in response to a LIST command.
 */
public class UnixParser implements FtpFileParser
{

    /**
     * monthIndex upper-cases a token and compares it by equals against these entries, so the
     * position of the match becomes the Calendar.MONTH value, with the first entry giving 0.
     */
    private static final String[] monthNames = new String[]{decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars(""))};
    /**
     * Only isMonthName reads this field, and setLocale replaces it. The locale parameter of
     * getDateTime shadows it.
     */
    private  Locale locale = Locale.US;
    private static final int monthCount;
    private static final int daysPerWeek;
    /**
     * These are patterns and messages looked up by index across the class. For example, entry 8 is
     * the first pattern getDateTime tries and entry 7 is its fallback.
     */
    private static final String[] stringTable = new String[]{decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars(""))};

    static
    {
        // This bounds the month loop in isMonthName.
        monthCount = 12;
        daysPerWeek = 7;
    }

    /**
     * Parse ftp file entries contained in the specified BufferedReader stream and return them
     * in an Enumeration of FtpFile objects.
     *
     * @param   bufferedreader
     *            The stream to parse LIST entries from.
     * @return    An Enumeration of FtpFile objects.
     * @throws    IOException
     *            If reading from the stream fails.
     */
    public Enumeration parse(BufferedReader bufferedreader) throws IOException
    {
        // Lines for which parseLine returns null are dropped, so the enumeration can be shorter
        // than the listing. An empty stream gives an empty enumeration.
        Vector vector = new Vector();
        for (String s1 = bufferedreader.readLine(); s1 != null; s1 = bufferedreader.readLine()){
            FtpFile ftpfile = parseLine(s1);
            if (ftpfile != null)
                vector.addElement(ftpfile);
        }
        return vector.elements();
    }

    /**
     * Returns the modification date and time of an ftp file.
     *
     * @param   ftpfile
     *          An FTP file.
     *
     * @return  The last modification date and time of the specified file.
     */
    public Date getDateTime(FtpFile ftpfile, TimeZone timeZone, Locale locale) throws ParseException
    {
        Date result = null;
        SimpleDateFormat simpledateformat = null;
        try
        {
            simpledateformat = (locale != null) ? new SimpleDateFormat(stringTable[8], locale) : new SimpleDateFormat(stringTable[8], Locale.US);
            if (timeZone != null)
                simpledateformat.setTimeZone(timeZone);
            // Date and time are joined with one space, so the pattern must expect exactly that
            // separator.
            String s = ftpfile.getDate() + " " + ftpfile.getTime();
            Date date = simpledateformat.parse(s);
            Calendar calendar = new GregorianCalendar();
            // The current year is read before setTime, because setTime overwrites every field of
            // the calendar with the parsed value.
            int year = calendar.get(Calendar.YEAR);
            calendar.setTime(date);
            calendar.set(Calendar.YEAR, year);
            // Example: if today falls in month 3 of year Y and the entry names month 12, forcing
            // year Y gives a future moment. adjustFutureYear then moves it to Y-1.
            result = adjustFutureYear(calendar.getTime(), calendar, year);
        }
        catch (ParseException parseexception)
        {
            // The fallback pattern gets no year adjustment. If it also fails, the ParseException
            // goes to the caller.
            if (locale != null)
            {
                result = (new SimpleDateFormat(stringTable[7], locale)).parse(ftpfile.getDate() + " " + ftpfile.getTime());
                return result;
            }
            simpledateformat = new SimpleDateFormat(stringTable[7], Locale.US);
            String s = ftpfile.getDate() + " " + ftpfile.getTime();
            result = simpledateformat.parse(s);
        }
        return result;
    }

    private Date adjustYear(Date date, int year)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date);
        if (calendar1.get(Calendar.MONTH) <= calendar.get(Calendar.MONTH))
            return date;
        calendar1.set(Calendar.YEAR, year - 1);
        return calendar1.getTime();
    }

    /**
     * The calendar must already hold date, because only its year is changed. Dates up to now are
     * returned unchanged, and a later date is moved back by exactly one year.
     */
    private Date adjustFutureYear(Date date, Calendar calendar, int year)
    {
        if (date.after(new Date()))
        {
            calendar.set(Calendar.YEAR, year - 1);
            return calendar.getTime();
        }
        else
            return date;
    }

    /**
     * Returns the modification date and time of an ftp file.
     *
     * @param   ftpfile
     *          An FTP file.
     *
     * @return  The last modification date and time of the specified file.
     */
    public Date getDateTime(FtpFile ftpfile) throws ParseException
    {
        return getDateTime(ftpfile, null, null);
    }

    /**
     * Five tokens are skipped, and the sixth must be three characters long and a month name. A
     * line that is too short throws NoSuchElementException, which is caught here and yields false.
     */
    private boolean hasMonthField(String s)
    {
        try
        {
            StringTokenizer stringtokenizer = new StringTokenizer(s);
            for (int j = 0; j < 5; j++)
            {
                stringtokenizer.nextToken();
            }

            String month = stringtokenizer.nextToken().toLowerCase();
            if (month.length() != 3)
                return false;
            return isMonthName(month);
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    private boolean isMonthName(String s)
    {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpledateformat = new SimpleDateFormat(stringTable[3], locale);
        // Day 1 is set before the month changes. Otherwise a lenient calendar on day 31 would roll
        // a 30-day month into the next one, and that month name would never be produced.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        for (int j = 0; j < monthCount; j++)
        {
            calendar.set(Calendar.MONTH, j);
            String monthName = simpledateformat.format(calendar.getTime());
            if (s.equalsIgnoreCase(monthName))
                return true;
        }
        return false;
    }

    private boolean hasEightFields(String s)
    {
        // Only the space character splits tokens, so tab-separated fields count as one. Runs of
        // spaces do not create empty tokens.
        StringTokenizer stringtokenizer = new StringTokenizer(s, " ", false);
        return stringtokenizer.countTokens() >= 8;
    }

    /**
     * Parse an ftp file entry.
     *
     * @param    s
     *            An ftp LIST entry line.
     *
     * @return    The <code>FtpFile</code> parsed out of the entry, or null if the line
     *            has fewer than eight fields or cannot be parsed.
     */
    public FtpFile parseLine(String s)
    {
        try
        {
            if (!hasEightFields(s))
                return null;
            StringReader stringreader = new StringReader(s);
            String permissions = readToken(stringreader);
            // The second field is read only to move the reader past it and is then thrown away.
            readToken(stringreader);
            String owner = readToken(stringreader);
            String group = readToken(stringreader);
            long size = readSize(stringreader);
            UnixParserDate unixparserdate = readDate(stringreader);
            // With the link flag, the first read stops at the marker and the second read returns
            // the rest as the target. Without it, the first read takes the whole remainder and
            // linkTarget becomes empty.
            String name = readName(stringreader, isLink(permissions));
            String linkTarget = readName(stringreader, false);
            // The date is passed twice, once in its default rendering and once with pattern entry
            // 6. The last argument records whether the listing supplied a year.
            return new FtpFile(name, size, owner, group, permissions, unixparserdate.getFormattedDateAsString(),unixparserdate.getFormattedDateAsString(stringTable[6]),isDirectory(permissions), isLink(permissions), linkTarget, 0, s, unixparserdate.isYearSet());
        }
        catch (Exception exception)
        {
            // Any failure, including a bad number or an unknown month, is printed and the line is
            // skipped.
            exception.printStackTrace();
        }
        return null;
    }

    private char readNonSpace(StringReader stringreader) throws Exception
    {
        int c = -1;
        while ((c = stringreader.read()) != -1)
        {
            if (!Character.isWhitespace((char)c))
                break;
        }
        return (char)c;
    }

    private String readToken(StringReader stringreader) throws Exception
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(readNonSpace(stringreader));
        int c = -1;
        while ((c = stringreader.read()) != -1)
        {
            if (Character.isWhitespace((char)c))
                break;
            stringbuffer.append((char)c);
        }
        return stringbuffer.toString();
    }

    private long readSize(StringReader reader) throws Exception
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(readNonSpace(reader));
        int c = -1;
        // The loop also consumes the single whitespace character that ends the size.
        while ((c = reader.read()) != -1 && !Character.isWhitespace((char)c))
        {
            buffer.append((char)c);
        }
        // A size that runs to the end of the line means no date or name follows, so the line is
        // rejected with message entry 4.
        if (c == -1)
        {
            throw new Exception(stringTable[4]);
        }
        return Long.parseLong(buffer.toString());
    }

    /**
     * Leading whitespace is not skipped. readToken ate only one separator after the date, so any
     * further spaces become part of the name.
     */
    private String readName(StringReader reader, boolean link) throws Exception
    {
        StringBuffer buffer = new StringBuffer();
        int c = -1;
        while ((c = reader.read()) != -1)
        {
            buffer.append((char)c);
            if (link)
            {
                    // This tests whether entry 9 begins exactly four characters from the end of
                    // the buffer. If so, those four characters are cut off and reading stops.
                    if (buffer.length() >= 4 && buffer.lastIndexOf(stringTable[9]) == buffer.length() - 4)
                    {
                        buffer.setLength(buffer.length() - 4);
                        break;
                    }
            }
        }

        return buffer.toString();
    }

    private UnixParserDate readDate(StringReader stringreader) throws Exception
    {
        String month = readToken(stringreader);
        String day = readToken(stringreader);
        String token = readToken(stringreader);
        String dateFormat;
        boolean yearSpecified = true;
        // The calendar starts from the current moment, so fields not set below keep their present
        // values. These are the seconds, plus either the time of day in the year form or the year
        // in the time form.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, monthIndex(month));
        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
        int colonPosition = token.indexOf( ':');
        // Example: "12:05" sets hour 12 and minute 5 and leaves yearSpecified false. A token
        // without a colon is parsed whole as the year.
        if (colonPosition == -1)
        {
            cal.set(Calendar.YEAR, Integer.parseInt(token));
            dateFormat = stringTable[2];
            yearSpecified = true;
        }
        else
        {
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(token.substring(0, colonPosition)));
            cal.set(Calendar.MINUTE, Integer.parseInt(token.substring(colonPosition + 1)));
            dateFormat = stringTable[0];
            yearSpecified = false;
        }
        return new UnixParserDate(cal.getTime(), dateFormat, yearSpecified);
    }

    private int monthIndex(String s) throws Exception
    {
        String s1 = s.toUpperCase();
        for (int j = 0; j < monthNames.length; j++)
        {
            if (monthNames[j].equals(s1))
            {
                return j;
            }
        }
        // The message is entry 5 followed by the upper-cased token. parseLine catches this
        // exception.
        throw new Exception(stringTable[5] + s1);
    }

    private boolean isDirectory(String s)
    {
        return s.startsWith("");
    }

    private boolean isLink(String s)
    {
        return s.startsWith("");
    }

    /**
     * Both patterns parse with the US locale, and either result is moved to the current year with
     * the same future check. If the second pattern fails too, its exception is thrown to the
     * caller.
     */
    public Date getFileDate(String s) throws ParseException
    {
        Date date = null;
        try
        {
            date = new SimpleDateFormat(stringTable[1], Locale.US).parse(s);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int year = Calendar.getInstance().get(Calendar.YEAR);
            calendar.set(Calendar.YEAR, year);
            return adjustFutureYear(calendar.getTime(), calendar, year);
        }
        catch (ParseException e)
        {
            date = new SimpleDateFormat(stringTable[0], Locale.US).parse(s);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int year = Calendar.getInstance().get(Calendar.YEAR);
            calendar.set(Calendar.YEAR, year);
            return adjustFutureYear(calendar.getTime(), calendar, year);
        }
    }

    /**
     * Sets the locale to be used for parsing dates.
     * 
     * @param newLocale Locale to use for parsing dates.
     */
    public void setLocale (Locale newLocale)
    {
        // Null is accepted here. It would reach the SimpleDateFormat constructor in isMonthName.
        locale = newLocale;
    }

    static private char[] decodeChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 0x4d;
        }
        return chars;
    }

    /**
     * Each character is XORed with one of five key values chosen by its position modulo 5. The
     * array is changed in place, and the resulting string is interned.
     */
    static private String decodeString(char[] chars)
    {
        for (int i = 0, l = chars.length; i < l; i++)
        {
            chars[i] = (char) (chars[i] ^ (switch(i % 5) {
                case 0: yield 0x49;
                case 1: yield 0x7b;
                case 2: yield 0x0b;
                case 3: yield 0x74;
                default: yield 0x4d;
            }));
        }
        return new String(chars).intern();
    }
}
