/*
 * Bitmap loading helpers that downsample images to roughly a requested size. decodeThumbnail first
 * tries the small JPEG thumbnail embedded in EXIF data and falls back to decoding the full photo.
 * Both decoders read the image bounds in a first pass with inJustDecodeBounds, derive an integer
 * inSampleSize from the width and height ratios, then decode for real. The MediaStore helpers
 * fetch system-generated thumbnails by media id.
 */
package com.taltenix.fbphoto.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
	
	/**
	 * Returns null when the EXIF data cannot be read, the file has no embedded thumbnail, or the
	 * thumbnail's bounds are unreadable.
	 */
	public static Bitmap decodeExifThumbnail(String file, int w, int h) {
		Bitmap thmb=null;
		ExifInterface exi;
		try{exi= new ExifInterface(file);}
		catch(IOException e){e.printStackTrace();
			UtilLog.d("Exif", "can't create exif");
			return thmb;
		}
		byte[] dat=exi.getThumbnail();
		if(dat!=null){
			BitmapFactory.Options opt=new BitmapFactory.Options();
			opt.inJustDecodeBounds=true;
			BitmapFactory.decodeByteArray(dat, 0, dat.length, opt);
			if(opt.outWidth>0 && opt.outHeight>0){
				opt.inSampleSize=1;
				// The smaller of the width and height ratios wins, and the height ratio defaults
				// to 1, so the width alone never shrinks the result. For example, a 160x120
				// thumbnail with w=80 and h=200 gives ratios 2 and 1, so the sample size is 1.
				if (w>0 && w<opt.outWidth) opt.inSampleSize=opt.outWidth/w;
				int sz=1;
		        if (h>0 && h<opt.outHeight) sz=opt.outHeight/h;
		        if (sz<opt.inSampleSize) opt.inSampleSize=sz;
				opt.inJustDecodeBounds=false;
				thmb=BitmapFactory.decodeByteArray(dat, 0, dat.length,opt);
			}
		}
		return thmb;
	}
	
	public static Bitmap decodeThumbnail(String file, int maxWidth, int maxHeight) {				
		Bitmap thmb=decodeExifThumbnail(file,maxWidth, maxHeight);
		if(thmb==null) thmb=decodePhoto(file,maxWidth,maxHeight);
		return thmb;
	}
	
	public static Bitmap decodePhoto(String file, int maxWidth, int maxHeight) {		
		UtilLog.d("ImageUtils", "decoding request wxh:"+maxWidth+"x"+maxHeight);
		Bitmap bmp = null;
		BitmapFactory.Options opt=new BitmapFactory.Options();
		opt.inJustDecodeBounds=true;
		// If either limit is zero or negative, the file is decoded at full size.
		if (maxWidth>0 && maxHeight>0){
			BitmapFactory.decodeFile(file,opt);    
			UtilLog.d("ImageUtils", "image wxh:"+opt.outWidth+"x"+opt.outHeight);
			if(opt.outWidth>0 && opt.outHeight>0){
				int iSampleSizeW=1;
				if (maxWidth>0 && maxWidth<opt.outWidth) iSampleSizeW=opt.outWidth/maxWidth;
				int iSampleSizeH=1;
				if (maxHeight>0 && maxHeight<opt.outHeight) iSampleSizeH=opt.outHeight/maxHeight;
				
				UtilLog.d("ImageUtils", "iSampleSizeW:"+iSampleSizeW+"  iSampleSizeH:"+iSampleSizeH);
				// Small targets (both limits under 600) take the smaller ratio so the result stays
				// at least as large as the target; larger targets take the bigger ratio to come
				// close to fitting within it. Example: a 3000x2000 photo with limits 500x400 gives
				// ratios 6 and 5, so the sample size is 5; with limits 800x600, a 4000x1000 photo
				// gives ratios 5 and 1, so the sample size is 5.
				if(maxWidth<600&&maxHeight<600){
					opt.inSampleSize = (iSampleSizeH<iSampleSizeW)?iSampleSizeH:iSampleSizeW;
				}else {
					opt.inSampleSize = (iSampleSizeH>iSampleSizeW)?iSampleSizeH:iSampleSizeW;
				}
				
				UtilLog.d("ImageUtils", "decoding sample size:"+opt.inSampleSize);
				opt.inJustDecodeBounds=false;
				bmp=BitmapFactory.decodeFile(file, opt);
			}
		}else{
			bmp = BitmapFactory.decodeFile(file);
		}
		return bmp;
	}
	
	/**
	 * Uses the same sizing rules as the file version, reading bounds and then pixels from the
	 * given stream. outPadding stays null, so no padding is reported.
	 */
	public static Bitmap decodePhoto(InputStream is, int maxWidth, int maxHeight) {
		UtilLog.d("ImageUtils", "decoding request wxh:"+maxWidth+"x"+maxHeight);
		Bitmap bmp = null;
		BitmapFactory.Options opt=new BitmapFactory.Options();
		opt.inJustDecodeBounds=true;
		Rect outPadding = null;
		if (maxWidth>0 && maxHeight>0){
			BitmapFactory.decodeStream(is, outPadding, opt);    
			UtilLog.d("ImageUtils", "image wxh:"+opt.outWidth+"x"+opt.outHeight);
			if(opt.outWidth>0 && opt.outHeight>0){
				int iSampleSizeW=1;
				if (maxWidth>0 && maxWidth<opt.outWidth) iSampleSizeW=opt.outWidth/maxWidth;
				int iSampleSizeH=1;
				if (maxHeight>0 && maxHeight<opt.outHeight) iSampleSizeH=opt.outHeight/maxHeight;
				
				UtilLog.d("ImageUtils", "iSampleSizeW:"+iSampleSizeW+"  iSampleSizeH:"+iSampleSizeH);

				if(maxWidth<600&&maxHeight<600){
					opt.inSampleSize = (iSampleSizeH<iSampleSizeW)?iSampleSizeH:iSampleSizeW;
				}else {
					opt.inSampleSize = (iSampleSizeH>iSampleSizeW)?iSampleSizeH:iSampleSizeW;
				}
				
				UtilLog.d("ImageUtils", "decoding sample size:"+opt.inSampleSize);
				opt.inJustDecodeBounds=false;
				bmp=BitmapFactory.decodeStream(is, outPadding, opt);
			}
		}else{
			bmp = BitmapFactory.decodeStream(is);
		}
		
		if(bmp != null)
			UtilLog.d("ImageUtils", "decoding bitmap size:"+bmp.getWidth()+"x"+bmp.getHeight());
		
		return bmp;
	}
	
	/**
	 * Returns the system's MICRO_KIND thumbnail for the image with this MediaStore id; an
	 * inSampleSize of 1 keeps it at its stored size.
	 */
	public static Bitmap getImageMediaStroeThumbnail(ContentResolver crThumb, long id) {
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inSampleSize = 1;
		Bitmap curThumb = MediaStore.Images.Thumbnails.getThumbnail(crThumb,
	            id, MediaStore.Images.Thumbnails.MICRO_KIND, options);
	    return curThumb;
	}
	
	public static Bitmap getVideoMediaStroeThumbnail(ContentResolver crThumb, long id) {
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inSampleSize = 1;
		Bitmap curThumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb, id,
		            MediaStore.Video.Thumbnails.MICRO_KIND, options);
	    return curThumb;
	}
	
	/**
	 * Unlike the video thumbnail helper, this asks for MINI_KIND, the larger of the two stored
	 * thumbnail sizes.
	 */
	public static Bitmap getVideoMediaStroeFrame(ContentResolver crThumb, long id) {
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inSampleSize = 1;
		Bitmap curThumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb, id,
		            MediaStore.Video.Thumbnails.MINI_KIND, options);
	    return curThumb;
	}
}
