package com.hg.coreframework;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;

import java.util.ArrayList;

/**
 * Static access to the main activity for the managers. MainActivity sets it up in onCreate and
 * runs the registered resume callbacks in onResume.
 */
public final class Platform
{
    private static Activity                     mainActivity;
    private static ArrayList<IResumeCallback>   resumeCallbacks = new ArrayList<>();

    private Platform()
    {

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
        return mainActivity.getApplication();
    }

    public static DisplayMetrics getDisplayMetrics()
    {
        return mainActivity.getResources().getDisplayMetrics();
    }

    public static void registerOnResumeCallback(IResumeCallback callback)
    {
        resumeCallbacks.add(callback);
    }

    static void onResume()
    {
        for(IResumeCallback callback : resumeCallbacks)
            callback.handle();
    }
}
