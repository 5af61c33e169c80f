/*
 * Reads image and video rows from the Android MediaStore through the application's ContentResolver
 * and turns them into Photo and LocalAlbum objects. getPhotoList and getVideoList each run one
 * query filtered on date_added and sorted newest-taken first, then walk the cursor, cap the result
 * at a count and close the cursor. getPhotoFolder runs a grouped query so that it gets one row per
 * bucket. getPhotoFromUri routes a single URI: file URIs become one Photo built from the path,
 * while content URIs under the image or video collection go back through getPhotoList or
 * getVideoList with that URI as the query target. Every method except getPhotoFromUri takes its
 * Context from the AppContextData singleton, so that singleton must already hold an application
 * context.
 */
package com.taltenix.fbphoto.mediastore;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;

import com.taltenix.fbphoto.activity.AppContextData;
import com.taltenix.fbphoto.data.FacebookSettings;
import com.taltenix.fbphoto.data.LocalAlbum;
import com.taltenix.fbphoto.data.Photo;
import com.taltenix.fbphoto.util.AppUtil;
import com.taltenix.fbphoto.util.UtilLog;

import java.util.ArrayList;
import java.util.List;

public class MyImageManager {
    private static final String TAG = "MyImageManager";

    /**
     * These are the default collections queried when a caller passes a null base URI, and
     * getPhotoFromUri also uses their string forms to classify content URIs.
     */
    private static final Uri PHOTO_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    /**
     * The single ? is bound to the caller's dateLaterThan as a string, so only rows added strictly
     * after that value match; binding 0 matches every row with a positive date_added.
     */
    private static final String IMAGE_REFRESH_SELECT = "date_added > ?";
    private static final String IMAGE_SORT_ORDER = "datetaken DESC";
    private static final String VIDEO_REFRESH_SELECT = "date_added > ?";
    private static final String VIDEO_SORT_ORDER = "datetaken DESC";
    /**
     * Positions matter here: getPhotoList reads elements 0 to 4 as id, path, date taken, date
     * added and size, so reordering or inserting a column changes what each index variable points
     * to.
     */
    private static final String[] PHOTO_PROJECTION = new String[] {
            BaseColumns._ID, MediaColumns.DATA, Images.Media.DATE_TAKEN,
            Images.Media.DATE_ADDED, Images.Media.SIZE
    };
    // Closes the WHERE clause early so the query groups the rows by bucket.
    private static final String IMAGE_FOLDER_REFRESH_SELECT = "date_added > ? ) GROUP BY (bucket_id";
    /**
     * This is the same layout as PHOTO_PROJECTION with bucket display name at 5 and bucket id at
     * 6, and getPhotoFolder reads it by those positions.
     */
    private static final String[] PHOTO_FOLDER_PROJECTION = new String[] {
            BaseColumns._ID, MediaColumns.DATA, Images.Media.DATE_TAKEN,
            Images.Media.DATE_ADDED, Images.Media.SIZE, Images.Media.BUCKET_DISPLAY_NAME, Images.Media.BUCKET_ID
    };
    /**
     * Element 5 is the duration column, which getVideoList stores in videoDuration.
     */
    private static final String[] VIDEO_PROJECTION = new String[] {
            BaseColumns._ID, MediaColumns.DATA, Video.Media.DATE_TAKEN,
            Video.Media.DATE_ADDED, Video.Media.SIZE, Video.Media.DURATION
    };

    /**
     * Returns up to num photos added after dateLaterThan, newest taken first, from baseUri or from
     * the external images collection when baseUri is null; a null cursor or no matching rows gives
     * an empty list.
     */
    public static List<Photo> getPhotoList(Uri baseUri, long dateLaterThan, long num) {
        Context context = AppContextData.getInstance().getApplicationContext();
        ContentResolver resolver = context.getContentResolver();
        List<Photo> photoEntryList = new ArrayList<Photo>();

        // 画像情報取得.
        String[] selectArgsPhoto = new String[] {
                String.valueOf(dateLaterThan)
        };
        Cursor cursor = null;

        if (baseUri == null) {
            cursor = resolver.query(PHOTO_URI, PHOTO_PROJECTION, IMAGE_REFRESH_SELECT,
                    selectArgsPhoto, IMAGE_SORT_ORDER);
        } else {
            cursor = resolver.query(baseUri, PHOTO_PROJECTION, IMAGE_REFRESH_SELECT, selectArgsPhoto,
                    IMAGE_SORT_ORDER);
        }

        if (cursor != null) {
            int currentSize = 0;
            String facebookStorageFolder = FacebookSettings.getDownloadStorageFolder();
            // moveToFirst is false on an empty cursor, so the loop is skipped, but the cursor is
            // still closed below.
            if (cursor.moveToFirst()) {
                int imageIdColumn = cursor.getColumnIndex(PHOTO_PROJECTION[0]);
                int mediaUrlColumn = cursor.getColumnIndex(PHOTO_PROJECTION[1]);
                int mediaDateTakenColumn = cursor.getColumnIndex(PHOTO_PROJECTION[2]);
                int mediaDateAddColumn = cursor.getColumnIndex(PHOTO_PROJECTION[3]);
                int sizeColumn = cursor.getColumnIndex(PHOTO_PROJECTION[4]);
                do {
                    // The count is checked before each row is read, so num = 0 returns an empty
                    // list; rows skipped by the folder test below do not count toward num.
                    if (currentSize >= num)
                        break;

                    int id = cursor.getInt(imageIdColumn);
                    Photo thisPhoto = new Photo("", "", "", "");
                    thisPhoto.photoUrl_Large = cursor.getString(mediaUrlColumn);
                    // Downloaded files are filtered only on large requests: with num = 5, as
                    // getPhotoFromUri passes, a path starting with the download folder is kept,
                    // while with num = 200 it is skipped. indexOf(...) == 0 means the path begins
                    // with that folder string.
                    if (num > 100 && thisPhoto.photoUrl_Large.indexOf(facebookStorageFolder) == 0) {
                        // exclude facebook storage folder.
                    } else {
                        thisPhoto.id = String.valueOf(id);
                        thisPhoto.mediaStoreId = id;
                        // The small and tiny URLs are the same local file path as the large one;
                        // no separate thumbnail is looked up.
                        thisPhoto.photoUrl_Small = cursor.getString(mediaUrlColumn);
                        thisPhoto.photoUrl_Tiny = thisPhoto.photoUrl_Small;
                        // The two dates are only logged and are not stored on the Photo.
                        long dateAdd = cursor.getInt(mediaDateAddColumn);
                        long dateTaken = cursor.getInt(mediaDateTakenColumn);
                        thisPhoto.fileSize = cursor.getLong(sizeColumn);
                        UtilLog.d(TAG, "dateAdd:" + dateAdd + " dateTaken:" + dateTaken);

                        photoEntryList.add(thisPhoto);
                        currentSize++;
                    }
                } while (cursor.moveToNext());

            }
            cursor.close();
        }
        return photoEntryList;
    }

    /**
     * Returns one LocalAlbum per image bucket, taking the grouped row's file path as the cover and
     * its bucket display name as the name; unlike getPhotoList there is no count limit.
     */
    public static List<LocalAlbum> getPhotoFolder(Uri baseUri) {
        Context context = AppContextData.getInstance().getApplicationContext();
        ContentResolver resolver = context.getContentResolver();
        List<LocalAlbum> albumList = new ArrayList<LocalAlbum>();

        // 画像情報取得.
        String[] selectArgsPhoto = new String[] {
                String.valueOf(0)
        };
        Cursor cursor = null;
        // With 0 bound, the date test passes every row with a positive date_added, so the grouping
        // in the selection decides how many rows come back.
        if (baseUri == null) {
            cursor = resolver.query(PHOTO_URI, PHOTO_FOLDER_PROJECTION, IMAGE_FOLDER_REFRESH_SELECT,
                    selectArgsPhoto, IMAGE_SORT_ORDER);
        } else {
            cursor = resolver.query(baseUri, PHOTO_FOLDER_PROJECTION, IMAGE_FOLDER_REFRESH_SELECT,
                    selectArgsPhoto, IMAGE_SORT_ORDER);
        }
        if (cursor != null) {
            int currentSize = 0;
            String facebookStorageFolder = FacebookSettings.getDownloadStorageFolder();
            if (cursor.moveToFirst()) {
                int imageIdColumn = cursor.getColumnIndex(PHOTO_FOLDER_PROJECTION[0]);
                int mediaUrlColumn = cursor.getColumnIndex(PHOTO_FOLDER_PROJECTION[1]);
                int mediaDateTakenColumn = cursor.getColumnIndex(PHOTO_FOLDER_PROJECTION[2]);
                int mediaDateAddColumn = cursor.getColumnIndex(PHOTO_FOLDER_PROJECTION[3]);
                int sizeColumn = cursor.getColumnIndex(PHOTO_FOLDER_PROJECTION[4]);
                int bucketNameColumn = cursor.getColumnIndex(PHOTO_FOLDER_PROJECTION[5]);
                int bucketIdColumn = cursor.getColumnIndex(PHOTO_FOLDER_PROJECTION[6]);
                do {
                    int id = cursor.getInt(imageIdColumn);
                    LocalAlbum thisAlbum = new LocalAlbum();
                    String photoUrl = cursor.getString(mediaUrlColumn);
                    // A bucket whose row path lies under the download folder is always dropped
                    // here, whatever the list size.
                    if (photoUrl.indexOf(facebookStorageFolder) == 0) {
                        // exclude facebook storage folder.
                    } else {
                        thisAlbum.coverPhotoUrl = photoUrl;
                        // albumPath comes from AppUtil.getFolderPath applied to the cover photo's
                        // path.
                        thisAlbum.albumPath = AppUtil.getFolderPath(photoUrl);
                        thisAlbum.name = cursor.getString(bucketNameColumn);

                        albumList.add(thisAlbum);
                        currentSize++;
                    }
                } while (cursor.moveToNext());

            }
            cursor.close();
        }
        return albumList;
    }

    /**
     * Works like getPhotoList but for videos: each entry is flagged isVideo and gets its duration,
     * and no download-folder exclusion applies.
     */
    public static List<Photo> getVideoList(Uri baseUri, long dateLaterThan, long num) {
        Context context = AppContextData.getInstance().getApplicationContext();
        ContentResolver resolver = context.getContentResolver();
        List<Photo> photoEntryList = new ArrayList<Photo>();

        // 動画情報取得.
        String[] selectArgsVideo = new String[] {
                String.valueOf(dateLaterThan)
        };
        Cursor cursor = null;
        if (baseUri == null) {
            cursor = resolver.query(VIDEO_URI, VIDEO_PROJECTION, VIDEO_REFRESH_SELECT,
                    selectArgsVideo, VIDEO_SORT_ORDER);
        } else {
            cursor = resolver.query(baseUri, VIDEO_PROJECTION, VIDEO_REFRESH_SELECT, selectArgsVideo,
                    VIDEO_SORT_ORDER);
        }

        int currentSize = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int imageIdColumn = cursor.getColumnIndex(VIDEO_PROJECTION[0]);
                int mediaUrlColumn = cursor.getColumnIndex(VIDEO_PROJECTION[1]);
                int mediaDateTakenColumn = cursor.getColumnIndex(VIDEO_PROJECTION[2]);
                int mediaDateAddColumn = cursor.getColumnIndex(VIDEO_PROJECTION[3]);
                int sizeColumn = cursor.getColumnIndex(VIDEO_PROJECTION[4]);
                int durationColumn = cursor.getColumnIndex(VIDEO_PROJECTION[5]);
                do {
                    if (currentSize >= num)
                        break;
                    int id = cursor.getInt(imageIdColumn);
                    Photo thisPhoto = new Photo("", "", "", "");
                    thisPhoto.isVideo = true;
                    thisPhoto.photoUrl_Large = cursor.getString(mediaUrlColumn);
                    thisPhoto.id = String.valueOf(id);
                    thisPhoto.mediaStoreId = id;
                    thisPhoto.photoUrl_Small = cursor.getString(mediaUrlColumn);
                    thisPhoto.photoUrl_Tiny = thisPhoto.photoUrl_Small;
                    thisPhoto.fileSize = cursor.getLong(sizeColumn);
                    // MediaStore reports video duration in milliseconds.
                    thisPhoto.videoDuration = cursor.getInt(durationColumn);
                    long dateAdd = cursor.getInt(mediaDateAddColumn);
                    long dateTaken = cursor.getInt(mediaDateTakenColumn);
                    UtilLog.d(TAG, "dateAdd:" + dateAdd + " dateTaken:" + dateTaken);

                    photoEntryList.add(thisPhoto);
                    currentSize++;
                } while (cursor.moveToNext());

            }
            cursor.close();
        }
        return photoEntryList;
    }

    /**
     * Returns null for a null URI, for a scheme other than file or content, and for a content URI
     * under neither collection; otherwise it returns a list.
     */
    public static List<Photo> getPhotoFromUri(Uri contentUri) {
        List<Photo> photoEntryList = null;
        if (contentUri == null) {
            return photoEntryList;
        }
        // A file URI needs no MediaStore lookup, so id "0", mediaStoreId 0, size 0 and duration 0
        // are set and all three URLs are the URI's path.
        if (contentUri.getScheme().equals("file")) {
            photoEntryList = new ArrayList<Photo>();
            Photo thisPhoto = new Photo("", "", "", "");
            thisPhoto.isVideo = false;
            thisPhoto.photoUrl_Large = contentUri.getPath();
            thisPhoto.id = String.valueOf(0);
            thisPhoto.mediaStoreId = 0;
            thisPhoto.photoUrl_Small = contentUri.getPath();
            thisPhoto.photoUrl_Tiny = thisPhoto.photoUrl_Small;
            thisPhoto.fileSize = 0;
            thisPhoto.videoDuration = 0;
            photoEntryList.add(thisPhoto);
        } else if (contentUri.getScheme().equals("content")) {
            String filepath = contentUri.getPath();
            UtilLog.d(TAG, filepath);
            // The match is a substring test on the collection URI string; for example, an item URI
            // ending in video/media/42 contains the video collection URI, so it is queried
            // directly with a cap of 5 rows.
            if (contentUri.toString().indexOf(VIDEO_URI.toString()) >= 0) {
                photoEntryList = MyImageManager.getVideoList(contentUri, 0, 5);
            } else if (contentUri.toString().indexOf(PHOTO_URI.toString()) >= 0) {
                photoEntryList = MyImageManager.getPhotoList(contentUri, 0, 5);
            }
        }
        return photoEntryList;
    }
}
