/*
 * Stand-in for Google Play's expansion-file download and licensing service, which cannot be had
 * here. Plain and in memory: only the members the project calls.
 */
package downloadservice;

import downloader.DownloaderClientStub;
import downloader.DownloaderServiceMarshaller;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * Started, it reports state 2 (fetching info) and posts its notification, then asks the licensing
 * stand-in, which always refuses: it reports 19 (failed) and sets an alarm to try again later.
 */
public abstract class DownloaderService extends Service
{
    public static final String EXTRA_PENDING_INTENT = "downloader.pendingIntent";

    private static final String CHANNEL_ID      = "downloader";
    private static final int    NOTIFICATION_ID = 1;
    private static final long   RETRY_DELAY     = 30 * 60 * 1000L;

    private int             state;
    private int             downloadFlags;
    private PendingIntent   pendingIntent;
    private Messenger       client;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message message)
        {
            switch(message.what)
            {
                case DownloaderServiceMarshaller.MSG_PAUSE:
                    setState(7);
                    break;
                case DownloaderServiceMarshaller.MSG_RESUME:
                    startDownload();
                    break;
                case DownloaderServiceMarshaller.MSG_FLAGS:
                    // The flags are stored but nothing in this stub reads them. In the library,
                    // they decide whether the download may run over a cellular network.
                    downloadFlags = message.arg1;
                    break;
                case DownloaderServiceMarshaller.MSG_CLIENT:
                    // A new client learns at once where the download stands.
                    client = message.replyTo;
                    setState(state);
                    break;
            }
        }
    });

    public abstract String getReceiverClassName();

    public abstract String getPublicKey();

    public abstract byte[] getSalt();

    @Override
    public IBinder onBind(Intent intent)
    {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        startDownload();
        return START_NOT_STICKY;
    }

    private void setState(int state)
    {
        this.state = state;
        if(client != null)
            DownloaderServiceMarshaller.send(client, DownloaderClientStub.MSG_STATE, state, null);
    }

    private void startDownload()
    {
        setState(2);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if(Build.VERSION.SDK_INT >= 26)
        {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        }
        else
            builder = new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
               .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
               .setContentIntent(pendingIntent);
        manager.notify(NOTIFICATION_ID, builder.build());

        if(!isLicensed(getPublicKey(), getSalt()))
        {
            setState(19);

            // The alarm's receiver starts this service again, with the same PendingIntent.
            Intent alarm = new Intent().setClassName(this, getReceiverClassName()).putExtra(EXTRA_PENDING_INTENT, pendingIntent);
            ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY,
                PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    /** Licensing stand-in: no licensing server answers here, so the licence is always refused. */
    private static boolean isLicensed(String publicKey, byte[] salt)
    {
        return false;
    }
}
