/*
 * Horizontal pager. onMeasure gives each child the layout's own measure specs, and onLayout places
 * the visible children side by side, so with a fixed width each child fills one screen. A drag
 * scrolls the whole layout through onTouchEvent once onInterceptTouchEvent has claimed it. On
 * release, snapToScreen picks a page, starts mScroller and tells the listener. computeScroll then
 * steps the scroll on each redraw until the scroller finishes. mCurScreen is the page index that
 * layout, touch and snapping share.
 */
package com.welvilin.iknowdoctor.welcome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager of the guide pages: its children are laid out side by side, one screen wide
 * each. A drag moves the pages; on release it settles on a page and reports that page's index.
 */
public class MyScrollLayout extends ViewGroup {

	/** Fling speed in pixels per second that turns to the next or previous page. */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	/**
	 * Index of the page last snapped to. onLayout scrolls back to it when the size changes, and a
	 * fling turns from it.
	 */
	private int mCurScreen = 0;
	private float mLastMotionX;
	private float mDownX;
	private OnViewChangeListener mOnViewChangeListener;

	public MyScrollLayout(Context context) {
		super(context);
		init(context);
	}

	public MyScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int width = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + width, child.getMeasuredHeight());
				childLeft += width;
			}
		}
		if (changed) {
			scrollTo(mCurScreen * getWidth(), 0);
		}
	}

	/**
	 * Scrolls to the given page (kept within the pages) and reports it.
	 */
	public void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The move takes two ms per pixel: going from scroll 0 to page 1 at width 1080, delta is
		// 1080 and the move lasts 2160 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		mCurScreen = whichScreen;
		invalidate();
		if (mOnViewChangeListener != null) {
			mOnViewChangeListener.OnViewChange(mCurScreen);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only a horizontal drag is taken from the pages, so their buttons still get taps.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			// Set here too because once a move is intercepted, onTouchEvent gets no DOWN of its
			// own and measures the first move from this value.
			mLastMotionX = mDownX;
			break;
		case MotionEvent.ACTION_MOVE:
			return Math.abs(ev.getX() - mDownX) > mTouchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (mLastMotionX - x);
			int maxScrollX = (getChildCount() - 1) * getWidth();
			// Keeps the scroll between 0 and the last page's left edge: with three pages 1080 wide
			// the range is 0 to 2160, and at 2100 a delta of 100 becomes 60.
			deltaX = Math.max(-getScrollX(), Math.min(deltaX, maxScrollX - getScrollX()));
			scrollBy(deltaX, 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// Positive velocity means the finger moved right, which turns back to the previous
			// page.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				// Otherwise it goes to the nearest page: scroll 600 at width 1080 gives (600 +
				// 540) / 1080 = 1.
				snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			// Released and nulled so the next gesture obtains a fresh tracker.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		return true;
	}
}
