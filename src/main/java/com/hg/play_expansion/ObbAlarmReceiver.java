/*
 * Forwards each received broadcast to DownloaderHelper.handleAlarm for ObbDownloaderService, and
 * prints the stack trace instead of failing if the package name cannot be found.
 */
package com.hg.play_expansion;

import downloader.DownloaderHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class ObbAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void
    onReceive ( Context context, Intent intent )
    {
        try {
            DownloaderHelper.handleAlarm ( context, intent, ObbDownloaderService.class );
        } catch ( PackageManager.NameNotFoundException e ) {
            e.printStackTrace (  );
        }
    }
}
