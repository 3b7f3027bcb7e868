/*
 * Tab strip bound to a ViewPager that draws a sliding underline under the current tab and can show
 * a numeric badge on any tab. Callers set the pager, the TabInfo list and an icon array, then call
 * init. init gives each tab an equal share of the screen width, installs a fragment adapter,
 * builds one RelativeLayout per tab (text at child 0, badge at child 1) and wires clicks. Pager
 * scroll callbacks move the underline's ends, and page selection changes which tab's text is
 * disabled, the state that marks the selected tab. TabInfo creates and caches each page fragment
 * by reflection.
 */
package com.welvilin.iknowdoctor.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.fragment.PartnerFragment;
import com.welvilin.iknowdoctor.util.ICommonUtil;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * 带下划线指示器的标签栏
 *
 */
public class IndicatorTabView extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Child order inside each tab layout, fixed by add(): the text view is added first and the
     * badge second.
     */
    public static final int TAB_LAYOUT_DRAWABLE_TEXT_CHILD_INDEX = 0;

    public static final int TAB_LAYOUT_RED_POINT_CHILD_INDEX = 1;

    public static final int DEFAULT_MESSAGE_NUM = 0;

    private ViewPager mViewPager;

    private ViewPagerAdapter adapter;

    private List<TabInfo> mTabs;

    private int[] icons;

    /**
     * Index of the tab whose text is disabled as the selected one; starts at the first tab.
     */
    private int currentPosition = 0;

    /**
     * Screen width divided by tab count, set in init; for example, 1080 px and three tabs give
     * 360.
     */
    private int itemWidth = 0;

    /**
     * Height from the last changed layout, used as the underline's y coordinate.
     */
    private int itemHeight = 0;

    private int endPosition = 0;

    private Paint mPaint; // 画笔
    /**
     * Field initializers run after the LinearLayout constructor returns, so getResources() works
     * here and the colour is ready before initDraw reads it.
     */
    private int mPaintColor = getResources().getColor(R.color.tongdao_selected);
    private int STROKE_WIDTH = 10;
    /**
     * Left and right ends of the underline in pixels, moved by init and setScrollX.
     */
    private int startX = 0;

    private int stopX = 0;

    /**
     * Kept by initDraw so init can read the screen width.
     */
    Context context;

    public IndicatorTabView(Context context) {
        super(context);
        initDraw(context);
    }

    public IndicatorTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDraw(context);
    }

    public IndicatorTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDraw(context);
    }

    public void init(PartnerFragment fragment) {
        // init needs a non-empty tab list, at least as many icons as tabs, and setViewPager called
        // first, since it uses all three.
        if (mTabs == null || mTabs.size() <= 0) {
            throw new RuntimeException("mTabs is null");
        }
        itemWidth = ICommonUtil.getScreenWidth(context) / mTabs.size();
        startX = (currentPosition * itemWidth);
        stopX = (currentPosition * itemWidth + itemWidth);
        // Pages live in the given fragment's child fragment manager, so they are nested inside
        // that fragment.
        adapter = new ViewPagerAdapter(fragment.getChildFragmentManager(), mTabs);

        // 将适配器加到ViewPager中
        mViewPager.setAdapter(adapter);
        // 设置切换监听
        mViewPager.setOnPageChangeListener(this);
        // Clearing old children keeps each child index equal to its tab position, which
        // getTabLayout, setListener and setMessageWarm rely on.
        removeAllViews();
        for (int i = 0; i < mTabs.size(); i++) {
            add(fragment.getActivity(), mTabs.get(i).getName(), icons[i]);
        }
        // With selectedId equal to currentPosition, this only disables the current tab's text,
        // giving it the selected look.
        setTabTextColor(currentPosition);
        setListener();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            // Read before super.onLayout and only when the layout changed; onDraw uses it so the
            // underline sits on the bottom edge.
            itemHeight = getHeight();
        }

        super.onLayout(changed, l, t, r, b);
    }

    private void add(Context ctx, String text, int icon) {
        DrawableLeftCenterTextView mDrawableTextView = createDrawableTextView(ctx, text, icon);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Both the text view and its wrapper take the full tab width, so the tabs split the row
        // evenly.
        rp.width = itemWidth;
        rp.addRule(RelativeLayout.CENTER_VERTICAL);
        mDrawableTextView.setLayoutParams(rp);

        RelativeLayout.LayoutParams rp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        TextView redPoint = createRedPoint(ctx, rp2);

        RelativeLayout tabLayout = new RelativeLayout(ctx);
        tabLayout.addView(mDrawableTextView);
        tabLayout.addView(redPoint);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.width = itemWidth;
        lp.gravity = Gravity.CENTER;
        addView(tabLayout, lp);
    }

    private TextView createRedPoint(Context ctx, RelativeLayout.LayoutParams rp) {
        TextView redPoint = new TextView(ctx);
        rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The badge is right-aligned, inset by a seventh of the tab width (51 px for a 360 px tab)
        // and from the top by a third of a dimension resource.
        rp.rightMargin = itemWidth / 7;
        rp.topMargin = (int) ctx.getResources().getDimension(R.dimen.auto_id_015d0a3dd6774d2da931a78102d63a34) / 3;
        redPoint.setText("1");
        redPoint.setTextColor(Color.WHITE);
        redPoint.setGravity(Gravity.CENTER);
        // Hidden until setMessageWarm gets a positive count.
        redPoint.setVisibility(View.GONE);
        redPoint.setBackgroundResource(R.drawable.red_pint_num);
        redPoint.setLayoutParams(rp);
        return redPoint;
    }

    private DrawableLeftCenterTextView createDrawableTextView(Context ctx, String text, int icon) {
        DrawableLeftCenterTextView mDrawableTextView = new DrawableLeftCenterTextView(ctx);
        mDrawableTextView.setTextSize(16);
        // Enabled means unselected; setTabState disables the selected tab's text, so the colour
        // state list shows its other colour.
        mDrawableTextView.setEnabled(true);
        ColorStateList csl = getResources().getColorStateList(R.drawable.indicator_tab_text_color_selector);
        mDrawableTextView.setTextColor(csl);
        Drawable drawable = getResources().getDrawable(icon);
        // The icon sits on the start side at its intrinsic size, 10 px from the text.
        mDrawableTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
        mDrawableTextView.setCompoundDrawablePadding(10);
        mDrawableTextView.setText(text);
        return mDrawableTextView;
    }

    private RelativeLayout getTabLayout(int position) {
        return (RelativeLayout) getChildAt(position);
    }

    private void setTabTextColor(int selectedId) {
        if (selectedId >= 0 && selectedId <= getChildCount()) {
            // For example, with currentPosition 0 and selectedId 2, tab 2 is disabled, tab 0 is
            // re-enabled, and currentPosition becomes 2.
            RelativeLayout view = getTabLayout(selectedId);
            setTabState(view, false);
            if (selectedId != currentPosition) {
                view = getTabLayout(currentPosition);
                setTabState(view, true);
            }
            currentPosition = selectedId;
        }
    }

    public void setMessageWarm(int tabIdex, int num) {
        // tabIdex must be an existing tab index. A count above zero is shown in the badge; zero or
        // less hides it.
        TextView redPoint = (TextView) getTabLayout(tabIdex).getChildAt(TAB_LAYOUT_RED_POINT_CHILD_INDEX);
        if (redPoint != null) {
            if (num > 0) {
                redPoint.setVisibility(View.VISIBLE);
                redPoint.setText(String.valueOf(num));
            } else {
                redPoint.setVisibility(View.GONE);
            }
        }
    }

    private void setTabState(RelativeLayout view, boolean isEnabled) {
        DrawableLeftCenterTextView drawableTextView = (DrawableLeftCenterTextView) view.getChildAt(TAB_LAYOUT_DRAWABLE_TEXT_CHILD_INDEX);
        drawableTextView.setEnabled(isEnabled);
    }

    private void setListener() {
        for (int i = 0; i < mTabs.size(); i++) {
            RelativeLayout v = (RelativeLayout) getChildAt(i);
            // The view id is set to the tab index, so onClick can pass it straight to the pager.
            v.getChildAt(TAB_LAYOUT_DRAWABLE_TEXT_CHILD_INDEX).setId(i);
            v.getChildAt(TAB_LAYOUT_DRAWABLE_TEXT_CHILD_INDEX).setOnClickListener(this);
        }

    }

    private void initDraw(Context context) {
        this.context = context;
        mPaint = new Paint();
        mPaint.setColor(mPaintColor);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setStrokeWidth(STROKE_WIDTH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on y = itemHeight, the bottom edge of the strip.
        endPosition = itemHeight;
        canvas.drawLine(startX, endPosition, stopX, endPosition, mPaint);

    }

    public void setViewPager(ViewPager mViewPager) {
        this.mViewPager = mViewPager;
    }

    public void addTabs(List<TabInfo> mTabs) {
        this.mTabs = mTabs;
    }

    public void addIcons(int[] icons) {
        this.icons = icons;
    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Moves the underline with every scroll callback, so it follows the swipe.
        setScrollX(position, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        setTabTextColor(position);
    }

    public void setScrollX(int pos, int offPix) {
        // The pixel offset is divided by the tab count, which scales a full-page swipe down to one
        // tab width. For example, three 360 px tabs at position 0 with a 540 px offset give an
        // underline from 180 to 540.
        startX = (itemWidth * pos + offPix / mTabs.size());
        stopX = (itemWidth * pos + itemWidth + offPix / mTabs.size());
        invalidate();
    }

    @Override
    public void onClick(View v) {
        // Ids set in setListener equal tab indexes, so this selects the tapped page, and
        // onPageSelected then updates the tab states.
        mViewPager.setCurrentItem(v.getId());
    }

    public class ViewPagerAdapter extends FragmentPagerAdapter {
        List<TabInfo> tabs;

        public ViewPagerAdapter(FragmentManager fm, List<TabInfo> tabs) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public int getCount() {
            // Null or empty lists report zero pages.
            return tabs == null || tabs.size() <= 0 ? 0 : tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // TabInfo caches its fragment, so each tab reuses one instance.
            return tabs.get(position).createFragment();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that every item is gone on notifyDataSetChanged, so
            // all pages are removed and instantiated again.
            return POSITION_NONE;
        }
    }

    public static class TabInfo implements Parcelable {
        private String name;

        /**
         * Class instantiated by createFragment; it needs a public no-argument constructor.
         */
        private Class fragmentClazz;

        private Fragment fragment;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public TabInfo(String name, Class clazz) {
            this.name = name;
            this.fragmentClazz = clazz;
        }

        public TabInfo(Parcel parcel) {
            // Only the name travels through a Parcel; a TabInfo rebuilt here has no fragment class
            // and no cached fragment.
            name = parcel.readString();
        }

        public static final Parcelable.Creator<TabInfo> CREATOR = new Parcelable.Creator<TabInfo>() {

            @Override
            public TabInfo createFromParcel(Parcel source) {
                return new TabInfo(source);
            }

            @Override
            public TabInfo[] newArray(int size) {
                return new TabInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        public Fragment createFragment() {
            Log.d("Child", "Create Child");
            // The fragment is created once and cached, so later calls return the same instance.
            // Any reflection failure becomes a RuntimeException with a fixed message.
            if (fragment == null) {
                try {
                    Constructor c = fragmentClazz.getConstructor();
                    fragment = (Fragment) c.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException("Failed to create fragments");
                }
            }
            return fragment;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
        }

    }

}
