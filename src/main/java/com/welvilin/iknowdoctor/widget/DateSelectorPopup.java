/*
 * Full-screen popup with three cyclic wheels for year, month and day. It starts at a
 * "year-month-day" string, or at today, and hands the chosen date back through OnPopupClose. Each
 * wheel is positioned one index below the value it should show, and the calc methods add that
 * offset back, wrapping the last index to the first value. The year and month fields follow the
 * wheels through listeners, and the day range is rebuilt when the month wheel stops. The day is
 * read only when OK is pressed.
 */
package com.welvilin.iknowdoctor.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.callback.OnPopupClose;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.widget.weel.NumericWheelAdapter;
import com.welvilin.iknowdoctor.widget.weel.OnWheelChangedListener;
import com.welvilin.iknowdoctor.widget.weel.OnWheelScrollListener;
import com.welvilin.iknowdoctor.widget.weel.WheelView;

import java.util.Calendar;

public class DateSelectorPopup extends PopupWindow implements
        View.OnClickListener {
    Calendar mCalendar = Calendar.getInstance();
    /**
     * Mutable statics shared by every instance; MAX_YEAR is the current year, read once when the
     * class loads.
     */
    public static int MAX_YEAR = Calendar.getInstance().get(Calendar.YEAR);
    public static int MIN_YEAR = 1910;
    public static int MAX_MONTH = 12;
    public static int MIN_MONTH = 1;
    /** The day range of this popup, set for the month picked on its own wheels. */
    public int MAX_DAY = 31;
    public int MIN_DAY = 1;
    // Calendar
    int year = mCalendar.get(Calendar.YEAR);
    int month = mCalendar.get(Calendar.MONTH) + 1;
    /**
     * Holds a wheel index rather than a day value: two below today, so calcDay's +2 gives today
     * back. For example, the 15th gives index 13.
     */
    int day = mCalendar.get(Calendar.DAY_OF_MONTH) - 2;
    /**
     * Days-per-month code indexed by month minus one: 1 means 31 days, 0 means 30, and -1 marks
     * February, which judeLeapYear resolves with the leap-year test.
     */
    private final static int[] MONTH = {1, -1, 1, 0, 1, 0, 1, 1, 0, 1, 0, 1};

    WheelView mYear;
    WheelView mMonth;
    WheelView mDay;

    int itemHeight = 0;
    OnPopupClose mListener;

    public DateSelectorPopup(Context context, String birthday) {
        // Must run before the wheels are set up, because the setCurrentItem calls below read year,
        // month and day.
        initDate(birthday);
        setFocusable(true);
        setTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        setHeight(LinearLayout.LayoutParams.MATCH_PARENT);

        View view = View.inflate(context, R.layout.gui_birthday_selector, null);
        mYear = (WheelView) view.findViewById(R.id.weel_year);
        mMonth = (WheelView) view.findViewById(R.id.weel_month);
        mDay = (WheelView) view.findViewById(R.id.weel_day);

        // Splits 187 dp into five equal row heights for all three wheels.
        itemHeight = ICommonUtil.dip2px(context, 187) / 5;

        mYear.setItemHeight(itemHeight);
        mMonth.setItemHeight(itemHeight);
        mDay.setItemHeight(itemHeight);

        int textSize = ICommonUtil.dip2px(context, 18);
        mYear.TEXT_SIZE = textSize;
        mMonth.TEXT_SIZE = textSize;
        mDay.TEXT_SIZE = textSize;

        view.findViewById(R.id.pop_out_layout).setOnClickListener(this);
        view.findViewById(R.id.btn_pop_close).setOnClickListener(this);
        view.findViewById(R.id.btn_pop_ok).setOnClickListener(this);

        // 年

        mYear.setAdapter(new NumericWheelAdapter(MIN_YEAR, MAX_YEAR));
        mYear.setCyclic(true);
        // Positions the wheel one below the value. For example, year 1990 gives index 1990 - 1910
        // - 1 = 79, and calcYear reads back 1910 + 79 + 1 = 1990.
        mYear.setCurrentItem(year - MIN_YEAR - 1);
        // 月
        mMonth.setAdapter(new NumericWheelAdapter(MIN_MONTH, MAX_MONTH));
        mMonth.setCyclic(true);
        // Same offset for months: March gives index 1, and calcMonth returns 1 + 2 = 3.
        mMonth.setCurrentItem(month - 2);

        // 日

        setDayAdapter();

        mYear.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Keeps the year field in step with the wheel, so selectBack and judeLeapYear use
                // the scrolled value.
                year = calcYear();
            }
        });

        mMonth.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // The month field must be updated first, because judeLeapYear indexes MONTH with
                // it, while the year is passed in as an argument.
                month = calcMonth();
                judeLeapYear(year);
            }
        });

        setContentView(view);
    }

    private void initDate(String date) {
        // Accepts exactly three dash-separated parts; for example, "1990-03-07" gives 1990, 3 and
        // day index 5. Other input keeps today's date, and non-numeric parts make Integer.parseInt
        // throw NumberFormatException.
        if (!TextUtils.isEmpty(date)) {
            String[] array = date.split("-");
            if (array != null && array.length == 3) {
                year = Integer.parseInt(array[0]);
                month = Integer.parseInt(array[1]);
                day = Integer.parseInt(array[2]) - 2;
            }
        }
    }

    /**
     * 天
     * 
     */
    private void setDayAdapter() {
        // A new adapter replaces the old one each time, and the wheel is placed at the day field,
        // which holds a wheel index.
        mDay.setAdapter(new NumericWheelAdapter(MIN_DAY, MAX_DAY));
        mDay.setCyclic(true);
        mDay.setCurrentItem(day);
    }

    // 闰年 先计算月 再算年
    private void judeLeapYear(int year) {

        if (MONTH[month - 1] == 1) {
            MIN_DAY = 1;
            MAX_DAY = 31;
        } else if (MONTH[month - 1] == 0) {
            MIN_DAY = 1;
            MAX_DAY = 30;
        } else {

            // Gregorian rule: 2000 is a leap year, but 1900 is not, because it is divisible by 100
            // and not by 400.
            if (((year % 4) == 0 && (year % 100) != 0) || (year % 400 == 0)) {
                MIN_DAY = 1;
                MAX_DAY = 29;
            } else {
                MIN_DAY = 1;
                MAX_DAY = 28;
            }
        }

        // The day adapter is rebuilt from this popup's MIN_DAY and MAX_DAY.
        setDayAdapter();
    }

    private int calcYear() {
        year = mYear.getCurrentItem();
        // The last index, MAX_YEAR - MIN_YEAR, becomes -1, so the result wraps to MIN_YEAR.
        if (year == (MAX_YEAR - MIN_YEAR)) {
            year = -1;
        }
        return MIN_YEAR + (year + 1);
    }

    private int calcMonth() {
        month = mMonth.getCurrentItem();
        // Index 11 is the last month; it wraps to -1 and yields 1. Otherwise, for example, index 3
        // yields 5.
        if (month == (MAX_MONTH - MIN_MONTH)) {
            month = -1;
        }
        return month + 2;
    }

    private int calcDay() {
        // Same wrap as calcMonth, but against the range judeLeapYear set. With 30 days, index 29
        // yields 1 and index 4 yields 6.
        day = mDay.getCurrentItem();
        if (day == (MAX_DAY - MIN_DAY)) {
            day = -1;
        }
        return day + 2;
    }

    public void showView(View v, OnPopupClose listener) {
        mListener = listener;
        // Anchors at the bottom-right of v's window; with MATCH_PARENT width and height the popup
        // covers that window.
        showAtLocation(v, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pop_ok: {
                // Without a listener, OK does nothing and the popup stays open.
                if (mListener != null) {
                    selectBack();
                    dismiss();
                }
            }
            break;
            case R.id.btn_pop_close:
            case R.id.pop_out_layout: {
                dismiss();
            }
            break;
        }
    }

    private void selectBack() {
        StringBuffer sb = new StringBuffer();
        // Numbers are not zero-padded, for example 1990-3-7. Year and month come from the fields;
        // the day is read from the wheel now.
        sb.append(year).append("-").append(month).append("-").append(calcDay());
        // The second argument is always -1 here; only the string carries the chosen date.
        mListener.onClose(sb.toString(), -1);
    }

}
