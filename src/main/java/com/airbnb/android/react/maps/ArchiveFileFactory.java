/*
 * Opens a file as a zip tile archive, catching any exception from ZipFileArchive.init, logging it
 * under MapTileFileArchiveProvider's tag and returning null, so callers must check for null before
 * use.
 */
package com.airbnb.android.react.maps;

import android.util.Log;

import java.io.File;

public class ArchiveFileFactory {
    /**
     * Returns the opened archive, or null when the file can't be opened as a zip archive.
     */
    public static IArchiveFile getArchiveFile(final File pFile) {
        try {
            final ZipFileArchive archive = new ZipFileArchive();
            archive.init(pFile);
            return archive;
        } catch (final Exception e) {
            Log.e(MapTileFileArchiveProvider.LOGTAG, "Error opening archive file " + pFile, e);
            return null;
        }
    }
}
