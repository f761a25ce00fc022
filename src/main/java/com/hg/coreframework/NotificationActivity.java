/*
 * Gives the downloader notification an activity to open that shows nothing.
 */
package com.hg.coreframework;

import android.app.Activity;
import android.os.Bundle;

/**
 * Target of the downloader notification. Its start (FLAG_ACTIVITY_NEW_TASK) brings the app's task
 * to the front; it closes itself at once so the screen below shows again.
 */
public final class NotificationActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Calling finish inside onCreate ends the activity before it is ever drawn.
        finish();
    }
}
