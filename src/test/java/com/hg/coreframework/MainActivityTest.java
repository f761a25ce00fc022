/*
 * Checks that startApp makes the started MainActivity Platform's main activity, that the first
 * activity it starts is the ExpansionFileBridgeActivity gate, and that a callback registered with
 * Platform runs exactly once for one pause and resume.
 */
package com.hg.coreframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.hg.play_expansion.ExpansionFileBridgeActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest
{
    @Test
    public void startSetsUpPlatformOpensGateAndRunsResumeCallbacks()
    {
        ActivityController<MainActivity> app = startApp();

        assertSame(app.get(), Platform.getMainActivity());
        Intent gate = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(ExpansionFileBridgeActivity.class.getName(), gate.getComponent().getClassName());

        // A one-element array, because the anonymous callback can only change a captured local
        // through a final reference.
        final int[] resumes = {0};
        Platform.registerOnResumeCallback(new IResumeCallback()
        {
            @Override
            public void handle()
            {
                resumes[0]++;
            }
        });
        app.pause().resume();
        assertEquals(1, resumes[0]);
    }
}
