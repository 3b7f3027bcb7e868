package com.lidroid.xutils.widget.pulltofresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.lidroid.xutils.widget.pulltofresh.ILoadingLayout.State;

/**
 * A refreshable view between a pull-down header and a load-more footer. Pulling the view down
 * past the header's height (or up past the footer's, when pull loading is enabled) and letting go
 * calls the listener once; so does reaching the end of the view when scroll loading is enabled.
 * The header or footer stays open until onPullDownRefreshComplete() or onPullUpRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The header or footer opens by the pulled distance divided by this. */
	private static final float OFFSET_RADIO = 2.5f;

	private HeaderLoadingLayout mHeaderLayout;
	private FooterLoadingLayout mFooterLayout;
	private T mRefreshableView;
	private OnRefreshListener<T> mRefreshListener;
	private boolean mPullLoadEnabled = false;
	private boolean mScrollLoadEnabled = false;
	private int mTouchSlop;
	/**
	 * -1 until the first ACTION_DOWN sets it.
	 */
	private float mLastMotionY = -1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// A move shorter than the system touch slop stays with the child view.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderLayout = new HeaderLoadingLayout(context);
		mFooterLayout = new FooterLoadingLayout(context);
		// Called from this constructor, before subclass field initializers run, so
		// createRefreshableView cannot rely on subclass fields.
		mRefreshableView = createRefreshableView(context, attrs);
		// Header and footer start closed at height 0, and weight 1 gives the refreshable view all
		// remaining height; the order header, view, footer is the order on screen.
		addView(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its start, so that a pull down opens the header. */
	protected abstract boolean isReadyForPullDown();

	/** Whether the refreshable view shows its end, so that a pull up opens the footer. */
	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public LoadingLayout getHeaderLoadingLayout() {
		return mHeaderLayout;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mRefreshListener = refreshListener;
	}

	public void setPullLoadEnabled(boolean pullLoadEnabled) {
		mPullLoadEnabled = pullLoadEnabled;
	}

	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		mScrollLoadEnabled = scrollLoadEnabled;
	}

	protected boolean isScrollLoadEnabled() {
		return mScrollLoadEnabled;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mHeaderLayout.setLastUpdatedLabel(label);
	}

	/**
	 * The footer says there is no more data; the next onPullUpRefreshComplete() clears it again.
	 */
	public void setHasMoreData(boolean hasMoreData) {
		// RESET also takes the no-more-data hint away.
		mFooterLayout.setState(hasMoreData ? State.RESET : State.NO_MORE_DATA);
	}

	protected boolean hasMoreData() {
		return mFooterLayout.getState() != State.NO_MORE_DATA;
	}

	protected boolean isPullLoading() {
		return mFooterLayout.getState() == State.REFRESHING;
	}

	/**
	 * Opens the header after delayMillis, as a pull would, and calls onPullDownToRefresh.
	 */
	public void doPullRefreshing(final boolean smoothScroll, long delayMillis) {
		// If the header content has not been measured by the time this runs, getContentSize is 0
		// and the header stays closed.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// Set before opening, so isPullingDown ignores touches while it opens.
				mHeaderLayout.setState(State.REFRESHING);
				int height = mHeaderLayout.getContentSize();
				if (smoothScroll) {
					// No duration is set, so the animator's default applies.
					ValueAnimator animator = ValueAnimator.ofInt(0, height);
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							setOpenHeight(mHeaderLayout, (Integer) animation.getAnimatedValue());
						}
					});
					animator.start();
				} else {
					setOpenHeight(mHeaderLayout, height);
				}
				// The listener is called at once and does not wait for the animation.
				if (mRefreshListener != null) {
					mRefreshListener.onPullDownToRefresh(PullToRefreshBase.this);
				}
			}
		}, delayMillis);
	}

	public void onPullDownRefreshComplete() {
		mHeaderLayout.setState(State.RESET);
		setOpenHeight(mHeaderLayout, 0);
	}

	public void onPullUpRefreshComplete() {
		mFooterLayout.setState(State.RESET);
		setOpenHeight(mFooterLayout, 0);
	}

	/**
	 * Opens the footer and calls onPullUpToRefresh, unless loading is already under way.
	 */
	protected void startLoading() {
		// A second call, from a scroll or a pull, while the footer is REFRESHING calls the
		// listener only once.
		if (isPullLoading()) {
			return;
		}
		mFooterLayout.setState(State.REFRESHING);
		setOpenHeight(mFooterLayout, mFooterLayout.getContentSize());
		if (mRefreshListener != null) {
			mRefreshListener.onPullUpToRefresh(this);
		}
	}

	private int getOpenHeight(LoadingLayout layout) {
		// The open height is kept in the layout params height, which the parent uses when it
		// measures the layout.
		return layout.getLayoutParams().height;
	}

	private void setOpenHeight(LoadingLayout layout, int height) {
		// Clamped at 0: a negative height would be read as MATCH_PARENT (-1) or WRAP_CONTENT (-2).
		layout.getLayoutParams().height = Math.max(0, height);
		layout.requestLayout();
	}

	/** Opens the layout by delta pixels more, as far as a pull may. */
	private void pull(LoadingLayout layout, float delta) {
		// The sum is truncated: open 10 plus 1.6 gives 11.
		setOpenHeight(layout, (int) (getOpenHeight(layout) + delta));
		if (layout.getContentSize() > 0) {
			// Past 1 means RELEASE_TO_REFRESH: with content 100, open 120 gives 1.2.
			layout.onPull(getOpenHeight(layout) / (float) layout.getContentSize());
		}
	}

	/**
	 * Taken while the header is open, in either direction, or when it is closed for a downward
	 * move at the start of the view; never while it refreshes.
	 */
	private boolean isPullingDown(float deltaY) {
		return mHeaderLayout.getState() != State.REFRESHING
				&& (getOpenHeight(mHeaderLayout) > 0 || deltaY > 0 && isReadyForPullDown());
	}

	/**
	 * Like isPullingDown, but also needs more data, and opening a closed footer needs pull loading
	 * enabled.
	 */
	private boolean isPullingUp(float deltaY) {
		return !isPullLoading() && hasMoreData()
				&& (getOpenHeight(mFooterLayout) > 0 || deltaY < 0 && mPullLoadEnabled && isReadyForPullUp());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// DOWN is not intercepted, so the child keeps the gesture until a pull is recognized.
			mLastMotionY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = event.getY() - mLastMotionY;
			// Taken from the child only past the slop and only for a pull; resetting mLastMotionY
			// keeps the slop out of the pulled distance.
			if (Math.abs(deltaY) > mTouchSlop && (isPullingDown(deltaY) || isPullingUp(deltaY))) {
				mLastMotionY = event.getY();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = event.getY();
			// Returning true on DOWN keeps the following events coming here when no child took the
			// touch.
			return true;
		case MotionEvent.ACTION_MOVE:
			float deltaY = event.getY() - mLastMotionY;
			// Each move counts only the distance since the previous event.
			mLastMotionY = event.getY();
			if (isPullingDown(deltaY)) {
				// A 25 px finger move opens the header by 10 px.
				pull(mHeaderLayout, deltaY / OFFSET_RADIO);
			} else if (isPullingUp(deltaY)) {
				// Upward moves give a negative deltaY, negated here to open the footer.
				pull(mFooterLayout, -deltaY / OFFSET_RADIO);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// CANCEL is handled like UP: a header let go past its content height stays open at
			// that height and refreshes.
			if (mHeaderLayout.getState() == State.RELEASE_TO_REFRESH) {
				mHeaderLayout.setState(State.REFRESHING);
				setOpenHeight(mHeaderLayout, mHeaderLayout.getContentSize());
				if (mRefreshListener != null) {
					mRefreshListener.onPullDownToRefresh(this);
				}
			} else if (mHeaderLayout.getState() != State.REFRESHING) {
				// A header not pulled far enough closes; a refreshing header stays open.
				onPullDownRefreshComplete();
			}
			if (mFooterLayout.getState() == State.RELEASE_TO_REFRESH) {
				startLoading();
			} else if (!isPullLoading() && getOpenHeight(mFooterLayout) > 0) {
				onPullUpRefreshComplete();
			}
			return true;
		}
		return false;
	}
}
