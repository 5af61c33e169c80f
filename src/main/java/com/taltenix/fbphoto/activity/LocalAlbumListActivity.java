/*
 * Shows the albums of one stored local user, chosen by index, and opens a photo or video from
 * them. onCreate reads "userIndex" from the intent, looks the user up in DataCenter's local info,
 * and hands it to LocalAlbumListView, whose item clicks go to startPhotoViewActivity. Videos open
 * in an external viewer through ACTION_VIEW. Images set DataCenter's current album and start
 * SinglePhotoActivity at the photo's position. onResume fills the profile header and resumes list
 * refreshing, and onPause suspends it.
 */
package com.taltenix.fbphoto.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.data.LocalAlbum;
import com.taltenix.fbphoto.data.LocalUser;
import com.taltenix.fbphoto.data.Photo;
import com.taltenix.fbphoto.dataagent.DataCenter;
import com.taltenix.fbphoto.imagecache.ThumbnailManager;
import com.taltenix.fbphoto.util.AppUtil;
import com.taltenix.fbphoto.widget.LocalAlbumListView;
import com.taltenix.fbphoto.widget.WebImageView;

public class LocalAlbumListActivity extends ActivityEx {
    
    private int mUserIndex;
    private LocalUser mLocalUser;
    private LocalAlbumListView mLocalAlbumListView;
    private View headerView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The index stays 0 when the extra is missing or the intent has no extras at all.
            mUserIndex = bundle.getInt("userIndex", 0);
        }
                
        // List.get throws for an index outside the user list. For a null entry, finish only
        // schedules closing, so the rest of onCreate still runs, and onResume checks mLocalUser
        // before using it.
        mLocalUser = DataCenter.getInstance().mLocalInfo.userList.get(mUserIndex);
        if (mLocalUser == null) {
            finish();
        }

        setContentView(R.layout.localalbum_list);
        
        showAlbumList();
        
        addAds();
    }
    
    private void showAlbumList() {
        mLocalAlbumListView = (LocalAlbumListView)findViewById(R.id.listAlbums);
        mLocalAlbumListView.setLocalUser(mLocalUser);
        mLocalAlbumListView.setOnItemClickListenerEx(new LocalAlbumListView.OnItemClickListenerEx() {
            
            @Override
            public void onItemClick(LocalAlbum localAlbum, Photo photo) {
                startPhotoViewActivity(localAlbum, photo);
            }
        });
            
    }
    
    private void startPhotoViewActivity(LocalAlbum localAlbum, Photo photo) {
        if (localAlbum == null)  return;
        
        // indexOf returns -1 when the clicked photo is not in the album's list, and in that case
        // nothing is opened.
        int photoPosition = localAlbum.photoList.indexOf(photo);
        if (photoPosition == -1)  return;
        
        // The large photo URL decides whether the item is treated as a video and is also the URI
        // handed to the viewer.
        if (AppUtil.isVideo(photo.photoUrl_Large)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(photo.photoUrl_Large), "video/*");
            startActivity(intent);                  
        }
        else {
            Intent intent = new Intent(this, SinglePhotoActivity.class);
            
            // SinglePhotoActivity receives only an index, so the album it indexes into has to be
            // set in DataCenter before it starts.
            DataCenter.getInstance().setCurrentAlbum(localAlbum);
            intent.putExtra("photoIndex", photoPosition);
            startActivity(intent);
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        
    }
    
    @Override
    protected void onPause() {
        // The list is suspended while the screen is hidden and resumed with a refresh in onResume.
        if (mLocalAlbumListView != null)
            mLocalAlbumListView.setSuspendStatus(true);
        
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        ThumbnailManager.getManager().clearThumbnailDecodingQueue(3);
        if (mLocalUser != null) {
            // The header is refilled on every resume, not only once after creation.
            headerView = findViewById(R.id.linearLayoutUserProfile);
            TextView textName = (TextView)headerView.findViewById(R.id.textName);
            textName.setText(mLocalUser.name);
            WebImageView imageProfile = (WebImageView)headerView.findViewById(R.id.imageProfile);
            imageProfile.setImageUrl(mLocalUser.profilePicture);
        }
        if (mLocalAlbumListView != null) {
            mLocalAlbumListView.setSuspendStatus(false);
            mLocalAlbumListView.refresh();
        }
        
        super.onResume();
    }
    
}
