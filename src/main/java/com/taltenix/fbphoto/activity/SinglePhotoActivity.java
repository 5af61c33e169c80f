package com.taltenix.fbphoto.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.data.Album;
import com.taltenix.fbphoto.data.LocalAlbum;
import com.taltenix.fbphoto.data.Photo;
import com.taltenix.fbphoto.dataagent.DataCenter;
import com.taltenix.fbphoto.imageview.SinglePhotoView;

import java.util.List;

/**
 * Full-screen viewer of the current album, starting at the "photoIndex" extra; a tap or an upward
 * fling closes it. For a downloaded album the menu deletes the shown photo's file.
 */
public class SinglePhotoActivity extends ActivityEx {

	private SinglePhotoView mSinglePhotoView;
	private List<Photo> mPhotoList;
	private boolean mIsLocalAlbum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The caller must set the current album before starting this screen. Otherwise it closes
		// with nothing shown.
		Object album = DataCenter.getInstance().getCurrentAlbum();
		if (album instanceof LocalAlbum) {
			mPhotoList = ((LocalAlbum) album).photoList;
			mIsLocalAlbum = true;
		} else if (album instanceof Album) {
			mPhotoList = ((Album) album).photoList;
		} else {
			// The return keeps the view from being built on a screen that is already finishing.
			finish();
			return;
		}

		mSinglePhotoView = new SinglePhotoView(this);
		setContentView(mSinglePhotoView);
		mSinglePhotoView.setFlippingUpListener(new SinglePhotoView.FlippingUpListener() {
			@Override
			public void onFlippingUp(int eventId, Photo photo, View view) {
				finish();
			}
		});
		// An out-of-range index leaves the view on whatever setPhotoList shows first.
		showPhoto(getIntent().getIntExtra("photoIndex", 0));
	}

	private void showPhoto(int index) {
		// The list is set again on every call; the deletion path relies on this.
		mSinglePhotoView.setPhotoList(mPhotoList);
		if (index >= 0 && index < mPhotoList.size()) {
			mSinglePhotoView.setPhoto(mPhotoList.get(index));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no menu, so delete can only be reached for a local album.
		if (!mIsLocalAlbum) {
			return false;
		}
		getMenuInflater().inflate(R.menu.single_photo_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.deletePhoto) {
			deleteSelectedPhoto();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void deleteSelectedPhoto() {
		int position = mSinglePhotoView.getSelectedItemPosition();
		// No selection (-1) or a position past the end does nothing.
		if (position < 0 || position >= mPhotoList.size()) {
			return;
		}
		if (!mPhotoList.get(position).deletePhoto()) {
			Toast.makeText(this, R.string.delete_photo_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(this, R.string.delete_photo_successfully, Toast.LENGTH_SHORT).show();
		// The album's own list is changed, so the album loses the photo as well.
		mPhotoList.remove(position);
		// Deleting the last photo closes the viewer.
		if (mPhotoList.isEmpty()) {
			finish();
		} else {
			// A new adapter makes the gallery report the selection again, so the photo that
			// takes the deleted one's place is decoded.
			showPhoto(Math.min(position, mPhotoList.size() - 1));
		}
	}
}
