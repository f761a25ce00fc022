/*
 * Wraps Google Play Games sign-in, achievements and avatar loading behind static methods, and
 * reports each outcome as a UserManager event tagged with the identifier given to init.
 * Interactive flows, explicit sign-in and the achievements screen, go through
 * PlayGamesBridgeActivity. The caller stores an ICallback under a numeric id and starts the
 * activity with the request code and id as extras. startActivity takes that activity, code and id
 * to launch the Google UI, and handleActivityResult takes the result, fires the stored callback
 * and finishes the activity. Shared static state holds the account, the current Player and the
 * clients built from that account, and init must run first to set options, popup gravity and the
 * resume hook.
 */
package com.hg.coreframework;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public final class PlayGamesManager
{
    /**
     * One-shot completion hook for a sign-in or achievements-UI flow; handleCallback invokes it
     * with the outcome, and init, signIn and showAchievements each supply one that turns the
     * outcome into UserManager events.
     */
    private interface ICallback
    {
        void handle(boolean success);
    }

    public static final String LOG_TAG = "PlayGamesManager";

    /**
     * Intent extra keys that carry the request code and the callback id into
     * PlayGamesBridgeActivity.
     */
    public static final String INTENT_EXTRA_REQUEST_CODE = "request.code";
    public static final String INTENT_EXTRA_CALLBACK_ID  = "callback.id";

    /**
     * Request codes used both as the intent extra and as the startActivityForResult code; the
     * switches in startActivity and handleActivityResult dispatch on them.
     */
    public static final int RC_GOOGLEPLAY_SIGNIN           = 5001;
    public static final int RC_GOOGLEPLAY_ACHIEVEMENTS_UI  = 5002;

    /**
     * Built in init only when Play Services is available, so it stays null otherwise;
     * signInInternal and signOut check for null before using it.
     */
    private static GoogleSignInOptions  signInOptions;
    /**
     * Gravity applied to Play Games popups in onConnected; init replaces 0 with top-centre.
     */
    private static int                  popupGravity;
    private static String               userIdentifier;
    /**
     * Set once in init from GoogleApiAvailability; false until init has run, so every public
     * request fails before init.
     */
    private static boolean              playServicesAvailable;
    /**
     * Set only by the interactive branch of signInInternal and cleared in the RC_GOOGLEPLAY_SIGNIN
     * handling; while true, signInInternal returns at once without invoking its callback.
     */
    private static boolean              signInRequestActive;
    /**
     * Together with player this decides isSignedIn; an account alone, set before the player has
     * loaded, does not count as signed in.
     */
    private static GoogleSignInAccount  signInAccount;
    private static Player               player;
    /**
     * Clients built by onConnected for signInAccount and nulled by onDisconnected; methods that
     * use them check isSignedIn first.
     */
    private static AchievementsClient   achievementsClient;
    private static PlayersClient        playersClient;
    /**
     * Last callback id handed out; starts at 0, so the first id is 1.
     */
    private static int                  callbackIndex;

    /**
     * Pending callbacks keyed by id; an entry is removed when handleCallback runs for it.
     */
    private static SparseArray<ICallback> callbackObjects = new SparseArray<>();
    // Keeps image load listeners referenced until they have been called
    private static ArrayList<Object>      listenerCache   = new ArrayList<>();

    /**
     * Only static members are used, so no instance is ever created.
     */
    private PlayGamesManager()
    {

    }

    /**
     * Pre-increments the counter before storing, so ids run 1, 2, 3 and are not reused while the
     * process lives. The entry stays registered until handleCallback is called with the returned
     * id.
     */
    private static int addCallback(ICallback callback)
    {
        int identifier = ++callbackIndex;

        callbackObjects.put(identifier, callback);

        return identifier;
    }

    /**
     * Only reads the flag cached by init and logs a warning when it is false; it does not query
     * Play Services again.
     */
    private static boolean checkPlayServicesApi()
    {
        if(!playServicesAvailable)
            Log.w(LOG_TAG, "PlayServices API not avilable!");

        return playServicesAvailable;
    }

    public static GoogleSignInAccount getSignInAccount()
    {
        return signInAccount;
    }

    /**
     * Completes a bridged flow: reads the result for requestCode, fires the callback registered
     * under callbackIdentifier and finishes the activity. On a sign-in that yields an account, the
     * finish and the callback wait for the player lookup, so they happen later on that task's
     * listener.
     */
    public static void handleActivityResult(
        final PlayGamesBridgeActivity activity, final int callbackIdentifier, int requestCode, int resultCode, Intent data
    ) {
        switch(requestCode)
        {
            case RC_GOOGLEPLAY_SIGNIN:
            {
                // Extracts the sign-in outcome from the result intent; the checks below treat a
                // null result, an unsuccessful status or a missing account as failure.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                if (result != null && result.isSuccess() == true)
                {
                    final GoogleSignInAccount account = result.getSignInAccount();
                    
                    if (account != null)
                    {
                        // Must run before playersClient is read, because it creates the client for
                        // this account; isSignedIn still reports false until the player is stored.
                        onConnected(account);

                        playersClient.getCurrentPlayer()
                                    .addOnSuccessListener(new OnSuccessListener<Player>() {
                                        @Override
                                        public void onSuccess(Player player){
                                            PlayGamesManager.player = player;

                                            // We can probably assume we are signed in
                                            signInRequestActive = false;

                                            // Fire callback
                                            handleCallback(callbackIdentifier, true);

                                            // Finish Activity
                                            activity.finish();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            Log.e(LOG_TAG, "PlayGamesManager::handleActivityResult", e);

                                            // Drops the account and clients that onConnected set,
                                            // so a failed player lookup leaves isSignedIn false.
                                            onDisconnected();
                                            signInRequestActive = false;

                                            // Handle callback
                                            handleCallback(callbackIdentifier, false);

                                            // Finish Activity
                                            activity.finish();
                                        }
                                    });

                        // Returns so the failure path below is skipped; the listeners above fire
                        // the callback and finish the activity once the lookup ends.
                        return;
                    }
                }

                // Reached when the result is null, unsuccessful or has no account; the null checks
                // let the log be built even without a result.
                Log.e(
                    LOG_TAG, "PlayGamesManager::handleActivityResult: signInFailed\n" +
                    "    Status Code: " + (result != null ? result.getStatus().getStatusCode() : null)    + "\n" +
                    "    Message:     " + (result != null ? result.getStatus().getStatusMessage() : null) + "\n"
                );

                // Clears the in-flight flag so a later signInInternal call is accepted again.
                signInRequestActive = false;
                onDisconnected();

                handleCallback(callbackIdentifier, false);

                // Finish Activity
                activity.finish();
            }
            break;

            // The callback reports success whatever resultCode is, so closing the achievements
            // screen always counts as finished.
            case RC_GOOGLEPLAY_ACHIEVEMENTS_UI:
            {
                // Fire callback
                handleCallback(callbackIdentifier, true);

                // Finish Activity
                activity.finish();

                // The code treats resultCode 10001 as a sign-out from inside the screen: it fires
                // the sign-out event and then clears the shared state.
                if(resultCode == 10001)
                {
                    Log.d(LOG_TAG, "PlayGamesManager::handleActivityResult: Player logged out in the achievements UI");

                    UserManager.fireOnSignOut(userIdentifier);

                    onDisconnected();
                }
            }
            break;

            default:
            {
                // Finish Activity
                activity.finish();
            }
            break;
        }
    }

    /**
     * Unknown ids are ignored. The entry is removed from callbackObjects once it has been handled.
     */
    private static void handleCallback(int callbackIdentifier, boolean success)
    {
        // Removes the entry before invoking it, so each id fires at most once; an unknown or
        // already used id gives null and nothing happens.
        ICallback callback = callbackObjects.get(callbackIdentifier);
        callbackObjects.remove(callbackIdentifier);

        if(callback != null)
            callback.handle(success);
    }

    /**
     * Must be called before any other method. It stores the identifier and popup gravity, checks
     * Play Services, builds sign-in options from the named scopes, registers onResume, and then
     * tries a silent sign-in whose outcome fires onSignIn and onInitFinished.
     */
    public static void init(String userIdentifier, int gravity, String[] scopes)
    {
        Log.d(
            LOG_TAG, "PlayGamesManager::init\n" +
            "    UserIdentifier: "  + userIdentifier + "\n" +
            "    Gravity: "         + gravity        + "\n"
        );

        // Remember user identifier for event dispatching
        PlayGamesManager.userIdentifier = userIdentifier;

        // Save gravity to show popups at the specified position.
        PlayGamesManager.popupGravity = gravity != 0 ? gravity : (Gravity.CENTER_HORIZONTAL | Gravity.TOP);

        // Check for google play services availability
        playServicesAvailable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(Platform.getMainActivity()) == ConnectionResult.SUCCESS);

        // When Play Services is missing no options are built, so signInOptions stays null and the
        // silent sign-in below fails at the availability check.
        if(playServicesAvailable)
        {
            // Creating SignInOptions
            final GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

            // Scopes arrive as strings and are matched literally; for example
            // {"Drive.SCOPE_APPFOLDER", "x"} adds the app-folder scope and logs a warning for "x".
            for(String scope : scopes)
            {
                switch(scope)
                {
                    case "Drive.SCOPE_APPFOLDER":
                    {
                        builder.requestScopes(Drive.SCOPE_APPFOLDER);
                    }
                    break;

                    default:
                    {
                        Log.w(LOG_TAG, "Unknown scope '" + scope + "'");
                    }
                    break;
                }
            }

            // The same options object is later used to check permissions in onResume and silent
            // sign-in, so every requested scope must be granted for a stored account to be
            // accepted.
            signInOptions = builder.build();
        }

        // Register for resume events
        Platform.registerOnResumeCallback(new IResumeCallback() {
            @Override
            public void handle() {
                // Keeps the signed-in state in step with changes made while the app was in the
                // background.
                onResume();
            }
        });

        // Check if player is already signed in
        signInInternal(true, new ICallback() {
            @Override
            public void handle(boolean success) {
                // A silent success fires onSignIn; a silent failure fires no sign-in event, only
                // the init-finished event below.
                if(success)
                    UserManager.fireOnSignIn(userIdentifier);

                // Fired after the silent attempt whatever its outcome.
                UserManager.fireOnInitFinished();
            }
        });
    }

    /**
     * True only after the Player has loaded as well, which is why the sign-in flows store the
     * player last.
     */
    public static boolean isSignedIn()
    {
        Log.d(LOG_TAG, "PlayGamesManager::isSignedIn");

        return signInAccount != null && player != null;
    }

    /**
     * Stores the account and rebuilds the achievements and players clients for it; callers then
     * load the Player through playersClient. Popups are pointed at the main activity's content
     * view with the saved gravity.
     */
    private static void onConnected(GoogleSignInAccount account)
    {
        // Save Account
        PlayGamesManager.signInAccount = account;

        // Create Clients
        achievementsClient = Games.getAchievementsClient(Platform.getMainActivity(), PlayGamesManager.signInAccount);
        playersClient      = Games.getPlayersClient(     Platform.getMainActivity(), PlayGamesManager.signInAccount);

        // Show popups at the choosen position
        GamesClient gamesClient = Games.getGamesClient(Platform.getMainActivity(), PlayGamesManager.signInAccount);

        // Uses the main activity's root content view as the anchor so popups draw over the app.
        gamesClient.setViewForPopups(Platform.getMainActivity().findViewById(android.R.id.content));
        gamesClient.setGravityForPopups(popupGravity);
    }

    /**
     * Clears every piece of per-account state, so isSignedIn becomes false; signInRequestActive
     * and signInOptions are left as they are.
     */
    private static void onDisconnected()
    {
        signInAccount      = null;
        player             = null;
        achievementsClient = null;
        playersClient      = null;
    }

    /**
     * Runs only while signed in. It re-reads the stored Google account: a missing account or one
     * lacking the configured scopes fires a sign-out, while a different account is reconnected and
     * reported as a sign-out followed by a sign-in.
     */
    private static void onResume()
    {
        Log.d(LOG_TAG, "PlayGamesManager::onResume");

        if(playServicesAvailable && isSignedIn())
        {
            GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(Platform.getMainActivity());

            // hasPermissions is checked against the same scopes that init requested, so revoking
            // any one of them is treated as signing out.
            if(lastAccount == null || GoogleSignIn.hasPermissions(lastAccount, signInOptions.getScopeArray()) == false)
            {
                Log.i(LOG_TAG, "PlayGamesManager::onResume: User has signed out while app was in background");

                UserManager.fireOnSignOut(userIdentifier);

                onDisconnected();
                return;
            }

            // A stored account that differs from the cached one means the user switched accounts
            // outside the app.
            if(lastAccount.equals(signInAccount) == false)
            {
                // Clearing the player first makes isSignedIn false while the new player is
                // loading, so requests made meanwhile fail instead of using the old player.
                player = null;

                onConnected(lastAccount);

                playersClient.getCurrentPlayer()
                                .addOnSuccessListener(new OnSuccessListener<Player>() {
                                    @Override
                                    public void onSuccess(Player player){
                                        PlayGamesManager.player = player;

                                        // Fire signOut and signIn events to inform that account has changed
                                        UserManager.fireOnSignOut(userIdentifier);
                                        // Sign-out then sign-in tells listeners the user changed,
                                        // in that order, after the new player has been stored.
                                        UserManager.fireOnSignIn( userIdentifier);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        Log.e(LOG_TAG, "PlayGamesManager::onResume", e);

                                        UserManager.fireOnSignOut(userIdentifier);

                                        onDisconnected();
                                    }
                                });
            }
        }
    }

    /**
     * Loads every achievement and reports it as a flat string array through
     * fireOnAchievementsReceived; every failure path fires fireOnAchievementsFailed instead.
     */
    public static void requestAchievements()
    {
        if(checkPlayServicesApi() == false)
        {
            UserManager.fireOnAchievementsFailed(userIdentifier);

            return;
        }

        if(isSignedIn() == false)
        {
            Log.e(LOG_TAG, "PlayGamesManager::requestAchievements: Not signed in");

            UserManager.fireOnAchievementsFailed(userIdentifier);

            return;
        }

        // Passing true asks for a fresh load instead of cached data.
        achievementsClient.load(true)
            .addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                @Override
                public void onSuccess(AnnotatedData<AchievementBuffer> result){
                    try
                    {
                        AchievementBuffer achievements = result.get();

                        if(achievements != null)
                        {
                            // ID, Progress, Unlocked
                            String[] achievementsArray = new String[achievements.getCount() * 3];

                            // Each achievement takes three consecutive slots, so the array length
                            // is three times the count.
                            for(int i = 0; i < achievements.getCount(); i++)
                            {
                                Achievement achievement = achievements.get(i);

                                StringBuilder achievementInfo = new StringBuilder();

                                achievementInfo.append("Achievement: \n");
                                achievementInfo.append("    ID:            ").append(achievement.getAchievementId()).append("\n");
                                achievementInfo.append("    Name:          ").append(achievement.getName()         ).append("\n");

                                if(achievement.getType() == Achievement.TYPE_INCREMENTAL)
                                {
                                    achievementInfo.append("    Current Steps: ").append(achievement.getCurrentSteps()).append("\n");
                                    achievementInfo.append("    Max Steps:     ").append(achievement.getTotalSteps()  ).append("\n");
                                }

                                achievementInfo.append("    Unlocked:      ").append(achievement.getState() == Achievement.STATE_UNLOCKED).append("\n");
                                achievementInfo.append("    Hidden:        ").append(achievement.getState() == Achievement.STATE_HIDDEN  ).append("\n");

                                Log.i(LOG_TAG, achievementInfo.toString());

                                String id       =                   achievement.getAchievementId();
                                // Incremental achievements report whole percent with integer
                                // division, e.g. 3 of 8 steps gives 300 / 8 = 37; standard ones
                                // report "100" when unlocked and "0" otherwise.
                                String progress = achievement.getType() == Achievement.TYPE_INCREMENTAL ?

                                    String.valueOf(achievement.getCurrentSteps() * 100 / achievement.getTotalSteps()):

                                    (achievement.getState() == Achievement.STATE_UNLOCKED ? "100" : "0");

                                // Stored as the strings "true" or "false" so the array holds only
                                // strings.
                                String unlocked = achievement.getState() == Achievement.STATE_UNLOCKED ? "true" : "false";

                                // Achievement i fills slots i*3 to i*3+2; with two achievements
                                // the second sits at indices 3, 4 and 5.
                                achievementsArray[i * 3    ] = id;
                                achievementsArray[i * 3 + 1] = progress;
                                achievementsArray[i * 3 + 2] = unlocked;
                            }

                            // The array holds copies of the data, so the buffer can go now.
                            achievements.release();

                            // Fired only after the buffer is released, with the copied string
                            // data.
                            UserManager.fireOnAchievementsReceived(userIdentifier, achievementsArray);
                        }
                        else
                        {
                            // A null buffer is reported as a failure, not as an empty list.
                            UserManager.fireOnAchievementsFailed(userIdentifier);
                        }
                    }
                    catch(Exception e)
                    {
                        // Any exception while reading the buffer, including one from the percent
                        // arithmetic, ends in the failure event.
                        Log.e(LOG_TAG, "PlayGamesManager::requestAchievements", e);

                        UserManager.fireOnAchievementsFailed(userIdentifier);
                    }
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(LOG_TAG, "PlayGamesManager::requestAchievements", e);

                    UserManager.fireOnAchievementsFailed(userIdentifier);
                }
            });
    }

    /**
     * Reloads the signed-in player by id, downloads its icon through ImageManager, and sends it as
     * PNG bytes with width and height; a missing player, a missing icon or any failure fires
     * fireOnAvatarFailed.
     */
    public static void requestAvatar()
    {

        if(checkPlayServicesApi() == false)
        {
            UserManager.fireOnAvatarFailed(userIdentifier);

            return;
        }

        if(isSignedIn() == false)
        {
            Log.e(LOG_TAG, "PlayGamesManager::requestAvatar: Not signed in");

            UserManager.fireOnAvatarFailed(userIdentifier);

            return;
        }

        // Get player
        playersClient.loadPlayer(player.getPlayerId())
            .addOnSuccessListener(new OnSuccessListener<AnnotatedData<Player>>() {
                @Override
                public void onSuccess(AnnotatedData<Player> result){
                    // This local player shadows the static field, so the icon comes from the
                    // freshly loaded data.
                    final Player player = result.get();

                    if(player != null)
                    {
                        if(player.hasIconImage())
                        {
                            ImageManager.OnImageLoadedListener onImageLoadedListener = new ImageManager.OnImageLoadedListener() {
                                @Override
                                public void onImageLoaded(Uri uri, Drawable drawable, boolean wasCached) {
                                    try
                                    {
                                        // If the drawable is not a BitmapDrawable the cast throws
                                        // and the catch below reports failure.
                                        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

                                        Bitmap bitmap = bitmapDrawable.getBitmap();

                                        // Get bitmap and write into buffer
                                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                                        // PNG is lossless, so the bytes carry the full bitmap; a
                                        // null bitmap or a failed compress is reported as failure.
                                        if(bitmap == null || bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream) == false)
                                        {
                                            UserManager.fireOnAvatarFailed(userIdentifier);

                                            return;
                                        }

                                        // Fire event
                                        UserManager.fireOnAvatarReceived(userIdentifier, bitmap.getWidth(), bitmap.getHeight(), outputStream.toByteArray());
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e(LOG_TAG, "PlayGamesManager::requestAvatar", e);

                                        UserManager.fireOnAvatarFailed(userIdentifier);
                                    }
                                    finally
                                    {
                                        // Runs on every path, including the early return, so the
                                        // cache holds only listeners whose load is still pending.
                                        listenerCache.remove(this);
                                    }
                                }
                            };

                            // Keep the listener referenced until it has been called
                            listenerCache.add(onImageLoadedListener);

                            // Load image and invoke response on callback
                            Uri uri = player.getIconImageUri();


                            // The listener is already in the cache before the load starts, so it
                            // stays referenced even if the callback arrives at once.
                            ImageManager.create(Platform.getMainActivity()).loadImage(
                                onImageLoadedListener, uri
                            );
                        } else
                        {
                            UserManager.fireOnAvatarFailed(userIdentifier);
                        }
                    } else
                    {
                        UserManager.fireOnAvatarFailed(userIdentifier);
                    }
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(LOG_TAG, "PlayGamesManager::requestAvatar", e);

                    UserManager.fireOnAvatarFailed(userIdentifier);
                }
            });
    }

    /**
     * Opens the Google achievements screen through the bridge activity; the registered callback
     * turns the bridged outcome into onShowAchievementsFinished or onShowAchievementsFailed.
     */
    public static void showAchievements()
    {
        if(checkPlayServicesApi() == false)
        {
            UserManager.fireOnShowAchievementsFailed(userIdentifier);

            return;
        }

        if(isSignedIn() == false)
        {
            Log.e(LOG_TAG, "PlayGamesManager::showAchievements: Not signed in");

            UserManager.fireOnShowAchievementsFailed(userIdentifier);

            return;
        }

        // Add callback
        int callbackIdentifier = addCallback(new ICallback()
        {
            @Override
            public void handle(boolean success)
            {
                if(success)
                    UserManager.fireOnShowAchievementsFinished(userIdentifier);
                else
                    UserManager.fireOnShowAchievementsFailed(userIdentifier);
            }
        });

        // Create intent for Activity
        Intent intent = new Intent(Platform.getMainActivity(), PlayGamesBridgeActivity.class);

        // Both extras must be set: the request code selects the branch in startActivity and
        // handleActivityResult, and the id selects the callback.
        intent.putExtra(INTENT_EXTRA_REQUEST_CODE, RC_GOOGLEPLAY_ACHIEVEMENTS_UI);
        intent.putExtra(INTENT_EXTRA_CALLBACK_ID,  callbackIdentifier);

        // Start activity
        Platform.getMainActivity().startActivity(intent);
    }

    /**
     * Interactive sign-in; unlike the silent attempt in init, a failure fires onSignInFailed.
     */
    public static void signIn()
    {
        Log.i(LOG_TAG, "PlayGamesManager::signIn");

        signInInternal(false, new ICallback() {
            @Override
            public void handle(boolean success) {
                if(success)
                    UserManager.fireOnSignIn(    userIdentifier);
                else
                    UserManager.fireOnSignInFailed(userIdentifier);
            }
        });
    }

    /**
     * Shared sign-in path. It returns early when a request is in flight, Play Services is missing,
     * the user is already signed in or no options exist, and each early exit but the first calls
     * the callback. Silent mode reuses a stored account or calls silentSignIn; interactive mode
     * goes through the bridge activity.
     */
    private static void signInInternal(boolean silent, final ICallback callback)
    {
        Log.d(
            LOG_TAG, "PlayGamesManager::signInInternal\n" +
            "    Silent: " + silent + "\n"
        );

        // This early return invokes no callback, so the caller gets no event for a rejected second
        // request.
        if(signInRequestActive)
        {
            Log.w(LOG_TAG, "Another request already running");

            return;
        }

        if(checkPlayServicesApi() == false)
        {
            callback.handle(false);

            return;
        }

        // An existing account plus player counts as success without touching the network.
        if(isSignedIn())
        {
            callback.handle(true);

            return;
        }

        // Check for valid signInOptions
        if(signInOptions == null)
        {
            Log.e(LOG_TAG, "SignInOptions not found!");

            // Just invoke callback with false
            callback.handle(false);

            return;
        }

        // Silent mode never shows UI: it first reuses a stored account that already holds every
        // scope, then falls back to silentSignIn.
        if(silent)
        {
            // Check if there's already an account
            GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(Platform.getMainActivity());

            // A stored account without all requested scopes is not reused and goes to silentSignIn
            // instead.
            if(lastAccount != null && GoogleSignIn.hasPermissions(lastAccount, signInOptions.getScopeArray()))
            {
                // Setup clients
                onConnected(lastAccount);

                // Get player
                playersClient.getCurrentPlayer()
                            .addOnSuccessListener(new OnSuccessListener<Player>() {
                                @Override
                                public void onSuccess(Player player) {
                                    PlayGamesManager.player = player;

                                    callback.handle(true);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // SIGN_IN_REQUIRED is the expected result when the user has
                                    // never signed in, so it is logged as info, not as an error.
                                    if(ApiException.class.isInstance(e) && ((ApiException) e).getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED)
                                    {
                                        Log.i(LOG_TAG, "Silent sign in failed. Explicit sign in required");
                                    }
                                    else
                                    {
                                        Log.e(LOG_TAG, "PlayGamesManager::signInInternal", new Exception(e));
                                    }

                                    // Failed to require player. Cleanup clients
                                    onDisconnected();

                                    // The clients created by onConnected above have already been
                                    // dropped by onDisconnected, so a failure leaves no
                                    // partial state.
                                    callback.handle(false);
                                }
                            });

                return;
            }

            // Perform silent sign in
            GoogleSignIn.getClient(Platform.getMainActivity(), signInOptions)
                       .silentSignIn()
                       .continueWithTask(new Continuation<GoogleSignInAccount, Task<Player>>() {
                           // Chains sign-in and player lookup into one task so a single pair of
                           // listeners handles both steps.
                           @Override
                           public Task<Player> then(Task<GoogleSignInAccount> task) throws Exception {
                               if(task.isSuccessful()) {
                                   GoogleSignInAccount account = task.getResult();

                                   // onConnected must run before playersClient is read, because it
                                   // creates the client for this account.
                                   if(account != null) {
                                       // Setup clients
                                       onConnected(account);

                                       // Get player
                                       return playersClient.getCurrentPlayer();
                                   }
                               }

                               // Rethrowing fails the chained task, so a failed sign-in or a null
                               // account reaches the failure listener below.
                               Exception e = task.getException();

                               // Covers a failed task without an exception attached, so the
                               // listener still receives a non-null exception.
                               throw e != null ? e : new RuntimeException("Unknown Error");
                           }
                       })
                       .addOnSuccessListener(new OnSuccessListener<Player>() {
                           @Override
                           public void onSuccess(Player player) {
                               PlayGamesManager.player = player;

                               callback.handle(true);
                           }
                       })
                       .addOnFailureListener(new OnFailureListener() {
                           @Override
                           public void onFailure(Exception e) {
                               // Same handling as the stored-account path: the expected
                               // SIGN_IN_REQUIRED is informational and anything else is logged as
                               // an error.
                               if(ApiException.class.isInstance(e) && ((ApiException) e).getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED)
                               {
                                   Log.i(LOG_TAG, "Silent sign in failed. Explicit sign in required");
                               }
                               else
                               {
                                   Log.e(LOG_TAG, "PlayGamesManager::signInInternal", new Exception(e));
                               }

                               // Silent sign in failed. Cleanup clients
                               onDisconnected();

                               callback.handle(false);
                           }
                       });
        } else
        {
            // Add callback
            int callbackIdentifier = addCallback(callback);

            // Create intent for Activity
            Intent intent = new Intent(Platform.getMainActivity(), PlayGamesBridgeActivity.class);

            // The callback id travels with the intent; handleActivityResult later resolves it and
            // clears the in-flight flag.
            intent.putExtra(INTENT_EXTRA_REQUEST_CODE, RC_GOOGLEPLAY_SIGNIN);
            intent.putExtra(INTENT_EXTRA_CALLBACK_ID,  callbackIdentifier);

            // Start activity
            Platform.getMainActivity().startActivity(intent);

            // Set after the activity has been started; it blocks further sign-in calls until
            // handleActivityResult clears it.
            signInRequestActive = true;
        }
    }

    /**
     * Signs the Google client out and clears the local state; not being signed in is reported as a
     * successful sign-out, while a missing Play Services or missing options reports failure.
     */
    public static void signOut()
    {
        Log.i(LOG_TAG, "PlayGamesManager::signOut");

        if(checkPlayServicesApi() == false)
        {
            UserManager.fireOnSignOutFailed(userIdentifier);

            return;
        }

        // Check if player is signed in
        if(isSignedIn() == false) {
            // Already signed out counts as success, so listeners still get onSignOut.
            UserManager.fireOnSignOut(userIdentifier);

            return;
        }

        // Check for valid signInOptions
        if(signInOptions == null)
        {
            Log.e(LOG_TAG, "SignInOptions not found!");

            UserManager.fireOnSignOutFailed(userIdentifier);

            return;
        }

        GoogleSignIn.getClient(Platform.getMainActivity(), signInOptions).signOut()
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // The event fires before onDisconnected, so listeners run while
                            // isSignedIn still returns true.
                            UserManager.fireOnSignOut(                userIdentifier);

                            onDisconnected();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.e(LOG_TAG, "PlayGamesManager::signOut", e);

                            UserManager.fireOnSignOutFailed(userIdentifier);
                        }
                    });
    }

    /**
     * Launches the Google UI for a bridged flow from the given activity, so its result comes back
     * to that activity under the same request code. An unknown request code launches nothing.
     */
    public static void startActivity(final PlayGamesBridgeActivity activity, final int requestCode, final int callbackIdentifier)
    {
        Log.d(
            LOG_TAG, "PlayGamesManager::startActivity\n" +
            "    Request Code: " + requestCode         + "\n" +
            "    Callback Id:  " + callbackIdentifier  + "\n"
        );

        switch(requestCode)
        {
            case RC_GOOGLEPLAY_SIGNIN:
            {
                // Uses the options built in init; a sign-in launched through signInInternal only
                // gets here after the null check there has passed.
                activity.startActivityForResult(
                    GoogleSignIn.getClient(activity, signInOptions).getSignInIntent(),
                    requestCode
                );
            }
            break;

            case RC_GOOGLEPLAY_ACHIEVEMENTS_UI:
            {
                // The achievements intent is produced asynchronously, so the launch happens in the
                // success listener.
                achievementsClient.getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            activity.startActivityForResult(intent, requestCode);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.e(LOG_TAG, "PlayGamesManager::startActivity", e);

                            // On failure no UI opens, so the activity is closed here and the
                            // callback is told the flow failed.
                            activity.finish();

                            // Just fire callback with false
                            handleCallback(callbackIdentifier, false);
                        }
                    });
            }
            break;
        }
    }

    /**
     * Reports achievement progress: with maxProgress of 1 the achievement is unlocked once
     * progress reaches 1, otherwise the step count is set, clamped to maxProgress. Failures are
     * only logged, with no UserManager event.
     */
    public static void updateAchievement(String achievementIdentifier, int progress, int maxProgress)
    {
        Log.d(
            LOG_TAG, "PlayGamesManager::updateAchievement\n" +
            "    ID: "       + achievementIdentifier        + "\n" +
            "    Steps: "    + progress                     + "\n" +
            "    Total: "    + maxProgress                  + "\n"
        );

        if(checkPlayServicesApi() == false)
            return;

        if(isSignedIn() == false)
        {
            Log.e(LOG_TAG, "PlayGamesManager::updateAchievement: Not signed in");

            return;
        }

        // Update
        if(maxProgress == 1)
        {
            // With a single-step achievement, progress 0 does nothing and any value of 1 or more
            // unlocks it.
            if(progress >= maxProgress)
            {
                Log.i(LOG_TAG, "Unlocking Achievement '" + achievementIdentifier + "'");

                // unlockImmediate returns a task, and the await below blocks the calling thread
                // until it ends.
                Task task = achievementsClient.unlockImmediate(achievementIdentifier);

                try
                {
                    // Both checked exceptions are only logged; the task state is then checked
                    // below.
                    Tasks.await(task);
                }
                catch (ExecutionException e)
                {
                    Log.e(LOG_TAG, "PlayGamesManager::updateAchievement: Failed unlocking", e);
                }
                catch (InterruptedException e)
                {
                    Log.e(LOG_TAG, "PlayGamesManager::updateAchievement: Failed unlocking", e);
                }

                // An unsuccessful task is logged with its cancelled flag so a cancellation can be
                // told apart from an error.
                if(task.isSuccessful() == false)
                {
                    Log.e(
                        LOG_TAG, "PlayGamesManager::updateAchievement: Failed unlocking\n" +
                        "    Cancelled: " + task.isCanceled() + "\n"
                    );
                }
            }
        } else
        {
            // Progress is clamped before logging and sending, e.g. progress 12 with maxProgress 10
            // sets 10 steps.
            Log.i(
                LOG_TAG, "Updating Progress for Achievement '" + achievementIdentifier + "': " +
                Math.min(progress, maxProgress) + "/" + maxProgress
            );

            achievementsClient.setSteps(achievementIdentifier, Math.min(progress, maxProgress));
        }
    }
}
