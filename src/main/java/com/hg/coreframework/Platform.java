/*
 * Holds the process-wide application, the launcher activity and a list of resume callbacks in
 * static fields. Package-private setters let only this package fill them, while the managers read
 * them through the public getters.
 */
package com.hg.coreframework;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;

import java.util.ArrayList;

/**
 * Static access to the main activity for the managers. CoreApplication hands in the application
 * when the process starts; MainActivity sets up the main activity in onCreate and runs the
 * registered resume callbacks in onResume.
 */
public final class Platform
{
    private static Application                  application;
    /**
     * Stays null in any process where MainActivity never ran, so getMainActivity and
     * getDisplayMetrics depend on the launcher having been created.
     */
    private static Activity                     mainActivity;
    private static ArrayList<IResumeCallback>   resumeCallbacks = new ArrayList<>();

    private Platform()
    {

    }

    static void setApplication(Application app)
    {
        application = app;
    }

    static void setMainActivity(Activity activity)
    {
        mainActivity = activity;
    }

    public static Activity getMainActivity()
    {
        return mainActivity;
    }

    public static Application getApplication()
    {
        return application;
    }

    public static DisplayMetrics getDisplayMetrics()
    {
        // Reads the main activity's resources, so this throws when no main activity has been set.
        return mainActivity.getResources().getDisplayMetrics();
    }

    public static void registerOnResumeCallback(IResumeCallback callback)
    {
        // Callbacks are kept for the whole process and run in registration order; registering the
        // same one twice makes it run twice.
        resumeCallbacks.add(callback);
    }

    static void onResume()
    {
        for(IResumeCallback callback : resumeCallbacks)
            callback.handle();
    }
}
