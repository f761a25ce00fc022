/*
 * Shows the more-games page. It sizes the WebView from the intent, loads either a remote URL or
 * the cached copy through the content provider, and hands the Play button's click to
 * MoregamesManager. Every input comes from intent extras.
 */
package com.hg.coreframework.moregames;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.hg.coreframework.R;

/** The moregames screen: the page in a WebView and a Play button that leaves it. */
public class MoregamesActivity extends Activity
{
/*******************************************************************************************************************/
@Override
protected void onCreate( Bundle savedInstanceState )
{
    super.onCreate( savedInstanceState );
    setContentView( R.layout.moregames );

    Intent intent = getIntent();
    WebView webView = findViewById( R.id.moregames_webview );

    // The manager passes the display size; the layout's weight still shrinks the view to leave room
    // for the button.
    ViewGroup.LayoutParams params = webView.getLayoutParams();
    // Each extra falls back to the layout's own value, so without the extras the size from the XML
    // is kept.
    params.width = intent.getIntExtra( MoregamesManager.INTENT_EXTRA_VIEW_WIDTH, params.width );
    params.height = intent.getIntExtra( MoregamesManager.INTENT_EXTRA_VIEW_HEIGHT, params.height );
    webView.setLayoutParams( params );

    // This flag chooses the source; when it is absent it defaults to false, which means the cache.
    if ( intent.getBooleanExtra( MoregamesManager.INTENT_EXTRA_LOAD_WITH_URL, false ) )
    {
        webView.loadUrl( intent.getStringExtra( MoregamesManager.INTENT_EXTRA_WEBVIEW_URL ) );
    }
    else
    {
        // The extra url is then the cache folder's path, which a WebView may not open: the cache is
        // read through the content provider instead.
        webView.loadUrl( "content://" + intent.getStringExtra( MoregamesManager.INTENT_EXTRA_AUTHORITY ) + "/index.html" );
    }

    // The lambda passes this activity, so the manager knows which screen the click came from.
    findViewById( R.id.moregames_play ).setOnClickListener( view -> MoregamesManager.fireOnPlayButtonClicked( this ) );
}

}
