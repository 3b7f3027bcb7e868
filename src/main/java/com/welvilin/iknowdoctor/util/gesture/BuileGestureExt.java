/*
 * Builds a GestureDetector that turns flings into up, down, left or right results and single taps
 * into a tap result. Each result is passed as a code from 0 to 4 to the OnGestureResult given to
 * the constructor. Buile must be called to get the detector, and the caller feeds it the touch
 * events.
 */
package com.welvilin.iknowdoctor.util.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 手势识别：上下左右滑动和单击，结果通过 OnGestureResult 回调
 */
public class BuileGestureExt {

	/** 向上滑 */
	private static final int GESTURE_UP = 0;
	/** 向下滑 */
	private static final int GESTURE_DOWN = 1;
	/** 向左滑 */
	private static final int GESTURE_LEFT = 2;
	/** 向右滑 */
	private static final int GESTURE_RIGHT = 3;
	/** 单击 */
	private static final int GESTURE_TAP = 4;

	/** 滑动的最短距离(dp) */
	private static final int MIN_DISTANCE_DP = 50;

	private Context mContext;
	private OnGestureResult mResult;

	public BuileGestureExt(Context context, OnGestureResult result) {
		this.mContext = context;
		this.mResult = result;
	}

	public GestureDetector Buile() {
		// The 50 dp threshold is converted to pixels when Buile runs. At density 2.0, a fling must
		// travel more than 100 px.
		final float minDistance = MIN_DISTANCE_DP * mContext.getResources().getDisplayMetrics().density;
		return new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null || e2 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// The longer axis decides the direction, and a tie goes to the vertical check. A
				// fling no longer than minDistance on that axis reports nothing.
				if (Math.abs(dx) > Math.abs(dy)) {
					if (Math.abs(dx) > minDistance) {
						mResult.onGestureResult(dx > 0 ? GESTURE_RIGHT : GESTURE_LEFT);
					}
				} else if (Math.abs(dy) > minDistance) {
					mResult.onGestureResult(dy > 0 ? GESTURE_DOWN : GESTURE_UP);
				}
				// Returning false leaves the event unconsumed, for both flings and taps.
				return false;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				mResult.onGestureResult(GESTURE_TAP);
				return false;
			}
		});
	}

	public interface OnGestureResult {
		/**
		 * @param direction 0 向上滑，1 向下滑，2 向左滑，3 向右滑，4 单击
		 */
		void onGestureResult(int direction);
	}
}
