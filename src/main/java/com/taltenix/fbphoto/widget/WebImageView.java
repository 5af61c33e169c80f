/*
 * Shows a photo thumbnail through the shared ThumbnailManager. It takes the bitmap from the
 * manager's cache if one is there, and otherwise queues a decode and waits for the decodingDone
 * callback that carries the photo's small URL. mPhoto holds the photo still being waited for.
 * Every way of setting an image directly, including showing the decoded bitmap itself, clears it
 * and unregisters the view, so a late decode cannot overwrite that image. An optional
 * WebImageReadyListener hears whether a bitmap was shown.
 */
package com.taltenix.fbphoto.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.taltenix.fbphoto.data.Photo;
import com.taltenix.fbphoto.imagecache.Thumbnail;
import com.taltenix.fbphoto.imagecache.ThumbnailManager;
import com.taltenix.fbphoto.util.UtilLog;

public class WebImageView extends ImageView implements

ThumbnailManager.ThumbnailDecodingListener {
    static final String TAG = "WebImageButton";
    Photo mPhoto;
    
    public interface WebImageReadyListener {
        public boolean onWebImageReady(boolean isSuccess);
    }
    
    WebImageReadyListener mListener;
    public void setWebImageReadyListener(WebImageReadyListener listener) {
        mListener = listener;
    }
    
    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only views built with attributes, as in XML inflation, get center-crop scaling; the
        // one-argument constructor keeps the default scale type.
        this.setScaleType(ScaleType.CENTER_CROP);
    }
    
    /**
     * Wraps a bare URL in a Photo with all three size URLs set to it, so the photoUrl_Small match
     * in setImagePhoto and decodingDone finds it; a null URL returns false and changes nothing.
     */
    public boolean setImageUrl(String urlPhoto){
    	if(urlPhoto != null){
    		Photo photo = new Photo("","","","");
    		photo.id = "";
    		photo.isVideo = false;
    		photo.mediaStoreId = 0;
    		photo.photoUrl_Tiny = urlPhoto;
    		photo.photoUrl_Large = urlPhoto;
    		photo.photoUrl_Small = urlPhoto;
    		
    		this.setImagePhoto(photo);
    		return true;
    	}
    	return false;
    	
    }
    
    /**
     * Returns true only when a cached bitmap was shown or the same small URL is still pending. A
     * queued decode, a cached entry without a bitmap, or a null photo returns false;
     * photo.photoUrl_Small must be non-null.
     */
    public boolean setImagePhoto(Photo photo){
    	if(photo != null){
    		
    		// mPhoto is non-null only while a decode is awaited, because showing a bitmap clears
    		// it, so this skips a duplicate request rather than a repeat of an image already
    		// shown.
    		if(mPhoto != null && photo.photoUrl_Small.equals(mPhoto.photoUrl_Small)){
    			UtilLog.d(TAG, "mUrl is the same");
    			return true;            
    		}
    		
    		mPhoto = photo;    		
    		
    		Thumbnail bitmapThumbnail = ThumbnailManager.getManager().getThumbnail(mPhoto);
    		
    		if (bitmapThumbnail != null) {
    			if (bitmapThumbnail.getThumbnailBitmap() != null) {
    				if (mListener != null) {
    					mListener.onWebImageReady(true);
    				}
    				UtilLog.d(TAG, "set thumbnail bitmap");
    				
    				// Goes through the overridden setImageBitmap, which clears mPhoto and
    				// unregisters the view.
    				this.setImageBitmap(bitmapThumbnail.getThumbnailBitmap());
    				invalidate();    				
    				
    				return true;
    			}
    		} else {
    			
    			UtilLog.d(TAG, "start to decoding thumbnail");
    			
    			// The view stays registered until a decode for its current photo_Small URL
    			// completes or another image is set, and results for other URLs are ignored.
    			ThumbnailManager.getManager().registerThumbnailDecodingListener(this);
    			ThumbnailManager.getManager().addThumbnailDecodingQueue(mPhoto);
    		}
    		
    	}
    	
    	return false;
    }

    @Override
    public boolean decodingDone(String url) {
    	UtilLog.d(TAG, "decoding done:"+url);
    	if(mPhoto != null){
    		UtilLog.d(TAG, "current url:"+mPhoto.photoUrl_Small);
    	}
    	
        // A decode for another photo is ignored; a replaced or cleared photo has already
        // unregistered this view.
        if(url != null && mPhoto != null && url.equals(mPhoto.photoUrl_Small)) {
        	UtilLog.d(TAG, "get thumbnail");
            ThumbnailManager.getManager().unregisterThumbnailDecodingListener(this);

            // Reads the decoded result back from the manager's cache; a missing entry or a null
            // bitmap reports failure to the listener and leaves the shown image as it was.
            Thumbnail bitmapThumbnail = ThumbnailManager.getManager().getThumbnail(mPhoto);
            
            if(bitmapThumbnail != null) {
            	UtilLog.d(TAG, "get thumbnail OK");
            	if (bitmapThumbnail.getThumbnailBitmap() != null) {            		
            		UtilLog.d(TAG, "get thumbnail bitmap OK");
            		if (mListener != null) {
            			mListener.onWebImageReady(true);
            		}
            		this.setImageBitmap(bitmapThumbnail.getThumbnailBitmap());
            		invalidate();
            	}else{
            		UtilLog.d(TAG, "error: get thumbnail bitmap");
            		if (mListener != null) {
            			mListener.onWebImageReady(false);
            		}
            	}
            }else{
            	UtilLog.d(TAG, "error: get thumbnail");
            	if (mListener != null) {
        			mListener.onWebImageReady(false);
        		}
            }
            
            return true;
        }
        
        return false;
    }

    /**
     * Forgets the pending photo, so its decode cannot overwrite an image set explicitly, and gives
     * up the wait for that decode.
     */
    private void dropPhoto() {
    	if (mPhoto != null) {
    		ThumbnailManager.getManager().unregisterThumbnailDecodingListener(this);
    	}
    	mPhoto = null;
    }

    @Override
    public void setImageResource(int resId) {
    	dropPhoto();
    	UtilLog.d(TAG, "set Image resource!!!");
        super.setImageResource(resId);
    }
    
    // Shows a placeholder without clearing the pending photo, so a finished decode can still replace it.
    public void setDefaultImageResource(int resId) {
    	UtilLog.d(TAG, "set default Image resource!!!");
        super.setImageResource(resId);
    }
    
    @Override
    public void setImageDrawable(Drawable drawable) {
    	dropPhoto();
        super.setImageDrawable(drawable);
    }
    
    @Override
    public void setImageBitmap(Bitmap bitmap) {
    	dropPhoto();
        super.setImageBitmap(bitmap);
    }

}
