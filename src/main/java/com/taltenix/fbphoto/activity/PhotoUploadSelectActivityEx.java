/*
 * Picker for the photos or videos to upload: the list comes from the current local album or from a
 * media-store query, and selection is kept as the isSelected flag on each Photo. Taps open the
 * large view, whose events set or clear that flag, after which the grid and the count are
 * refreshed. Upload gathers the flagged items, asks for an album name and description, creates an
 * album on a worker thread when none was given, then queues one transfer per item on the UI thread
 * and closes.
 */
package com.taltenix.fbphoto.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.data.FacebookSettings;
import com.taltenix.fbphoto.data.LocalAlbum;
import com.taltenix.fbphoto.data.Photo;
import com.taltenix.fbphoto.dataagent.DataCenter;
import com.taltenix.fbphoto.imageview.LargePhotoView;
import com.taltenix.fbphoto.mediastore.MyImageManager;
import com.taltenix.fbphoto.transfer.TransferFileManager;
import com.taltenix.fbphoto.transfer.TransferUtil;
import com.taltenix.fbphoto.util.FacebookUtil;
import com.taltenix.fbphoto.util.MyAnimationUtil;
import com.taltenix.fbphoto.widget.PhotoGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Upload picker: photos or videos are chosen in a grid through the large view, then queued for
 * upload into the album named in the upload settings dialog.
 */
public class PhotoUploadSelectActivityEx extends ActivityEx {

	private List<Photo> mPhotoList;
	private boolean mIsVideo;
	private String mAlbumId;
	private String mAlbumName;
	private TextView mTextSelected;
	private PhotoGridView mGridView;
	private LargePhotoView mLargeView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A value of 0 (the default) lets a local current album supply the list; otherwise the
		// media store is asked for up to 500 items newer than this time.
		long timeLaterThan = intent.getLongExtra("timeLaterThan", 0);
		mIsVideo = intent.getBooleanExtra("isVideo", false);
		mAlbumId = intent.getStringExtra("albumId");
		// An empty id is what upload later takes as the cue to create a new photo album.
		if (mAlbumId == null) {
			mAlbumId = "";
		}
		mAlbumName = intent.getStringExtra("albumName");

		Object currentAlbum = DataCenter.getInstance().getCurrentAlbum();
		// Videos always come from the media store, whatever the current album is.
		if (mIsVideo) {
			mPhotoList = MyImageManager.getVideoList(null, timeLaterThan, 500);
		} else if (timeLaterThan == 0 && currentAlbum instanceof LocalAlbum) {
			// The album's own list is used, not a copy, so the isSelected flags set here are kept
			// on that album's Photo objects.
			mPhotoList = ((LocalAlbum) currentAlbum).photoList;
		} else {
			mPhotoList = MyImageManager.getPhotoList(null, timeLaterThan, 500);
		}

		setContentView(R.layout.photo_upload_select_gallery);
		((TextView) findViewById(R.id.textSubTitle1)).setText(mAlbumName);
		mTextSelected = (TextView) findViewById(R.id.textSubTitle2);

		mLargeView = (LargePhotoView) findViewById(R.id.largeView);
		mLargeView.setVisibility(View.GONE);
		mLargeView.setFlippingUpListener(new LargePhotoView.EventListener() {
			@Override
			public void onEvent(int eventId, Photo photo, View view) {
				// Any event other than EVENT_REMOVE marks the photo as selected; EVENT_REMOVE
				// clears the mark.
				photo.isSelected = (eventId != LargePhotoView.EVENT_REMOVE);
				updateSelectedCount();
				if (eventId == LargePhotoView.EVENT_FLIPPINGUP) {
					// A hidden view still draws while it animates, so the large view flies away
					// after it is hidden.
					mLargeView.startAnimation(MyAnimationUtil.buildFlyAnimationFromTo(
							PhotoUploadSelectActivityEx.this, mLargeView, mLargeView, mTextSelected));
				}
				// The grid is refreshed after the view is hidden, so its selection marks follow
				// the flag changed above.
				mLargeView.setVisibility(View.GONE);
				mGridView.refresh();
			}
		});

		mGridView = (PhotoGridView) findViewById(R.id.gridViewPhoto);
		mGridView.setPhotoList(mPhotoList);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid was given this same list, so a grid position indexes it directly.
				mLargeView.setPhoto(mPhotoList.get(position));
				mLargeView.setVisibility(View.VISIBLE);
			}
		});

		findViewById(R.id.buttonUpload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUploadSetting();
			}
		});

		updateSelectedCount();
		addAds();
	}

	/**
	 * Built fresh by scanning the whole list on each call, so the result always matches the
	 * current flags.
	 */
	private List<Photo> getSelectedPhotos() {
		List<Photo> selected = new ArrayList<Photo>();
		for (Photo photo : mPhotoList) {
			if (photo.isSelected) {
				selected.add(photo);
			}
		}
		return selected;
	}

	private void updateSelectedCount() {
		// The text is the count followed by the word, as in "3 selected".
		mTextSelected.setText(getSelectedPhotos().size() + " " + getString(R.string.selected));
	}

	private void showUploadSetting() {
		// The selection is captured when the dialog opens; this captured list is what upload
		// receives.
		final List<Photo> selected = getSelectedPhotos();
		if (selected.isEmpty()) {
			Toast.makeText(this, R.string.please_select_photo, Toast.LENGTH_SHORT).show();
			return;
		}

		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.upload);
		dialog.setContentView(R.layout.upload_setting);
		final EditText editAlbumName = (EditText) dialog.findViewById(R.id.editAlbumName);
		final EditText editDesc = (EditText) dialog.findViewById(R.id.editTextDesc);
		editAlbumName.setText(mAlbumName);
		dialog.findViewById(R.id.buttonUploadOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before upload starts, so it is gone when the worker
				// thread begins.
				dialog.dismiss();
				upload(selected, editAlbumName.getText().toString(), editDesc.getText().toString());
			}
		});
		dialog.show();
	}

	private void upload(final List<Photo> photos, final String albumName, final String description) {
		new Thread() {
			@Override
			public void run() {
				// This runs off the UI thread because creating the album is a network call; a new
				// album is made only for photos with no album id, while videos keep mAlbumId, even
				// when it is empty.
				final String albumId = (mAlbumId.length() == 0 && !mIsVideo)
						? FacebookUtil.createAlbum(FacebookSettings.getInstance().getAuthToken(), albumName, description)
						: mAlbumId;
				// Queueing, the toast and finish run back on the UI thread once the album id is
				// known.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (Photo photo : photos) {
							// A photo's own non-empty caption wins; a null or empty caption falls
							// back to the description typed in the dialog.
							String message = (photo.caption != null && photo.caption.length() > 0)
									? photo.caption : description;
							TransferFileManager.getManager().addFbObjectToTransferQueue(
									TransferUtil.generateUploadObjectSet(photo, albumId, message));
						}
						Toast.makeText(PhotoUploadSelectActivityEx.this, R.string.file_is_in_the_upload_queue,
								Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
		}.start();
	}
}
