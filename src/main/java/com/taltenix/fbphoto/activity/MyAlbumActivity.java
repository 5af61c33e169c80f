/*
 * Shows a list made of a header, the current user's profile row, a second header, an upgrade row
 * and one row per upload command, and sends taps on those rows to the album gallery, the purchase
 * flow, folder upload selection, camera capture or video upload selection. The profile row is
 * inflated once and rebuilt in place by setMyInfo; while the user's info is not loaded, the
 * activity registers as its observer and asks DataCenter to fetch it, and onFinish redraws the
 * list when that request ends. Photo and video captures store a start time in seconds, and when
 * the capture screen returns, that time is passed to the upload selector.
 */
package com.taltenix.fbphoto.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.data.HttpTaskRequest;
import com.taltenix.fbphoto.data.MyInfo;
import com.taltenix.fbphoto.dataagent.DataCenter;
import com.taltenix.fbphoto.util.AppUtil;
import com.taltenix.fbphoto.widget.AlbumPreviewView;
import com.taltenix.fbphoto.widget.WebImageView;

public class MyAlbumActivity extends ActivityEx implements HttpTaskRequest.HttpRequestObserver {

	private MyInfoListAdapter mAdapter;
	/**
	 * Cached profile row, inflated lazily by setMyInfo and returned as-is for list position 1 on
	 * every redraw.
	 */
	private View myInfoView;
	// Upload commands: title, description, icon
	private int[][] commandList =
	{
		{R.string.upload_photo, R.string.upload_photo_des, R.drawable.upload_photo},
		{R.string.capture_upload_photo, R.string.capture_upload_photo_des, R.drawable.upload_camera},
		{R.string.upload_video, R.string.upload_video_des, R.drawable.upload_video},
		{R.string.capture_upload_video, R.string.capture_upload_video_des, R.drawable.upload_camcorder}
	};
	
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    static final int CAMERA_REQUEST = 0;
    static final int CAMCORDER_REQUEST = 1;
    /**
     * Seconds since the epoch taken just before a capture is launched, e.g. 1234567 ms / 1000 =
     * 1234; it is 0 until the first capture.
     */
    long mTimeLaterThan;
    
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		setContentView(R.layout.my_info);

		setMyInfo();
		
		ListView listMyInfo = (ListView)findViewById( R.id.listMyInfo );
		listMyInfo.setAdapter(mAdapter=new MyInfoListAdapter());
		
		listMyInfo.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Positions match the rows built in getView: 0 and 2 are headers and do nothing, 1
				// is the profile, 3 is the upgrade row, and 4 to 7 are commandList rows 0 to 3, so
				// reordering commandList means changing these cases too.
				switch( position )
				{
				case 1:
					showAlbumListGallery();
					break;
				case 3:
					// In pro mode row 3 is an empty placeholder, so a tap on it does nothing.
					if( !AppSettings.isProVersion() )
						AppUtil.buyProVersion( MyAlbumActivity.this );
					break;
				case 4:
					startPhotoFolderSelectActivity();
					break;
				case 5:
					capturePhoto();
					break;
				case 6:
					// Row 6 opens the selector in video mode with time 0, while rows 5 and 7 go
					// through the camera first.
					startPhotoUploadSelectActivity( true, 0 );
					break;
				case 7:
					captureVideo();
					break;
				}
			}
			
		});
		
		addAds();
		
		if( AppSettings.isProVersion() )
			AppSettings.isProVersionVerified( this );
	}

	/**
	 * Fills the cached profile row from DataCenter's MyInfo and returns it. When the data is not
	 * ready it shows the default picture and album preview, subscribes this activity and requests
	 * a fetch; getView calls this again on every redraw, so after onFinish the ready branch sets
	 * the real picture and albums.
	 */
	public View setMyInfo() 
	{
		if( myInfoView == null )
			myInfoView = LayoutInflater.from(this).inflate(R.layout.friends_list_item, null);
		
		MyInfo myInfo = DataCenter.getInstance().mMyInfo;
		WebImageView webImageV = (WebImageView)myInfoView.findViewById( R.id.imageProfile );
		AlbumPreviewView albumPreview = (AlbumPreviewView)myInfoView.findViewById( R.id.albumPreviewView );
		
		// If mMyInfo is null the row keeps its inflated defaults and no name is set.
		if( myInfo != null )
		{
			if( myInfo.isDataReady() )
			{
				webImageV.setDefaultImageResource( R.drawable.facebook_user );
				webImageV.setImageUrl( myInfo.profilePicture );
				
				albumPreview.setAlbumList( myInfo.albumList, myInfo );
			}
			else
			{
				webImageV.setDefaultImageResource( R.drawable.facebook_user );
				
				albumPreview.setDefaultUI();
				
				myInfo.addObserver( this );
				DataCenter.getInstance().requestHttpTask(myInfo);
			}
			
			TextView textName = (TextView)myInfoView.findViewById( R.id.textName );
			// For example a user with three albums shows as "Name (3 albums)".
			textName.setText(myInfo.name+" ("+myInfo.albumList.size()+" albums)");
		}
		return myInfoView;
	}
	
	private void showAlbumListGallery() 
	{
		// If the data is not loaded, this shows dialog 1 and requests it again instead of opening
		// the gallery; onFinish later dismisses the dialog, and the user must tap again.
		if( !DataCenter.getInstance().mMyInfo.isDataReady() )
		{
			showDialog( 1 );
			DataCenter.getInstance().requestHttpTask(DataCenter.getInstance().mMyInfo);
		}
		else
		{
			Intent intent = new Intent( this, UserAlbumListActivity.class );
			// The literal id "me" stands for the current user rather than a friend's id.
			intent.putExtra( "userId", "me" );
			startActivity(intent);
		}
	}
	
	private void startPhotoUploadSelectActivity(boolean isVideo, long timeLaterThan) {
		AppUtil.startPhotoUploadSelectActivity(MyAlbumActivity.this, timeLaterThan, isVideo, "", "" );
	}

	private void startPhotoFolderSelectActivity() {
		Intent intent = new Intent(MyAlbumActivity.this, LocalUploadAlbumSelectActivity.class);
		startActivity(intent);
	}

	
	private class MyInfoListAdapter extends BaseAdapter
	{
		public MyInfoListAdapter()
		{
		}

		@Override
		public int getCount() 
		{
			// Four fixed rows (two headers, profile, upgrade) plus one per command, so 4 + 4 = 8
			// rows, positions 0 to 7.
			return commandList.length + 4;
		}

		@Override
		public Object getItem(int position) 
		{
			// Items carry no data; the click listener works from the position alone.
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// convertView is always replaced by a freshly inflated row, except at position 1,
			// which returns the cached profile view.
			if( position == 0 )
			{
				LayoutInflater inflater = LayoutInflater.from( MyAlbumActivity.this );
				convertView = inflater.inflate( R.layout.list_separator_item, null );
				TextView textName = (TextView)convertView.findViewById( R.id.textName );
				textName.setText( R.string.my_photo_video );
			}
			else if( position == 1 )
			{
				return setMyInfo();
			}
			else if( position == 2 )
			{
				LayoutInflater inflater = LayoutInflater.from( MyAlbumActivity.this );
				convertView = inflater.inflate( R.layout.list_separator_item, null );
				TextView textName = (TextView)convertView.findViewById( R.id.textName );
				textName.setText( R.string.upload_photo_video );
			}
			else if( position == 3 )
			{
				
				LayoutInflater inflater = LayoutInflater.from( MyAlbumActivity.this );
				if( AppSettings.isProVersion() )
				{
					convertView = inflater.inflate( R.layout.list_empty_item, null );
				}
				else
				{
					convertView = inflater.inflate( R.layout.poweralbum_pro_item, null );
				}
			}
			else if( position < commandList.length + 4 )
			{
				convertView = LayoutInflater.from(MyAlbumActivity.this).inflate( R.layout.my_command_item, null );
				TextView textCommandName = (TextView)convertView.findViewById( R.id.textCommandName );
				textCommandName.setText(
						commandList[position-4][0]);
				TextView textCommandNameDes = (TextView)convertView.findViewById( R.id.textDescription );
				textCommandNameDes.setText(
						commandList[position-4][1]);
				ImageView imageCommand = (ImageView)convertView.findViewById( R.id.imageCommand );
				imageCommand.setImageResource(
						commandList[position-4][2]);
			}
			return convertView;
		}
		
	}
	
	private void capturePhoto()
    {
		// Stored before launch so onActivityResult can hand it to the upload selector.
		mTimeLaterThan = System.currentTimeMillis() / 1000;
		Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA");
		// The availability check gives the no-camera message; the catch still covers a launch that
		// fails after the check passed.
		if( !AppUtil.isIntentAvailable(this, "android.media.action.STILL_IMAGE_CAMERA")) 
			Toast.makeText(this, getText(R.string.no_camera), Toast.LENGTH_SHORT).show();
		else {
			try
			{
				startActivityForResult(intent, CAMERA_REQUEST );
			}
			catch( ActivityNotFoundException e )
			{
				Toast.makeText(this, getText(R.string.cant_start_camera), Toast.LENGTH_SHORT).show();
			}
		}
    }

    private void captureVideo()
    {
    	mTimeLaterThan = System.currentTimeMillis() / 1000;
    	Intent intent = new Intent("android.media.action.VIDEO_CAMERA");
		// Same pattern as capturePhoto, with the camcorder action and messages.
		if( !AppUtil.isIntentAvailable(this, "android.media.action.VIDEO_CAMERA")) 
			Toast.makeText(this, getText(R.string.no_camcorder), Toast.LENGTH_SHORT).show();
		else {
			try
			{
				startActivityForResult(intent, CAMCORDER_REQUEST );
			}
			catch( ActivityNotFoundException e )
			{
				Toast.makeText(this, getText(R.string.cant_start_camcorder), Toast.LENGTH_SHORT).show();
			}
		}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// resultCode is not checked, so the selector opens whether or not anything was captured.
		super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAMERA_REQUEST) {
        	// The camera path opens the selector with isVideo false and the camcorder path with
        	// true, each with the stored start time.
        	startPhotoUploadSelectActivity(false, mTimeLaterThan);
        }
        else if (requestCode == CAMCORDER_REQUEST) {
        	startPhotoUploadSelectActivity(true, mTimeLaterThan);
        }
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

	@Override
	protected void onResume() 
	{
		// Redrawing on resume makes getView call setMyInfo again, so the profile row shows data
		// loaded while this screen was hidden.
		if( mAdapter != null )
			mAdapter.notifyDataSetChanged();

		super.onResume();
	}

	@Override
	public void onFinish() 
	{
		// Called when the MyInfo request ends; the redraw rebuilds the profile row through
		// setMyInfo.
		mAdapter.notifyDataSetChanged();
		// Closes the dialog opened by showAlbumListGallery when it had to wait for data.
		dismissDialog();
	}

	@Override
	public void onStartLoading() 
	{
	}

	@Override
	public void onError() 
	{
	}

}
