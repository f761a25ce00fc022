/*
 * Runs one launch of the app under Robolectric and prints what happens. It first marks the Play
 * services package as installed and routes binds of the downloader service to one real service
 * instance. It then builds MainActivity, follows the intent it started into the expansion-file
 * gate, and drives the gate through its lifecycle. After that it calls the three managers' init
 * methods directly and prints the native callbacks that NativeRecord captured. The service binding
 * has to be registered before the gate starts.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.hg.coreframework.CloudSaveManager;
import com.hg.coreframework.MainActivity;
import com.hg.coreframework.PlayGamesManager;
import com.hg.coreframework.moregames.MoregamesManager;
import com.hg.play_expansion.ExpansionFileBridgeActivity;
import com.hg.play_expansion.ObbDownloaderService;

import engine.NativeRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric and plays the host's part: Android's (the device has Play
 * services, the downloader service can be bound) and the native engine's (it calls each manager's
 * init). Prints the screens started, the gate's status text and every native callback.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void run()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Only the package name is set; installing it is enough for the shadow package manager to
        // report that package as present.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // setupService creates the service and runs its onCreate; the binder its onBind returns is
        // what every bindService for this component name receives, so the gate talks to this same
        // instance.
        ObbDownloaderService downloader = Robolectric.setupService(ObbDownloaderService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObbDownloaderService.class),
            downloader.onBind(new Intent()));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Started: " + main.getClass().getSimpleName());

        // Robolectric does not launch activities started through startActivity; it records the
        // intent, which is taken here and handed to buildActivity so the gate sees the same
        // extras.
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("Started: " + next.getComponent().getShortClassName());
        // create alone runs only onCreate, so the first printed status is the gate's text before
        // start and resume.
        ActivityController<ExpansionFileBridgeActivity> gate = Robolectric.buildActivity(ExpansionFileBridgeActivity.class, next).create();
        System.out.println("Gate status: " + status(gate.get()));

        // Android runs the service's start before it answers the gate's binding.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The remaining lifecycle steps, up to making the window visible, run only after the
        // service has handled its start.
        gate.start().postCreate(null).resume().visible();
        // Runs what was posted to the main looper, such as the service connection callback, so the
        // next status reflects the connected downloader.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Gate status, downloader connected: " + status(gate.get()));

        // Called directly in the engine's place; each init answers through native callbacks, which
        // NativeRecord captures.
        PlayGamesManager.init("player", 0, new String[] { "Drive.SCOPE_APPFOLDER" });
        CloudSaveManager.init(3);
        MoregamesManager.init("http://localhost/moregames/index.html", "com.hg.coreframework.moregames");

        // Each call prints through its toString, the same form the tests compare against, such as
        // fireOnInitFinished(0, 0, null).
        for(NativeRecord.Call call : NativeRecord.calls())
            System.out.println("Native: " + call);
    }

    /**
     * Expects the activity's layout to hold a TextView with this id; a missing view or another
     * view type makes this throw.
     */
    private static CharSequence status(Activity gate)
    {
        return ((TextView) gate.findViewById(com.hg.coreframework.R.id.status)).getText();
    }
}
