/*
 * Button that paints a filled line along its bottom edge with its own Paint, and colours that line
 * and its text together when its selected state changes. The paint is built once in initDraw from
 * paintColor and paintWidth. setSelected swaps the paint and text colours, then redraws.
 */
package com.welvilin.iknowdoctor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonOnderLine extends Button {

    private static int TEXT_SELECTED_COLOR = Color
            .parseColor("#00b6f9");
    private static int TEXT_DEFAULT_COLOR = Color
            .parseColor("#9e9fa3");

    private Paint mPaint; // 画笔

    /**
     * Stroke width in pixels that initDraw applies to the paint.
     */
    private float paintWidth = 10;
    /**
     * Line colour for the unselected state; 0 is fully transparent in ARGB.
     */
    private int paintColor = 0;

    public ButtonOnderLine(Context context) {
        super(context);
        initDraw();
    }

    public ButtonOnderLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDraw();
    }

    public ButtonOnderLine(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        initDraw();
    }

    private void initDraw() {
        mPaint = new Paint();
        mPaint.setColor(paintColor);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setStrokeWidth(paintWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on y = getHeight(), the view's bottom edge, and spans the full
        // width.
        canvas.drawLine(0, getHeight(), getWidth(), getHeight(), mPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setSelected(boolean isSelected) {
        // When selected, the line and the text share TEXT_SELECTED_COLOR. When unselected, the
        // line goes back to paintColor and the text to TEXT_DEFAULT_COLOR.
        mPaint.setColor(isSelected ? TEXT_SELECTED_COLOR
                : paintColor);
        setTextColor(isSelected ? TEXT_SELECTED_COLOR : TEXT_DEFAULT_COLOR);
        // Forces onDraw to run again so the line picks up the new paint colour.
        invalidate();
    }

    public void setTextPlus(String text) {
        setText(text);
    }

    public void setPaintWidth(float paintWidth) {
        this.paintWidth = paintWidth;
    }

    public void setPaintColor(int paintColor) {
        // Stores the colour that the next setSelected(false) gives the line.
        this.paintColor = paintColor;
    }
}
