/*
 * Drives PlayGamesManager on a Robolectric-started MainActivity, with GoogleSignIn and
 * AchievementsClient set up by the tests, and checks each outcome by the text of NativeRecord's
 * call list. Helpers build the state in a fixed order: Play services installed as a package, a
 * device account, the app started with its gate activity drained, and optionally an init that
 * signs in. A screen is answered by building the PlayGamesBridgeActivity that the main activity
 * started, then feeding a result to the screen the bridge opened for result, after which the
 * bridge must finish. The tests cover sign-in, sign-out, achievement steps and percentages, the
 * avatar, and account changes noticed on resume.
 */
package com.hg.coreframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.AchievementsClient;

import engine.NativeRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class PlayGamesManagerTest extends AppTest
{
    /**
     * Lists the classes whose static state these tests set: the last signed-in account of
     * GoogleSignIn and the achievements defined on AchievementsClient.
     */
    @Override
    protected Class<?>[] statefulClasses()
    {
        return new Class<?>[] { GoogleSignIn.class, AchievementsClient.class };
    }

    /**
     * Play services count as present once a package with this name is in Robolectric's package
     * manager; initSignsInSilentlyOnlyWithPlayServices shows that init signs in only after this
     * call.
     */
    static void installPlayServices()
    {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Builds an account with the default games sign-in scopes; photo may be null, and most tests
     * pass null.
     */
    static GoogleSignInAccount account(String id, Uri photo)
    {
        return new GoogleSignInAccount(id, photo, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN.getScopeArray());
    }

    /** startApp, with the expansion-file gate that MainActivity starts first taken off the list. */
    static ActivityController<MainActivity> started()
    {
        ActivityController<MainActivity> app = startApp();
        // Drains the gate, so that answer() and the null check in callsWithoutASignedInPlayerFail
        // see only the activities PlayGamesManager starts.
        shadowOf(app.get()).getNextStartedActivity();
        return app;
    }

    /** The app started with Play services and an account on the device, which init signs in. */
    static ActivityController<MainActivity> signedIn(Uri photo)
    {
        installPlayServices();
        // Set before started() and init, because init signs in silently with the last signed-in
        // account.
        GoogleSignIn.setLastSignedInAccount(account("player", photo));
        ActivityController<MainActivity> app = started();
        PlayGamesManager.init("user", 0, new String[0]);
        // Drops the fireOnInitFinished and fireOnSignIn that init records, so each test's record
        // starts empty.
        NativeRecord.clear();
        return app;
    }

    private static String record()
    {
        // The list's toString joins its calls as "[a, b]", and tests compare that whole string, so
        // both order and count matter.
        return NativeRecord.calls().toString();
    }

    /** Runs the bridge activity the app started and answers the screen it opens. */
    private static void answer(String screen, int resultCode, Intent data)
    {
        // The app starts the bridge from the main activity; building the bridge from that intent
        // and running setup makes it start the screen for result.
        Intent intent = shadowOf(Platform.getMainActivity()).getNextStartedActivity();
        PlayGamesBridgeActivity bridge = Robolectric.buildActivity(PlayGamesBridgeActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(bridge).getNextStartedActivityForResult();
        // The action tells which screen the bridge opened, the sign-in screen or the achievements
        // screen.
        assertEquals(screen, started.intent.getAction());
        // The result must reach PlayGamesManager, where it shows up in the record, and must finish
        // the bridge.
        shadowOf(bridge).receiveResult(started.intent, resultCode, data);
        assertTrue(bridge.isFinishing());
    }

    @Test
    public void initSignsInSilentlyOnlyWithPlayServices()
    {
        GoogleSignIn.setLastSignedInAccount(account("player", null));
        started();
        // Without the Play services package, init only reports that it finished, even with an
        // account on the device.
        PlayGamesManager.init("user", 0, new String[0]);
        assertEquals("[fireOnInitFinished()]", record());

        installPlayServices();
        // The record was not cleared, so the string holds both inits, and only the second one
        // signs in.
        PlayGamesManager.init("user", 0, new String[0]);
        assertEquals("[fireOnInitFinished(), fireOnSignIn(user), fireOnInitFinished()]", record());
        assertTrue(PlayGamesManager.isSignedIn());
    }

    @Test
    public void signInAnswersThroughTheSignInScreen()
    {
        installPlayServices();
        started();
        // No device account is set, so init cannot sign in silently and signIn has to go through
        // the sign-in screen.
        PlayGamesManager.init("user", 0, new String[] { "Drive.SCOPE_APPFOLDER" });
        NativeRecord.clear();

        PlayGamesManager.signIn();
        // A cancelled screen gives fireOnSignInFailed and finishes the bridge, so the next signIn
        // can open a new screen.
        answer(GoogleSignIn.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);
        PlayGamesManager.signIn();
        // RESULT_OK with an account id in the extras gives fireOnSignIn.
        answer(GoogleSignIn.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "player"));

        assertEquals("[fireOnSignInFailed(user), fireOnSignIn(user)]", record());
        assertTrue(PlayGamesManager.isSignedIn());
    }

    @Test
    public void signOut()
    {
        signedIn(null);
        PlayGamesManager.signOut();
        assertEquals("[fireOnSignOut(user)]", record());
        assertFalse(PlayGamesManager.isSignedIn());
        // Signing out also clears GoogleSignIn's last account, not just the manager's flag.
        assertNull(GoogleSignIn.getLastSignedInAccount(Platform.getMainActivity()));
    }

    @Test
    public void updateAchievementUnlocksOrSetsClampedSteps()
    {
        // Defined before signedIn; the last argument is the step total that the updates below pass
        // as their third argument.
        AchievementsClient.define("first", "First", 1);
        AchievementsClient.define("ten", "Ten", 10);
        signedIn(null);
        PlayGamesManager.updateAchievement("first", 1, 1);
        // One step of one unlocks first; 12 steps of 10 are clamped to 10, so ten also reports 100
        // and unlocked.
        PlayGamesManager.updateAchievement("ten", 12, 10);
        PlayGamesManager.requestAchievements();
        // The answer gives id, percent and unlocked flag for each achievement, in the order they
        // were defined.
        assertEquals("[fireOnAchievementsReceived(user, [first, 100, true, ten, 100, true])]", record());
    }

    @Test
    public void requestAchievementsAnswersTruncatedPercentages()
    {
        AchievementsClient.define("first", "First", 1);
        AchievementsClient.define("three", "Three", 3);
        AchievementsClient.define("hundred", "Hundred", 100);
        signedIn(null);
        PlayGamesManager.updateAchievement("three", 2, 3);
        PlayGamesManager.updateAchievement("hundred", 53, 100);
        // Percentages are truncated: 2 of 3 steps is 66.67, which reports 66; 53 of 100 reports
        // 53; the untouched first reports 0, and none of them is unlocked.
        PlayGamesManager.requestAchievements();
        assertEquals("[fireOnAchievementsReceived(user, [first, 0, false, three, 66, false, hundred, 53, false])]", record());
    }

    @Test
    public void showAchievementsThroughTheBridge()
    {
        signedIn(null);
        PlayGamesManager.showAchievements();
        answer(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, Activity.RESULT_OK, null);
        PlayGamesManager.showAchievements();
        // Both RESULT_OK and result code 10001 record fireOnShowAchievementsFinished, but 10001 is
        // also followed by fireOnSignOut and leaves the player signed out.
        answer(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, 10001, null);

        assertEquals("[fireOnShowAchievementsFinished(user), fireOnShowAchievementsFinished(user), fireOnSignOut(user)]", record());
        assertFalse(PlayGamesManager.isSignedIn());
    }

    @Test
    public void requestAvatarSendsTheAccountPhotoAsPng() throws Exception
    {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try(FileOutputStream out = new FileOutputStream(photo))
        {
            // A real 3×2 PNG in the cache dir, so the account photo URI points at a readable
            // image.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<MainActivity> app = signedIn(null);
        // The account has a null photo, so this first request records fireOnAvatarFailed.
        PlayGamesManager.requestAvatar();
        // The player switches to an account with a photo while the app is in the background
        GoogleSignIn.setLastSignedInAccount(account("pictured", Uri.fromFile(photo)));
        // The resume picks up the new account, recorded as fireOnSignOut then fireOnSignIn, before
        // the second request.
        app.pause().resume();
        PlayGamesManager.requestAvatar();

        // The fourth call is the avatar; args[3] holds the encoded bytes after width 3 and height
        // 2, and the expected string takes its length from there.
        NativeRecord.Call avatar = NativeRecord.calls().get(3);
        assertEquals("[fireOnAvatarFailed(user), fireOnSignOut(user), fireOnSignIn(user), fireOnAvatarReceived(user, 3, 2, "
            + ((byte[]) avatar.args[3]).length + " bytes)]", record());
        // The first four bytes must begin the standard PNG signature, so the photo is sent
        // PNG-encoded.
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf((byte[]) avatar.args[3], 4));
    }

    @Test
    public void resumeNoticesASwitchOrSignOutMadeElsewhere()
    {
        ActivityController<MainActivity> app = signedIn(null);
        GoogleSignIn.setLastSignedInAccount(account("other", null));
        // At resume a different last account replaces the manager's account, recorded as
        // fireOnSignOut then fireOnSignIn.
        app.pause().resume();
        assertEquals("other", PlayGamesManager.getSignInAccount().getId());

        GoogleSignIn.setLastSignedInAccount(null);
        // A null last account at the next resume signs the player out.
        app.pause().resume();
        assertEquals("[fireOnSignOut(user), fireOnSignIn(user), fireOnSignOut(user)]", record());
        assertFalse(PlayGamesManager.isSignedIn());
    }

    @Test
    public void callsWithoutASignedInPlayerFail()
    {
        started();
        PlayGamesManager.init("user", 0, new String[0]);
        PlayGamesManager.signIn();
        // Without Play services, signIn and signOut fail at once instead of opening a screen.
        PlayGamesManager.signOut();

        // Play services are there, but the device's account lacks the Drive scope asked for
        installPlayServices();
        GoogleSignIn.setLastSignedInAccount(account("player", null));
        // The device account holds only games scopes, so an init that asks for the Drive scope
        // does not sign in; the calls after it fail, except signOut, which still reports
        // fireOnSignOut.
        PlayGamesManager.init("user", 0, new String[] { "Drive.SCOPE_APPFOLDER" });
        PlayGamesManager.requestAchievements();
        PlayGamesManager.requestAvatar();
        PlayGamesManager.showAchievements();
        PlayGamesManager.signOut();

        assertEquals("[fireOnInitFinished(), fireOnSignInFailed(user), fireOnSignOutFailed(user), fireOnInitFinished(), "
            + "fireOnAchievementsFailed(user), fireOnAvatarFailed(user), fireOnShowAchievementsFailed(user), fireOnSignOut(user)]", record());
        // None of the failing calls may have started a bridge.
        assertNull(shadowOf(Platform.getMainActivity()).getNextStartedActivity());
    }

    @Test
    public void aSecondSignInWhilePendingDoesNothing()
    {
        installPlayServices();
        started();
        PlayGamesManager.init("user", 0, new String[0]);
        NativeRecord.clear();
        PlayGamesManager.signIn();
        // The first screen is still unanswered, so this second call must start nothing and record
        // nothing.
        PlayGamesManager.signIn();

        ShadowActivity main = shadowOf(Platform.getMainActivity());
        assertNotNull(main.getNextStartedActivity());
        assertNull(main.getNextStartedActivity());
        assertEquals("[]", record());
    }
}
