/*
 * Shows the Facebook OAuth dialog in a WebView and returns the outcome to the caller as an
 * activity result. onCreate builds the dialog URL with the requested permissions and an fbconnect
 * redirect, styles a title bar, and loads the page, with a spinner shown while each page loads.
 * FbWebViewClient intercepts the redirect. A success URL without error fields saves the access
 * token in FacebookSettings and finishes with RESULT_OK. A page load error shows a dialog whose
 * button finishes with RESULT_CANCELED.
 */
package com.taltenix.fbphoto.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.data.FacebookSettings;
import com.taltenix.fbphoto.sdk.Util;

public class FacebookLogin extends Activity
{
 
    private static final String LOGIN = "oauth";
    private WebView mWebView;
    private ProgressDialog mSpinner;
    /**
     * Reference to this activity for use inside the inner and anonymous classes, where this would
     * mean the inner instance.
     */
    final Activity activity = this;
    
    /**
     * Opaque ARGB color for the title background; MARGIN and PADDING are pixel values combined in
     * setUpTitle.
     */
    final static int FB_BLUE = 0xFF6D84B4;
    final static int MARGIN = 4;
    final static int PADDING = 2;
    
 
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
 
        // Must run before setContentView, since window features cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
 
        String url = generateLoginURL();
 
        mSpinner = new ProgressDialog(this);
 
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
 
        setContentView(R.layout.photo_login_facebook);
 
        setUpTitle();
 
        mWebView=(WebView) findViewById(R.id.fb_login);
        mWebView.setWebViewClient(new FbWebViewClient());
 
        mWebView.getSettings().setJavaScriptEnabled(true);

        setProgressBarVisibility(true);
        
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports progress from 0 to 100, while the window progress bar spans 0 to
                // 10000, so for example 50 becomes 5000.
                activity.setProgress(progress * 100);
            }
        });
        
        mWebView.loadUrl(url);
 
        // Creating the instance here lets loginSucceded call CookieSyncManager.getInstance, which
        // fails if createInstance was never called.
        CookieSyncManager.createInstance(this);
    }
 
    private void setUpTitle()
    {
        Drawable icon = getResources().getDrawable(R.drawable.facebook);
        TextView title = (TextView) findViewById(R.id.textTitle);
        title.setText("Facebook");
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setBackgroundColor(FB_BLUE);
        // The left side gets 6 pixels and the other sides 4, so the text sits slightly further
        // from the icon edge.
        title.setPadding(MARGIN + PADDING, MARGIN, MARGIN, MARGIN);
        title.setCompoundDrawablePadding(MARGIN + PADDING);
        title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }
 
    // Builds the OAuth dialog URL with the requested permissions
    private String generateLoginURL()
    {
 
        Bundle parameters = new Bundle();
        // The permissions are joined into one comma-separated scope value such as
        // "user_photos,friends_photos,...".
        String[] permissions = new String[]{"user_photos","friends_photos","read_stream","publish_stream",
        		"user_videos","friends_videos","user_photo_video_tags","friends_photo_video_tags"};
        if (permissions.length > 0)
            parameters.putString("scope", TextUtils.join(",", permissions));
        
        parameters.putString("display", "touch");
        // This redirect target is the prefix that shouldOverrideUrlLoading watches for to detect a
        // finished login.
        parameters.putString("redirect_uri", "fbconnect://success");
        parameters.putString("type", "user_agent");
        parameters.putString("client_id", "YOUR_FACEBOOK_APP_ID");
 
        // Util.encodeUrl turns the bundle entries into the query string appended to the dialog
        // endpoint.
        return "https://m.facebook.com/dialog/" + LOGIN + "?"
                + Util.encodeUrl(parameters);
    }
 
    private class FbWebViewClient extends WebViewClient
    {
 
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean result = false;
            // Returning true keeps the WebView from loading the fbconnect URL; any other URL
            // returns false and loads normally.
            if (url.startsWith("fbconnect://success")) {
                Bundle values = Util.parseUrl(url);
 
                // Both error keys must be absent. A success redirect carrying an error is consumed
                // but leaves the activity open.
                if (values.getString("error") == null
                        && values.getString("error_type") == null) {
                    loginSucceded(values);
                }
                result = true;
            } 
            else if (url.startsWith("fbconnect://cancel")) {
                // A cancel redirect is consumed without finishing or setting a result.
                result = true;
            }
            return result;
        }
 
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            
            // The dialog is cancelable, so dismissing it without the button leaves the activity
            // open on the failed page.
            final Dialog dialog = new Dialog(activity);
            dialog.setContentView(R.layout.dialog_conn_error);
            dialog.setTitle("Facebook service unavailable"); 
            dialog.setCancelable(true);
            TextView messageText = (TextView) dialog.findViewById(R.id.TextMessage);
            messageText.setText("Service unavailable.\nCheck your internet settings and try again.");
            Button button = (Button) dialog.findViewById(R.id.BtnDialog);
            // if button is clicked, close the custom dialog
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                                        
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            });
 
            dialog.show();
            
        }
 
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            // The spinner is shown for every page start and dismissed on every page finish,
            // including pages reached by redirects.
            mSpinner.show();
        }
 
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            mSpinner.dismiss();
        }
 
    }
 
    public void loginSucceded(Bundle values)
    {
        // Syncing flushes the login cookies to storage before the activity closes.
        CookieSyncManager.getInstance().sync();
        // save token
        String authToken = values.getString("access_token");
        FacebookSettings.getInstance().setAuthToken(authToken);
        
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }
}
