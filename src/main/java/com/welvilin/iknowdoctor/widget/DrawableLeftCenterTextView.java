package com.welvilin.iknowdoctor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * TextView that draws its left (start) drawable and its text together in the middle of its width.
 */
public class DrawableLeftCenterTextView extends TextView {

    public DrawableLeftCenterTextView(Context context) {
        super(context);
        initGravity();
    }

    public DrawableLeftCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGravity();
    }

    public DrawableLeftCenterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGravity();
    }

    private void initGravity() {
        // The text starts at the left and onDraw moves drawable and text to the middle together.
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The body is the text plus, if there is one, the drawable and its padding; this whole
        // width is centred.
        float bodyWidth = getPaint().measureText(getText().toString());
        Drawable drawableLeft = getCompoundDrawables()[0];
        // A start drawable is used when no left one is set.
        if (drawableLeft == null) {
            drawableLeft = getCompoundDrawablesRelative()[0];
        }
        if (drawableLeft != null) {
            bodyWidth += getCompoundDrawablePadding() + drawableLeft.getIntrinsicWidth();
        }
        // Shifts by half the free width, e.g. 300 pixels wide, no padding, a 100-pixel body: 100
        // to the right.
        canvas.translate((getWidth() - getPaddingLeft() - getPaddingRight() - bodyWidth) / 2, 0);
        super.onDraw(canvas);
    }
}
