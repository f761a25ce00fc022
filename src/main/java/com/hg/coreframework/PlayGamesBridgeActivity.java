/*
 * Gives PlayGamesManager an activity whose onActivityResult it can receive. On create it asks the
 * manager to start the screen for the request code carried in the intent. It then passes every
 * result back together with the callback id it saved.
 */
package com.hg.coreframework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts the Play Games screens that answer through onActivityResult. The request code and
 * callback id come with the intent and are handed back to PlayGamesManager.
 */
public final class PlayGamesBridgeActivity extends Activity
{
    /**
     * Read from the launching intent in onCreate so that onActivityResult can pass it on; it is 0
     * when the extra is absent.
     */
    private int callbackIdentifier;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        callbackIdentifier = intent.getIntExtra(PlayGamesManager.INTENT_EXTRA_CALLBACK_ID, 0);

        PlayGamesManager.startActivity(this, intent.getIntExtra(PlayGamesManager.INTENT_EXTRA_REQUEST_CODE, 0), callbackIdentifier);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        PlayGamesManager.handleActivityResult(this, callbackIdentifier, requestCode, resultCode, data);
    }
}
