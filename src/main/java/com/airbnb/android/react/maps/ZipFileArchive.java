/*
 * Indexes a zip archive of map tiles once, in init, and then serves tile streams by osmdroid tile
 * index. init walks every entry, records top-level folders as tile sources and maps each
 * "zoom/x/y" key to a tile entry. getInputStream looks that key up and opens the entry from the
 * same ZipFile. init must run before any other method, and close releases the ZipFile that
 * returned streams read from.
 */
package com.airbnb.android.react.maps;

import org.osmdroid.util.MapTileIndex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A zip archive of tiles stored as <source>/<zoom>/<x>/<y>.<ext>.
 */
public class ZipFileArchive implements IArchiveFile {
    private ZipFile mZipFile;
    private final Set<String> mTileSources = new LinkedHashSet<String>();
    /** "zoom/x/y" to the first entry of any source holding that tile. */
    private final Map<String, ZipEntry> mTiles = new HashMap<String, ZipEntry>();

    @Override
    public void init(final File pFile) throws Exception {
        mZipFile = new ZipFile(pFile);
        final Enumeration<? extends ZipEntry> entries = mZipFile.entries();
        while (entries.hasMoreElements()) {
            final ZipEntry entry = entries.nextElement();
            final String[] parts = entry.getName().split("/");
            if (parts.length > 1) {
                // Any entry below a folder names a source, tile or not; the LinkedHashSet keeps
                // first-seen order and drops repeats.
                mTileSources.add(parts[0]);
            }
            // Only files exactly four levels deep whose name has a dot after its first character
            // count. The extension is cut at the last dot, so "Mapnik/8/203/112.png" gives the key
            // "8/203/112", with the source left out.
            if (parts.length == 4 && !entry.isDirectory() && parts[3].indexOf('.') > 0) {
                final String y = parts[3].substring(0, parts[3].lastIndexOf('.'));
                final String key = parts[1] + "/" + parts[2] + "/" + y;
                mTiles.putIfAbsent(key, entry);
            }
        }
    }

    @Override
    public InputStream getInputStream(final long pMapTileIndex) {
        final ZipEntry entry = mTiles.get(MapTileIndex.getZoom(pMapTileIndex) + "/"
                + MapTileIndex.getX(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex));
        try {
            return entry == null ? null : mZipFile.getInputStream(entry);
        } catch (final IOException e) {
            return null;
        }
    }

    @Override
    public Set<String> getTileSources() {
        return mTileSources;
    }

    @Override
    public void close() {
        try {
            mZipFile.close();
        } catch (final IOException e) {
            // nothing left to release
        }
    }

    @Override
    public String getName() {
        return new File(mZipFile.getName()).getName();
    }
}
