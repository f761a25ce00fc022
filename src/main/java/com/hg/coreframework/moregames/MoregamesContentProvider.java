/*
 * Exposes the more-games cache folder as read-only files under its authority, so the WebView can
 * load them by content URI. Only openFile does any work; the query and change methods all answer
 * with empty results.
 */
package com.hg.coreframework.moregames;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the files of the moregames cache to the MoregamesActivity's WebView, read only. */
public class MoregamesContentProvider extends ContentProvider
{
/*******************************************************************************************************************/
@Override
public boolean onCreate()
{
    // There is nothing to prepare; returning true reports that the provider loaded.
    return true;
}

/*******************************************************************************************************************/
/** content://<authority>/index.html answers the cached index.html, and so on for the other files. */
@Override
public ParcelFileDescriptor openFile( Uri uri, String mode ) throws FileNotFoundException
{
    // The folder is looked up on every request, so a cache that the updater swapped in is served
    // at once.
    File cacheDir = new File( getContext().getCacheDir(), MoregamesManager.CACHE_SUBDIR );
    // The URI path is taken as a path inside the cache folder; for example, /img/a.png opens
    // img/a.png there. The mode argument is ignored, and a missing file throws
    // FileNotFoundException.
    return ParcelFileDescriptor.open( new File( cacheDir, uri.getPath() ), ParcelFileDescriptor.MODE_READ_ONLY );
}

/*******************************************************************************************************************/
// The cache is only read as files: no table, type or change is offered.
@Override
public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
{
    return null;
}

@Override
public String getType( Uri uri )
{
    // null reports that no type is known for any URI.
    return null;
}

@Override
public Uri insert( Uri uri, ContentValues values )
{
    return null;
}

@Override
public int delete( Uri uri, String selection, String[] selectionArgs )
{
    return 0;
}

@Override
public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
{
    return 0;
}

}
