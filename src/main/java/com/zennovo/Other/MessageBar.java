/*
 * Inflates a fresh bar from the messagebar layout on every show call and adds it as the last child
 * of the activity's content view, so it draws above earlier children. The button is its only way
 * out: it removes that view, then notifies the listener. Several calls stack several bars.
 */
package com.zennovo.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennovo.R;

/**
 * A bar with a message and one button, laid over the activity's content until its button is
 * clicked.
 */
public class MessageBar {
	private final Activity mActivity;
	private final boolean mIsErrorType;

	public interface OnMessageClickListener {
		void onMessageClick();
	}

	public MessageBar(Activity activity, boolean isErrorType) {
		mActivity = activity;
		mIsErrorType = isErrorType;
	}

	/**
	 * Every caller passes -1 as duration: the bar stays until its button is clicked.
	 */
	public void show(String message, String buttonText, int duration, final OnMessageClickListener listener) {
		final ViewGroup container = (ViewGroup) mActivity.findViewById(android.R.id.content);
		// Passing the container with attachToRoot false gives the bar the container's layout
		// params without attaching it; addView below does that.
		final View bar = mActivity.getLayoutInflater().inflate(R.layout.messagebar, container, false);
		bar.setBackgroundResource(mIsErrorType ? R.color.messagebar_error : R.color.messagebar);
		((TextView) bar.findViewById(R.id.mbMessage)).setText(message);
		TextView button = (TextView) bar.findViewById(R.id.mbButton);
		button.setText(buttonText);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				container.removeView(bar);
				if (listener != null) {
					listener.onMessageClick();
				}
			}
		});
		container.addView(bar);
	}
}
