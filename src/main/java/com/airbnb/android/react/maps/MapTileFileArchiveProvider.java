/*
 * Keeps an ordered list of tile archives and serves a map tile from the first archive that returns
 * a stream for its index. The list comes from the caller's array, stored in reverse, or, when the
 * array is null, from scanning the osmdroid base path for files whose names contain ".zip". If no
 * such file exists, a bundled asset archive is copied there first and the directory is listed
 * again. Both lookups are synchronized on the provider, and the zoom bounds are fixed constants.
 */
package com.airbnb.android.react.maps;

import android.app.Application;
import android.content.res.AssetManager;
import android.util.Log;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.MapTileIndex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class MapTileFileArchiveProvider {
    static final String LOGTAG = "OfflineTile";
    /**
     * Search order for lookups; null entries are skipped by both lookup methods and by
     * clearArchives.
     */
    private final ArrayList<IArchiveFile> mArchiveFiles = new ArrayList<IArchiveFile>();
    private final boolean mSpecificArchivesProvided;


    public MapTileFileArchiveProvider(final IArchiveFile[] pArchiveFiles) {
        super();

        // A null array triggers the directory scan, while an empty array gives an empty list with
        // no scan.
        if (pArchiveFiles == null) {
            mSpecificArchivesProvided = false;
            findArchiveFiles();
        } else {
            mSpecificArchivesProvided = true;

            // Reversing means the last given archive is searched first: for {a, b, c} the list
            // becomes [c, b, a].
            for (int i = pArchiveFiles.length - 1; i >= 0; i--) {
                //added in reverse order of the given array
                mArchiveFiles.add(pArchiveFiles[i]);

            }
        }
    }

    /**
     * Closes each non-null archive and removes it from the front until the list is empty, so a
     * rescan does not keep earlier archives open.
     */
    private void clearArchives() {
        while (!mArchiveFiles.isEmpty()) {
            IArchiveFile iArchiveFile = mArchiveFiles.get(0);

            if (iArchiveFile != null) {
                iArchiveFile.close();
            }

            mArchiveFiles.remove(0);
        }

    }

    /**
     * Scans the osmdroid base path and instantiates any map archive file objects that it finds.
     * If no zip archive is present, the bundled archive is first copied from the assets.
     */
    private void findArchiveFiles() {
        clearArchives();

        Log.d(LOGTAG, "begin scanning zip map file");
        final File base = Configuration.getInstance().getOsmdroidBasePath();
        Log.d(LOGTAG, base + " scanning");

        // A null base path or a null listing leaves the list empty, so every lookup returns null.
        if (base != null) {
            File[] files = base.listFiles();

            if (files != null) {
                Log.d(LOGTAG, "doing " + files.length);
                int zipFileCount = 0;
                for (final File f : files) {
                    if (f.isFile() && f.getName().contains(".zip")) {
                        zipFileCount++;
                    }
                }

                // Assets are copied only when no regular file name contains ".zip"; directories
                // are ignored both in this count and in the loading loop.
                if (zipFileCount == 0)
                {
                    exportFromAssets(base);
                    // The directory is listed again so the renamed copy is seen by the loading
                    // loop; if the copy failed, the new listing simply lacks it.
                    files = base.listFiles();
                }

                for (final File f : files) {

                    if (f.isFile() && f.getName().contains(".zip")) {
                        Log.d(LOGTAG, "doing " + f.getAbsolutePath());

                        // A file that the factory returns as null is left out of the list.
                        final IArchiveFile archiveFile = ArchiveFileFactory.getArchiveFile(f);


                        if (archiveFile != null) {
                            mArchiveFiles.add(archiveFile);
                            Log.d(LOGTAG, f + "");
                        }

                    }
                }
            } else {
                Log.d(LOGTAG, "listFiles returns null");
            }
        }
    }
    /**
     * Reaches the current Application by reflection on ActivityThread.currentApplication, because
     * no Context is passed in; any reflection failure propagates to exportFromAssets.
     */
    public static Application getApplicationUsingReflection() throws Exception {
        return (Application) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null, (Object[]) null);
    }
    protected  void exportFromAssets(File base)
    {
        InputStream inputStream=null;
        try
        {
            Application application=getApplicationUsingReflection();

            // Without an application there is no asset manager, so nothing is copied and the
            // rescan finds no new archive.
            if(application==null)//no available application
            {
                Log.d(LOGTAG,"Khong lay duoc application var");
                return;
            }
            AssetManager assetManager = application.getAssets();


            // The copy is written under a name the ".zip" scan doesn't match, then renamed once
            // the whole asset is copied.
            File dest = new File(base, "vn_1_8.tmp");


            FileOutputStream out = new FileOutputStream(dest);
            byte[] buf=new byte[1024];
            int len=0;
            // Becomes true only after the read loop reaches the end of the stream, so an
            // interrupted copy keeps its temporary name.
            boolean copied=false;
            try
            {

                inputStream =assetManager.open("vn_1_8.zip");//bundled archive in the assets folder

                // Copies in chunks of at most 1024 bytes and stops once read returns zero or -1.
                while ((len = inputStream.read(buf, 0, buf.length)) > 0) {
                    out.write(buf, 0, len);
                }
                copied=true;
            }
            catch (Exception e)
            {
                Log.e(LOGTAG, e.getMessage());
                e.printStackTrace();
            }
            finally {
                // The output is closed before the rename, so the file is no longer held open when
                // it is moved.
                out.close();

                //rename  to final file name, only a complete copy
                if(copied) dest.renameTo(new File(base, "vn_1_8.zip"));

                //close inputStream
                if(inputStream!=null)
                {
                    try
                    {
                        // A failure to close is ignored because the rename has already been
                        // decided.
                        inputStream.close();
                    }
                    catch (Exception e)
                    {

                    }

                }
            }

            }
        catch (Exception e)
        {
            // Failures in reflection or in opening the temporary file land here and are only
            // logged.
            Log.d(LOGTAG,e.getMessage());
            e.printStackTrace();
        }

    }


    /**
     * Walks the archives in list order and returns the first non-null stream, still open; null
     * means that no archive holds the tile.
     */
    public synchronized InputStream getInputStream(final long pMapTileIndex) {
        for (final IArchiveFile lArchiveFile : mArchiveFiles) {
            if (lArchiveFile != null) {
                final InputStream inputStream = lArchiveFile.getInputStream(pMapTileIndex);


                if (inputStream != null) {
                    if (Configuration.getInstance().isDebugMode()) {
                        Log.d(LOGTAG, "Found tile " + MapTileIndex.toString(pMapTileIndex) + " in " + lArchiveFile);
                    }
                    return inputStream;
                }
            }
        }
        return null;
    }

    public synchronized InputStream bgetInputStream(String archive, final long pMapTileIndex) {
        for (final IArchiveFile lArchiveFile : mArchiveFiles) {
            if (lArchiveFile != null) {
                // An archive is tried when the filter is null or "*", or when the filter contains
                // the archive's name as a substring; for example, the filter "a.zip,b.zip" matches
                // an archive whose getName returns "b.zip".
                if (archive == null || "*".equals(archive) || (archive.indexOf(lArchiveFile.getName()) >= 0)) {
                    final InputStream inputStream = lArchiveFile.getInputStream(pMapTileIndex);
                    if (inputStream != null) {
                        if (Configuration.getInstance().isDebugMode()) {
                            Log.d(LOGTAG, "Found tile " + MapTileIndex.toString(pMapTileIndex) + " in " + lArchiveFile);
                        }
                        return inputStream;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The zoom range is fixed at 1 to 20, whatever the loaded archives contain.
     */
    public int getMaximumZoomLevel() {
        return 20;
    }

    public int getMinimumZoomLevel() {
        return 1;

    }

}
