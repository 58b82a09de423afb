/*
 * Mutable holder for the facts of one listing entry: the pathname is required and fixed at
 * construction, each standard fact is an optional field that stays null until its setter runs, and
 * facts without a field go into a map of extra keys and values. The nested Type and Permissions
 * classes are the values of the type and perm facts.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Toggles;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The facts of one MLST/MLSD entry (RFC 3659) and its pathname.
 */
public final class MLSEntry {

    private final String pathname;
    /**
     * A boxed Long, so null tells an absent size apart from a size of 0.
     */
    private Long size;
    private Date lastModificationDate;
    private Date creationDate;
    private Type type;
    private String uniqueId;
    private Permissions permissions;
    private String language;
    private String mediaType;
    private String charset;
    /**
     * Keeps extra facts in the order they were first set; setting a key again replaces its value
     * but keeps its position.
     */
    private final Map additionalFacts = new LinkedHashMap();

    public MLSEntry(String pathname) {
        // The pathname passes through Toggles.checkNotNull before it is stored; no other setter or
        // constructor argument is checked.
        Toggles.checkNotNull(pathname);
        this.pathname = pathname;
    }

    public String getPathname() {
        return pathname;
    }

    public Long getSize() {
        return size;
    }

    /**
     * Stored as given, including null, which clears the fact again.
     */
    public void setSize(Long size) {
        this.size = size;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    /**
     * The Date object is kept by reference, so later changes to the caller's Date show through the
     * getter.
     */
    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * LinkedHashMap takes null keys and values, so neither is refused here.
     */
    public void setAdditionalFact(String key, String value) {
        additionalFacts.put(key, value);
    }

    /**
     * Returns the live map, not a copy: changes made through it change this entry.
     */
    public Map getAdditionalFacts() {
        return additionalFacts;
    }

    /**
     * The value of the "type" fact; an OS-specific type has an OS name.
     */
    public static class Type {

        /**
         * Type does not override equals, so a Type built elsewhere from the same two strings is
         * not equal to these constants; comparisons with them hold only for the same instance.
         */
        public static final Type FILE = new Type("", "file");
        public static final Type CURRENT_DIRECTORY = new Type("", "cdir");
        public static final Type PARENT_DIRECTORY = new Type("", "pdir");
        public static final Type DIRECTORY = new Type("", "dir");

        private final String osName;
        private final String name;

        /**
         * No checks: either argument may be null.
         */
        public Type(String osName, String name) {
            this.osName = osName;
            this.name = name;
        }

        public String getOsName() {
            return osName;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The value of the "perm" fact.
     */
    public static class Permissions {

        /**
         * All ten flags start false, so a new Permissions grants nothing until setters turn flags
         * on.
         */
        private boolean fileAppendingAllowed;
        private boolean fileCreationAllowed;
        private boolean deletionAllowed;
        private boolean directoryEnteringAllowed;
        private boolean renamingAllowed;
        private boolean listingAllowed;
        private boolean directoryCreationAllowed;
        private boolean directoryPurgingAllowed;
        private boolean fileReadingAllowed;
        private boolean fileWritingAllowed;

        public Permissions() {
        }

        public boolean isFileAppendingAllowed() {
            return fileAppendingAllowed;
        }

        public void setFileAppendingAllowed(boolean allowed) {
            fileAppendingAllowed = allowed;
        }

        public boolean isFileCreationAllowed() {
            return fileCreationAllowed;
        }

        public void setFileCreationAllowed(boolean allowed) {
            fileCreationAllowed = allowed;
        }

        public boolean isDeletionAllowed() {
            return deletionAllowed;
        }

        public void setDeletionAllowed(boolean allowed) {
            deletionAllowed = allowed;
        }

        public boolean isDirectoryEnteringAllowed() {
            return directoryEnteringAllowed;
        }

        public void setDirectoryEnteringAllowed(boolean allowed) {
            directoryEnteringAllowed = allowed;
        }

        public boolean isRenamingAllowed() {
            return renamingAllowed;
        }

        public void setRenamingAllowed(boolean allowed) {
            renamingAllowed = allowed;
        }

        public boolean isListingAllowed() {
            return listingAllowed;
        }

        public void setListingAllowed(boolean allowed) {
            listingAllowed = allowed;
        }

        public boolean isDirectoryCreationAllowed() {
            return directoryCreationAllowed;
        }

        public void setDirectoryCreationAllowed(boolean allowed) {
            directoryCreationAllowed = allowed;
        }

        public boolean isDirectoryPurgingAllowed() {
            return directoryPurgingAllowed;
        }

        public void setDirectoryPurgingAllowed(boolean allowed) {
            directoryPurgingAllowed = allowed;
        }

        public boolean isFileReadingAllowed() {
            return fileReadingAllowed;
        }

        public void setFileReadingAllowed(boolean allowed) {
            fileReadingAllowed = allowed;
        }

        public boolean isFileWritingAllowed() {
            return fileWritingAllowed;
        }

        public void setFileWritingAllowed(boolean allowed) {
            fileWritingAllowed = allowed;
        }
    }
}
