/*
 * Converts MLSEntry objects to and from single text lines made of semicolon-terminated key=value
 * facts, then a space, then the pathname. storeEntry writes each non-null standard fact in a fixed
 * order, then the additional facts, then the pathname. restoreEntry splits the line at its first
 * space and sends each fact, by case-insensitive key, to the matching setter; unknown keys become
 * additional facts. The helper pairs formatDate/parseDate, formatPermissions/parsePermissions and
 * parseType handle values that have a structure of their own. All keys, both date patterns and the
 * error messages are static constants set once by the static initializer through decode, so
 * instances hold no state.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Toggles;
import com.elrorio.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * There are no instance fields, so one instance can serve any number of calls, and every date
 * formatter it needs is created inside the call that uses it.
 */
public final class MLSEntryAssembler {

    /**
     * Fact keys are written exactly as they stand when storing and compared ignoring case when
     * restoring; each is assigned only in the static initializer.
     */
    private static final String SIZE_KEY;
    private static final String MODIFY_KEY;
    private static final String CREATE_KEY;
    private static final String TYPE_KEY;
    private static final String UNIQUE_ID_KEY;
    private static final String PERMISSIONS_KEY;
    private static final String LANGUAGE_KEY;
    private static final String MEDIA_TYPE_KEY;
    private static final String CHARSET_KEY;

    /**
     * formatPermissions emits these letters in this declaration order, and parsePermissions
     * compares them against a value already lowercased by restoreEntry.
     */
    private static final char APPEND_FLAG = 'a';
    private static final char CREATE_FLAG = 'c';
    private static final char DELETE_FLAG = 'd';
    private static final char ENTER_DIRECTORY_FLAG = 'e';
    private static final char RENAME_FLAG = 'f';
    private static final char LIST_FLAG = 'l';
    private static final char MAKE_DIRECTORY_FLAG = 'm';
    private static final char PURGE_FLAG = 'p';
    private static final char READ_FLAG = 'r';
    private static final char WRITE_FLAG = 'w';

    private static final char SPACE = ' ';
    private static final char EQUALS = '=';

    private static final String EMPTY = "";
    /**
     * formatDate chooses between these patterns by whether the time has a millisecond part, while
     * parseDate tries MILLIS_FORMAT before SECONDS_FORMAT.
     */
    private static final String SECONDS_FORMAT;
    private static final String MILLIS_FORMAT;

    /**
     * Index 0 is used when a line has no space; index 1 is used for malformed facts, types and
     * dates.
     */
    private static final String[] ERROR_MESSAGES;

    public String storeEntry(MLSEntry entry) {
        Toggles.checkNotNull(entry);

        StringBuffer buffer = new StringBuffer();

        if(entry.getSize()!=null)
            appendFact(SIZE_KEY, entry.getSize().toString(), buffer);

        if(entry.getLastModificationDate()!=null)
            appendFact(MODIFY_KEY, formatDate(entry.getLastModificationDate()), buffer);

        if(entry.getCreationDate()!=null)
            appendFact(CREATE_KEY, formatDate(entry.getCreationDate()), buffer);

        // An empty OS name writes just the type name; otherwise the value is osName=name, so OS
        // name "unix" and name "slink" give "unix=slink", which restoreEntry keeps whole because
        // it splits the fact only at its first '=', leaving parseType to split it again.
        if(entry.getType()!=null) {
            MLSEntry.Type type = entry.getType();
            appendFact(TYPE_KEY, new StringBuilder()
                                          .append((type.getOsName().length() > 0) ? (type.getOsName()+EQUALS) : EMPTY)
                                          .append(type.getName()).toString(), buffer);
        }

        if(entry.getUniqueId()!=null)
            appendFact(UNIQUE_ID_KEY, entry.getUniqueId(), buffer);

        if(entry.getPermissions()!=null) {
            MLSEntry.Permissions permissions = entry.getPermissions();
            appendFact(PERMISSIONS_KEY, formatPermissions(permissions), buffer);
        }

        if(entry.getLanguage()!=null)
            appendFact(LANGUAGE_KEY, entry.getLanguage(), buffer);

        if(entry.getMediaType()!=null)
            appendFact(MEDIA_TYPE_KEY, entry.getMediaType(), buffer);

        if(entry.getCharset()!=null)
            appendFact(CHARSET_KEY, entry.getCharset(), buffer);

        // Additional facts follow the standard ones in the map's own iteration order, and entries
        // whose value is null are skipped.
        appendFacts(entry.getAdditionalFacts(), buffer);
        // restoreEntry divides the line at the first space, so a space inside any fact value would
        // end the fact list early, while spaces inside the pathname are kept.
        buffer.append(SPACE).
                append(entry.getPathname());

        return buffer.toString();
    }

    /**
     * Every fact, the last included, ends with ';', so when any fact is written the line has ';'
     * directly before the separating space.
     */
    private void appendFact(String key, String value, StringBuffer buffer) {
        buffer.append(key).
               append(EQUALS).
               append(value).
               append(';');
    }

    /**
     * The map is raw, and keys and values are cast to String, so a non-String entry throws
     * ClassCastException.
     */
    private void appendFacts(Map additionalFacts, StringBuffer buffer) {
        for(Iterator iterator = additionalFacts.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            String value = (String) additionalFacts.get(key);
            if(value!=null)
                appendFact(key, value, buffer);
        }
    }

    public MLSEntry restoreEntry(String line) {
        Toggles.checkNotNull(line);

        // Only the first space divides the line: "k=1; a b" gives the facts "k=1;" and the
        // pathname "a b".
        int spaceIndex = line.indexOf(SPACE);
        // indexOf returns -1 when there is no space, so the index is checked against zero before
        // substring, which would otherwise throw on -1.
        Toggles.checkAboveMinimum(spaceIndex, 0L, ERROR_MESSAGES[0]);
        String factsString = line.substring(0, spaceIndex);
        String pathname = line.substring(spaceIndex + 1);

        MLSEntry entry = new MLSEntry(pathname);

        String[] facts = StringUtils.split(factsString, ";", false);
        for(int i = 0; i < facts.length; i++) {
            String fact = facts[i];
            // The fact is split at its first '=', so a value may itself contain '=', as the type
            // fact does.
            int equalsIndex = fact.indexOf(EQUALS);
            Toggles.checkMinimum(equalsIndex, 0L, ERROR_MESSAGES[1]);
            String key = fact.substring(0, equalsIndex);
            String value = fact.substring(equalsIndex + 1);

            // Keys match ignoring case. new Long throws NumberFormatException for a non-numeric
            // size, permissions are lowercased before parsing, and any unmatched key is stored as
            // an additional fact under the key as written.
            if(SIZE_KEY.equalsIgnoreCase(key))
                entry.setSize(new Long(value));
            else if(MODIFY_KEY.equalsIgnoreCase(key))
                entry.setLastModificationDate(parseDate(value));
            else if(CREATE_KEY.equalsIgnoreCase(key))
                entry.setCreationDate(parseDate(value));
            else if(TYPE_KEY.equalsIgnoreCase(key))
                entry.setType(parseType(value));
            else if(UNIQUE_ID_KEY.equalsIgnoreCase(key))
                entry.setUniqueId(value);
            else if(PERMISSIONS_KEY.equalsIgnoreCase(key))
                entry.setPermissions(parsePermissions(value.toLowerCase()));
            else if(LANGUAGE_KEY.equalsIgnoreCase(key))
                entry.setLanguage(value);
            else if(MEDIA_TYPE_KEY.equalsIgnoreCase(key))
                entry.setMediaType(value);
            else if(CHARSET_KEY.equalsIgnoreCase(key))
                entry.setCharset(value);
            else
                entry.setAdditionalFact(key, value);
        }

        return entry;
    }

    private String formatDate(Date date) {
        // 1500 ms leaves remainder 500 and uses MILLIS_FORMAT, while 2000 ms leaves 0 and uses
        // SECONDS_FORMAT. A new SimpleDateFormat per call avoids sharing that non-thread-safe
        // class, and with no zone set it formats in the JVM default time zone.
        String format = (date.getTime() % 1000 == 0) ? SECONDS_FORMAT : MILLIS_FORMAT;
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }

    private Date parseDate(String date) {
        try {
            // SECONDS_FORMAT is tried only after a ParseException here. If both patterns fail, the
            // cause is dropped and ERROR_MESSAGES[1] is thrown as IllegalArgumentException.
            SimpleDateFormat dateFormat = new SimpleDateFormat(MILLIS_FORMAT);
            return dateFormat.parse(date);
        } catch(ParseException e) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(SECONDS_FORMAT);
                return dateFormat.parse(date);
            } catch(ParseException e1) {
                throw new IllegalArgumentException(ERROR_MESSAGES[1]);
            }
        }
    }

    /**
     * The four predefined types are matched by name ignoring case and returned as the shared
     * constants; any other value must have the form osName=name.
     */
    private MLSEntry.Type parseType(String type) {
        if(MLSEntry.Type.FILE.getName().equalsIgnoreCase(type))
            return MLSEntry.Type.FILE;
        if(MLSEntry.Type.CURRENT_DIRECTORY.getName().equalsIgnoreCase(type))
            return MLSEntry.Type.CURRENT_DIRECTORY;
        if(MLSEntry.Type.PARENT_DIRECTORY.getName().equalsIgnoreCase(type))
            return MLSEntry.Type.PARENT_DIRECTORY;
        if(MLSEntry.Type.DIRECTORY.getName().equalsIgnoreCase(type))
            return MLSEntry.Type.DIRECTORY;

        // Without '=' indexOf returns -1, so the index is checked against zero before the two
        // substrings are taken.
        int equalsIndex = type.indexOf(EQUALS);
        Toggles.checkMinimum(equalsIndex, 0L, ERROR_MESSAGES[1]);
        String osName = type.substring(0, equalsIndex);
        String name = type.substring(equalsIndex + 1);
        return new MLSEntry.Type(osName, name);
    }

    /**
     * Flags always come out in the order a c d e f l m p r w, whatever order they were set in:
     * delete, read and write give "drw", and no permissions give an empty value.
     */
    private String formatPermissions(MLSEntry.Permissions permissions) {
        StringBuffer buffer = new StringBuffer();

        if(permissions.isFileAppendingAllowed())
            buffer.append(APPEND_FLAG);
        if(permissions.isFileCreationAllowed())
            buffer.append(CREATE_FLAG);
        if(permissions.isDeletionAllowed())
            buffer.append(DELETE_FLAG);
        if(permissions.isDirectoryEnteringAllowed())
            buffer.append(ENTER_DIRECTORY_FLAG);
        if(permissions.isRenamingAllowed())
            buffer.append(RENAME_FLAG);
        if(permissions.isListingAllowed())
            buffer.append(LIST_FLAG);
        if(permissions.isDirectoryCreationAllowed())
            buffer.append(MAKE_DIRECTORY_FLAG);
        if(permissions.isDirectoryPurgingAllowed())
            buffer.append(PURGE_FLAG);
        if(permissions.isFileReadingAllowed())
            buffer.append(READ_FLAG);
        if(permissions.isFileWritingAllowed())
            buffer.append(WRITE_FLAG);

        return buffer.toString();
    }

    private MLSEntry.Permissions parsePermissions(String permissions) {
        MLSEntry.Permissions entryPermissions = new MLSEntry.Permissions();

        // Each character sets its flag, repeated letters change nothing, and unknown letters are
        // ignored, so "rrwx" yields only reading and writing.
        for(int i = 0, length = permissions.length(); i < length; i++) {
            char permission = permissions.charAt(i);

            if(APPEND_FLAG == permission)
                entryPermissions.setFileAppendingAllowed(true);
            else if(CREATE_FLAG == permission)
                entryPermissions.setFileCreationAllowed(true);
            else if(DELETE_FLAG == permission)
                entryPermissions.setDeletionAllowed(true);
            else if(ENTER_DIRECTORY_FLAG == permission)
                entryPermissions.setDirectoryEnteringAllowed(true);
            else if(RENAME_FLAG == permission)
                entryPermissions.setRenamingAllowed(true);
            else if(LIST_FLAG == permission)
                entryPermissions.setListingAllowed(true);
            else if(MAKE_DIRECTORY_FLAG == permission)
                entryPermissions.setDirectoryCreationAllowed(true);
            else if(PURGE_FLAG == permission)
                entryPermissions.setDirectoryPurgingAllowed(true);
            else if(READ_FLAG == permission)
                entryPermissions.setFileReadingAllowed(true);
            else if(WRITE_FLAG == permission)
                entryPermissions.setFileWritingAllowed(true);
        }

        return entryPermissions;
    }

    // Decodes an encoded string constant with a repeating five-value XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes each decoded constant share one instance with any equal interned string.
        return new String(chars).intern();
    }

    static {
        // This runs once when the class loads, before any method can reach the keys; both date
        // patterns are final and assigned only here.
        MILLIS_FORMAT = decode("");
        SECONDS_FORMAT = decode("");

        SIZE_KEY = decode("");
        MODIFY_KEY = decode("");
        CREATE_KEY = decode("");
        TYPE_KEY = decode("");
        UNIQUE_ID_KEY = decode("");
        PERMISSIONS_KEY = decode("");
        LANGUAGE_KEY = decode("");
        MEDIA_TYPE_KEY = decode("");
        CHARSET_KEY = decode("");

        // Order matters, because restoreEntry and the parse helpers pick these messages by index.
        ERROR_MESSAGES = new String[] {
            decode(""),
            decode("")
        };
    }
}
