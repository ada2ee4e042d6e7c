/*
 * Shows a progress dialog that the user cannot dismiss while a file is copied through the media
 * file handler, and drives the upload with a message loop. upload shows the dialog and starts the
 * copy on the shared executor. The handler then polls the uploader's position every 100 ms and
 * moves the ring until a finish or failure code arrives. Message 1 ends in failure with a toast,
 * message 2 is one poll, and message 3 completes at 100 percent and notifies the listener.
 * Messages are dropped while the dialog is hidden, so dismissing it ends the loop.
 */
package com.belnenex.optoma.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.belnenex.client.ControlHub;
import com.belnenex.client.MediaFileHandler;
import com.belnenex.optoma.CustomApplication;
import com.belnenex.optoma.R;
import com.belnenex.optoma.util.Logger;
import com.belnenex.optoma.view.ProgressCircle;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class UploadDialog extends Dialog implements View.OnClickListener{
	public interface UploadListener {
		void onFinished();
	}
	
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {

		// Swallows every message, including delayed ones, once the dialog is no longer showing;
		// this is what stops polling after cancel. Returning true reports the send as accepted.
		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			if (!isShowing())
				return true;
			return super.sendMessageAtTime(msg, uptimeMillis);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					cancel();
					CustomApplication.showToast(R.string.document_upload_failed);
					break;
				case 2:
					// The position is read on the executor, not the handler thread. Each poll
					// schedules the next only on -105 or a non-negative value, so a reading of 40
					// sets the ring to 40 and checks again after 100 ms.
					executor.execute(new Runnable() {
						
						@Override
						public void run() {
                            int progressVal = uploader.getPosition();
                            log("getUploadProgress", progressVal);
                            switch (progressVal) {
                            case -104:
                            case -103:
                                handler.sendMessage(handler.obtainMessage(1));
                                break;
                            case -102:
                                handler.sendMessage(handler.obtainMessage(3));
                                break;
                            // Keeps polling without moving the ring.
                            case -105:
                                handler.sendMessageDelayed(handler.obtainMessage(2), 100);
                            	break;
                            default :
                                if (progressVal >= 0) {
                                    progressView.setProgress(progressVal);
                                    handler.sendMessageDelayed(handler.obtainMessage(2), 100);
                                } else {
                                    // 其他负值视为上传失败
                                    handler.sendMessage(handler.obtainMessage(1));
                                }
                                break;
                            }
						}
					});
					break;
				case 3:
					progressView.setProgress(100);
					cancel();
					if (listener != null) {
						listener.onFinished();
					}
					break;
				default:
					break;
			}
		}
	};
	ExecutorService executor;
	MediaFileHandler uploader;
	ProgressCircle progressView;
	private TextView cancelView;
	
	UploadListener listener;
	public UploadDialog(Context context, ExecutorService executor) {
		super(context, R.style.UploadDialog);
		this.executor = executor;
		this.uploader = ControlHub.getInstance(context).getMediaFileHandler();
	}
	
	public void clearListener() {
		if (listener != null) {
			listener = null;
		}
	}
	
	public void log(Object... objs) {
		Logger.log(objs);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_document_cancel) {
			// 需要停止文件上传
			handler.removeMessages(2);
			executor.execute(new Runnable() {
				
				@Override
				public void run() {
					uploader.isReady();
				}
			});
			cancel();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(false);
		// Only the cancel label closes the dialog; back presses and touches outside are ignored.
		setCancelable(false);
		setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				// Resets the ring each time the dialog appears, so a reused dialog starts at zero.
				progressView.setProgress(0);
			}
		});
		setContentView(R.layout.dialog_upload);
		progressView = findViewById(R.id.pc_upload);
		cancelView = findViewById(R.id.tv_document_cancel);
		cancelView.setOnClickListener(this);
	}

	public void setListener(UploadListener listener) {
		this.listener = listener;
	}
	
	public void upload(final File file) {
		// Must come before any message is posted, because the handler discards messages while the
		// dialog is not showing.
		show();
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				if(!uploader.copyFile(file)) {
					// 上传失败
					handler.sendMessage(handler.obtainMessage(1));
					return;
				}
				handler.sendMessageDelayed(handler.obtainMessage(2), 100);
			}
		});
	}
}
