/*
 * Lists the device's photo folders so one can be picked as the upload source. The folders come
 * from MyImageManager.getPhotoFolder once, when the list view is first bound. A click on a
 * non-empty folder makes it DataCenter's current album and opens the upload-select screen through
 * AppUtil. While resumed, the activity listens for thumbnail decoding and refreshes the list after
 * each decoded thumbnail; pausing unregisters the listener and suspends the list.
 */
package com.taltenix.fbphoto.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.data.LocalAlbum;
import com.taltenix.fbphoto.dataagent.DataCenter;
import com.taltenix.fbphoto.imagecache.ThumbnailManager;
import com.taltenix.fbphoto.mediastore.MyImageManager;
import com.taltenix.fbphoto.util.AppUtil;
import com.taltenix.fbphoto.widget.LocalUploadAlbumListView;

import java.util.List;

public class LocalUploadAlbumSelectActivity extends ActivityEx implements ThumbnailManager.ThumbnailDecodingListener {

    private LocalUploadAlbumListView mLocalUploadAlbumListView;
    
    List<LocalAlbum> mLocalAlbumList;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.localalbum_select_list);
        
        showLocalUploadAlbumList();
        
        addAds();
   }
    
    private void showLocalUploadAlbumList() {
        // The null check makes the listener and folder list bind only once per activity instance.
        if (mLocalUploadAlbumListView == null) {
            mLocalUploadAlbumListView = (LocalUploadAlbumListView)findViewById(R.id.listLocalUploadAlbum);
            mLocalUploadAlbumListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    startPhotoUploadSelectActivity(position);
                }
            });
            
            mLocalAlbumList = MyImageManager.getPhotoFolder(null);
            mLocalUploadAlbumListView.setAlbumList(mLocalAlbumList);
        }
    }
    
    private void startPhotoUploadSelectActivity(int position) {
        // Clicks outside the list bounds, and folders that are null or hold no photos, are
        // ignored.
        if (position < 0 || position >= mLocalAlbumList.size())  return;
        
        LocalAlbum localAlbum = mLocalAlbumList.get(position);
        if (localAlbum == null || localAlbum.photoList.size() <= 0) return;
        
        // The current album is set before the upload-select screen starts, so that screen can read
        // it from DataCenter.
        DataCenter.getInstance().setCurrentAlbum(localAlbum);
        AppUtil.startPhotoUploadSelectActivity(this, 0L, false, "", localAlbum.name);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        
    }

    @Override
    protected void onPause() {
        
        // Unregistering here, paired with registering in onResume, limits decoding callbacks to
        // the time the screen is visible.
        ThumbnailManager.getManager().unregisterThumbnailDecodingListener(this);
        if (mLocalUploadAlbumListView != null)
            mLocalUploadAlbumListView.setSuspendStatus(true);

        super.onPause();
    }
    
    @Override
    protected void onResume() {
        ThumbnailManager.getManager().registerThumbnailDecodingListener(this);
        ThumbnailManager.getManager().clearThumbnailDecodingQueue(3);
        if (mLocalUploadAlbumListView != null) {
            mLocalUploadAlbumListView.setSuspendStatus(false);
            mLocalUploadAlbumListView.refresh();
        }
                
        super.onResume();
    }
    
    /**
     * Every decoded thumbnail triggers a refresh of the whole list, not just the affected row.
     */
    public boolean decodingDone(String urlPhoto) {
        if (mLocalUploadAlbumListView != null)
            mLocalUploadAlbumListView.refresh();
        return false;
    }
}
