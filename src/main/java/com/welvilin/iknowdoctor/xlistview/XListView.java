/*
 * Adds pull gestures to a ListView by resizing two rows it inserts itself: the header's height
 * lives in mHeaderParams, and the footer's lift is the bottom margin of its content.
 * onInterceptTouchEvent and onTouchEvent record the finger's raw Y on down. Each move then grows
 * or shrinks one of the two by a fraction of the distance moved, and the release decides whether
 * to start a refresh or a load. The flags mPullRefreshing and mPullLoading keep each listener call
 * from repeating until the caller answers with stopRefresh or stopLoadMore.
 */
package com.welvilin.iknowdoctor.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvilin.iknowdoctor.R;

/**
 * ListView with pull-to-refresh and load-more. Its header (gui_xlistview_header) is always the
 * first row, before the rows of the adapter and any header a caller adds; pulling the list down
 * past the header's height and letting go calls IXListViewListener.onRefresh once, until
 * stopRefresh(). Its footer (gui_xlistview_footer) follows the rows; pulling the list up at the
 * end, or tapping the footer, calls onLoadMore once, until stopLoadMore().
 */
public class XListView extends ListView {

    /** The header opens and the footer lifts by the pulled distance divided by this. */
    private static final float OFFSET_RADIO = 1.8f;
    /** Footer lift in pixels past which letting go loads more. */
    private static final int PULL_LOAD_MORE_DELTA = 50;

    /**
     * States shared by the header and the footer: NORMAL shows the plain hint, READY means letting
     * go now will act, and LOADING shows the progress bar.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_LOADING = 2;

    /**
     * -1 means no start point is recorded; the release branch resets it so the next gesture seeds
     * it afresh.
     */
    private float mLastY = -1;
    private IXListViewListener mListViewListener;

    private View mHeaderView;
    private View mHeaderContent;
    private ImageView mHeaderArrow;
    private View mHeaderProgress;
    private TextView mHeaderHint;
    private TextView mHeaderTime;
    /**
     * Kept so onTouchEvent can read and change the header's height; it starts at 0, which keeps
     * the header collapsed.
     */
    private AbsListView.LayoutParams mHeaderParams;

    private View mFooterContent;
    private View mFooterProgress;
    private TextView mFooterHint;

    private boolean mEnablePullRefresh = true;
    /**
     * True from the release that starts a refresh until stopRefresh; meanwhile the header stays
     * open at its content's height and no second onRefresh is made.
     */
    private boolean mPullRefreshing = false;
    /**
     * Off by default, so the footer content stays GONE until setPullLoadEnable(true).
     */
    private boolean mEnablePullLoad = false;
    private boolean mPullLoading = false;

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public XListView(Context context) {
        super(context);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWithContext(context);
    }

    private void initWithContext(Context context) {
        mHeaderView = View.inflate(context, R.layout.gui_xlistview_header, null);
        mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
        mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.xlistview_header_arrow);
        mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
        mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
        mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
        // Must be AbsListView.LayoutParams because the header is a list row; the zero height hides
        // it until a pull opens it.
        mHeaderParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        mHeaderView.setLayoutParams(mHeaderParams);
        addHeaderView(mHeaderView);

        View footerView = View.inflate(context, R.layout.gui_xlistview_footer, null);
        mFooterContent = footerView.findViewById(R.id.xlistview_footer_content);
        mFooterProgress = footerView.findViewById(R.id.xlistview_footer_progressbar);
        mFooterHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
        // Tapping the footer goes through the same guards as a pull, so it does nothing while a
        // load runs or while load-more is off.
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footerView);
        // Hides only the footer's content; the footer row stays in the list, so getCount still
        // counts it as the last row.
        setPullLoadEnable(false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        // GONE frees the footer's space; enabling also clears any unfinished load, so the next
        // pull or tap can start one.
        mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
        if (enable) {
            mPullLoading = false;
            setFooterState(STATE_NORMAL);
        }
    }

    public void stopRefresh() {
        // Extra calls do nothing; otherwise the header collapses to 0 and its arrow and hint go
        // back to normal.
        if (mPullRefreshing) {
            mPullRefreshing = false;
            setHeaderHeight(0);
            setHeaderState(STATE_NORMAL);
        }
    }

    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            setFooterState(STATE_NORMAL);
        }
    }

    public void setRefreshTime(String time) {
        mHeaderTime.setText(time);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A pull may start on a row that takes the touch first, such as the footer.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mLastY = ev.getRawY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // If the first event seen here is not a down, this seeds the start point so that move
        // gives a delta of 0 instead of a jump.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mLastY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            // Positive when the finger moves down. Example: a move 36 px down opens the header by
            // 36 / 1.8 = 20 px.
            float deltaY = ev.getRawY() - mLastY;
            mLastY = ev.getRawY();
            // Taken only at the top of the list, and only if the header is already open or the
            // finger moves down, so an open header also follows the finger back up and closes.
            if (mEnablePullRefresh && getFirstVisiblePosition() == 0
                    && (mHeaderParams.height > 0 || deltaY > 0)) {
                setHeaderHeight((int) (mHeaderParams.height + deltaY / OFFSET_RADIO));
                if (!mPullRefreshing) {
                    // READY once the header is taller than its content; while a refresh runs, the
                    // hint stays LOADING.
                    setHeaderState(mHeaderParams.height > mHeaderContent.getHeight() ? STATE_READY : STATE_NORMAL);
                }
                // Pins the list to its first row so the growing header stays in view instead of
                // the rows scrolling.
                setSelection(0);
            } else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
                    && (getFooterLift() > 0 || deltaY < 0)) {
                // The lift grows as the finger moves up. Example: one move 90 px up gives 90 / 1.8
                // = 50, which is not above PULL_LOAD_MORE_DELTA, so the hint stays NORMAL; any
                // further lift makes it READY.
                setFooterLift((int) (getFooterLift() - deltaY / OFFSET_RADIO));
                setFooterState(getFooterLift() > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
            }
            break;
        // Any action other than down and move, such as up or cancel, ends the gesture.
        default:
            mLastY = -1;
            if (mHeaderParams.height > 0) {
                // A refresh starts only if the header was pulled past its content's height and
                // none is running; with no listener set, the header still shows LOADING until
                // stopRefresh.
                if (mEnablePullRefresh && !mPullRefreshing && mHeaderParams.height > mHeaderContent.getHeight()) {
                    mPullRefreshing = true;
                    setHeaderState(STATE_LOADING);
                    if (mListViewListener != null) {
                        mListViewListener.onRefresh();
                    }
                }
                // A running refresh holds the header open at its content's height; otherwise the
                // header collapses.
                setHeaderHeight(mPullRefreshing ? mHeaderContent.getHeight() : 0);
            }
            if (getFooterLift() > 0) {
                if (getFooterLift() > PULL_LOAD_MORE_DELTA) {
                    startLoadMore();
                }
                // The footer always drops back, whether or not a load started.
                setFooterLift(0);
            }
            break;
        }
        // The list's own handling still runs, so scrolling and row clicks keep working.
        return super.onTouchEvent(ev);
    }

    private void startLoadMore() {
        if (mEnablePullLoad && !mPullLoading) {
            mPullLoading = true;
            setFooterState(STATE_LOADING);
            if (mListViewListener != null) {
                mListViewListener.onLoadMore();
            }
        }
    }

    private void setHeaderHeight(int height) {
        // Clamped at 0, so pushing back past closed leaves the header at 0 rather than at a
        // negative height.
        mHeaderParams.height = Math.max(0, height);
        mHeaderView.requestLayout();
    }

    private void setHeaderState(int state) {
        mHeaderArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
        // The arrow turns over in READY to show that letting go will refresh.
        mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
        mHeaderProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
        mHeaderHint.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
                : state == STATE_LOADING ? R.string.xlistview_header_hint_loading : R.string.xlistview_header_hint_normal);
    }

    private int getFooterLift() {
        // The cast requires the footer content's layout parameters to be LinearLayout's; the lift
        // is stored as its bottom margin.
        return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
    }

    private void setFooterLift(int lift) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
        params.bottomMargin = Math.max(0, lift);
        mFooterContent.setLayoutParams(params);
    }

    private void setFooterState(int state) {
        mFooterProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
        mFooterHint.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
        // READY picks the ready text; LOADING hides the hint and shows the progress bar, so it
        // needs no text of its own.
        mFooterHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
    }
}
