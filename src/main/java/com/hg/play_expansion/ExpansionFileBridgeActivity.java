/*
 * Keeps this screen open until the app's expansion files are present. checkFiles finishes at once
 * when every file is valid; otherwise it gets storage permission where needed and asks the
 * downloader helper to start ObbDownloaderService. A started download leaves a client stub in
 * downloaderClient, which onResume connects and onStop disconnects. On connection,
 * onServiceConnected builds serviceStub, and the pause and resume buttons send their commands
 * through it. Progress and state reports come back through onDownloadProgress and
 * onDownloadStateChanged, which set the status text and choose the visible buttons, and each path
 * that closes the screen goes through finishDownload.
 */
package com.hg.play_expansion;

import downloader.DownloadProgressInfo;
import downloader.DownloaderClientStub;
import downloader.DownloaderHelper;
import downloader.DownloaderServiceMarshaller;
import downloader.IDownloaderClientListener;
import downloader.IDownloaderService;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hg.coreframework.ExpansionFileManager;
import com.hg.coreframework.IPermissionCallback;
import com.hg.coreframework.NotificationActivity;
import com.hg.coreframework.PermissionManager;
import com.hg.coreframework.R;

import java.util.Locale;

public final class ExpansionFileBridgeActivity extends Activity implements IDownloaderClientListener
{
    public static final int INITIAL_STATE   = 0;
    
    /**
     * User interface controls.
     */
    private TextView      statusText;
    private ProgressBar   progressBar;
    /**
     * Confirmation dialog shown by the resume button after a warning state. It is kept here so
     * states 3 and 4 can dismiss it, and it is set back to null whenever it is closed.
     */
    private Dialog        confirmDialog;
    private Button        pauseButton;
    private Button        resumeButton;
    private Button        deleteButton;
    private Button        settingsButton;
    /**
     * Set by states 8, 9 and 12. While it is true, the resume button asks for confirmation before
     * resuming, and the positive answer clears it.
     */
    private boolean       warningShown = false;
    
    /**
     * Downloader implementation.
     */
    private IDownloaderService  serviceStub;
    /**
     * Null until startDownload finds that a download is needed. The delete button replaces it, and
     * onResume and onStop act on it only when it is non-null.
     */
    private DownloaderClientStub    downloaderClient;
    
    
    /**
     * Chooses between finishing, starting the download and asking for permission. On API level 33
     * and above the storage permissions are not checked. Below that, read and write must both be
     * granted already; for example, on API 30 with only read granted, the explanation and request
     * are shown first.
     */
    private void
    checkFiles (  )
    {
        if ( ExpansionFileManager.areAllFilesValid (  ) ) {
            finishDownload ();
        } else {
            if ( Build.VERSION.SDK_INT >= 33 || ( PermissionManager.checkPermission ( Manifest.permission.READ_EXTERNAL_STORAGE ) && PermissionManager.checkPermission ( Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) ) {
                startDownload ();
            } else {
                PermissionManager.requestPermissionsWithExplanation ( this, -1, new IPermissionCallback (  ) {
                    public void handle ( int requestCode, String[] permissions, boolean[] results ) {
                        // Only the first result, for READ_EXTERNAL_STORAGE, decides. An empty
                        // result array or a refusal moves the screen to state 20, which shows the
                        // settings button.
                        if ( results.length != 0 && results[0] )
                            startDownload ();
                        else
                            onDownloadStateChanged ( 20 );
                    }
                }, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, R.string.permission_explanation );
            }
        }
    }
    
    /**
     * Common exit of the screen. It is reached when all files are valid, when no download is
     * required, or one second after a completed download whose files verify.
     */
    private void
    finishDownload ( )
    { 
        Log.d ( "ExpansionFileManager", "ExpansionFileBridgeActivity::onDownloadCompleted" );
        ExpansionFileManager.checkReadPermissions ();
        finish (  );
    }
    
    private void
    startDownload (  )
    {
        // Intent passed to the service starter below; it opens NotificationActivity in a new task
        // and clears any copy above it.
        Intent      notifierIntent = new Intent ( this, NotificationActivity.class );
        notifierIntent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
        
        // FLAG_IMMUTABLE is required for PendingIntents from API level 31 on. FLAG_UPDATE_CURRENT
        // makes a repeated call reuse the existing PendingIntent with this intent's extras.
        PendingIntent       pendingIntent = PendingIntent.getActivity ( this, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
       
        try {
            // Launch the downloader if an expansion file is actually required.
            if ( 0 == DownloaderHelper.startDownloadServiceIfRequired ( this, pendingIntent, ObbDownloaderService.class ) ) {
                // No download is required.
                finishDownload ();
            } else {
                // The stub is created but not connected here; onResume, or the delete button of a
                // resumed screen, connects it, and onStop disconnects it.
                downloaderClient = DownloaderHelper.createDownloaderClientStub ( this, ObbDownloaderService.class );
                
                // Until the client connects and reports a state, the screen shows the
                // download-required text with only the delete button.
                statusText.setText ( getResources (  ).getString ( R.string.downloading_required ) );
                progressBar.setVisibility ( View.GONE );
                pauseButton.setVisibility ( View.GONE );
                resumeButton.setVisibility ( View.GONE );
                deleteButton.setVisibility ( View.VISIBLE );
            }
        } catch ( PackageManager.NameNotFoundException e ) {
            // When the package name is not found, the screen stays in an error state. Its delete
            // button can retry through checkFiles.
            e.printStackTrace (  );
            statusText.setText ( getResources (  ).getString ( R.string.download_error ) );
            progressBar.setVisibility ( View.GONE );
            pauseButton.setVisibility ( View.GONE );
            resumeButton.setVisibility ( View.GONE );
            deleteButton.setVisibility ( View.VISIBLE );
        }
    }
    
    @Override
    public void
    onDownloadProgress ( final DownloadProgressInfo progress )
    {
        // Bytes are divided by 1024 twice and printed with one decimal in the US locale, so the
        // separator is always a dot. For example, 1572864 of 104857600 bytes gives 1.5 and 100.0,
        // shown as the downloading text followed by (1.5 MB / 100.0 MB).
        String progressStr = String.format ( Locale.US, "%.1f", progress.mOverallProgress / 1024.0f / 1024.0f );
        String totalStr    = String.format ( Locale.US, "%.1f", progress.mOverallTotal / 1024.0f / 1024.0f );
        String statusStr   = new StringBuilder ( getResources (  ).getString ( R.string.downloading ) ).append ( " (" ).append ( progressStr ).append ( " MB / " ).append (  totalStr ).append ( " MB)" ).toString (  );
        
        Log.d ( "ExpansionFileManager", "ExpansionFileBridgeActivity::onDownloadProgres" );
        Log.d ( "ExpansionFileManager", statusStr );
        
        statusText.setText ( statusStr );
    }
    
    
    @Override
    public void
    onServiceConnected ( final Messenger m )
    {
        Log.d ( "ExpansionFileManager", "ExpansionFileBridgeActivity::onServiceConnected" );
        
        // Wraps the service's messenger so commands can be sent to it, then registers this
        // client's own messenger so the service can report progress and state back to this
        // activity.
        serviceStub = DownloaderServiceMarshaller.create ( m );
        serviceStub.setClientMessenger ( downloaderClient.getMessenger (  ) );
    }

    
    @Override
    public void
    onDownloadStateChanged ( final int newState )
    {   
        Log.d ( "ExpansionFileManager", "ExpansionFileBridgeActivity::onDownloadStateChanged\nNew State: " + newState + "\n" );
        
        Resources   res = getResources (  );
        String      stateText;
        // Maps a downloader state number to a status text and one set of button visibilities.
        // Every flag starts false, so each case turns on only what it needs, and the block after
        // the switch applies all five together.
        boolean     showProgressBar = false;
        boolean     showPauseButton = false;
        boolean     showResumeButton = false;
        boolean     showDeleteButton = false;
        boolean     showSettingsButton = false;
        
        switch ( newState ) {
        // Case 4 is the only state that makes the pause button visible. Cases 3 and 4 close any
        // pending confirmation dialog, since the download has moved past the state that asked for
        // it.
        case 4:
            stateText = res.getString ( R.string.downloading );
            showProgressBar = true;
            
            // Dismiss the confirmation dialog.
            if ( null != confirmDialog ) {
                confirmDialog.dismiss (  );
                confirmDialog = null;
            }
            
            showPauseButton = true;
            break;
            
        case 3:
            stateText = res.getString ( R.string.connecting );
            showProgressBar = true;
            
            // Dismiss the confirmation dialog.
            if ( null != confirmDialog ) {
                confirmDialog.dismiss (  );
                confirmDialog = null;
            }
            break;
            
        case 2:
            stateText = res.getString ( R.string.fetching_info );
            showProgressBar = true;
            break;
            
        case 8:
        // States 8, 9 and 12 set warningShown, so the next resume tap asks for confirmation first.
        case 9:
            showResumeButton = true;
            warningShown = true;
            stateText = res.getString ( R.string.pending_wifi );
            break;
            
        case 12:
            stateText = res.getString ( R.string.waiting_wifi_confirm );
            warningShown = true;
            showResumeButton = true;
            break;
            
        case 10:
            stateText = res.getString ( R.string.paused_roaming );
            showResumeButton = true;
            break;
            
        // The failure states 18, 19, 17 and 16 show only the delete button, which clears the files
        // and runs checkFiles again.
        case 18:
            stateText = res.getString ( R.string.failed_storage );
            showDeleteButton = true;
            break;
            
        case 6:
            stateText = res.getString ( R.string.paused_network );
            showResumeButton = true;
            break;
            
        case 13:
            stateText = res.getString ( R.string.paused_queued );
            showResumeButton = true;
            break;
            
        case 7:
            stateText = res.getString ( R.string.paused_by_user );
            showResumeButton = true;
            break;
            
        case 15:
            stateText = res.getString ( R.string.paused_retry );
            showResumeButton = true;
            break;
            
        case 11:
            stateText = res.getString ( R.string.waiting_network );
            showResumeButton = true;
            break; 
            
        case 19:                        
            stateText = res.getString ( R.string.download_error );
            showDeleteButton = true;
            break;
            
        case 17:
            stateText = res.getString ( R.string.failed_space );
            showDeleteButton = true;
            break;
            
        case 16:
            stateText = res.getString ( R.string.failed_network );
            showDeleteButton = true;
            break;
            
        case 5:
            // A completed download ends the screen only if the files verify. Otherwise the case
            // falls through to the download-required text with the delete button, and the screen
            // stays open.
            if ( ExpansionFileManager.areAllFilesValid (  ) ) {
                stateText = res.getString ( R.string.download_complete );
                
                // Finish after a short delay.
                new Handler (  ).postDelayed ( new Runnable (  )
                {
                    public void run (  )
                    { 
                        finishDownload ( );
                    }
                }, 1000L );
                break;
            }
            stateText = res.getString ( R.string.downloading_required );
            showDeleteButton = true;
            break;    
            
        case 1:
            stateText = res.getString ( R.string.idle );
            showProgressBar = true;
            break;
            
        case 14:
            stateText = res.getString ( R.string.verifying );
            showResumeButton = true;
            break;
            
        case 20:
            // Reached from the permission callback in checkFiles when storage access is refused.
            // The settings button lets the user grant it on the app's settings page.
            stateText = res.getString ( R.string.permission_required );
            showDeleteButton = true;
            showSettingsButton = true;
            break;
            
        default:
            // Any state number not listed above lands here and keeps the progress bar visible.
            stateText = res.getString ( R.string.unknown_state );
            showProgressBar = true;
        break;
        }
        
        // All five controls are updated on every call, so a control stays visible only while the
        // current state asks for it.
        progressBar.setVisibility ( showProgressBar ? View.VISIBLE : View.GONE );
        pauseButton.setVisibility ( showPauseButton ? View.VISIBLE : View.GONE );
        resumeButton.setVisibility ( showResumeButton ? View.VISIBLE : View.GONE );
        deleteButton.setVisibility ( showDeleteButton ? View.VISIBLE : View.GONE );
        settingsButton.setVisibility ( showSettingsButton ? View.VISIBLE : View.GONE );
        statusText.setText ( stateText );
    }
    
    @Override
    public void
    onBackPressed (  )
    {
        // super is not called, so the back key does not close this screen.
        Log.d ( "ExpansionFileManager", "ExpansionFileBridgeActivity::onBackPressed" );
        
        // Disable back functionality here.
    }
    
    @Override
    protected void
    onCreate ( Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );
        
        Log.d ( "ExpansionFileManager", "ExpansionFileBridgeActivity::onCreate" );
        
        setContentView ( R.layout.main );
        
        final Activity      activity = this;
        
        statusText = findViewById ( R.id.status );
        progressBar = findViewById ( R.id.progress );
        
        pauseButton = findViewById ( R.id.pause );
        pauseButton.setOnClickListener ( new View.OnClickListener (  )
        {
            public void
            onClick ( View view )
            {
                // Relies on serviceStub having been set by onServiceConnected. In this code, only
                // state 4 makes this button visible.
                serviceStub.pauseDownload (  );
            }
        } );
        
        resumeButton = findViewById ( R.id.resume );
        resumeButton.setOnClickListener ( new View.OnClickListener (  )
        {
            public void
            onClick ( View view )
            {
                // After a warning state, resuming needs the user's confirmation. Without a
                // warning, the tap resumes directly through serviceStub.
                if ( warningShown ) {
                    AlertDialog.Builder      dialogBuilder = new AlertDialog.Builder ( activity );
                    
                    // Positive button: set the download flags and resume.
                    dialogBuilder.setPositiveButton ( R.string.delete_yes, new DialogInterface.OnClickListener (  )
                    {
                        public void
                        onClick ( DialogInterface dialog, int which )
                        {
                            warningShown = false;
                            // The download flags are set before resuming, so the resumed download
                            // uses them.
                            serviceStub.setDownloadFlags ( 1 );
                            serviceStub.resumeDownload (  );
                            
                            dialog.dismiss (  );
                            confirmDialog = null;
                        }
                    } );
                    
                    // Negative button: just close the dialog.
                    dialogBuilder.setNegativeButton ( R.string.delete_no, new DialogInterface.OnClickListener (  )
                    {
                        public void
                        onClick ( DialogInterface dialog, int which )
                        {
                            dialog.dismiss (  );
                            confirmDialog = null;
                        }
                    } );
                    
                    dialogBuilder.setTitle ( R.string.delete_title );
                    dialogBuilder.setMessage ( R.string.delete_message );
                    
                    confirmDialog = dialogBuilder.create (  );
                    confirmDialog.show (  );
                } else {
                    serviceStub.resumeDownload (  );
                }
            }
        } );
        
        deleteButton = findViewById ( R.id.delete );
        deleteButton.setOnClickListener ( new View.OnClickListener (  )
        {
            public void
            onClick ( View view )
            {
                // Deletes the current files and drops the old client before checkFiles, so a new
                // download, if needed, starts with a fresh client stub.
                ExpansionFileManager.deleteExistingFiles (  );
                
                if ( null != downloaderClient ) {
                    downloaderClient.disconnect ( activity );
                    downloaderClient = null;
                }
                
                checkFiles (  );
                
                // The tap comes while resumed, so onResume will not connect a new client.
                if ( null != downloaderClient )
                    downloaderClient.connect ( activity );
            }
        } );
        
        settingsButton = findViewById ( R.id.settings );
        settingsButton.setOnClickListener ( new View.OnClickListener (  )
        {
            public void
            onClick ( View view )
            {
                Intent      appSettingsIntent = new Intent (  );
                appSettingsIntent.setAction ( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
                // Opens this app's details page in system settings, where a refused storage
                // permission can be granted.
                appSettingsIntent.setData ( Uri.fromParts ( "package", activity.getPackageName (), null ) );
                activity.startActivity ( appSettingsIntent );
            }
        } );
        
        // Runs last so that every view and listener above exists before checkFiles or
        // startDownload uses them.
        checkFiles (  );
    }
    
    @Override
    public void
    onDestroy (  )
    {
        Log.d ( "ExpansionFileManager", "ExpansionFileBridgeActivity::onDestroy" );
        
        super.onDestroy (  );
    }
    
    
    @Override
    public void
    onResume ( )
    {
        Log.d ( "ExpansionFileManager", "ExpansionFileBridgeActivity::onResume" );
        
        // Connecting here and disconnecting in onStop keeps the client bound only while the screen
        // is in use. onServiceConnected follows a successful connect.
        if ( null != downloaderClient )
            downloaderClient.connect ( this );
        
        super.onResume (  );
    }

 
    @Override
    public void
    onStop (  )
    {
        Log.d ( "ExpansionFileManager", "ExpansionFileBridgeActivity::onStop" );
        
        if ( null != downloaderClient )
            downloaderClient.disconnect ( this );
        
        super.onStop (  );
    }

}
