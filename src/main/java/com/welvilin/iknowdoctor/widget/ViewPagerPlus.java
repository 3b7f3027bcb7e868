package com.welvilin.iknowdoctor.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager of the school screen, whose pages are web views switched by the tabs above it.
 */
public class ViewPagerPlus extends ViewPager {

    /**
     * Adds nothing to ViewPager; these are the constructors used from code and from layout XML.
     */
    public ViewPagerPlus(Context context) {
        super(context);
    }

    public ViewPagerPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
