/*
 * Robolectric tests that put one widget at a time into a bare Activity at a fixed size, feed it
 * hand-made MotionEvents and check the listener calls, which are recorded in order in calls. drag
 * gives every gesture rising event times and a long rest before lifting, so each gesture ends
 * without a fling. Any settle animation is then run by idling the main looper.
 */
package com.welvilin.iknowdoctor.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lidroid.xutils.widget.pulltofresh.PullToRefreshBase;
import com.lidroid.xutils.widget.pulltofresh.PullToRefreshListView;
import com.welvilin.iknowdoctor.widget.weel.NumericWheelAdapter;
import com.welvilin.iknowdoctor.widget.weel.OnWheelScrollListener;
import com.welvilin.iknowdoctor.widget.weel.WheelView;
import com.welvilin.iknowdoctor.xlistview.XListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Touch behaviour of the widgets the screens rely on: pulls, scrolls, the wheel and the side bar. */
@RunWith(RobolectricTestRunner.class)
// The widgets need no application state.
@Config(application = Application.class)
public class WidgetTouchTest {

    private Activity activity;
    /**
     * Event time in milliseconds shared by every gesture of a test; it only moves forward, so no
     * event is older than the one before it.
     */
    private long time;
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Idling lets layout and posted work run before the first touch.
     */
    private void show(View view, int width, int height) {
        activity.setContentView(view, new ViewGroup.LayoutParams(width, height));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(View view, int action, float y) {
        // Down time 0, event time from the shared clock, x fixed at 10; only y varies.
        MotionEvent event = MotionEvent.obtain(0, time, action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A slow drag from fromY to toY: it ends at rest, without a fling. */
    private void drag(View view, float fromY, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromY);
        time += 100;
        touch(view, MotionEvent.ACTION_MOVE, (fromY + toY) / 2);
        time += 100;
        touch(view, MotionEvent.ACTION_MOVE, toY);
        // The repeated move after a second's rest leaves the latest samples without speed, so
        // lifting starts no fling.
        time += 1000;
        touch(view, MotionEvent.ACTION_MOVE, toY);
        time += 1000;
        touch(view, MotionEvent.ACTION_UP, toY);
        time += 1000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private ArrayAdapter<String> items(int count) {
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = "item " + i;
        }
        return new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items);
    }

    @Test
    public void xListViewPullDownRefreshesAndPullUpLoadsOnceUntilStopped() {
        XListView list = new XListView(activity);
        list.setAdapter(items(3));
        list.setPullRefreshEnable(true);
        list.setPullLoadEnable(true);
        list.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                calls.add("refresh");
            }

            @Override
            public void onLoadMore() {
                calls.add("more");
            }
        });
        show(list, 300, 400);
        // The header row comes first: the adapter's rows start at position 1.
        assertEquals("item 0", list.getItemAtPosition(1));

        // A 10 px pull is too short to refresh.
        drag(list, 50, 60);
        assertEquals(Arrays.asList(), calls);
        drag(list, 50, 300);
        // The second pull comes while the first refresh is still open and adds no call; only
        // stopRefresh lets the next pull refresh.
        drag(list, 50, 300);
        assertEquals(Arrays.asList("refresh"), calls);
        list.stopRefresh();
        drag(list, 50, 300);
        assertEquals(Arrays.asList("refresh", "refresh"), calls);
        list.stopRefresh();

        drag(list, 300, 100);
        // Loading more works the same way: one call per load until stopLoadMore.
        drag(list, 300, 100);
        assertEquals(Arrays.asList("refresh", "refresh", "more"), calls);
        list.stopLoadMore();
        drag(list, 300, 100);
        assertEquals(Arrays.asList("refresh", "refresh", "more", "more"), calls);

        list.setPullLoadEnable(false);
        drag(list, 300, 100);
        assertEquals(4, calls.size());
    }

    @Test
    public void pullToRefreshListViewPullsDownAndLoadsWhenScrolledToTheEnd() {
        final PullToRefreshListView refreshView = new PullToRefreshListView(activity, null);
        ListView list = refreshView.getRefreshableView();
        list.setAdapter(items(40));
        // Pull-up loading is off and scroll loading is on, so only reaching the last row can call
        // onPullUpToRefresh.
        refreshView.setPullLoadEnabled(false);
        refreshView.setScrollLoadEnabled(true);
        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> view) {
                calls.add("down");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> view) {
                calls.add("up");
            }
        });
        show(refreshView, 300, 400);

        drag(refreshView, 50, 400);
        drag(refreshView, 50, 400);
        assertEquals(Arrays.asList("down"), calls);
        refreshView.onPullDownRefreshComplete();
        drag(refreshView, 50, 400);
        assertEquals(Arrays.asList("down", "down"), calls);
        refreshView.onPullDownRefreshComplete();

        // A scroll that stops before the end loads nothing; one that stops at the end loads once.
        drag(refreshView, 300, 100);
        assertEquals(2, calls.size());
        // Row 39 is the last of the 40; idling lays the list out there before the drags.
        list.setSelection(39);
        shadowOf(Looper.getMainLooper()).idle();
        drag(refreshView, 300, 200);
        drag(refreshView, 300, 200);
        assertEquals(Arrays.asList("down", "down", "up"), calls);
        // As HomeFragment ends every load: the next scroll to the end loads the next page.
        refreshView.setHasMoreData(false);
        refreshView.onPullUpRefreshComplete();
        drag(refreshView, 300, 200);
        assertEquals(Arrays.asList("down", "down", "up", "up"), calls);
        // While the footer says there is no more data, nothing loads.
        refreshView.onPullUpRefreshComplete();
        // The same two calls as above in the other order; with setHasMoreData(false) last, the
        // next scroll to the end loads nothing.
        refreshView.setHasMoreData(false);
        drag(refreshView, 300, 200);
        assertEquals(4, calls.size());
    }

    @Test
    public void wheelWrapsAroundAndReportsTheCurrentItem() {
        WheelView wheel = new WheelView(activity);
        wheel.setItemHeight(60);
        wheel.TEXT_SIZE = 20;
        // NumericWheelAdapter(1, 12) gives 12 items at indices 0 to 11; setCyclic makes 11 and 0
        // neighbours.
        wheel.setAdapter(new NumericWheelAdapter(1, 12));
        wheel.setCyclic(true);
        wheel.addChangingListener((w, oldValue, newValue) -> calls.add(oldValue + ">" + newValue));
        wheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView w) {
                calls.add("start");
            }

            @Override
            public void onScrollingFinished(WheelView w) {
                calls.add("finish " + w.getCurrentItem());
            }
        });
        show(wheel, 200, 300);

        // DateSelectorPopup sets January as month - 2 = -1.
        wheel.setCurrentItem(-1);
        // Out-of-range indices wrap: -1 becomes 11 and 12 becomes 0. From the first item, 0, these
        // three calls record 0>11, 11>0 and 0>11.
        assertEquals(11, wheel.getCurrentItem());
        wheel.setCurrentItem(12);
        assertEquals(0, wheel.getCurrentItem());
        wheel.setCurrentItem(11);

        // Dragged up by 1.6 rows, the wheel passes the last item and settles two items on.
        drag(wheel, 200, 104);
        // 96 px (200 - 104) over 60 px rows; from 11, calls gains start, 11>0, 0>1 and finish 1.
        assertEquals(1, wheel.getCurrentItem());
        // Dragged down by 0.45 rows, it settles back where it was.
        drag(wheel, 100, 127);
        // 27 px is under half a row, so only start and finish 1 are recorded, with no change.
        assertEquals(1, wheel.getCurrentItem());
        assertEquals(Arrays.asList("0>11", "11>0", "0>11", "start", "11>0", "0>1", "finish 1",
                "start", "finish 1"), calls);
    }

    @Test
    public void sideBarReportsEachLetterTouchedOnce() {
        ContactInitialSideBar sideBar = new ContactInitialSideBar(activity);
        sideBar.setOnTouchingLetterChangedListener(s -> calls.add(s));
        // At 270 px tall, the asserts fit letter bands of 10 px: y 5 in band 0 (A), y 25 in band 2
        // (C), y 265 in band 26 (#).
        show(sideBar, 24, 270);

        touch(sideBar, MotionEvent.ACTION_DOWN, 5);
        // The move to y 8 stays in A's band and reports nothing; a letter is reported only when it
        // changes.
        touch(sideBar, MotionEvent.ACTION_MOVE, 8);
        touch(sideBar, MotionEvent.ACTION_MOVE, 25);
        touch(sideBar, MotionEvent.ACTION_MOVE, 265);
        touch(sideBar, MotionEvent.ACTION_UP, 265);
        touch(sideBar, MotionEvent.ACTION_DOWN, 25);
        assertEquals(Arrays.asList("A", "C", "#", "C"), calls);
    }
}
