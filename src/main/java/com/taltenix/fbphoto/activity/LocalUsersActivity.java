/*
 * Entry screen for browsing downloaded photos by local user. onCreate clears DataCenter's local
 * info, then binds LocalUsersListView. Clicking a row starts LocalAlbumListActivity with the row
 * position as "userIndex", and that screen uses it to index DataCenter's user list. Thumbnail
 * decoding callbacks refresh the list only between onResume and onPause.
 */
package com.taltenix.fbphoto.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.dataagent.DataCenter;
import com.taltenix.fbphoto.imagecache.ThumbnailManager;
import com.taltenix.fbphoto.widget.LocalUsersListView;

public class LocalUsersActivity extends ActivityEx implements ThumbnailManager.ThumbnailDecodingListener {

    private LocalUsersListView mLocalUsersListView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.localuser_list);

        // The clearing happens once per creation of this screen, not on each resume.
        DataCenter.getInstance().mLocalInfo.clearData();
        
        showLocalUsersList();
        
        addAds();
    }
    
    private void showLocalUsersList() {
        if (mLocalUsersListView == null) {
            // The null check binds the click listener only once.
            mLocalUsersListView = (LocalUsersListView)findViewById(R.id.listLocalUsers);
            mLocalUsersListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showAlbumListGallery(position);
                }
            });
        }
    }
    
    private void showAlbumListGallery(int index) {
        // Only negative positions are rejected here; the position is not checked against the size
        // of the user list.
        if (index < 0)  return;
        
        Intent intent = new Intent(this, LocalAlbumListActivity.class);
        intent.putExtra("userIndex", index);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        
    }

    @Override
    protected void onPause() {
        
        // The listener is registered in onResume and removed here, so decoding callbacks arrive
        // only while the screen is visible.
        ThumbnailManager.getManager().unregisterThumbnailDecodingListener(this);
        if (mLocalUsersListView != null)
            mLocalUsersListView.setSuspendStatus(true);

        super.onPause();
    }
    
    @Override
    protected void onResume() {
        ThumbnailManager.getManager().registerThumbnailDecodingListener(this);
        ThumbnailManager.getManager().clearThumbnailDecodingQueue(3);
        if (mLocalUsersListView != null) {
            mLocalUsersListView.setSuspendStatus(false);
            mLocalUsersListView.refresh();
        }
                
        super.onResume();
    }
    
    /**
     * Each decoded thumbnail triggers a refresh of the user list so that newly ready images
     * appear.
     */
    public boolean decodingDone(String urlPhoto) {
        if (mLocalUsersListView != null)
            mLocalUsersListView.refresh();
        return false;
    }
}
