/*
 * Side index of 27 entries drawn in equal vertical slots. onDraw sizes and places each letter from
 * the view's height and colours the one at mChoose. onTouchEvent turns the finger's y into a slot,
 * stores it in mChoose and reports it, then clears it on release.
 */
package com.welvilin.iknowdoctor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welvilin.iknowdoctor.R;

/**
 * Column of initials beside a contact list. Touching or sliding over it reports each letter
 * reached once, for the list to jump to the first name with that initial.
 */
public class ContactInitialSideBar extends View {

    /** Top to bottom; "#" stands for names that do not start with a letter. */
    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private static final int TEXT_COLOR = 0xFF666666;
    private static final int TEXT_CHOSEN_COLOR = 0xFF00B6F9;
    /** Largest letter size in sp. */
    private static final int TEXT_SIZE = 12;

    /**
     * Centre alignment, set in every constructor, lets drawText take the view's middle as x.
     */
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Index of the letter under the finger, -1 when not touched. */
    private int mChoose = -1;

    private OnTouchingLetterChangedListener mListener;

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public ContactInitialSideBar(Context context) {
        super(context);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public ContactInitialSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public ContactInitialSideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each letter gets an equal slot: a height of 810 px gives 30 px per letter.
        float singleHeight = getHeight() / (float) LETTERS.length;
        // Text size is the slot height or 12 sp, whichever is smaller, so the letters fit a short
        // bar.
        mPaint.setTextSize(Math.min(singleHeight, TEXT_SIZE * getResources().getDisplayMetrics().scaledDensity));
        // ascent is negative, so this puts the middle of the text at the middle of the slot.
        float baseline = (singleHeight - mPaint.ascent() - mPaint.descent()) / 2;
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(i == mChoose ? TEXT_CHOSEN_COLOR : TEXT_COLOR);
            canvas.drawText(LETTERS[i], getWidth() / 2f, singleHeight * i + baseline, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Maps y to a slot: y 405 of 810 gives 13.5, cut to 13, which is "N". A y just above the
        // top, such as -10, truncates toward zero to 0 and reports "A".
        int letter = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release drops the highlight and the choice without reporting anything.
                setBackgroundDrawable(null);
                mChoose = -1;
                invalidate();
                break;
            default:
                setBackgroundResource(R.drawable.contact_initial_side_bar_bg);
                // Reports only when the slot changes, so sliding within one letter does not repeat
                // it; slots outside 0 to 26 are ignored.
                if (letter != mChoose && letter >= 0 && letter < LETTERS.length) {
                    mChoose = letter;
                    if (mListener != null) {
                        mListener.onTouchingLetterChanged(LETTERS[letter]);
                    }
                    invalidate();
                }
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
