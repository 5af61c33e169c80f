/*
 * Shows the transfer that TransferFileManager reports as current: the album cover, name, progress
 * bar, an "n of m downloaded/uploaded" line, and up to mPreviewCount thumbnails of items not yet
 * complete. The view registers as a transfer listener while attached to a window and unregisters
 * on detach. Most events rebuild the whole display through updatePhotoPreviewItem, and a progress
 * event only moves the bar. The thumbnail slots are built once during construction, so every later
 * update can index mPhotoItemViews and mWebImageViews up to mPreviewCount. When the manager has no
 * current transfer, the whole view is set to GONE.
 */
package com.taltenix.fbphoto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.transfer.TransferFbObjectSet;
import com.taltenix.fbphoto.transfer.TransferFileManager;
import com.taltenix.fbphoto.util.UtilLog;

public class DownloadingView extends FrameLayout implements TransferFileManager.TransferingListener {
	private static final String TAG = "DownloadingView";
	
	/**
	 * Number of thumbnail slots; it sizes both slot arrays and caps how many pending items the
	 * update loop shows.
	 */
	private int mPreviewCount = 8;
	private View[] mPhotoItemViews;
	private WebImageView[] mWebImageViews;
	/**
	 * Refetched from the manager on every full update; it is not kept in step between updates.
	 */
	private TransferFbObjectSet mDownloadFbObject;
	public DownloadingView(Context context) {
		super(context);
		initialize();
	}
	
	public DownloadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	private void initialize() {

		// Inflated without a parent and added as this frame's child, so findViewById on this view
		// reaches the ids in downloading_view.
		View contentView = LayoutInflater.from(getContext()).inflate(
				R.layout.downloading_view, null);

		addView(contentView);		
		// Builds the slots during construction, so they exist before onAttachedToWindow runs the
		// first update.
		setDefaultUI();
	}
	
	/**
	 * Hides every slot, building the slots first if this is the first call; slots stay hidden
	 * until an update fills them.
	 */
	public void setDefaultUI() {
		if (mPhotoItemViews == null) {
			buildPhotoItemViews();
		}
		 for (int i = 0; i < mPhotoItemViews.length; i++) {
			 mPhotoItemViews[i].setVisibility(View.INVISIBLE);
		 }
	}	
	/**
	 * Inflates mPreviewCount copies of photo_preview_item into linearLayoutPhotoPreview and keeps
	 * each slot's WebImageView at the same index as its item view.
	 */
	private void buildPhotoItemViews() {
		if (mPhotoItemViews == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			LinearLayout layout;
			layout = (LinearLayout) findViewById(R.id.linearLayoutPhotoPreview);
			
			mPhotoItemViews = new View[mPreviewCount];
			mWebImageViews = new WebImageView[mPreviewCount];
			for (int i = 0; i < mPreviewCount; i++) {
				mPhotoItemViews[i] = inflater.inflate(R.layout.photo_preview_item, null);
				WebImageView webImageV = (WebImageView) mPhotoItemViews[i].findViewById(R.id.imagePhoto);
				mWebImageViews[i] = webImageV;
				layout.addView(mPhotoItemViews[i]);
			}			
		} 		
	}	
	
	/**
	 * isUpdateAlbumCover reloads the cover only when the set also has a display picture; every
	 * caller in this class passes true.
	 */
	private void updatePhotoPreviewItem(boolean isUpdateAlbumCover) {
		mDownloadFbObject = TransferFileManager.getManager().getCurrentTransferFbObject();
		if (mDownloadFbObject != null) {
			setVisibility(View.VISIBLE);
			
			WebImageView webImageView;
			UtilLog.d(TAG, "updatePhotoPreviewItem!!!!!");
			if (isUpdateAlbumCover && mDownloadFbObject.getDisplayPicture() != null) {
				 webImageView = (WebImageView)findViewById(R.id.imageDownload);
				// When setImageUrl returns false, the default album cover is shown in place of the
				// URL image.
				if (!webImageView.setImageUrl(mDownloadFbObject
						.getDisplayPicture())) {
					webImageView.setDefaultImageResource(R.drawable.album_cover_default);
				} 
			}
			// Fill the preview slots with items that are not yet transferred
			int index = 0;
			// Stops at the end of the set or when all slots are used. For example, in a set of 10
			// where items 0 to 2 are complete, items 3 to 9 fill slots 0 to 6 and slot 7 is left
			// for the loop at the end.
			for (int i = 0; i < mDownloadFbObject.size() && index < mPreviewCount; i++) {
				TransferFbObjectSet.TransferSingleObject transferObject = mDownloadFbObject.getSingleObject(i);
				if (transferObject != null && 
					transferObject.transferStatus != TransferFbObjectSet.TRANSFER_STATUS_COMPLETE) {
					 UtilLog.d(TAG, "set download ImageUrl!!!!!");
					 UtilLog.d(TAG, transferObject.photoUrl);
					
					// Thumbnails use the small URL; photoUrl is only logged.
					if (! mWebImageViews[index].setImageUrl(transferObject.photoUrl_small)) {
						mWebImageViews[index].setDefaultImageResource(R.drawable.photo_default);
					} 
					// The frame background marks the slot as a video or a photo.
					ImageView imageFrame = (ImageView)mPhotoItemViews[index].findViewById(R.id.imagePhotoFrame);
					if (transferObject.isVideo) {
						imageFrame.setBackgroundResource(R.drawable.video_frame_1);
					} else {
						imageFrame.setBackgroundResource(R.drawable.photo_frame_1);
					}
					
					mPhotoItemViews[index].setVisibility(View.VISIBLE);
					index++;
				}
			}
			
			TextView textView;
			textView = (TextView)findViewById(R.id.textName);
			textView.setText(mDownloadFbObject.displayName);
			
			 ProgressBar progress = (ProgressBar)findViewById(R.id.progressDownload);
			 progress.setProgress(mDownloadFbObject.getTransferCompletePercent());
			 
			 textView = (TextView) findViewById(R.id.textTransfering);
			 TextView textInfo = (TextView) findViewById(R.id.textDownloadingInfo);
			 // For example, 3 completed items out of 10 give "3 of 10", which becomes "3 of 10
			 // downloaded" for a download.
			 String info = mDownloadFbObject.getTransferCompleteNumber() + " of " + mDownloadFbObject.size();
			 if (mDownloadFbObject.isUpload) {
				 textView.setText(R.string.uploading);
				 info += " uploaded";
			 } else {
				 textView.setText(R.string.downloading);
				 info += " downloaded";
			 }
			 textInfo.setText(info);
			
			// Hides the slots this pass did not fill, so thumbnails from an earlier, longer list
			// do not stay visible.
			for (; index < mPreviewCount; index++) {
				mPhotoItemViews[index].setVisibility(View.INVISIBLE);
			}
		} else {
			// With no current transfer, GONE removes the view from layout entirely rather than
			// leaving a blank area.
			setVisibility(View.GONE);
		}
	}
	
	protected void onAttachedToWindow() {
		// Listens only while attached, so a closed screen's view is let go.
		TransferFileManager.getManager().registerTransferingListener(this);
		// Draws the current state at once, because events sent before registration never reached
		// this view.
		updatePhotoPreviewItem(true);
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Pairs with the registration in onAttachedToWindow, so a detached view gets no further
		// events.
		TransferFileManager.getManager().unregisterTransferingListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public boolean transferingPhotoEvent(int event, String filename,String photoUrl, int param) {
		// Start, done and error events redraw the whole view with the cover; a progress event only
		// moves the progress bar to param. Any other event is ignored.
		switch (event) {
		case TransferFileManager.MSG_DOWNLOADING_PHOTO_DONE:
			updatePhotoPreviewItem(true);
			break;
		case TransferFileManager.MSG_DOWNLOADING_FBOBJECT_DONE:
			updatePhotoPreviewItem(true);
			break;
		case TransferFileManager.MSG_DOWNLOADING_PHOTO_ERROR:
			updatePhotoPreviewItem(true);
			break;
		case TransferFileManager.MSG_DOWNLOADING_PHOTO_START:
			updatePhotoPreviewItem(true);
			break;
		case TransferFileManager.MSG_DOWNLOADING_FBOBJECT_START:
			updatePhotoPreviewItem(true);
			break;
		case TransferFileManager.MSG_DOWNLOADING_PROGRESS:
			// Progress of the file currently being transferred
			ProgressBar progress = (ProgressBar)findViewById(R.id.progressDownload);
			progress.setProgress(param);	
			// Asks for a redraw right after the progress value changes.
			progress.invalidate();
			UtilLog.d(TAG,"update progress:" + param);
			break;
		}
		// Returns false for every event, whether or not the event was handled.
		return false;
	}
	
}
