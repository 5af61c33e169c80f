/*
 * Lists the transfer records held by TransferFileManager, both downloads and uploads, each with a
 * status line and a remove button. The adapter keeps no copy: getCount and getView read the
 * manager's record list on every call, so each notifyDataSetChanged redraws from current data. The
 * view registers as a transfer listener while attached to a window. It redraws on every event
 * other than progress, and after each button press.
 */
package com.taltenix.fbphoto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.transfer.TransferFbObjectSet;
import com.taltenix.fbphoto.transfer.TransferFileManager;
import com.taltenix.fbphoto.util.UtilLog;

public class DownloadListView extends ListView implements TransferFileManager.TransferingListener{
	
	private static final String TAG="DownloadListView";
	private DownloadListAdapter	mAdapter;

	public DownloadListView(Context context) {
		super(context);
		initialize();
	}

	public DownloadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	private void initialize(){
		
		mAdapter=new DownloadListAdapter();
		this.setAdapter(mAdapter);	
	}	
	
	private void resetDownloadList(){
		
		if(mAdapter!=null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public void refreshList(){
		
		if(mAdapter!=null) {
			mAdapter.notifyDataSetChanged();
		}	
	}
	
	@Override
	protected void onAttachedToWindow(){
		// Registering here and unregistering in onDetachedFromWindow means events arrive only
		// while the list is attached.
		TransferFileManager.getManager().registerTransferingListener(this);	
		super.onAttachedToWindow();
	}
	
	static class ViewHolder {
		TextView textName;
		WebImageView imageAlbumCover;
		TextView textMessage;
		Button buttonRemove;
	}
	
	@Override
	public boolean transferingPhotoEvent(int eventType, String fbObjectId, String photoUrl, int progress) {
		
		// progress events leave the list untouched
		if(eventType==TransferFileManager.MSG_DOWNLOADING_PROGRESS){
			
		}
		else{
			mAdapter.notifyDataSetChanged();
		}
		
		return false;
	}
	
	@Override
	protected void onDetachedFromWindow(){
		TransferFileManager.getManager().unregisterTransferingListener(this);
		super.onDetachedFromWindow();
	}
	private class DownloadListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		
		public DownloadListAdapter(){
			mInflater= LayoutInflater.from(getContext());
		}

		@Override
		public int getCount() {
			return TransferFileManager.getManager().getTransferRecordList().size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;			
			View view;
			TransferFbObjectSet fbObject;
			String displayStr="";
			
			view=null;
			UtilLog.d(TAG, "getView:"+position);
			
			// Standard ListView recycling: a new row gets a holder stored in its tag, while a
			// recycled convertView already carries one.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.download_list_item, null);
				holder = new ViewHolder();
				holder.textName = (TextView)view.findViewById(R.id.textName);
				holder.imageAlbumCover = (WebImageView)view.findViewById(R.id.imageAlbumCover);
				holder.buttonRemove = (Button)view.findViewById(R.id.buttonRemove);
				holder.textMessage = (TextView)view.findViewById(R.id.textMessage);
				view.setTag(holder);
				
				UtilLog.d(TAG, "create new convert View"+view);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
				UtilLog.d(TAG, "old convert View"+view);
			}
			
			 
			// Position indexes the manager's list directly, so this relies on the size that
			// getCount reported still holding.
			fbObject=TransferFileManager.getManager().getTransferRecordList().get(position);
			if(fbObject!=null){
				//show album item
					holder.imageAlbumCover.setDefaultImageResource(R.drawable.album_cover_default);
					holder.imageAlbumCover.setImageUrl(fbObject.getDisplayPicture());					
					holder.textName.setText(fbObject.displayName);
					holder.buttonRemove.setVisibility(View.VISIBLE);

					// Three states drive the row. Complete lets the user clear it, transferring
					// disables the button and shows no message, and any other status is treated as
					// waiting and can be removed.
					if(fbObject.getTransferStatus()==TransferFbObjectSet.TRANSFER_STATUS_COMPLETE){
						holder.buttonRemove.setText(R.string.clear);

						if(fbObject.isUpload){
							// An upload counts as failed if any error was recorded; downloads show
							// the completed and error counts together.
							if(fbObject.getTransferErrorNumber()>0){
								displayStr = getContext().getString(R.string.failed_to_upload);
							}
							else{
								displayStr = getContext().getString(R.string.upload_successfully);
							}
						}
						else{
							displayStr=String.format(getContext().getString(R.string.totally_photos_downloaded_with_error), fbObject.getTransferCompleteNumber(), fbObject.getTransferErrorNumber());
						}
						holder.buttonRemove.setEnabled(true);
					}
					else if(fbObject.getTransferStatus()==TransferFbObjectSet.TRANSFER_STATUS_TRANSFERING){
						if(fbObject.isUpload){
							holder.buttonRemove.setText(R.string.uploading);
						}
						else{
							holder.buttonRemove.setText(R.string.downloading);
						}
						displayStr="";
						holder.buttonRemove.setEnabled(false);
					}
					else{
						holder.buttonRemove.setText(R.string.remove);
						if(fbObject.isUpload) {
							// The set's size() fills the format argument of the waiting message.
							displayStr=String.format(getContext().getString(R.string.waiting_for_upload), fbObject.size());
						}
						else{
							displayStr=String.format(getContext().getString(R.string.waiting_for_download), fbObject.size());
						}
						holder.buttonRemove.setEnabled(true);
					}
					
					holder.textMessage.setText(displayStr);
					// The record id rides on the button's tag, so the click handler knows which
					// record to drop even though rows are recycled. A fresh listener is set on
					// every bind.
					holder.buttonRemove.setTag(fbObject.id);
					holder.buttonRemove.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							Button button=(Button)v;
							String objectId=(String)button.getTag();
							// Removal goes through the manager, and then the adapter redraws from
							// the shortened list.
							TransferFileManager.getManager().removeFbObjectFromTransferQueue(objectId);	
							mAdapter.notifyDataSetChanged();
						}						
					});				
				}
			
			return view;
		}		
	}
}
