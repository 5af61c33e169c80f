/*
 * Shows a row of album cover thumbnails for a friend, plus a "more" marker when not every album
 * fits. Six item views are inflated once into the preview LinearLayout. setDefaultUI hides them
 * all, and updateAlbumPreviewItem fills the first mPreviewCount of them from mAlbumList.
 * setAlbumList subscribes to the friend and either fills the row at once or requests the data,
 * with onFinish filling it later.
 */
package com.taltenix.fbphoto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.data.Album;
import com.taltenix.fbphoto.data.Friend;
import com.taltenix.fbphoto.data.HttpTaskRequest;
import com.taltenix.fbphoto.dataagent.DataCenter;

import java.util.List;

public class AlbumPreviewView extends FrameLayout implements HttpTaskRequest.HttpRequestObserver {

	private static final String TAG="AlbumPreviewView";
	private List<Album> mAlbumList;
	private WebImageView[] mWebImageViews;
	private View[] mAlbumItemViews;
	private static final int MAX_PREVIEW_COUNT=6;
	private static final int MIN_PREVIEW_COUNT=1;
	private int mPreviewCount;
	Friend mFriend;	

	public AlbumPreviewView(Context context) {
		super(context);
		// With integer division the default is (1+6)/2 = 3 until calculatePreviewCount can measure
		// the widths.
		mPreviewCount=(MIN_PREVIEW_COUNT+MAX_PREVIEW_COUNT)/2;//default value;
		initialize();
	}

	public AlbumPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPreviewCount=(MIN_PREVIEW_COUNT+MAX_PREVIEW_COUNT)/2;//default value;
		initialize();
	}
	
	private void initialize(){
		View contentView;
		
		contentView=LayoutInflater.from(getContext()).inflate(R.layout.album_preview, null);
		addView(contentView);
		setDefaultUI();
	}
	
	public void setDefaultUI(){
		View v;
		int i;
		
		// The count is recomputed on every call, so a later setDefaultUI or setAlbumList picks up
		// the measured width.
		calculatePreviewCount();
		if(mAlbumItemViews==null){
			buildAlbumItemViews();
		}
		
		for(i=0;i<mAlbumItemViews.length;i++){
			mAlbumItemViews[i].setVisibility(View.GONE);
		}
		
		v=findViewById(R.id.imageMore);
		v.setVisibility(View.INVISIBLE);
	}
	
	public void setAlbumList(List<Album> albumList, Friend friend){
		mAlbumList=albumList;
		if(mFriend != null){
			mFriend.removeObserver(this);
		}
		mFriend = friend;
		
		if(mAlbumItemViews==null){
			buildAlbumItemViews();
		}
		setDefaultUI();
		
		// The observer is added even when the data is ready, so later loads of the friend also
		// refresh the row.
		mFriend.addObserver(this);
		if(!mFriend.isDataReady()){
			DataCenter.getInstance().requestHttpTask(mFriend);
		}
		else{
			updateAlbumPreviewItem();
		}
	}
	
	private void buildAlbumItemViews(){
		LayoutInflater inflater;
		LinearLayout linearLayout;
		int i;
		int maxPreviewCount;
		
		if(mAlbumItemViews==null){
			inflater=LayoutInflater.from(getContext());
			linearLayout=(LinearLayout)findViewById(R.id.linearLayoutAlbumPreview);
			maxPreviewCount=MAX_PREVIEW_COUNT;
			// Six item views are always built, the most ever shown; mPreviewCount only decides how
			// many of them become VISIBLE.
			mAlbumItemViews=new View[maxPreviewCount];
			mWebImageViews=new WebImageView[maxPreviewCount];
			
			for(i=0;i<maxPreviewCount;i++){
				mAlbumItemViews[i]=inflater.inflate(R.layout.album_preview_item, null);
				mWebImageViews[i]=(WebImageView)mAlbumItemViews[i].findViewById(R.id.imageAlbumCover);
				linearLayout.addView(mAlbumItemViews[i], i);
			}
		}
	}
	
	private void updateAlbumPreviewItem(){
		int i;
		Album album;
		View v;
		
		// Items are filled in list order. With 2 albums and a count of 3, items 0 and 1 are shown,
		// and item 2 is hidden before the loop stops.
		for(i=0;i<mPreviewCount;i++){
			//hide the first AlbumPreview Item past the end of the album list and stop
			if(i>=mAlbumList.size() || i>=mPreviewCount){
				mAlbumItemViews[i].setVisibility(View.GONE);
				break;
			}
			
			album=mAlbumList.get(i);
			// A null album entry leaves its item as it was.
			if(album!=null){
				mAlbumItemViews[i].setVisibility(View.VISIBLE);
				//show the album preview item
				mWebImageViews[i].setDefaultImageResource(R.drawable.album_cover_default);
				if(album.coverPhotoUrl!=null && album.coverPhotoUrl.length()>0){
					mWebImageViews[i].setImageUrl(album.coverPhotoUrl);
				}				
				
				v=mAlbumItemViews[i].findViewById(R.id.imageAlbumFrame);
				if(album.isVideoAlbum){
					v.setBackgroundResource(R.drawable.album_3d_video);
				}
				else{
					v.setBackgroundResource(R.drawable.album_3d);
				}
			}
		}
		
		//if the album count is over the number of preview items, show the "+" sign
		v=findViewById(R.id.imageMore);
		// With 5 albums and 3 preview items the marker is shown; with 3 or fewer albums it stays
		// invisible.
		if(mPreviewCount<mAlbumList.size()){
			v.setVisibility(View.VISIBLE);
		}
		else{
			v.setVisibility(View.INVISIBLE);
		}
	}
	
	private void calculatePreviewCount(){
		int maxWidth;
		int itemWidth;
		
		// Before layout the width is 0 and the current count is kept. Otherwise the count is how
		// many whole items fit, clamped to 1..6: 480/100 gives 4, 700/100 gives 7 then 6, and
		// 50/100 gives 0 then 1.
		maxWidth=getWidth();
		if(maxWidth!=0){
			itemWidth=mAlbumItemViews[0].getWidth();
			if(itemWidth!=0){
				mPreviewCount=maxWidth/itemWidth;
				if(mPreviewCount>MAX_PREVIEW_COUNT){
					mPreviewCount=MAX_PREVIEW_COUNT;
				}
				if(mPreviewCount<MIN_PREVIEW_COUNT){
					mPreviewCount=MIN_PREVIEW_COUNT;
				}
			}
		}		
	}
	
	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow(){
		if(mFriend!=null) {
			mFriend.removeObserver(this);
		}
		super.onDetachedFromWindow();
	}
	
	
	@Override
	public void onStartLoading() {
		
	}

	@Override
	public void onFinish() {
		updateAlbumPreviewItem();
	}
	
	/**
	 * Errors leave the row unchanged.
	 */
	@Override
	public void onError() {
		
	}
}
