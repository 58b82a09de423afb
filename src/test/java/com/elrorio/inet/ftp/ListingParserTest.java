/*
 * Checks how the listing parsers and the MLS entry assembler turn text into entries and back. Each
 * listing goes through parse, which wraps the text in a BufferedReader and drains the parser's
 * Enumeration into a list, so a test sees every entry the parser yields, in order. The tests
 * record the current results: Unix parsing fails at class load, NT parsing reads names and sizes
 * but not directory flags or dates, and MLS facts come back only as additional facts.
 */
package com.elrorio.inet.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ListingParserTest {

    /**
     * Collections.list reads the enumeration to its end, so a parser that throws while yielding
     * entries fails the whole call rather than returning part of a list.
     */
    static List<FtpFile> parse(FtpFileParser parser, String listing) throws Exception {
        return Collections.list(parser.parse(new BufferedReader(new StringReader(listing))));
    }

    @Test
    void unixParserCannotLoadSoNtParserFailsOnUnixListings() {
        assertThrows(LinkageError.class, UnixParser::new);
        // Given a Unix-style line, NTParser also ends in a LinkageError, the same kind that
        // UnixParser::new throws.
        assertThrows(LinkageError.class, () -> parse(new NTParser(), "-rw-r--r-- 1 u g 3 Jan 01 10:00 a.txt\n"));
    }

    @Test
    void ntParserReadsDosListingsButNotDirectoriesAndDates() throws Exception {
        NTParser parser = new NTParser();
        // Two DOS lines are parsed: a <DIR> entry whose name keeps its inner space, and a file of
        // 1234 bytes.
        List<FtpFile> files = parse(parser, "01-02-25  10:00AM       <DIR>          my docs\n01-02-25  11:30PM  1234 a.txt\n");
        assertEquals(2, files.size());
        assertEquals("my docs", files.get(0).getFilename());
        // The <DIR> marker does not set isDirectory, and the entry's size reads as 0.
        assertFalse(files.get(0).isDirectory());
        assertEquals(0, files.get(0).getFilesize());
        assertEquals("a.txt", files.get(1).getFilename());
        assertEquals(1234, files.get(1).getFilesize());
        assertEquals("01-02-25", files.get(1).getDate());
        assertEquals("11:30PM", files.get(1).getTime());
        // Date and time come back as the raw strings 01-02-25 and 11:30PM, but getDateTime cannot
        // turn them into a Date and throws ParseException.
        assertThrows(ParseException.class, () -> parser.getDateTime(files.get(1)));
    }

    @Test
    void mlsEntriesComeOutWithoutFactNames() {
        MLSEntryAssembler assembler = new MLSEntryAssembler();
        MLSEntry entry = new MLSEntry("a.txt");
        entry.setSize(5L);
        entry.setType(MLSEntry.Type.FILE);
        entry.setLastModificationDate(new Date(0));
        MLSEntry.Permissions permissions = new MLSEntry.Permissions();
        permissions.setFileReadingAllowed(true);
        permissions.setFileWritingAllowed(true);
        entry.setPermissions(permissions);
        // Size 5 gives =5, type FILE gives =file and read plus write permission give =rw, while
        // Date(0) leaves a field with an empty value; the pathname follows after a semicolon and a
        // space.
        assertEquals("=5;=;=file;=rw; a.txt", assembler.storeEntry(entry));
        // Facts named size and type are not mapped back onto their setters on restore: getSize
        // stays null and both land in the additional-facts map as strings.
        MLSEntry restored = assembler.restoreEntry("size=5;type=file; a.txt");
        assertEquals("a.txt", restored.getPathname());
        assertEquals(null, restored.getSize());
        assertEquals(Map.of("size", "5", "type", "file"), restored.getAdditionalFacts());
        MLSEntry facts = new MLSEntry("b c.txt");
        facts.setAdditionalFact("x", "1");
        facts.setAdditionalFact("y", "2");
        String stored = assembler.storeEntry(facts);
        // Additional facts keep their names and their insertion order, x then y, and the space
        // inside b c.txt survives a store and restore.
        assertEquals("x=1;y=2; b c.txt", stored);
        assertEquals(Map.of("x", "1", "y", "2"), assembler.restoreEntry(stored).getAdditionalFacts());
    }

    @Test
    void ntParserSkipsBlankAndShortLines() throws Exception {
        // Empty lines, a line holding only a date and a whitespace-only line yield no entries, so
        // only the two complete lines come out.
        List<FtpFile> files = parse(new NTParser(), "\n01-02-25  11:30PM  1234 a.txt\n\n01-02-25\n   \n01-02-25  11:31PM  5 b.txt\n");
        assertEquals(2, files.size());
        assertEquals("a.txt", files.get(0).getFilename());
        assertEquals("b.txt", files.get(1).getFilename());
        assertEquals(5, files.get(1).getFilesize());
    }
}
