/*
 * Transfers tab built on the shared TransferFileManager singleton: the pause button switches the
 * manager between paused and running, and the clear button drops finished entries. The button
 * label and the list are re-read from the manager whenever the tab returns, because the manager's
 * state is not owned by this screen.
 */
package com.taltenix.fbphoto.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.taltenix.fbphoto.R;
import com.taltenix.fbphoto.transfer.TransferFileManager;
import com.taltenix.fbphoto.widget.DownloadListView;

/**
 * Transfers tab: the current transfer, the record list, pause/resume and clearing finished sets.
 */
public class DownloadActivity extends ActivityEx {

	private DownloadListView mDownloadListView;
	private Button mButtonPause;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_tab);

		mDownloadListView = (DownloadListView) findViewById(R.id.listDownload);
		mButtonPause = (Button) findViewById(R.id.buttonPause);
		// The label is set before the listener is attached, so the button shows the manager's
		// current state as soon as the layout appears.
		updatePauseButton();
		mButtonPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TransferFileManager manager = TransferFileManager.getManager();
				if (manager.isPause())
					manager.resumeTransfer();
				else
					manager.pauseTransfer();
				// Re-read after the toggle, so the label comes from the manager's new state rather
				// than being flipped locally.
				updatePauseButton();
			}
		});

		Button buttonClearLog = (Button) findViewById(R.id.buttonClearLog);
		buttonClearLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TransferFileManager.getManager().clearAllCompletedFbObject();
				// The list view is not told of the removal, so it is refreshed by hand after the
				// manager drops the completed sets.
				mDownloadListView.refreshList();
			}
		});

		addAds();
	}

	private void updatePauseButton() {
		mButtonPause.setText(TransferFileManager.getManager().isPause() ? R.string.Resume : R.string.pause);
	}

	@Override
	protected void onResume() {
		// The manager is shared, so its pause state and records may have changed while this tab
		// was hidden.
		updatePauseButton();
		mDownloadListView.refreshList();
		super.onResume();
	}
}
