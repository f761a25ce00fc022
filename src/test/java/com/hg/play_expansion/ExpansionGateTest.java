/*
 * Tests ExpansionFileBridgeActivity, the gate MainActivity opens, together with
 * ObbDownloaderService. When the file is present the gate closes; otherwise it starts and binds
 * the service and shows the state, text and buttons the service reports. Robolectric runs neither
 * the start nor the binding on its own, so createGate registers a real service for binding, and
 * resumeGate runs the recorded start before the resume, as Android orders them. Messages reach the
 * gate through its DownloaderClientStub messenger, and the main looper is idled after each step so
 * posted work runs. The tests cover states, progress, buttons, the storage permission below API
 * 33, and an alarm start in a fresh process.
 */
package com.hg.play_expansion;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.hg.coreframework.AppTest;
import com.hg.coreframework.NotificationActivity;
import com.hg.coreframework.PermissionManager;
import com.hg.coreframework.Platform;
import com.hg.coreframework.R;

import downloader.DownloaderClientStub;
import downloadservice.DownloaderService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class ExpansionGateTest extends AppTest
{
    /**
     * Both permissions, in the order the permission screen must request them.
     */
    private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    private Application                 app;
    private ObbDownloaderService        service;
    private ExpansionFileBridgeActivity gate;
    /**
     * The start intent resumeGate took; null when the gate asked for no service start.
     */
    private Intent                      started;

    @Override
    protected Class<?>[] statefulClasses()
    {
        // PermissionManager holds static state that the permission screen in these tests goes
        // through.
        return new Class<?>[] { PermissionManager.class };
    }

    /**
     * The OBB folder is on external storage, which Robolectric adds only on request; the folder
     * outlives a test, so the file is removed first.
     */
    @Before
    public void mountStorage()
    {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        obb().delete();
    }

    private File obb()
    {
        // A file under this name in getObbDir is what lets the gate close without a download.
        File file = new File(app.getObbDir(), "main.1.com.hg.coreframework.obb");
        // Creates the folder so that writes to the file succeed in a fresh test.
        file.getParentFile().mkdirs();
        return file;
    }

    /** The start: MainActivity opens the gate; the service is registered first, so binding reaches it. */
    private ActivityController<ExpansionFileBridgeActivity> createGate()
    {
        startApp();
        // The gate intent MainActivity started, taken from the application's queue.
        Intent intent = shadowOf(app).getNextStartedActivity();
        service = Robolectric.setupService(ObbDownloaderService.class);
        // Binding is answered with this service's binder, so the gate talks to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObbDownloaderService.class), service.onBind(intent));
        // Only create runs here; the rest of the lifecycle is left to resumeGate, so a test can
        // check the screen before the service starts.
        ActivityController<ExpansionFileBridgeActivity> controller = Robolectric.buildActivity(ExpansionFileBridgeActivity.class, intent).create();
        gate = controller.get();
        return controller;
    }

    /**
     * Android runs the service's start before it answers the binding made in onResume; Robolectric
     * only records the start, so it is run here, in that order. Robolectric records the binding
     * among the starts too: those records are dropped.
     */
    private void resumeGate(ActivityController<ExpansionFileBridgeActivity> controller)
    {
        started = shadowOf(app).getNextStartedService();
        // Null when the gate started no service, as when the file exists.
        if(started != null)
            service.onStartCommand(started, 0, 1);
        controller.start().postCreate(null).resume().visible();
        // Runs the work that the service and the gate posted to the main thread.
        shadowOf(getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
    }

    private void openGate()
    {
        resumeGate(createGate());
    }

    private void sendToGate(Message message) throws Exception
    {
        // The gate's private client field; its messenger is where the service's reports arrive.
        DownloaderClientStub client = ReflectionHelpers.getField(gate, "downloaderClient");
        client.getMessenger().send(message);
        shadowOf(getMainLooper()).idle();
    }

    private void click(int id)
    {
        gate.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String status()
    {
        return ((TextView) gate.findViewById(R.id.status)).getText().toString();
    }

    private void assertScreen(int text, String buttons)
    {
        assertEquals(app.getString(text), status());
        StringBuilder shown = new StringBuilder();
        for(int id : new int[] { R.id.pause, R.id.resume, R.id.delete, R.id.settings })
            if(gate.findViewById(id).getVisibility() == View.VISIBLE)
                shown.append(' ').append(app.getResources().getResourceEntryName(id));
        // Button names follow the fixed order pause, resume, delete, settings; an empty string
        // means none is visible.
        assertEquals(buttons, shown.toString().trim());
    }

    /** Taps the explanation's button and answers the system request made by the permission screen. */
    private void answerPermissionRequest(int result)
    {
        // The explanation dialog comes first, and its positive button starts PermissionActivity,
        // which requests both permissions.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_explanation), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity screen = Robolectric.buildActivity(PermissionManager.PermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // The same result is given for both permissions, and the screen must then finish.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result, result });
        assertTrue(screen.isFinishing());
    }

    @Test
    public void validFileClosesTheGateAtOnce() throws Exception
    {
        // A one-byte file at the expected path is enough for the gate to finish without starting
        // the service.
        Files.write(obb().toPath(), new byte[] { 1 });
        openGate();
        assertTrue(gate.isFinishing());
        assertNull(started);
    }

    @Test
    public void missingFileEndsInRefusedLicence() throws Exception
    {
        ActivityController<ExpansionFileBridgeActivity> controller = createGate();
        // Before resume the gate already shows downloading_required.
        assertEquals(app.getString(R.string.downloading_required), status());
        resumeGate(controller);
        // Without a file, the service ends in the state the gate shows as download_error, with
        // only delete visible.
        assertScreen(R.string.download_error, "delete");
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // Tapping the service's notification opens NotificationActivity.
        notification.contentIntent.send();
        assertEquals(NotificationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statesAndProgressChangeTheScreen() throws Exception
    {
        openGate();
        // Parallel arrays pair each state code with the text and buttons the gate must show; 99
        // gets unknown_state with no buttons.
        int[] states  = { 4, 7, 18, 99 };
        int[] texts   = { R.string.downloading, R.string.paused_by_user, R.string.failed_storage, R.string.unknown_state };
        String[] buttons = { "pause", "resume", "delete", "" };
        for(int i = 0; i < states.length; i++)
        {
            sendToGate(Message.obtain(null, DownloaderClientStub.MSG_STATE, states[i], 0));
            assertScreen(texts[i], buttons[i]);
        }
        Message progress = Message.obtain(null, DownloaderClientStub.MSG_PROGRESS);
        progress.getData().putLong(DownloaderClientStub.KEY_PROGRESS, 52428800L);
        progress.getData().putLong(DownloaderClientStub.KEY_TOTAL, 104857600L);
        sendToGate(progress);
        // 52428800 and 104857600 bytes show as 50.0 and 100.0, so the gate's MB are units of
        // 1048576 bytes, shown to one decimal.
        assertEquals("Downloading (50.0 MB / 100.0 MB)", status());
    }

    @Test
    public void buttonsDriveTheDownload() throws Exception
    {
        openGate();
        click(R.id.pause);
        // Pause changes the screen at once, without any report from the service.
        assertScreen(R.string.paused_by_user, "resume");

        // After state 8 resume asks first; yes sets flags 1 and starts over, refused again.
        sendToGate(Message.obtain(null, DownloaderClientStub.MSG_STATE, 8, 0));
        click(R.id.resume);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The service was restarted with downloadFlags 1 and ends in the same download_error state
        // as before.
        assertEquals(1, (int) ReflectionHelpers.getField(service, "downloadFlags"));
        assertScreen(R.string.download_error, "delete");

        Files.write(obb().toPath(), new byte[] { 1 });
        click(R.id.delete);
        // Delete removes the file and starts the service again.
        assertFalse(obb().exists());
        assertNotNull(shadowOf(app).getNextStartedService());
        // The tap came while resumed: the new client is connected at once and shows the service's state
        assertScreen(R.string.download_error, "delete");

        click(R.id.settings);
        // Settings opens the app's details page through a package: URI.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.hg.coreframework", settings.getDataString());

        gate.onBackPressed();
        // Back is ignored, so the gate stays open while the download is needed.
        assertFalse(gate.isFinishing());
    }

    @Test
    public void storagePermissionBelowApi33() throws Exception
    {
        // SDK_INT is set by reflection, so the gate takes the branch that asks for storage
        // permission.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        openGate();
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        // Denied: the screen shows permission_required with delete and settings, and no download
        // starts.
        assertScreen(R.string.permission_required, "delete settings");
        assertNull(shadowOf(app).getNextStartedService());

        // Delete checks again, so the request comes again; granted, the download starts.
        click(R.id.delete);
        // Granted in the shadow as well, so a check after the answer finds the permissions held.
        shadowOf(app).grantPermissions(STORAGE);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(app.getString(R.string.downloading_required), status());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    /**
     * The alarm comes after the process has ended: the service and the gate Android restores
     * start in a new process, where MainActivity was never created.
     */
    @Test
    public void alarmStartsTheServiceAgain() throws Exception
    {
        openGate();
        // Platform is reset, so nothing remains from the MainActivity of the first process.
        clear(Platform.class);
        // Fires the alarm the service scheduled; its operation starts the service again.
        shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        shadowOf(getMainLooper()).idle();
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(ObbDownloaderService.class.getName(), again.getComponent().getClassName());
        // The restart carries the very same pending intent object as the first start.
        assertSame(started.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT), again.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT));

        service = Robolectric.setupService(ObbDownloaderService.class);
        service.onStartCommand(again, 0, 1);
        // Started from the alarm's intent, the new service reaches state 19, which the restored
        // gate shows as download_error.
        assertEquals(19, (int) ReflectionHelpers.getField(service, "state"));

        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObbDownloaderService.class), service.onBind(again));
        // Built without an intent, as Android builds a restored activity.
        ActivityController<ExpansionFileBridgeActivity> restored = Robolectric.buildActivity(ExpansionFileBridgeActivity.class).create();
        gate = restored.get();
        resumeGate(restored);
        assertScreen(R.string.download_error, "delete");
    }
}
