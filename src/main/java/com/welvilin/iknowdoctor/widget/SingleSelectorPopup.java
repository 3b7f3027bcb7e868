/*
 * Full-screen popup with one cyclic wheel over a string array that reports the chosen string and
 * its index through OnPopupClose. The constructor inflates the layout and sizes the wheel, and
 * xUtils injection binds onClick to the OK, close and outside-area views. showView loads the items
 * each time the popup opens.
 */
package com.welvilin.iknowdoctor.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.callback.OnPopupClose;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.widget.weel.ArrayWheelAdapter;
import com.welvilin.iknowdoctor.widget.weel.WheelView;

public class SingleSelectorPopup extends PopupWindow {

    WheelView mWheel;

    String[] array = null;
    int itemHeight = 0;

    OnPopupClose mListener;

    public SingleSelectorPopup(Context context) {
        setFocusable(true);
        setTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        setHeight(LinearLayout.LayoutParams.MATCH_PARENT);

        View view = View.inflate(context,
                R.layout.gui_single_date_selector, null);
        mWheel = (WheelView) view.findViewById(R.id.weel);

        // Five rows share 187 dp, as in the date popup.
        itemHeight = ICommonUtil.dip2px(context, 187) / 5;

        mWheel.setItemHeight(itemHeight);

        mWheel.TEXT_SIZE = ICommonUtil.dip2px(context, 18);

        // Binds the @OnClick method below to the three ids found in the inflated view.
        ViewUtils.inject(this, view);
        setContentView(view);
    }

    public void showView(View v, String[] items, OnPopupClose listener) {
        array = items;
        mListener = listener;
        // items must be non-empty, because OK takes the wheel index modulo its length.
        mWheel.setAdapter(new ArrayWheelAdapter<String>(array));
        mWheel.setCyclic(true);
        // Each opening resets the wheel to index 0.
        mWheel.setCurrentItem(0, true);
        showAtLocation(v, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
    }

    @OnClick({R.id.btn_pop_ok, R.id.btn_pop_close, R.id.pop_out_layout})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pop_ok: {
                // With no listener, OK leaves the popup open.
                if (mListener != null) {
                    // The highlighted middle row shows the item one past the wheel index, wrapping
                    // at the end; its string and its position in the array are reported.
                    String data = array[(mWheel.getCurrentItem() + 1)
                            % array.length];
                    // For example, three items at index 2 give (2 + 1) % 3 = 0, so the first
                    // string and 0 are reported.
                    mListener.onClose(data, (mWheel.getCurrentItem() + 1) % array.length);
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

}
