/*
 * Refreshes a local copy of the more-games site on its own thread. run sends a GET request that is
 * conditional on the stored Last-Modified value. It unpacks a new zip into a sibling folder, swaps
 * that folder in for the cache folder and stores the new Last-Modified value. Each run reports
 * exactly one outcome to the listener. Call start so that the network work stays off the calling
 * thread.
 */
package com.hg.coreframework.moregames;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Downloads the moregames zip and unpacks it into the cache folder, off the caller's thread. */
public class MoregamesCacheUpdater extends Thread
{
/**
 * When this is true, run also logs the URL it updates from; errors are logged either way.
 */
private final boolean mEnableDebugLogs;
private final String mUrl;
private final File mCacheDir;
private final IMoregamesCacheUpdaterListener mListener;

/*******************************************************************************************************************/
public MoregamesCacheUpdater( boolean enableDebugLogs, String url, File cacheDir, IMoregamesCacheUpdaterListener listener )
{
    mEnableDebugLogs = enableDebugLogs;
    mUrl = url;
    mCacheDir = cacheDir;
    mListener = listener;
}

/*******************************************************************************************************************/
@Override
public void run()
{
    if ( mEnableDebugLogs )
    {
        Log.d( MoregamesManager.LOG_TAG, "MoregamesCacheUpdater: updating from " + mUrl );
    }

    // Both live beside the cache folder: clearing the app's cache drops the Last-Modified of the
    // cached copy together with the copy.
    File lastModifiedFile = new File( mCacheDir.getPath() + ".lastmodified" );
    // Staging folder next to the cache; for example, cache/x gives cache/x.new.
    File newDir = new File( mCacheDir.getPath() + ".new" );
    HttpURLConnection connection = null;
    try
    {
        connection = ( HttpURLConnection ) new URL( mUrl ).openConnection();
        // Without a stored date the request is unconditional, so the first update always downloads
        // the zip.
        if ( lastModifiedFile.exists() )
        {
            try ( BufferedReader reader = new BufferedReader( new FileReader( lastModifiedFile ) ) )
            {
                // Sends back the first line of the file, which holds the server's earlier
                // Last-Modified text.
                connection.setRequestProperty( "If-Modified-Since", reader.readLine() );
            }
        }

        // Any other code, including an error status, goes on to read the body;
        // HttpURLConnection.getInputStream throws for error statuses, and the catch then reports
        // failure.
        if ( connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED )
        {
            mListener.onMoregamesCacheUpdateSkipped();
            return;
        }

        // The zip is unpacked beside the old cache, which is replaced only once all of it arrived.
        deleteRecursively( newDir );
        unpack( connection.getInputStream(), newDir );
        // unpack creates the folder only when it writes an entry, so a missing folder means there
        // were no entries.
        if ( newDir.isDirectory() == false )
        {
            // A body that is no zip reads as an empty one.
            throw new IOException( "The download held no files" );
        }

        // The old date goes before the old cache, so that a stop in between leaves no date that
        // points at a missing copy, and the next run downloads in full.
        lastModifiedFile.delete();
        deleteRecursively( mCacheDir );
        // renameTo returns false instead of throwing, so the result is checked explicitly.
        if ( newDir.renameTo( mCacheDir ) == false )
        {
            throw new IOException( "Could not move the new cache into place" );
        }

        // Stored only after the new copy is in place; a server that sends no Last-Modified leaves
        // no file, so the next run downloads again.
        String lastModified = connection.getHeaderField( "Last-Modified" );
        if ( lastModified != null )
        {
            try ( FileWriter writer = new FileWriter( lastModifiedFile ) )
            {
                writer.write( lastModified );
            }
        }
    }
    catch ( Exception e )
    {
        // Any exception lands here, including an unreadable date file or a broken zip. The staging
        // folder is removed so the next run starts clean. The old cache is left as it was unless
        // the swap had already deleted it.
        Log.e( MoregamesManager.LOG_TAG, "MoregamesCacheUpdater: update failed: " + e );
        deleteRecursively( newDir );
        mListener.onMoregamesCacheUpdateFailed();
        return;
    }
    finally
    {
        // Runs on every path, including the early return after a skip.
        if ( connection != null )
        {
            connection.disconnect();
        }
    }

    // Reached only when the try block completed, because the skip path and the failure path both
    // return early.
    mListener.onMoregamesCacheUpdateSuccess();
}

/*******************************************************************************************************************/
private static void unpack( InputStream in, File dir ) throws IOException
{
    // Closing the zip stream also closes the connection's input stream that it wraps.
    try ( ZipInputStream zip = new ZipInputStream( new BufferedInputStream( in ) ) )
    {
        byte[] buffer = new byte[8192];
        ZipEntry entry;
        while ( (entry = zip.getNextEntry()) != null )
        {
            File file = new File( dir, entry.getName() );
            if ( entry.isDirectory() )
            {
                file.mkdirs();
                continue;
            }

            // Makes the parent folders for a file whose folder entry is missing or comes later in
            // the zip.
            file.getParentFile().mkdirs();
            try ( FileOutputStream out = new FileOutputStream( file ) )
            {
                int len;
                // zip.read stops at the end of the current entry, so each file receives only its
                // own bytes.
                while ( (len = zip.read( buffer )) > 0 )
                {
                    out.write( buffer, 0, len );
                }
            }
        }
    }
}

/*******************************************************************************************************************/
private static void deleteRecursively( File file )
{
    // listFiles returns null for a plain file or a missing path, so the same call removes a file,
    // a whole folder, or nothing.
    File[] children = file.listFiles();
    if ( children != null )
    {
        for ( File child : children )
        {
            deleteRecursively( child );
        }
    }
    file.delete();
}

}
