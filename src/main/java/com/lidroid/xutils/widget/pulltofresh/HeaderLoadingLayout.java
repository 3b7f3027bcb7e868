/*
 * Inflates the pull-down header and updates its arrow, progress bar and hint each time the pull
 * state changes, along with an optional row for the last-update time. Its default layout params
 * use bottom gravity. The constructor starts with the time row hidden by passing null to
 * setLastUpdatedLabel.
 */
package com.lidroid.xutils.widget.pulltofresh;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvilin.iknowdoctor_lib.R;

/**
 * Pull-down header (pull_to_refresh_header): arrow, hint and the time of the last update. It
 * opens from the bottom, so any content put in it shows its lower edge first.
 */
public class HeaderLoadingLayout extends LoadingLayout {

	private ImageView mArrowImageView;
	private View mProgressBar;
	private TextView mHintTextView;
	private View mLastUpdateTimeLabel;
	private TextView mHeaderTimeView;

	public HeaderLoadingLayout(Context context) {
		super(context);
		View.inflate(context, R.layout.pull_to_refresh_header, this);
		mArrowImageView = (ImageView) findViewById(R.id.pull_to_refresh_header_arrow);
		mProgressBar = findViewById(R.id.pull_to_refresh_header_progressbar);
		mHintTextView = (TextView) findViewById(R.id.pull_to_refresh_header_hint_textview);
		mLastUpdateTimeLabel = findViewById(R.id.pull_to_refresh_last_update_time_text);
		mHeaderTimeView = (TextView) findViewById(R.id.pull_to_refresh_header_time);
		setLastUpdatedLabel(null);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
	}

	/**
	 * The time row shows only once there is a time.
	 */
	public void setLastUpdatedLabel(CharSequence label) {
		// TextUtils.isEmpty treats null and "" alike, so both hide the label and the time. The
		// text is still set, which clears any earlier time.
		mLastUpdateTimeLabel.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
		mHeaderTimeView.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
		mHeaderTimeView.setText(label);
	}

	@Override
	protected void onStateChanged(State state) {
		// INVISIBLE, not GONE, keeps the arrow and the progress bar holding their space while they
		// swap.
		mArrowImageView.setVisibility(state == State.REFRESHING ? View.INVISIBLE : View.VISIBLE);
		// The arrow turns 180 degrees only in RELEASE_TO_REFRESH. It flips back to 0 as soon as
		// the pull drops below the content height again.
		mArrowImageView.setRotation(state == State.RELEASE_TO_REFRESH ? 180 : 0);
		mProgressBar.setVisibility(state == State.REFRESHING ? View.VISIBLE : View.INVISIBLE);
		mHintTextView.setText(state == State.RELEASE_TO_REFRESH ? R.string.pull_to_refresh_header_hint_ready
				: state == State.REFRESHING ? R.string.pull_to_refresh_header_hint_loading
				: R.string.pull_to_refresh_header_hint_normal);
	}
}
