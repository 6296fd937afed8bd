/*
 * Defines a tile archive that is initialised from a file, serves tile streams by tile index, lists
 * its tile sources, and closes.
 */
package com.airbnb.android.react.maps;

import java.io.File;
import java.io.InputStream;
import java.util.Set;

public interface IArchiveFile {
    InputStream getInputStream(final long pMapTileIndex);

    Set<String> getTileSources();


    void init(File file) throws Exception;


    /**
     * Close the file if necessary.
     */
    void close();

    String getName();
}
