/*
 * Album list of a single user, found from the "userId" extra among the cached friends or taken as
 * the signed-in user. That user is recorded in DataCenter, and the header and list are built from
 * it. Tapping an album sets it as the current album and opens the full-screen viewer. Thumbnail
 * work is suspended while the screen is paused and resumed on return.
 */
package com.taltenix.fbphoto.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.data.Album;
import com.taltenix.fbphoto.data.Friend;
import com.taltenix.fbphoto.data.MyInfo;
import com.taltenix.fbphoto.dataagent.DataCenter;
import com.taltenix.fbphoto.imagecache.ThumbnailManager;
import com.taltenix.fbphoto.widget.AlbumListViewEx;
import com.taltenix.fbphoto.widget.WebImageView;

/**
 * Albums of the user named by the "userId" extra ("me" for the signed-in user).
 */
public class UserAlbumListActivity extends ActivityEx {

	private Friend mFriend;
	private AlbumListViewEx mAlbumListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String userId = getIntent().getStringExtra("userId");
		MyInfo myInfo = DataCenter.getInstance().mMyInfo;
		// MyInfo is stored in the Friend field, so the signed-in user is handled the same way as
		// any friend below.
		if ("me".equals(userId)) {
			mFriend = myInfo;
		} else {
			// The scan has no break, so if ids repeat, the last matching friend is used.
			for (Friend friend : myInfo.friendList) {
				if (friend.id.equals(userId))
					mFriend = friend;
			}
		}
		// An unknown id closes the screen before any layout is set, which leaves mAlbumListView
		// null.
		if (mFriend == null) {
			finish();
			return;
		}
		// The user is recorded before the layout is built, so it is already set when the
		// download-all screen is started from the header.
		DataCenter.getInstance().setCurrentUser(mFriend);

		setContentView(R.layout.album_list);

		View headerView = findViewById(R.id.linearLayoutUserProfile);
		TextView textName = (TextView) headerView.findViewById(R.id.textName);
		textName.setText(mFriend.name);
		WebImageView imageProfile = (WebImageView) headerView.findViewById(R.id.imageProfile);
		imageProfile.setDefaultImageResource(R.drawable.facebook_user);
		imageProfile.setImageUrl(mFriend.profilePicture);

		headerView.findViewById(R.id.buttonDownloadEx).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Download-all is started only once the user's own data has loaded.
				if (!mFriend.isDataReady())
					Toast.makeText(UserAlbumListActivity.this, R.string.friend_data_is_not_ready, Toast.LENGTH_SHORT).show();
				else
					startActivity(new Intent(UserAlbumListActivity.this, DownloadAllAlbumActivity.class));
			}
		});

		mAlbumListView = (AlbumListViewEx) findViewById(R.id.listAlbums);
		mAlbumListView.setAlbumList(mFriend.albumList, mFriend);
		mAlbumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list view was given mFriend.albumList, so a position indexes it directly.
				startPhotoViewActivity(mFriend.albumList.get(position));
			}
		});

		addAds();
	}

	/**
	 * An album that is still loading or holds no photos shows a toast; only a loaded album with
	 * photos opens the viewer at its first photo.
	 */
	private void startPhotoViewActivity(Album album) {
		if (!album.isDataReady()) {
			Toast.makeText(this, R.string.album_data_is_not_ready, Toast.LENGTH_SHORT).show();
		} else if (album.photoList.size() == 0) {
			Toast.makeText(this, R.string.no_photos_in_album, Toast.LENGTH_SHORT).show();
		} else {
			// SinglePhotoActivity reads the current album from DataCenter, so it must be set
			// before the viewer starts.
			DataCenter.getInstance().setCurrentAlbum(album);
			Intent intent = new Intent(this, SinglePhotoActivity.class);
			intent.putExtra("photoIndex", 0);
			startActivity(intent);
		}
	}

	@Override
	protected void onPause() {
		// onPause still runs after onCreate has finished early, when the list view was never
		// assigned.
		if (mAlbumListView != null)
			mAlbumListView.setSuspendStatus(true);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Pending thumbnail decoding is cleared through the manager before the list resumes and
		// refreshes.
		ThumbnailManager.getManager().clearThumbnailDecodingQueue(3);
		if (mAlbumListView != null) {
			mAlbumListView.setSuspendStatus(false);
			mAlbumListView.refresh();
		}
		super.onResume();
	}
}
