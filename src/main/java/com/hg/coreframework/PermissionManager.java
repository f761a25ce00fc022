/*
 * Sends permission requests through an explanation dialog and then a separate activity.
 * requestPermissionsWithExplanation stores the request in static fields and shows the dialog. The
 * dialog's button starts PermissionActivity, which reads those fields, asks the system and passes
 * the converted answer to the stored callback. The static fields are the only link between the two
 * steps, so PermissionActivity must only start after a request was stored.
 */
package com.hg.coreframework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Runtime permissions. Callers may pass any request code (ExpansionFileBridgeActivity passes -1,
 * which Activity.requestPermissions refuses) and need not handle onRequestPermissionsResult: the
 * request runs in PermissionActivity, which hands the answer back with the caller's code.
 */
public final class PermissionManager
{
    // The one pending request; a new request replaces it.
    private static int                  requestCode;
    private static IPermissionCallback  callback;
    private static String[]             permissions;

    private PermissionManager()
    {

    }

    /**
     * Checks against the application context, so it works without any activity; it is true only
     * for PERMISSION_GRANTED.
     */
    public static boolean checkPermission(String permission)
    {
        return Platform.getApplication().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissionsWithExplanation(
        final Activity activity, int requestCode, IPermissionCallback callback, String[] permissions, int explanation
    ) {
        // These are stored before the dialog appears, because PermissionActivity reads them once
        // the button starts it.
        PermissionManager.requestCode = requestCode;
        PermissionManager.callback    = callback;
        PermissionManager.permissions = permissions;

        // Not cancelable: the caller waits for the answer, which only the system request gives.
        new AlertDialog.Builder(activity)
            .setMessage(explanation)
            .setCancelable(false)
            .setPositiveButton(R.string.permission_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Started from the caller's activity, so the system prompt appears over that
                    // activity.
                    activity.startActivity(new Intent(activity, PermissionActivity.class));
                }
            })
            .show();
    }

    /**
     * Invisible activity that asks the system with a valid request code of its own.
     */
    public static final class PermissionActivity extends Activity
    {
        /**
         * This fixed code is used only between this activity and the system; the caller's own code
         * comes back from the static field.
         */
        private static final int REQUEST_CODE = 1;

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // After a recreation the first request is still open; asking again would answer it
            // empty.
            if(savedInstanceState == null)
                requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int code, String[] asked, int[] grantResults)
        {
            // Converts each grant result to a boolean, keeping the order; an empty grantResults
            // gives an empty results array.
            boolean[] results = new boolean[grantResults.length];

            for(int i = 0; i < grantResults.length; i++)
                results[i] = grantResults[i] == PackageManager.PERMISSION_GRANTED;

            // finish only schedules the end of the activity, so the callback below still runs
            // inside this method.
            finish();

            // Passes the caller's stored code rather than REQUEST_CODE, together with the
            // permissions the system reports for this request.
            callback.handle(requestCode, asked, results);
        }
    }
}
