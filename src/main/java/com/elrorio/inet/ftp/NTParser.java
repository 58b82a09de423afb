package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Parses file entries sent in response to a LIST command.
 *
 * <p>Listings whose first non-empty line does not start with a digit are handed over to a
 * {@link UnixParser}, which is then also used for date handling.</p>
 */
public class NTParser implements FtpFileParser
{

    private UnixParser unixDelegate = null;
    static private final String[] stringTable = new String[]{
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray())};

	/**
	 * Parses ftp file entries contained in the specified BufferedReader stream, and returns them
     * in an Enumeration of FtpFile objects.
     * 
	 * @param   stream
	 * 			The stream to parse LIST entries from.
	 * 
	 * @return	An Enumeration of FtpFile objects.
	 * 
	 * @throws IOException
	 *          If reading from the stream fails.
	 */
    public Enumeration parse(BufferedReader stream) throws IOException
    {
        Vector vector = new Vector();
        String line = stream.readLine();
        while (line != null && line.length() == 0)
            line = stream.readLine();
        if (line != null)
        {
            if (!Character.isDigit(line.charAt(0)))
            {
                StringBuffer buffer = new StringBuffer();
                buffer.append(line);
                buffer.append(stringTable[3]);
                for (String next; (next = stream.readLine()) != null; )
                {
                    buffer.append(next);
                    buffer.append(stringTable[3]);
                }

                StringReader stringreader = new StringReader(buffer.toString());
                unixDelegate = new UnixParser();
                return unixDelegate.parse(new BufferedReader(stringreader));
            }
            FtpFile ftpFile = parseEntry(line);
            if (ftpFile != null)
            {
                vector.addElement(ftpFile);
            }
        }
        while ((line = stream.readLine()) != null)
        {
            FtpFile ftpFile = parseEntry(line);
            if (ftpFile != null)
            {
                vector.addElement(ftpFile);
            }
        }

        return vector.elements();
    }

    public Date getDateTime(FtpFile ftpFile, TimeZone timezone, Locale locale) throws ParseException
    {
        if (unixDelegate != null)
            return unixDelegate.getDateTime(ftpFile, timezone, locale);
        SimpleDateFormat format = (locale != null) ? new SimpleDateFormat(stringTable[4], locale) : new SimpleDateFormat(stringTable[4], Locale.US);
        if (timezone != null)
            format.setTimeZone(timezone);
        String s = ftpFile.getDate() + " " + ftpFile.getTime();
        return format.parse(s);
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

    private FtpFile parseEntry(String s)
    {
        StringTokenizer stringtokenizer = new StringTokenizer(s);
        if (stringtokenizer.countTokens() < 3)
            return null;
        FtpFile ftpfile = new FtpFile("", s, this);
        ftpfile.setDate(stringtokenizer.nextToken());
        ftpfile.setTime(stringtokenizer.nextToken());
        String sizeOrDir = stringtokenizer.nextToken();
        if (sizeOrDir.equalsIgnoreCase(stringTable[0]))
        {
            ftpfile.setDirectory(true);
        }
        else
        {
            ftpfile.setFilesize(sizeOrDir);
        }
        ftpfile.setFilename(extractName(s));
        return ftpfile;
    }

    private String extractName(String s)
    {
        return s.substring(findNameStart(s));
    }

    // Returns the offset at which the fourth space separated field starts.
    private int findNameStart(String s)
    {
        int position = 0;
        int fieldCount = 0;
        for (StringTokenizer stringtokenizer = new StringTokenizer(s, " ", true); stringtokenizer.hasMoreElements(); )
        {
            String next = stringtokenizer.nextToken();
            boolean isTokenSpace = next.equals(" ");
            if (isTokenSpace)
            {
                position++;
                continue;
            }
            fieldCount++;
            if (fieldCount == 4)
                break;
            position += next.length();
        }

        return position;
    }

    public Date getFileDate(String s) throws ParseException
    {
        if (unixDelegate != null)
            return unixDelegate.getFileDate(s);
        Date date = null;
        try
        {
        	date = new SimpleDateFormat(stringTable[1]).parse(s);
        }
        catch (ParseException e)
        {
        	date = new SimpleDateFormat(stringTable[2]).parse(s);
        }
        return date;
    }

    static private String decodeString(char[] chars)
    {
        for (int i = 0, l = chars.length; i < l; i++)
        {
            chars[i] = (char) (chars[i] ^ (switch(i % 5) {
                case 0: yield 0x3a;
                case 1: yield 0x27;
                case 2: yield 0x28;
                case 3: yield 0x3d;
                default: yield 0x09;
            }));
        }
        return new String(chars).intern();
    }

}
