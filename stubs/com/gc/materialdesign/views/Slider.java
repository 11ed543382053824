/*
 * Stand-in for the Slider view of the MaterialDesign library (com.github.navasmdc:MaterialDesign,
 * com.gc.materialdesign.views.Slider), which no Maven repository serves. A horizontal slider
 * with a value from 0 to max; a user's touch moves the value and tells the listener. Only the
 * members the app calls, under the names it calls them (c(int) shows or hides the thumb).
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Slider extends View {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max = 100;
    private int value = 0;
    private int thumbVisibility = View.VISIBLE;
    private int color = Color.parseColor("#4CAF50");
    private OnValueChangedListener listener;

    public Slider(Context context, AttributeSet attrs) {
        // Only attrs reaches the View constructor: the slider's own XML attributes (max, min,
        // value, colour) are not read, so a slider starts at max 100, value 0 and the default
        // green, while the MaterialDesign Slider takes them from attrs.
        super(context, attrs);
        setMinimumHeight((int) (24 * getResources().getDisplayMetrics().density));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getMax() {
        return max;
    }

    /** Moves the slider from code; the listener is not told. */
    public void setValue(int value) {
        this.value = Math.max(0, Math.min(value, max));
        invalidate();
    }

    public int getValue() {
        return value;
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    /** Shows (VISIBLE) or hides (GONE, INVISIBLE) the thumb. */
    public void c(int visibility) {
        thumbVisibility = visibility;
        invalidate();
    }

    /** The background colour also colours the filled part of the line and the thumb. */
    @Override
    public void setBackgroundColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || max <= 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP);
                int width = getWidth() - getPaddingLeft() - getPaddingRight();
                float fraction = width <= 0 ? 0f : (event.getX() - getPaddingLeft()) / width;
                int newValue = Math.round(Math.max(0f, Math.min(1f, fraction)) * max);
                if (newValue != value) {
                    value = newValue;
                    invalidate();
                    if (listener != null) {
                        listener.onValueChanged(value);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float cy = getHeight() / 2f;
        float x = max <= 0 ? left : left + (right - left) * value / max;
        float density = getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(x, cy, right, cy, paint);
        paint.setColor(color);
        canvas.drawLine(left, cy, x, cy, paint);
        if (thumbVisibility == View.VISIBLE) {
            canvas.drawCircle(x, cy, 6 * density, paint);
        }
    }
}
