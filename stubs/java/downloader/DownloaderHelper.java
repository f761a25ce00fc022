/*
 * Stand-in for Google Play's expansion-file download and licensing service, which cannot be had
 * here. Plain and in memory: only the members the project calls.
 */
package downloader;

import downloadservice.DownloaderService;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class DownloaderHelper
{
    /**
     * Starts the service with the notification's PendingIntent and answers non-zero: this
     * stand-in holds no downloaded file, so a download is always required.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent pendingIntent, Class<?> serviceClass)
        throws PackageManager.NameNotFoundException
    {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        context.startService(new Intent(context, serviceClass).putExtra(DownloaderService.EXTRA_PENDING_INTENT, pendingIntent));
        return 2;
    }

    /** The alarm's intent carries the PendingIntent the service was started with. */
    public static void handleAlarm(Context context, Intent intent, Class<?> serviceClass)
        throws PackageManager.NameNotFoundException
    {
        startDownloadServiceIfRequired(context, (PendingIntent) intent.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT), serviceClass);
    }

    public static DownloaderClientStub createDownloaderClientStub(IDownloaderClientListener listener, Class<?> serviceClass)
    {
        return new DownloaderClientStub(listener, serviceClass);
    }
}
