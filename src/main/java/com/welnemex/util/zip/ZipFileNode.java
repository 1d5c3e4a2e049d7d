/*
 * Matching rules for ZipFileDownloadTask. target() tests only the entry's file name, and the
 * directory flag decides whether a match goes to one fixed file or to a file of that name inside a
 * directory.
 */
package com.welnemex.util.zip;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Where a zip entry goes: entries whose name ends with suffix are written to file. A node made by
 * all(dir) takes every entry and writes it under dir by its file name.
 */
public class ZipFileNode {
    private final String suffix;
    private final File file;
    private final boolean directory;

    public ZipFileNode(String suffix, File file) {
        this(suffix, file, false);
    }

    private ZipFileNode(String suffix, File file, boolean directory) {
        this.suffix = suffix;
        this.file = file;
        this.directory = directory;
    }

    public static List<ZipFileNode> all(File dir) {
        return Collections.singletonList(new ZipFileNode("", dir, true));
    }

    /**
     * @return the target of the entry, or null when this node does not take it
     */
    File target(String entryName) {
        // Only the last path segment is used, so an entry cannot escape the target directory.
        String name = entryName.substring(entryName.lastIndexOf('/') + 1);
        // Directory entries such as "a/b/" leave an empty name and are refused. With suffix
        // ".json", "cal/x.json" matches; an all() node's empty suffix matches every non-empty
        // name.
        if (name.isEmpty() || !name.endsWith(suffix)) {
            return null;
        }
        return directory ? new File(file, name) : file;
    }

    @Override
    public String toString() {
        // This text appears in the error for a node that received no entry; an all() node prints
        // "*" in place of its suffix.
        return (directory ? "*" : suffix) + " -> " + file;
    }
}
