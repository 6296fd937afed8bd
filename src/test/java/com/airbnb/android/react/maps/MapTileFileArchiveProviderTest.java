/*
 * Checks MapTileFileArchiveProvider against real zip files in a temporary osmdroid base folder,
 * which each test sets before building a provider. With no archives given, the provider looks in
 * that folder: with no zip there, it copies a bundled vn_1_8.zip in by way of a vn_1_8.tmp file;
 * with zips there, it opens them and passes over files that aren't zips. With archives given,
 * lookups go from the last archive back, and bgetInputStream narrows them to a comma-separated
 * list of archive names.
 */
package com.airbnb.android.react.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.MapTileIndex;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MapTileFileArchiveProviderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File base;

    @Before
    public void pointOsmdroidAtOwnFolder() throws Exception {
        // A fresh folder per test keeps one test's archives and copied bundle out of the next; the
        // provider is built after this, since it copies the bundle during construction.
        base = folder.newFolder("osmdroid");
        Configuration.getInstance().setOsmdroidBasePath(base);
    }

    /** Writes a zip holding Mapnik/z/x/y.png for each tile, its content being the archive's name. */
    private File zip(String name, long... tiles) throws Exception {
        File file = new File(base, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (long tile : tiles) {
                out.putNextEntry(new ZipEntry("Mapnik/" + MapTileIndex.getZoom(tile) + "/"
                        + MapTileIndex.getX(tile) + "/" + MapTileIndex.getY(tile) + ".png"));
                // Every tile holds its archive's name, so reading a tile tells which archive
                // answered.
                out.write(name.getBytes());
            }
        }
        return file;
    }

    private static String read(InputStream in) throws Exception {
        assertNotNull(in);
        try (in) {
            return new String(in.readAllBytes(), "ISO-8859-1");
        }
    }

    @Test
    public void copiesBundledArchiveWhenNoZipAndServesItsTiles() throws Exception {
        MapTileFileArchiveProvider provider = new MapTileFileArchiveProvider(null);

        assertTrue(new File(base, "vn_1_8.zip").isFile());
        // Hanoi at zoom 8 is tile 203/112: a PNG.
        assertTrue(read(provider.getInputStream(MapTileIndex.getTileIndex(8, 203, 112))).startsWith("\u0089PNG"));
        // The bundle holds no tile 0/0 at zoom 8, and a missing tile gives null rather than an
        // error.
        assertNull(provider.getInputStream(MapTileIndex.getTileIndex(8, 0, 0)));
        assertEquals(1, provider.getMinimumZoomLevel());
        assertEquals(20, provider.getMaximumZoomLevel());
    }

    @Test
    public void failedCopyIsNotTakenForTheArchive() throws Exception {
        // The copy runs into a full disk.
        Files.createSymbolicLink(new File(base, "vn_1_8.tmp").toPath(), Paths.get("/dev/full"));

        new MapTileFileArchiveProvider(null);

        // No vn_1_8.zip may be left behind, so a partial copy is never opened as the archive.
        assertFalse(new File(base, "vn_1_8.zip").exists());
    }

    @Test
    public void skipsFileThatIsNoZipAndServesTheRest() throws Exception {
        long tile = MapTileIndex.getTileIndex(3, 6, 3);
        Files.write(new File(base, "broken.zip").toPath(), "not a zip".getBytes());
        zip("a.zip", tile);

        MapTileFileArchiveProvider provider = new MapTileFileArchiveProvider(null);

        // The file that is no zip doesn't stop a.zip from serving the tile.
        assertEquals("a.zip", read(provider.getInputStream(tile)));
        // With a.zip present the bundle is not copied.
        assertFalse(new File(base, "vn_1_8.zip").exists());
    }

    @Test
    public void givenArchivesSearchLastFirstAndFilterByName() throws Exception {
        long shared = MapTileIndex.getTileIndex(5, 25, 14);
        long onlyA = MapTileIndex.getTileIndex(5, 25, 15);
        IArchiveFile a = ArchiveFileFactory.getArchiveFile(zip("a.zip", shared, onlyA));
        IArchiveFile b = ArchiveFileFactory.getArchiveFile(zip("b.zip", shared));

        MapTileFileArchiveProvider provider = new MapTileFileArchiveProvider(new IArchiveFile[] {a, b});

        // Both archives hold the shared tile; b, given last, is searched first and wins.
        assertEquals("b.zip", read(provider.getInputStream(shared)));
        // b lacks onlyA, so the search goes on to a.
        assertEquals("a.zip", read(provider.getInputStream(onlyA)));
        // Only archives named in the comma-separated list are searched, still last first; "*" and
        // null search them all.
        assertEquals("a.zip", read(provider.bgetInputStream("a.zip", shared)));
        assertEquals("b.zip", read(provider.bgetInputStream("a.zip,b.zip", shared)));
        // b.zip lacks onlyA and a.zip is filtered out, so nothing answers.
        assertNull(provider.bgetInputStream("b.zip", onlyA));
        assertEquals("b.zip", read(provider.bgetInputStream("*", shared)));
        assertEquals("a.zip", read(provider.bgetInputStream(null, onlyA)));
    }
}
