/*
 * Stand-in for Google Play's expansion-file download and licensing service, which cannot be had
 * here. Plain and in memory: only the members the project calls.
 */
package downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/** The client's end: binds to the service and hands its messages to the listener. */
public final class DownloaderClientStub
{
    /** arg1: the new state. */
    public static final int MSG_STATE    = 10;
    /** data: KEY_PROGRESS and KEY_TOTAL, in bytes. */
    public static final int MSG_PROGRESS = 11;
    public static final String KEY_PROGRESS = "progress";
    public static final String KEY_TOTAL    = "total";

    private final Class<?>  serviceClass;
    private final Messenger messenger;
    private boolean         bound;
    private final ServiceConnection connection;

    DownloaderClientStub(final IDownloaderClientListener listener, Class<?> serviceClass)
    {
        this.serviceClass = serviceClass;
        messenger = new Messenger(new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message message)
            {
                if(message.what == MSG_STATE)
                    listener.onDownloadStateChanged(message.arg1);
                else if(message.what == MSG_PROGRESS)
                {
                    DownloadProgressInfo progress = new DownloadProgressInfo();
                    progress.mOverallProgress = message.getData().getLong(KEY_PROGRESS);
                    progress.mOverallTotal    = message.getData().getLong(KEY_TOTAL);
                    listener.onDownloadProgress(progress);
                }
            }
        });
        connection = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                listener.onServiceConnected(new Messenger(service));
            }

            public void onServiceDisconnected(ComponentName name)
            {
            }
        };
    }

    public Messenger getMessenger()
    {
        return messenger;
    }

    public void connect(Context context)
    {
        if(!bound)
            bound = context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
    }

    /** The gate also disconnects a stub it never connected, and unbinding that would throw. */
    public void disconnect(Context context)
    {
        if(bound)
            context.unbindService(connection);
        bound = false;
    }
}
