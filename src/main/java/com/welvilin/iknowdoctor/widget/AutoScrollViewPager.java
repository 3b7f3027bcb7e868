/*
 * Banner pager that shows one ImageView per BannerItem through BannerAdapter and turns pages on a
 * timer. setDotLayout and setBannerTitleLayout must be called before setData, which builds one dot
 * per banner and sets the adapter. From then on, showPage keeps the title and dots in step with
 * each selected page. mScrollTask reposts itself every mInterval ms from startAutoScroll until it
 * is removed. dispatchTouchEvent pauses it during a touch, and in SLIDE_BORDER_MODE_CYCLE it jumps
 * between the two ends when a drag past an end leaves the page unchanged.
 */
package com.welvilin.iknowdoctor.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.view.AdDetailActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Banner pager: one picture page per banner, turning by itself every few seconds. The title of the
 * current banner and a row of dots follow the page; a tap on a banner opens AdDetailActivity with
 * the banner as extra "bannerData".
 */
public class AutoScrollViewPager extends ViewPager {

    /** Sliding past the first or the last banner goes on to the other end. */
    public static final int SLIDE_BORDER_MODE_CYCLE = 1;

    /**
     * Starts empty, so the adapter and showPage see no banners before setData.
     */
    private List<BannerItem> mItems = new ArrayList<BannerItem>();
    private LinearLayout mDotLayout;
    private TextView mBannerTitle;
    /**
     * Delay between turns in ms, as passed to startAutoScroll; also used to resume after a touch.
     */
    private int mInterval;
    private boolean mAutoScroll = false;
    private boolean mCycle = false;
    /**
     * 0 leaves the ends as they are; only SLIDE_BORDER_MODE_CYCLE is checked.
     */
    private int mSlideBorderMode = 0;
    private int mTouchSlop;
    private float mDownX;
    private int mDownItem;

    /**
     * 轮播广告条目 (focuslist "data")
     */
    public static class BannerItem implements Serializable {
        /**
         * Fixed because the item travels as a Serializable intent extra.
         */
        private static final long serialVersionUID = 1L;
        public String id;
        /** 0 = 活动页面, 其它 = 资讯 */
        public int type;
        public String title;
        /** 详情页面地址 */
        public String url;
        /** 广告图片地址 */
        public String imgurl;
    }

    public AutoScrollViewPager(Context context) {
        super(context);
        init(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Every page selection, whether by hand or by the timer, updates the title and dots.
        setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
    }

    public void setDotLayout(LinearLayout dotLayout) {
        mDotLayout = dotLayout;
    }

    public void setBannerTitleLayout(TextView bannerTitle) {
        mBannerTitle = bannerTitle;
    }

    public void setCycle(boolean cycle) {
        mCycle = cycle;
    }

    public void setSlideBorderMode(int slideBorderMode) {
        mSlideBorderMode = slideBorderMode;
    }

    public void startAutoScroll(int interval) {
        mInterval = interval;
        mAutoScroll = true;
        // Removing first keeps a second call from running two tasks at once.
        removeCallbacks(mScrollTask);
        postDelayed(mScrollTask, interval);
    }

    public void stopAutoScroll() {
        mAutoScroll = false;
        removeCallbacks(mScrollTask);
    }

    /**
     * Shows the given banners (none is allowed) from the first one on.
     */
    public void setData(Context context, List<BannerItem> items) {
        mItems = items;
        mDotLayout.removeAllViews();
        // Dots get 3 dp on each side, for example 6 px at density 2.
        int margin = (int) (3 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < items.size(); i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, 0, margin, 0);
            mDotLayout.addView(new ImageView(context), params);
        }
        setAdapter(new BannerAdapter(context));
        // Marks the first page's title and dots directly, since the new adapter starts there.
        showPage(0);
    }

    private void showPage(int position) {
        // Guards the title lookup when there are no banners.
        if (position < mItems.size()) {
            mBannerTitle.setText(mItems.get(position).title);
        }
        for (int i = 0; i < mDotLayout.getChildCount(); i++) {
            ((ImageView) mDotLayout.getChildAt(i)).setImageResource(i == position ? R.drawable.dot_selected
                    : R.drawable.dot_normal);
        }
    }

    private final Runnable mScrollTask = new Runnable() {
        @Override
        public void run() {
            // From the last page the task goes back to page 0 only when mCycle is set and there
            // are at least two banners. Otherwise the page stays and the task waits another
            // interval.
            int next = getCurrentItem() + 1;
            if (next < mItems.size()) {
                setCurrentItem(next);
            } else if (mCycle && mItems.size() > 1) {
                setCurrentItem(0);
            }
            // Reposts itself every time, so only removeCallbacks stops it.
            postDelayed(this, mInterval);
        }
    };

    /**
     * Works in dispatch rather than onTouchEvent so it also sees touches that the banner images'
     * click listeners consume.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The banners stand still while touched.
            removeCallbacks(mScrollTask);
            mDownX = ev.getX();
            mDownItem = getCurrentItem();
        }
        // Super runs first, so getCurrentItem below already holds the page this release chose.
        boolean handled = super.dispatchTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mAutoScroll) {
                postDelayed(mScrollTask, mInterval);
            }
            int last = mItems.size() - 1;
            float deltaX = ev.getX() - mDownX;
            // With four banners, last is 3. A touch that goes down on page 0, drags right more
            // than the touch slop and leaves the page at 0 jumps to page 3 without animation. The
            // same drag leftwards from page 3 goes to 0. last > 0 needs at least two banners.
            if (mSlideBorderMode == SLIDE_BORDER_MODE_CYCLE && last > 0 && getCurrentItem() == mDownItem) {
                if (mDownItem == 0 && deltaX > mTouchSlop) {
                    setCurrentItem(last, false);
                } else if (mDownItem == last && deltaX < -mTouchSlop) {
                    setCurrentItem(0, false);
                }
            }
        }
        return handled;
    }

    private class BannerAdapter extends PagerAdapter {

        private Context mContext;

        BannerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Final so the click listener opens the banner of this very page.
            final BannerItem item = mItems.get(position);
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setContentDescription(item.title);
            // With no image address the page stays blank but still opens the detail on tap.
            if (!TextUtils.isEmpty(item.imgurl)) {
                Picasso.with(mContext).load(item.imgurl).into(imageView);
            }
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, AdDetailActivity.class);
                    intent.putExtra("bannerData", item);
                    mContext.startActivity(intent);
                }
            });
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
