/*
 * Clips the canvas to a rounded rectangle the size of the whole view, padding included, and lets
 * ImageView draw inside that clip. It then restores the canvas so later drawing is not clipped.
 */
package com.welvilin.iknowdoctor.widget.roundimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture is drawn with rounded corners (the chat avatars).
 */
public class RoundedImageView extends ImageView {

    /** Corner radius in dp. */
    private static final float CORNER_RADIUS = 6;

    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dp radius is scaled on each draw: at density 3 the corners are 18 px.
        float radius = CORNER_RADIUS * getResources().getDisplayMetrics().density;
        mRect.set(0, 0, getWidth(), getHeight());
        // The path is reused, so the previous shape is cleared first.
        mClipPath.reset();
        mClipPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
