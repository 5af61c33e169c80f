/*
 * Shows the friends list with a search box that filters as the user types and hides itself after
 * four seconds without input. A Handler message with what == 1 does the hiding; each keystroke or
 * opening of the box cancels the pending message and posts a new one, so the delay starts over.
 * Tapping a friend opens that friend's album list by using the row position as an index into the
 * current user's friend list. The list is unsuspended and refreshed on resume and suspended on
 * pause.
 */
package com.taltenix.fbphoto.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.data.Friend;
import com.taltenix.fbphoto.dataagent.DataCenter;
import com.taltenix.fbphoto.imagecache.ThumbnailManager;
import com.taltenix.fbphoto.widget.FriendsListView;

public class MyFriendsActivity extends ActivityEx {

	private FriendsListView mFriendsListView;

	private EditText editSearch;
	private LinearLayout layoutSearch;
	private Handler mHandler;
	
	/**
	 * Delay in milliseconds before the search box hides, 4000 = 4 seconds.
	 */
	static final int DELAY_HIDE_TIME = 4000;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		setContentView(R.layout.friends_list);

		showFriendsList();
		
		layoutSearch = (LinearLayout)findViewById( R.id.linearSearch );
		addAds();

		// Hides the search box after a period without input
		mHandler = new Handler()
		{
			@Override
			public void handleMessage( Message msg ) 
			{
				// Message 1 is the only one posted; it hides the field and the soft keyboard.
				if( msg.what == 1 )
				{
					editSearch.setVisibility( View.GONE );
					getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
				}
				else
					super.handleMessage( msg );
			}
			
		};
		
		editSearch = (EditText)findViewById( R.id.editTextSearch );
		editSearch.addTextChangedListener( new TextWatcher()
		{

			@Override
			public void afterTextChanged(Editable s) 
			{
				String searchName = s.toString();
				
				mFriendsListView.search( searchName );
				
				// Removing before sending keeps at most one pending hide, so keys typed at 0 s and
				// 3 s hide the box at 7 s, not at 4 s.
				mHandler.removeMessages( 1 );
				mHandler.sendEmptyMessageDelayed( 1, DELAY_HIDE_TIME );
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) 
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) 
			{
			}
			
		});
		
		Button buttonSearch = (Button)findViewById( R.id.buttonSearch );
		buttonSearch.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick( View v ) 
			{
				// The button toggles the box: opening it focuses and selects its text, shows the
				// keyboard and restarts the hide delay; closing it hides it at once.
				if( editSearch.getVisibility() != View.VISIBLE )
				{
					editSearch.setVisibility( View.VISIBLE );
					editSearch.requestFocus();
					editSearch.selectAll();
					getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
					
					mHandler.removeMessages( 1 );
					mHandler.sendEmptyMessageDelayed( 1, DELAY_HIDE_TIME );
				}
				else
				{
					editSearch.setVisibility( View.GONE );
					getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
				}
			}
			
		} );
		// Schedules a first hide, so the box closes 4 s after creation unless typing or the button
		// restarts the delay.
		mHandler.sendEmptyMessageDelayed( 1, DELAY_HIDE_TIME );
	}

	private void showFriendsList() 
	{
		// The listener is attached only once, however often this is called.
		if( mFriendsListView == null )
		{
			mFriendsListView = (FriendsListView)findViewById( R.id.listFriends );
			mFriendsListView.setOnItemClickListener( new AdapterView.OnItemClickListener( ) 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					showAlbumListGallery( position );
				}
				
			} );
		}
	}

	private void showAlbumListGallery( int friendIndex ) 
	{
		if( friendIndex >= 0 )
		{
			// The clicked position is used directly as the index into mMyInfo.friendList.
			Friend f = DataCenter.getInstance().mMyInfo.friendList.get( friendIndex );
			Intent intent = new Intent( this, UserAlbumListActivity.class );
			intent.putExtra( "userId", f.id );
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

	@Override
	public void onDestroy() 
	{
		// Drops a pending hide so the handler does not act on views after the activity is
		// destroyed.
		mHandler.removeMessages( 1 );
		super.onDestroy();
	}

	@Override
	protected void onResume() 
	{
		ThumbnailManager.getManager().clearThumbnailDecodingQueue( 3 );
		if( mFriendsListView != null )
		{
			// The list is unsuspended before refresh so the refresh runs against an active list.
			mFriendsListView.setSuspendStatus( false );
			mFriendsListView.refresh();
		}
		super.onResume();
	}

	@Override
	protected void onPause() 
	{
		// Suspends the list while the activity is not in the foreground; onResume undoes this.
		if( mFriendsListView != null )
			mFriendsListView.setSuspendStatus( true );
	    super.onPause();
	}
}
