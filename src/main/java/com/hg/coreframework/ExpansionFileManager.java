/*
 * Finds the expansion file from the installed version code and the package name, and offers checks
 * on it: whether every file exists and is non-empty, deletion, a logged readability check and the
 * licence key read from resources. Every call rebuilds the file list from Platform's application,
 * so Platform.setApplication must have run first.
 */
package com.hg.coreframework;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;

/**
 * The app's expansion file: the main OBB named by Android's convention,
 * main.<versionCode>.<packageName>.obb, in the app's OBB folder.
 */
public final class ExpansionFileManager
{
    public static final String LOG_TAG = "ExpansionFileManager";

    private ExpansionFileManager()
    {

    }

    /**
     * Rebuilt on each call. For example, versionCode 12 and package a.b give main.12.a.b.obb
     * inside getObbDir(). Callers loop over the array, so every check covers whatever this
     * returns.
     */
    private static File[] getExpansionFiles()
    {
        Application application = Platform.getApplication();
        int         versionCode;

        try
        {
            versionCode = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }

        return new File[] { new File(application.getObbDir(), "main." + versionCode + "." + application.getPackageName() + ".obb") };
    }

    /**
     * An empty file is what an interrupted copy leaves behind, so it does not count.
     */
    public static boolean areAllFilesValid()
    {
        // Returns false at the first missing or empty file; an empty array would count as all
        // valid.
        for(File file : getExpansionFiles())
        {
            if(!file.exists() || file.length() == 0)
                return false;
        }

        return true;
    }

    public static void deleteExistingFiles()
    {
        for(File file : getExpansionFiles())
        {
            // Files that are missing are skipped, so this may be called before anything was
            // downloaded.
            if(file.exists())
                file.delete();
        }
    }

    /**
     * Only logs: the game itself opens the files, and this shows why it cannot when it fails.
     */
    public static void checkReadPermissions()
    {
        // canRead reports this process's access to the path at the moment of the call.
        for(File file : getExpansionFiles())
            Log.d(LOG_TAG, "ExpansionFileManager::checkReadPermissions: " + file.getPath() + " readable: " + file.canRead());
    }

    /**
     * The key ships empty, so the downloader's licence check keeps refusing.
     */
    public static String getPublicKey()
    {
        return Platform.getApplication().getString(R.string.expansion_public_key);
    }
}
