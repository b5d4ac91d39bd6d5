/*
 * Rebuilds a database file from numbered asset chunks and reads single asset files, optionally
 * passing their bytes through a shared KeyedCipher. setActivity must run first, because every
 * other method reaches the asset manager or the database path through the static fields it fills.
 * ensureDatabase compares the existing file with totalChunkSize and calls copyDatabase when the
 * file is missing or short, or when an override is requested. copyDatabase concatenates chunks
 * until one fails to open. readAssetBytes and readAssetText log errors and return null, while a
 * failed write during copying is rethrown unchecked.
 */
package com.cyrodor.android.database;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.cyrodor.android.debug.DebugLog;
import com.cyrodor.crypto.KeyedCipher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class copies databases from chunked assets and reads asset files.
 *
 */
public final class AssetDatabase {

    /**
     * Filled by setActivity. Every other method dereferences one of these, so calling any of them
     * before setActivity throws NullPointerException.
     */
    private static Activity activity;
    private static AssetManager assets;

    /**
     * When non-null, it decodes each database chunk and the bytes returned by readAssetBytes.
     * readAssetText ignores it.
     */
    public static KeyedCipher cipher = null;

    public static final void setActivity(Activity a){
        activity = a;
        assets = a.getAssets();
    }

    /**
     * The database file sits at the activity's database path, named after databaseName plus ".db".
     */
    public static final void ensureDatabase(String databaseName, boolean override){
        File database = activity.getDatabasePath(new StringBuffer(databaseName).append(".db").toString());
        if (override || !database.exists() || database.length() < totalChunkSize(databaseName)){
            // when overriding is valid forcefully copies database or chunks
            // when database file has not been properly copied for some reason copies chunks again
            // see totalChunkSize(String) for ways database judged to exist properly.
            copyDatabase(databaseName);
        }
    }

    /**
     * Reports whether the asset can be opened. The stream is closed at once, and any IOException,
     * including a missing file, yields false.
     */
    public static final boolean assetExists(String path){
        InputStream is = null;
        try {
            is = openAsset(path);
            return true;
        } catch (IOException e){
            return false;
        } finally {
            try {
                if (is != null){
                    is.close();
                }
            } catch (IOException e){
            }
        }
    }

    public static final InputStream openAsset(String path) throws IOException {
        // ACCESS_BUFFER requests the mode suited to loading the whole asset into memory, which is
        // how the callers here read it.
        return assets.open(path, AssetManager.ACCESS_BUFFER);
    }

    public static final AssetFileDescriptor openAssetFd(String path) throws IOException {
        // AssetManager.openFd works only for assets stored uncompressed in the package; it throws
        // for compressed ones.
        return assets.openFd(path);
    }

    /**
     * Deletes any existing file before writing, so the old database is gone even if copying later
     * fails.
     */
    public static final void copyDatabase(String databaseName){
        File database = activity.getDatabasePath(new StringBuffer(databaseName).append(".db").toString());
        File databaseDirectory = new File(database.getParent());
        if (!databaseDirectory.exists()){
            databaseDirectory.mkdirs();
        }
        if (database.exists()){
            database.delete();
        }

        // open chunks and copy them into the database file until there remain no chunks
        OutputStream os = null;
        try {
            os = new FileOutputStream(database);
            // Chunks are numbered from 0 with no upper bound, so the loop ends only by return or
            // by exception.
            for (int i = 0; true; ++i){
                InputStream is = null;
                byte[] b;
                // An IOException while opening or reading chunk i is taken as the end of the
                // chunks, and the chunks already written stay in place. With no chunk 0, an empty
                // file is left behind.
                try {
                    is = openAsset("db/" + databaseName + "_" + i + ".tmp");
                    b = new byte[is.available()];
                    is.read(b);
                } catch (IOException e){
                    // no further chunk: copying is complete
                    return;
                } finally {
                    if (is != null){
                        try {
                            is.close();
                        } catch (IOException e){
                        }
                    }
                }
                if (b != null){
                    if (cipher != null){
                        // Each chunk is decoded on its own rather than after all chunks are
                        // joined.
                        b = cipher.decode(b);
                    }
                    os.write(b);
                }
            }
        } catch (IOException e){
            // Only failures creating or writing the output file reach here. The partial file is
            // deleted before the error is logged and rethrown.
            if (database.exists()){
                database.delete();
            }
            DebugLog.logException("IO", e);
            // rethrow passes the IOException on unchecked, so this method needs no throws clause.
            throw rethrow(e);
        } finally {
            if (os != null){
                try {
                    os.close();
                } catch (IOException e){
                }
            }
        }
    }

    /**
     * Returns null, after logging, when the asset cannot be opened. Otherwise it returns the
     * bytes, decoded when cipher is set.
     */
    public static final byte[] readAssetBytes(String path){
        InputStream is = null;
        byte[] b = null;
        try {
            is = openAsset(path);
            b = new byte[is.available()];
            is.read(b);
        } catch (Exception e){
            DebugLog.logException("IO", e);
        } finally {
            if (is != null){
                try {
                    is.close();
                } catch (IOException e){
                }
            }
        }
        if (cipher != null && b != null){
            b = cipher.decode(b);
        }
        return b;
    }

    /**
     * Unlike readAssetBytes, this never decodes with cipher, and it converts the bytes using the
     * platform default charset.
     */
    public static final String readAssetText(String path){
        InputStream is = null;
        byte[] b = null;
        try {
            is = openAsset(path);
            b = new byte[is.available()];
            is.read(b);
        } catch (Exception e){
            DebugLog.logException("IO", e);
        } finally {
            if (is != null){
                try {
                    is.close();
                } catch (IOException e){
                }
            }
        }
        return (b != null ? new String(b) : null);
    }

    /**
     * Sums the available byte counts of chunks db/<name>_0.tmp upward, stopping at the first chunk
     * that cannot be opened or reports zero. For example, chunks of 1000 and 400 bytes with no
     * third chunk give 1400.
     */
    private static final long totalChunkSize(String databaseName){
        long size = 0;

        for (int i = 0; true; ++i){
            String path = "db/" + databaseName + "_" + i + ".tmp";
            InputStream is = null;
            int c = 0;
            try {
                is = openAsset(path);
                c = is.available();
            } catch (IOException e){
            } finally {
                if (is != null){
                    try {
                        is.close();
                    } catch (IOException e){
                    }
                }
            }
            // A chunk that failed to open leaves c at 0, so it also ends the scan.
            if (c > 0){
                size += c;
            } else {
                break;
            }
        }

        return size;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the cast never fails and the
        // original exception is thrown unchanged.
        throw (T) thrown;
    }

}
