/*
 * Fills the load-more footer with its layout and switches its content with the pull state. The
 * progress bar shows only while refreshing, and the hint text is chosen from the state.
 */
package com.lidroid.xutils.widget.pulltofresh;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welvilin.iknowdoctor_lib.R;

/**
 * Load-more footer (pull_to_load_footer): a hint, or a progress bar while loading.
 */
public class FooterLoadingLayout extends LoadingLayout {

	private View mProgressBar;
	private TextView mHintView;

	public FooterLoadingLayout(Context context) {
		super(context);
		View.inflate(context, R.layout.pull_to_load_footer, this);
		mProgressBar = findViewById(R.id.pull_to_load_footer_progressbar);
		mHintView = (TextView) findViewById(R.id.pull_to_load_footer_hint_textview);
	}

	@Override
	protected void onStateChanged(State state) {
		mProgressBar.setVisibility(state == State.REFRESHING ? View.VISIBLE : View.GONE);
		// Any other state, such as RESET or PULL_TO_REFRESH, falls back to the normal2 hint.
		// NO_MORE_DATA still hides the progress bar, since only REFRESHING shows it.
		mHintView.setText(state == State.RELEASE_TO_REFRESH ? R.string.pull_to_refresh_footer_hint_ready
				: state == State.REFRESHING ? R.string.pull_to_refresh_header_hint_loading
				: state == State.NO_MORE_DATA ? R.string.pull_to_refresh_no_more_data
				: R.string.pull_to_refresh_header_hint_normal2);
	}
}
