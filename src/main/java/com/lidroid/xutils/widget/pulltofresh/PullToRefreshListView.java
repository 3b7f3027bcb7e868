package com.lidroid.xutils.widget.pulltofresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView. With scroll loading enabled, a scroll that comes to rest at
 * the end of the list loads more, as a pull up would.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements OnScrollListener {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		// Scroll state changes come to this view for scroll loading.
		listView.setOnScrollListener(this);
		return listView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView listView = getRefreshableView();
		// An empty list counts as at its start; otherwise the first item must be fully shown below
		// the top padding.
		return listView.getChildCount() == 0
				|| listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView listView = getRefreshableView();
		int childCount = listView.getChildCount();
		// An empty list also counts as at its end; otherwise the last item must end inside the
		// bottom padding.
		return childCount == 0
				|| listView.getLastVisiblePosition() == listView.getCount() - 1
				&& listView.getChildAt(childCount - 1).getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only when the scroll comes to rest at the end of the list.
		if (isScrollLoadEnabled() && hasMoreData() && scrollState == SCROLL_STATE_IDLE && isReadyForPullUp()) {
			startLoading();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loading waits until the scroll has come to rest, in onScrollStateChanged.
	}
}
