/*
 * Stand-in for Google Play's expansion-file download and licensing service, which cannot be had
 * here. Plain and in memory: only the members the project calls.
 */
package downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/** Turns IDownloaderService calls into messages to the service's messenger. */
public final class DownloaderServiceMarshaller
{
    public static final int MSG_PAUSE  = 1;
    public static final int MSG_RESUME = 2;
    /** arg1: the flags. */
    public static final int MSG_FLAGS  = 3;
    /** replyTo: the client's messenger. */
    public static final int MSG_CLIENT = 4;

    public static IDownloaderService create(final Messenger service)
    {
        return new IDownloaderService()
        {
            public void pauseDownload()
            {
                send(service, MSG_PAUSE, 0, null);
            }

            public void resumeDownload()
            {
                send(service, MSG_RESUME, 0, null);
            }

            public void setDownloadFlags(int flags)
            {
                send(service, MSG_FLAGS, flags, null);
            }

            public void setClientMessenger(Messenger messenger)
            {
                send(service, MSG_CLIENT, 0, messenger);
            }
        };
    }

    /** Also used by the service to send states and progress to its client. */
    public static void send(Messenger target, int what, int arg1, Messenger replyTo)
    {
        Message message = Message.obtain(null, what, arg1, 0);
        message.replyTo = replyTo;
        try
        {
            target.send(message);
        }
        catch(RemoteException e)
        {
            // The other side is gone; it asks again when it connects.
        }
    }
}
