/*
 * Walks through the current friend's albums one at a time, queues their photos for download and
 * shows a running report. A Handler message with what 1 drives the loop. Each message takes the
 * album at mIndex, advances the index, and either queues that album at once when its data is
 * ready, or registers as its observer and asks DataCenter to fetch it. In the second case the loop
 * resumes from onFinish or onError. Every step posts the next message after 500 ms, and once the
 * index passes the end of the list, the button and status text switch to a finished state.
 */
package com.taltenix.fbphoto.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.data.Album;
import com.taltenix.fbphoto.data.Friend;
import com.taltenix.fbphoto.data.HttpTaskRequest;
import com.taltenix.fbphoto.dataagent.DataCenter;
import com.taltenix.fbphoto.transfer.TransferFbObjectSet;
import com.taltenix.fbphoto.transfer.TransferFileManager;
import com.taltenix.fbphoto.transfer.TransferUtil;

import java.util.List;

public class DownloadAllAlbumActivity extends ActivityEx  implements HttpTaskRequest.HttpRequestObserver {

    TextView mTextMessage;
    TextView mTextDownload;
    
    Friend mFriend;
    String mMessage;
    
    Button mButtonExit;

    /**
     * Position of the next album to process; it starts at 0 and is incremented before that album
     * is handled.
     */
    int mIndex;
    Handler mHandler;
    
    List<Album> mAlbumList;
    /**
     * Album being processed; this activity is registered as its observer only while its data is
     * being fetched.
     */
    Album mCurrentAlbum;
    
    @Override
    public void onDestroy() {
        // Pending loop messages and the album observer are dropped so that no later step or
        // callback touches this activity's views after it is destroyed.
        if (mHandler != null)
            mHandler.removeMessages(1);
        if (mCurrentAlbum != null)
            mCurrentAlbum.removeObserver(this);
        super.onDestroy();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mFriend = DataCenter.getInstance().getCurrentFriend();
            // Without a current friend this returns before any layout or handler exists, which is
            // why onDestroy null-checks both mHandler and mCurrentAlbum.
            if (mFriend == null) {
                return;
            }
            
            setContentView(R.layout.download_all_albums);
            
            mButtonExit = (Button)findViewById(R.id.buttonCancel);
            mTextMessage = (TextView)findViewById(R.id.textDownloadMessage);
            mTextDownload = (TextView)findViewById(R.id.textDownload);

            
            mButtonExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DownloadAllAlbumActivity.this.finish();
                }
            });
            
            // Accumulates one paragraph per processed album and is shown in full after each step.
            mMessage = "";
            mAlbumList = mFriend.albumList;

            mHandler = new Handler() {
                public void handleMessage(android.os.Message msg) {
                    switch (msg.what) {
                    case 1:
                        // The loop ends once mIndex reaches the list size. For example, with 2
                        // albums the messages handle indexes 0 and 1, and the third message sees 2
                        // and shows the finished text. An empty list finishes on the first
                        // message.
                        if (mIndex < 0 || mIndex >= mAlbumList.size()) {
                            mButtonExit.setText(R.string.OK);
                            mTextDownload.setText(R.string.all_album_add_to_download_queue);
                            break;
                        }
                        mCurrentAlbum = mAlbumList.get(mIndex);
                        mIndex++;
                        getAlbumPhotoList();
                        break;
                    default:
                        break;
                    }
                    super.handleMessage(msg);
                }
            };
            mHandler.sendEmptyMessageDelayed(1, 500);
    }
    
    void getAlbumPhotoList() {
        // A ready album is queued and the next step is scheduled here; otherwise the next step is
        // scheduled only from onFinish or onError.
        if (mCurrentAlbum.isDataReady()) {
            addAlbumPhotosToDownload();
            mHandler.sendEmptyMessageDelayed(1, 500);
        }
        else {
            mCurrentAlbum.addObserver(this);
            DataCenter.getInstance().requestHttpTask(mCurrentAlbum);
        }
        mTextDownload.setText("[" + mCurrentAlbum.name + "]\n Retriving photos list and add to download queue...");
    }
    
    /**
     * Reports the outcome for mCurrentAlbum. Video albums are reported as not downloadable. Ready
     * albums with photos are queued along with their photo count, ready but empty albums are
     * reported as empty, and albums whose data is still not ready get a nothing-queued line.
     */
    void addAlbumPhotosToDownload() {
        if (mCurrentAlbum != null) {
            if (mCurrentAlbum.isVideoAlbum) {
                mMessage += ("-[" + mCurrentAlbum.name + "]-\n" + getText(R.string.video_cant_be_downloaded)+"\n\n");
            }
            else if (mCurrentAlbum.isDataReady()) {
                if (mCurrentAlbum.photoList.size() > 0) {
                    // The report line below is appended whether or not a download set was
                    // returned.
                    TransferFbObjectSet downloadObject = TransferUtil.generateDownloadObjectSet(mCurrentAlbum);
                    if (downloadObject != null)
                        TransferFileManager.getManager().addFbObjectToTransferQueue(downloadObject);
                    mMessage += ("-[" + mCurrentAlbum.name + "]-\n" + mCurrentAlbum.photoList.size()+" "+getText(R.string.photo)+" "+getText(R.string.add_to_download_queue)+"\n\n");
                }
                else
                    mMessage += ("-[" + mCurrentAlbum.name + "]-\n" + getText(R.string.no_photos_in_album)+"\n\n");
            }
            else {
                mMessage += ("-[" + mCurrentAlbum.name + "]-\n" + getText(R.string.no_photo_add_to_download_queue)+"\n\n");
            }
            mTextMessage.setText(mMessage);
        }
    } 

    @Override
    public void onStartLoading() {
    }

    @Override
    public void onFinish() {
        // The observer is removed first so the album sends no further callbacks, then the result
        // is recorded and the next album is scheduled.
        mCurrentAlbum.removeObserver(this);
        addAlbumPhotosToDownload();
        mHandler.sendEmptyMessageDelayed(1, 500);
    }

    @Override
    public void onError() {
        // A failed fetch follows the same path as success. addAlbumPhotosToDownload then decides
        // the message from isDataReady, so a failed non-video album normally lands in the
        // nothing-queued branch.
        mCurrentAlbum.removeObserver(this);
        addAlbumPhotosToDownload();
        mHandler.sendEmptyMessageDelayed(1, 500);
    }
     
}
