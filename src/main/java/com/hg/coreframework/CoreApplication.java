/*
 * Registers the application object with Platform as the first step of every process, before any
 * component's own code runs.
 */
package com.hg.coreframework;

import android.app.Application;

/**
 * The manifest's application class. Android creates it before any activity, service or receiver,
 * so Platform has the application in every process of the app, also where MainActivity was never
 * created, as when the downloader's alarm restarts its service after the process ended.
 */
public class CoreApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Until this line has run, Platform.getApplication returns null.
        Platform.setApplication(this);
    }
}
