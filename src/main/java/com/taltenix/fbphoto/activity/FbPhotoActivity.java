/*
 * Splash screen that routes either to the online viewer or to the browser for downloaded photos.
 * The online button opens MainUIActivity directly when FacebookSettings reports a valid session;
 * otherwise it starts FacebookLogin for a result. onActivityResult then opens the main UI on
 * RESULT_OK or shows a failure toast.
 */
package com.taltenix.fbphoto.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.data.FacebookSettings;

public class FbPhotoActivity extends ActivityEx {

    /**
     * Request code used to recognize the FacebookLogin result in onActivityResult.
     */
    private static final int FACEBOOK_LOGIN_REQUEST = 1;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                        
        setContentView(R.layout.splash_screen);
        
        Button buttonViewOnline = (Button)findViewById(R.id.buttonViewOnline);
        buttonViewOnline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (FacebookSettings.getInstance().isSessionValid()) { 
                    startMainUIActivity();
                }
                else
                    login();                
            }
        });

        Button buttonViewDownload = (Button)findViewById(R.id.buttonViewDownload);
        buttonViewDownload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(FbPhotoActivity.this, LocalUsersActivity.class);
                startActivity(intent);                
            }
        });

        // The returned validity flag is ignored here.
        FacebookSettings.getInstance().isSessionValid();
        
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (FACEBOOK_LOGIN_REQUEST == requestCode) {
            // Any result other than RESULT_OK shows the toast, including RESULT_CANCELED from back
            // navigation or a connection error.
            if (resultCode == RESULT_OK)
                startMainUIActivity();
            else {
                Toast toast = Toast.makeText(this,
                        getString(R.string.failed_to_login), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {  
        // Returning false keeps any options menu from being shown.
        return false;
    }
    
    /**
     * Opens FacebookLogin for a result.
     */
    private void login() {
        Intent intent = new Intent(this, FacebookLogin.class);
        startActivityForResult(intent, FACEBOOK_LOGIN_REQUEST);
    }
    
    private void startMainUIActivity() {
        Intent intent = new Intent(this, MainUIActivity.class);
        startActivity(intent);
    }
    
    /**
     * Lets the ActivityEx handler run first, then opens the main UI.
     */
    public void onComplete(Bundle values) {
        super.onComplete(values);
        startMainUIActivity();
    }

}
