/*
 * Launches the app: it registers itself with Platform, starts the expansion gate and passes each
 * resume on to Platform's callbacks.
 */
package com.hg.coreframework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hg.play_expansion.ExpansionFileBridgeActivity;

/**
 * The launcher. It makes itself the main activity of Platform and opens the expansion-file gate,
 * which closes itself at once when the files are already valid.
 */
public class MainActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This is set before the gate starts, so managers calling Platform.getMainActivity find
        // this activity.
        Platform.setMainActivity(this);

        startActivity(new Intent(this, ExpansionFileBridgeActivity.class));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs after super.onResume, so the callbacks see an activity that is already resumed.
        Platform.onResume();
    }
}
