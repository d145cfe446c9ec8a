/*
 * Shows a centered dialog with an animated progress image and an optional message; the animation
 * restarts on each show and stops on dismiss, so it runs only while visible.
 */
package com.jalvenex.tqdd.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import com.jalvenex.tqdd.R;

public class ProgressDialog extends Dialog{
	
	private ProgressImageView progressImage;
	
	public ProgressDialog(Context context){
		this(context, 0);
	}
	
	public ProgressDialog(Context context, int theme) {
		// Always applies R.style.progressDialog, whatever theme is passed.
		super(context, R.style.progressDialog);
		setContentView(R.layout.tqdd_progress_dialog);
		progressImage = findViewById(R.id.progress_imageview);
		getWindow().getAttributes().gravity = Gravity.CENTER;
		setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				progressImage.stopProgress();
			}
		});
		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Resetting first makes each showing start from the initial state.
				progressImage.resetState();
				progressImage.startProgress();
			}
		});
	}

	public void setMessage(String message){
		TextView tvMsg = this.findViewById(R.id.progress_message_tv);
		// Does nothing if the layout has no message view.
		if(tvMsg != null){
			tvMsg.setText(message);
		}
	}

}
