/*
 * Static manager that lets native code open a "more games" view, loaded either straight from a URL
 * or from a copy unpacked into the app's cache directory. It also rotates through banner icons
 * listed in that cache's data.json and hands each icon's bytes to native code. init must run
 * first: it fixes the platform URL, the load mode and the authority, starts a cache update if
 * needed, then reports completion and the first icon. Cache updates go through
 * MoregamesCacheUpdater and the listener at the end, with mIsCacheUpdating stopping overlapping
 * updates. The icon list is built lazily, and the rotation position is persisted in
 * SharedPreferences.
 */
package com.hg.coreframework.moregames;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;

import com.hg.coreframework.Platform;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**Backend for the multi banner moregames. */
public class MoregamesManager
{
/**
 * Only used in the init error message, to name the setting that supplies the moregames URL.
 */
public static final String BACKEND_KEY_PLATFORM   = "moregames.platform";

/**
 * Keys under which displayMoregames stores the URL or cache path, the authority, the screen size
 * and the load mode in the launch intent.
 */
public static final String INTENT_EXTRA_WEBVIEW_URL       = "com.hg.moregames.extra.url";
public static final String INTENT_EXTRA_AUTHORITY         = "com.hg.moregames.extra.authority";
public static final String INTENT_EXTRA_VIEW_WIDTH        = "com.hg.moregames.extra.view.width";
public static final String INTENT_EXTRA_VIEW_HEIGHT       = "com.hg.moregames.extra.view.height";
public static final String INTENT_EXTRA_LOAD_WITH_URL     = "com.hg.moregames.extra.loadwithUrl";

public static final String LOG_TAG = "MoregamesManager";

private static final String PREFS_FILE                    = "com.hg.framework.moregames.MoregamesManager";
/**
 * Stores the next rotation index, which is the last shown index plus one; 100 is written as a
 * reset value that getMoregamesIconIndex maps back to the first icon.
 */
private static final String PREFS_MOREGAMES_ICON_INDEX    = "moregamesIconIndex";

public static final String CACHE_SUBDIR = "moregames";

/**
 * Either the http(s) URL passed to init or a zip URL built from a platform name; it becomes the
 * download source in cache mode.
 */
private static String mMoregamesPlatform;
/**
 * True when init received an http(s) URL; in that mode the cache is never updated, and the URL
 * itself is passed to the activity.
 */
private static boolean mLoadFromUrl;
private static String mAuthority;
private static boolean mEnableDebugLogs;

/**
 * File names of the form "icon_<name>.png" inside the cache dir; an empty list means it is rebuilt
 * from data.json on the next icon lookup.
 */
private static ArrayList<String> iconNames = new ArrayList<String>();
/**
 * Set while an update is in flight and cleared by every listener callback, or at once if there is
 * no cache dir.
 */
private static boolean mIsCacheUpdating = false;

/*******************************************************************************************************************/
protected static Intent createMoregamesIntent()
{
    // Needs a main activity from Platform as the intent's context.
    return new Intent( Platform.getMainActivity(), MoregamesActivity.class );
}

/*******************************************************************************************************************/
/** Starts the MoregamesActivity. */
public static void displayMoregames()
{
    // init sets this flag to true and no shown code clears it, so these logs appear after init.
    if ( mEnableDebugLogs )
    {
        Log.d( LOG_TAG, "MoregamesManager: displayMoregames()\n" );
    }

    // Show the moregames view when loading from url or when a cache is available
    if ( mLoadFromUrl || isCacheAvailable() == true )
    {
        String url = mMoregamesPlatform;
        if ( mLoadFromUrl == false )
        {
            // In cache mode the view gets the cache directory path with a trailing slash instead
            // of the remote URL.
            url = getMoregamesCacheDir() + "/";
        }

        // The full display size in pixels is passed as the view width and height.
        DisplayMetrics dm = Platform.getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        final Intent intent = createMoregamesIntent();
        intent.putExtra( MoregamesManager.INTENT_EXTRA_LOAD_WITH_URL, mLoadFromUrl );
        intent.putExtra( MoregamesManager.INTENT_EXTRA_WEBVIEW_URL, url );
        intent.putExtra( MoregamesManager.INTENT_EXTRA_AUTHORITY, mAuthority );

        intent.putExtra( MoregamesManager.INTENT_EXTRA_VIEW_WIDTH, width );
        intent.putExtra( MoregamesManager.INTENT_EXTRA_VIEW_HEIGHT, height );
        startMoregamesActivity( intent );
    }
    else // No cache available
    {
        // With no usable cache, or while an update runs, the view is skipped and native code gets
        // the same callback as a play button press.
        fireOnPlayButtonClickedJNI();
    }
}

/*******************************************************************************************************************/
public static native void fireOnIconLoaded( byte[] data );
public static native void fireOnInitCompleted();

/*******************************************************************************************************************/
/** Updates the cache, notifies the native side and closes the moregames activity. */
public static void fireOnPlayButtonClicked( MoregamesActivity activity )
{
    if ( mEnableDebugLogs )
    {
        Log.d( LOG_TAG, "MoregamesManager(): fireOnPlayButtonClicked()" );
    }
    // The cache is refreshed before native code is notified and the activity closes; the call
    // returns early in URL mode or while an update is already running.
    updateMoregamesCache();
    fireOnPlayButtonClickedJNI();
    activity.finish();
}

/*******************************************************************************************************************/
public static native void fireOnPlayButtonClickedJNI();

/*******************************************************************************************************************/
private static File getMoregamesCacheDir()
{
    // Returns null when there is no main activity or the canonical path cannot be resolved;
    // callers treat null as no cache.
    if ( Platform.getMainActivity() == null )
    {
        return null;
    }

    final File cacheDir = Platform.getMainActivity().getCacheDir();
    if ( cacheDir != null )
    {
        try
        {
            return new File( cacheDir.getCanonicalPath(), CACHE_SUBDIR );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
    }

    return null;
}

/*******************************************************************************************************************/
private static byte[] getMoregamesIcon()
{
    byte[] data = null;
    File file = null;

    final File cacheDir = getMoregamesCacheDir();
    if ( cacheDir != null && cacheDir.isDirectory() )
    {
        // getMoregamesIconFile advances the persisted rotation index, so each call here yields the
        // next icon in turn.
        file = getMoregamesIconFile( cacheDir );
        if ( file != null && file.exists() )
        {
            try
            {
                // The whole file is read into one array sized from its length; on any exception
                // the result is null, as if no icon existed.
                int len = ( int ) file.length();
                data = new byte[len];

                BufferedInputStream in =
                    new BufferedInputStream( new FileInputStream( file ) );
                in.read( data, 0, len );
                in.close();
            }
            catch ( Exception e )
            {
                Log.e( LOG_TAG, "Could not open file: " + file.getName() );
                data = null;
            }
        }
    }
    return data;
}

/*******************************************************************************************************************/
private static File getMoregamesIconFile( File cacheDir )
{
    File file = null;
    boolean loadedFromCache = false;

    // The list is rebuilt only when it is empty, that is on the first lookup or after a successful
    // cache update cleared it.
    if ( cacheDir != null && cacheDir.exists() )
    {
        boolean isNewIconListRequired = iconNames.isEmpty();

        if ( isNewIconListRequired == true )
        {
            // data.json is expected to hold a "groups" array whose entries have "packages" and
            // "fixedBanners" arrays, and a "banners" object keyed by icon name, each entry having
            // its own "packages" array.
            File moregameCache = new File( cacheDir.getAbsolutePath() + "/" + "data.json" );
            BufferedReader reader = null;
            JSONObject json = null;
            try
            {
                reader = new BufferedReader( new FileReader( moregameCache ) );
                StringBuilder output = new StringBuilder();

                String line;
                while ( (line = reader.readLine()) != null )
                {
                    output.append( line ).append( "\n" );
                }

                if ( output.length() > 0 )
                {
                    // An empty or unreadable file leaves json null, so no icons are added and the
                    // method returns null.
                    json = new JSONObject( output.toString() );
                }
            }
            catch ( IOException | JSONException exc )
            {
                Log.e( LOG_TAG, "Error reading the data json file." );
            }
            finally
            {
                if ( reader != null )
                {
                    try
                    {
                        reader.close();
                    }
                    catch ( IOException exc )
                    {
                        // Nothing to do here
                    }
                }
            }

            ArrayList<String> icons = new ArrayList<String>();

            if ( json != null )
            {
                try
                {
                    JSONArray groups = json.getJSONArray( "groups" );
                    String packageName = Platform.getApplication().getPackageName();
                    boolean done = false;

                    // Groups with no packages add their fixedBanners as a general list. The first
                    // group with a package matching this app replaces everything collected and
                    // ends the scan. Example: groups [A: packages [], banners x,y] and [B:
                    // packages ["com.foo"], banners z] for app "com.foo.game" give x, y, and then
                    // just z.
                    for ( int i = 0; i < groups.length(); i++ )
                    {
                        JSONArray packages = groups.getJSONObject( i ).getJSONArray( "packages" );

                        if ( packages.length() == 0 )
                        {
                            JSONArray fixedBanners = groups.getJSONObject( i ).getJSONArray( "fixedBanners" );
                            for ( int j = 0; j < fixedBanners.length(); j++ )
                            {
                                icons.add( fixedBanners.getString( j ) );
                            }
                        }
                        else
                        {
                            for ( int j = 0; j < packages.length(); j++ )
                            {
                                // sometimes there is some additional stuff inside the string -> check if this at least matches one package
                                String marker = packages.getString( j );
                                if ( matchPackages( marker, packageName ) )
                                {
                                    // Because we know that we have to use that fixedBanners group, we have to cancel that loop at the end
                                    done = true;
                                    icons.clear();
                                    JSONArray fixedBanners = groups.getJSONObject( i ).getJSONArray( "fixedBanners" );
                                    for ( int k = 0; k < fixedBanners.length(); k++ )
                                    {
                                        icons.add( fixedBanners.getString( k ) );
                                    }
                                }
                                if ( done )
                                {
                                    break;
                                }
                            }
                        }
                        if ( done )
                        {
                            break;
                        }
                    }
                    // Remove banners whose package list matches this package
                    JSONObject banners = json.getJSONObject( "banners" );

                    //create a temporary array of needed icons, which can be removed without causing any exceptions
                    ArrayList<String> tempIcons = new ArrayList<String>( icons );
                    Iterator<String> iter = tempIcons.iterator();
                    while ( iter.hasNext() )
                    {
                        String iconName = iter.next();
                        // An icon with no banner entry is kept and the filtering goes on.
                        JSONObject banner = banners.optJSONObject( iconName );
                        if ( banner == null )
                        {
                            continue;
                        }
                        JSONArray bannerPackages = banner.getJSONArray( "packages" );
                        // A banner is dropped when any of its package markers matches this app, so
                        // a banner tagged with this app's own package is not shown.
                        for ( int j = 0; j < bannerPackages.length(); j++ )
                        {
                            String marker = bannerPackages.getString( j );
                            if ( matchPackages( marker, packageName ) )
                            {
                                // if the package contains the string (if it is a more specific package)
                                // -> we can remove this banner from the icons list
                                icons.remove( iconName );
                            }
                        }
                    }
                    tempIcons.clear();
                }
                catch ( JSONException e )
                {
                    Log.e( LOG_TAG, e.getMessage() );
                    e.printStackTrace();
                }
            }

            if ( icons != null && !icons.isEmpty() )
            {
                Iterator<String>  it = icons.iterator();
                while ( it.hasNext() )
                {
                    String iconName = it.next();
                    // The "icon_" prefix and ".png" suffix turn banner names into file names
                    // inside the cache dir.
                    iconNames.add( "icon_" + iconName + ".png" );
                }
            }

            // Only reached when the list was just rebuilt, so this is always true here; it tells
            // the index lookup to step back one slot.
            loadedFromCache = isNewIconListRequired;
        }

        // If nothing was found, the list stays empty, null is returned, and the next lookup tries
        // to rebuild again.
        if ( iconNames != null && iconNames.isEmpty() == false )
        {
            int iconIndex = getMoregamesIconIndex( loadedFromCache );
            file = new File( cacheDir.getAbsolutePath() + "/" + iconNames.get( iconIndex ) );
        }
    }
    return file;
}

/*******************************************************************************************************************/
private static int getMoregamesIconIndex( boolean loadedFromCache )
{
    SharedPreferences prefs = Platform.getMainActivity().getApplicationContext().getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE );
    // Rotation trace with 3 icons: after a reset, the stored 100 drops to 99 on a rebuild, which
    // is out of range, so index 0 is chosen and 1 is stored. Later calls give 1, then 2, then 3,
    // which is out of range and wraps to 0. After a restart, a stored 2 is decremented to 1, which
    // shows the last displayed icon again.
    int prefsIconIndex = prefs.getInt( PREFS_MOREGAMES_ICON_INDEX, 100 );

    if ( loadedFromCache == true )
    {
        prefsIconIndex--;
    }

    int index = 0;
    if ( iconNames != null )
    {
        if ( prefsIconIndex < 0 )
        {
            // A value that became -1 after the decrement wraps to the last icon.
            prefsIconIndex = iconNames.size() - 1;
        }

        // Any stored value at or beyond the list size falls back to index 0, which also covers
        // lists that shrank after an update.
        if ( prefsIconIndex < iconNames.size() )
        {
            index = prefsIconIndex;
        }
    }
    else
    {
        index = prefsIconIndex;
    }

    SharedPreferences.Editor editor = prefs.edit();
    // index + 1 is stored so the next call without a rebuild moves forward one icon; commit writes
    // synchronously.
    editor.putInt( PREFS_MOREGAMES_ICON_INDEX, index + 1 );
    editor.commit();

    return index;
}

/*******************************************************************************************************************/
public static void init( String moregames, String authority )
{
    // Debug logging is always switched on by init.
    mEnableDebugLogs = true;

    Log.d( LOG_TAG, "MoregamesManager: platform = " + moregames );

    // A null or empty platform falls back to "android", which is then turned into a zip URL below.
    if ( moregames == null || moregames.isEmpty() )
    {
        // fallback to default
        moregames = "android";
    }

    if ( moregames.startsWith( "http://" ) || moregames.startsWith( "https://" ) )
    {
        mLoadFromUrl = true;
    }
    else
    {
        // default url behind a certain platform name
        moregames = "https://content.example/" + moregames + ".zip";
        mLoadFromUrl = false;
    }

    mMoregamesPlatform = moregames;

    if ( mMoregamesPlatform == null )
    {
        Log.e( LOG_TAG, "MoregamesManager: ctor()\n"
            + "    ERROR creating the plugin\n"
            + "    Missing moregames url, use " + MoregamesManager.BACKEND_KEY_PLATFORM
            + " to set the url" );
        throw new IllegalArgumentException( "Failed to create MoregamesBackend" );
    }
    mAuthority = authority;

    // The first update starts only in cache mode and only when index.html is missing, or when an
    // update is already running.
    if ( mLoadFromUrl == false && isCacheAvailable() == false )
    {
        updateMoregamesCache();
    }

    // If the cache does not exist yet, data is null here, and the first icon arrives later through
    // onMoregamesCacheUpdateSuccess.
    byte[] data = getMoregamesIcon();

    // Init completion is reported before the first icon, so native code sees them in that order.
    fireOnInitCompleted();

    if ( data != null )
    {
        fireOnIconLoaded( data );
    }
}

/*******************************************************************************************************************/
private static boolean  isCacheAvailable()
{
    // While an update runs the cache counts as unavailable, so displayMoregames falls back to the
    // play callback instead of opening the directory being rewritten.
    if ( mIsCacheUpdating == true )
    {
        return false;
    }

    File cacheDir = getMoregamesCacheDir();
    if ( cacheDir != null && cacheDir.exists() )
    {
        // The presence of index.html is the only test for a usable cache.
        File index = new File( cacheDir, "index.html" );
        return  index.exists();
    }

    return false;
}

/*******************************************************************************************************************/
public static void loadNextMoregamesIcon()
{
    // Each call moves the rotation one step and reports the icon only if its file could be read.
    byte[] data = getMoregamesIcon();
    if ( data != null )
    {
        fireOnIconLoaded( data );
    }
}

/*******************************************************************************************************************/
/** Returns whether string s contains the pattern or the pattern contains s */
private static boolean matchPackages( String pattern, String s )
{
    // Matches in both directions, so marker "com.foo" and package "com.foo.game" match, and so
    // does marker "com.foo.game.extra" against package "com.foo.game".
    return pattern.indexOf( s ) > -1 || s.indexOf( pattern ) > -1;
}

/*******************************************************************************************************************/
private static void resetMoregamesIconIndex()
{
    SharedPreferences prefs = Platform.getMainActivity().getApplicationContext().getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE );
    SharedPreferences.Editor editor = prefs.edit();
    // Writing 100 makes the next rebuild select index 0, as traced in getMoregamesIconIndex.
    editor.putInt( PREFS_MOREGAMES_ICON_INDEX, 100 );
    editor.commit();
}

/*******************************************************************************************************************/
protected static void startMoregamesActivity( Intent intent )
{
    Platform.getMainActivity().startActivity( intent );
}

/*******************************************************************************************************************/
/** Updates the moregame cache. */
protected static void updateMoregamesCache()
{
    // URL mode never uses a cache, and the flag prevents a second updater while one is still
    // running.
    if ( mLoadFromUrl == true || mIsCacheUpdating == true )
    {
        return;
    }

    mIsCacheUpdating = true;

    if ( mEnableDebugLogs )
    {
        Log.d( LOG_TAG, "MoregamesBackendRichMoregames(): updateMoregamesCache()\n" );
    }

    final File cacheDir = getMoregamesCacheDir();
    if ( cacheDir == null )
    {
        // The flag must be released here, or every later update and cache check would be blocked.
        mIsCacheUpdating = false;
        return;
    }

    // The updater gets the zip URL and the target directory, and reports the outcome through
    // mCacheUpdaterListener.
    final MoregamesCacheUpdater cacheUpdater = new MoregamesCacheUpdater( mEnableDebugLogs, mMoregamesPlatform, cacheDir,
                                                                 mCacheUpdaterListener );
    cacheUpdater.start();
}

/*******************************************************************************************************************/
private static IMoregamesCacheUpdaterListener mCacheUpdaterListener = new IMoregamesCacheUpdaterListener()
{
// A failed or skipped update only releases the flag, so the existing cache and icon list stay in
// use.
@Override
public void onMoregamesCacheUpdateFailed()
{
    mIsCacheUpdating = false;
}

@Override
public void onMoregamesCacheUpdateSkipped()
{
    mIsCacheUpdating = false;
}

@Override
public void onMoregamesCacheUpdateSuccess()
{
    // Clearing the list forces a rebuild from the new data.json, and the reset makes the rotation
    // restart at the first icon. The flag is cleared last, so isCacheAvailable keeps returning
    // false until the new icon has been delivered.
    iconNames.clear();
    resetMoregamesIconIndex();
    byte[] data = getMoregamesIcon();
    if ( data != null )
    {
        fireOnIconLoaded( data );
    }
    mIsCacheUpdating = false;
}
};

}
