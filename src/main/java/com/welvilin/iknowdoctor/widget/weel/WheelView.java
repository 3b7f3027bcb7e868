package com.welvilin.iknowdoctor.widget.weel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.welvilin.iknowdoctor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel of adapter items, moved by dragging and flinging; it settles on whole rows and,
 * when cyclic, wraps around. The item at getCurrentItem() is drawn in the second row, so with the
 * five rows the popups give the wheel, the highlighted middle row shows getCurrentItem() + 1,
 * which is the value DateSelectorPopup and SingleSelectorPopup read back.
 */
public class WheelView extends View {

	/** Text size of the items in pixels; the popups set it before the wheel is shown. */
	public int TEXT_SIZE = 24;

	private static final int ITEM_COLOR = 0xFF999999;
	private static final int VALUE_COLOR = 0xFF333333;
	/** Duration of the move to a row, in ms. */
	private static final int SCROLL_DURATION = 300;

	private WheelAdapter adapter;
	private int currentItem = 0;
	/**
	 * Until this is set above 0 the wheel draws nothing and ignores touches.
	 */
	private int itemHeight = 0;
	private boolean isCyclic = false;

	/** Pixels the rows are moved down from their resting place while scrolling. */
	private int scrollingOffset = 0;
	private boolean isScrollingPerformed = false;
	private int lastScrollY;

	private Paint paint;
	private Drawable centerDrawable;
	private GestureDetector gestureDetector;
	private Scroller scroller;

	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		super(context);
		initData(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initData(context);
	}

	private void initData(Context context) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		centerDrawable = context.getResources().getDrawable(R.drawable.wheel_val);
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
		scroller = new Scroller(context);
	}

	public void setItemHeight(int itemHeight) {
		this.itemHeight = itemHeight;
		invalidate();
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// The current item is kept; only the part-row offset is cleared.
		scrollingOffset = 0;
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * An index outside the items wraps around on a cyclic wheel and is ignored otherwise.
	 * Animated, the wheel scrolls row by row to the item.
	 */
	public void setCurrentItem(int index, boolean animated) {
		// With no items there is nothing to select.
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			// Keeps the result non-negative: -1 among 12 items becomes 11.
			index = (index % count + count) % count;
		}
		// No listener is called when the item does not change.
		if (index == currentItem) {
			return;
		}
		// The animated path only starts the scroll; each row passed then changes the current item
		// and calls the listeners once. Before the row height is known it jumps straight there.
		if (animated && itemHeight > 0) {
			startScrolling();
			lastScrollY = 0;
			// A later item gives a positive distance; the step applies its negative, moving the
			// rows up.
			scroller.startScroll(0, 0, 0, (index - currentItem) * itemHeight, SCROLL_DURATION);
			postScrollStep();
			return;
		}
		int oldItem = currentItem;
		currentItem = index;
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, oldItem, currentItem);
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private String getItemText(int index) {
		int count = adapter.getItemsCount();
		if (count == 0) {
			return null;
		}
		if (isCyclic) {
			index = (index % count + count) % count;
		} else if (index < 0 || index >= count) {
			return null;
		}
		return adapter.getItem(index);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null || itemHeight <= 0) {
			return;
		}
		// With five rows the centre row is row 2.
		int rows = getHeight() / itemHeight;
		int center = rows / 2;
		centerDrawable.setBounds(0, center * itemHeight, getWidth(), (center + 1) * itemHeight);
		centerDrawable.draw(canvas);
		paint.setTextSize(TEXT_SIZE);
		float baseline = (itemHeight - paint.ascent() - paint.descent()) / 2;
		// One row more above and below is drawn, for the rows moving in while scrolling.
		for (int row = -1; row <= rows; row++) {
			// Row r shows item currentItem + r - 1, so the centre row of five shows currentItem +
			// 1.
			String text = getItemText(currentItem + row - 1);
			if (text != null) {
				// The centre value is dark only while the wheel rests.
				paint.setColor(row == center && scrollingOffset == 0 ? VALUE_COLOR : ITEM_COLOR);
				canvas.drawText(text, getWidth() / 2f, row * itemHeight + scrollingOffset + baseline, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || itemHeight <= 0) {
			return true;
		}
		int action = event.getActionMasked();
		// A fling is consumed by the detector and settles when it ends; a plain release settles
		// here.
		if (!gestureDetector.onTouchEvent(event)
				&& (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			justify();
		}
		return true;
	}

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops a running fling or settle where it is.
			scroller.forceFinished(true);
			removeCallbacks(scrollStep);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			startScrolling();
			// distanceY is the old position minus the new, so its negative moves the rows with the
			// finger.
			doScroll(Math.round(-distanceY));
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startScrolling();
			lastScrollY = 0;
			// The fling has no real bounds; on a wheel that is not cyclic, doScroll holds it at
			// the ends.
			scroller.fling(0, 0, 0, Math.round(-velocityY), 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
			postScrollStep();
			return true;
		}
	};

	/**
	 * Moves the rows down by delta pixels; each whole row passed makes the previous (or, moving
	 * up, the next) item current.
	 */
	private void doScroll(int delta) {
		scrollingOffset += delta;
		// Division truncates towards zero, so only whole rows change the item: row height 40 and
		// offset 95 give 2 rows and 15 left over.
		int rows = scrollingOffset / itemHeight;
		int pos = currentItem - rows;
		int count = adapter.getItemsCount();
		if (isCyclic) {
			pos = (pos % count + count) % count;
		} else if (pos < 0) {
			// Past an end the wheel stops there, and rows is set to the steps actually taken so
			// the offset is reduced correctly.
			rows = currentItem;
			pos = 0;
		} else if (pos >= count) {
			rows = currentItem - count + 1;
			pos = count - 1;
		}
		setCurrentItem(pos, false);
		scrollingOffset -= rows * itemHeight;
		// At an end any offset pointing beyond it is dropped, so the wheel cannot be dragged past
		// the first or the last item.
		if (!isCyclic && (pos == 0 && scrollingOffset > 0 || pos == count - 1 && scrollingOffset < 0)) {
			scrollingOffset = 0;
		}
		invalidate();
	}

	/** Settles on the nearest row; the scrolling ends once the rows rest. */
	private void justify() {
		int offset = scrollingOffset;
		// The offset becomes the distance to the nearest row: at a row height of 40, 15 scrolls
		// back to 0 and 25 goes on 15 to the next row.
		if (offset > itemHeight / 2) {
			offset -= itemHeight;
		} else if (offset < -itemHeight / 2) {
			offset += itemHeight;
		}
		// After the settle the scroll step calls this again, finds 0 and ends the scrolling.
		if (offset == 0) {
			finishScrolling();
			return;
		}
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, offset, SCROLL_DURATION);
		postScrollStep();
	}

	private void postScrollStep() {
		removeCallbacks(scrollStep);
		postOnAnimation(scrollStep);
	}

	private final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			// Only the change since the last step is applied, so each step moves the rows by what
			// the scroller moved.
			scroller.computeScrollOffset();
			int currY = scroller.getCurrY();
			int delta = lastScrollY - currY;
			lastScrollY = currY;
			if (delta != 0) {
				doScroll(delta);
			}
			if (!scroller.isFinished()) {
				postOnAnimation(this);
			} else {
				justify();
			}
		}
	};

	private void startScrolling() {
		// Start and finish are reported once per scrolling, however many steps it has.
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}
}
