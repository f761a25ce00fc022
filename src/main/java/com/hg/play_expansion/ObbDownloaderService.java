/*
 * Configures the download service: its alarm receiver is ObbAlarmReceiver, its public key comes
 * from ExpansionFileManager, and its salt is the bytes of this app's package name.
 */
package com.hg.play_expansion;

import downloadservice.DownloaderService;

import com.hg.coreframework.ExpansionFileManager;

public final class ObbDownloaderService extends DownloaderService
{
    @Override
    public String
    getReceiverClassName (  )
    {
        return ObbAlarmReceiver.class.getName (  );
    }
    
    
    @Override
    public String
    getPublicKey ( )
    {
        return ExpansionFileManager.getPublicKey (  );
    }

    @Override
    public byte[]
    getSalt ( )
    {
        return getPackageName (  ).getBytes (  );
    }

}
