/*
 * Keeps both thumb positions as fractions from 0 to 1 and converts them to pixels only when
 * drawing or reading touches, so a change of view width keeps the selection. A touch first picks a
 * thumb, and each move clamps it so the two never cross. On lift, both fractions are mapped
 * through the absolute range to T and the listener is told.
 */
package com.zenromex.rangeseekbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range between an absolute minimum and maximum. At first the
 * whole span is selected. The listener hears the selected values when a thumb is let go.
 */
public class RangeSeekBar<T extends Number> extends View {
    /**
     * Its runtime class picks the boxed type that normalizedToValue returns; the maximum's class
     * is never consulted.
     */
    private final T absoluteMinValue;
    private final double absoluteMinValueD, absoluteMaxValueD;
    private final Bitmap thumbImage, thumbPressedImage;
    private final float thumbHalfWidth, thumbHalfHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Thumb positions from 0 (absolute minimum) to 1 (absolute maximum).
    private double normalizedMinValue = 0d, normalizedMaxValue = 1d;
    // The held thumb, or null.
    private Thumb pressedThumb;
    private OnRangeSeekBarChangeListener<T> listener;

    private enum Thumb {
        MIN, MAX
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * Nothing checks that the minimum is below the maximum; with the two swapped, the values
     * simply run from right to left.
     */
    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMinValueD = absoluteMinValue.doubleValue();
        this.absoluteMaxValueD = absoluteMaxValue.doubleValue();
        this.thumbImage = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_normal);
        this.thumbPressedImage = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_pressed);
        // The half sizes centre a thumb on its point and inset the track, so a thumb at 0 or 1
        // stays inside the view.
        this.thumbHalfWidth = this.thumbImage.getWidth() / 2f;
        this.thumbHalfHeight = this.thumbImage.getHeight() / 2f;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit it asks for 200 pixels; the height is the thumb height, cut down to
        // any given limit.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200 : MeasureSpec.getSize(widthMeasureSpec);
        int height = this.thumbImage.getHeight();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        // The grey track spans the whole usable range; the same rect, narrowed to the span between
        // the two thumbs, is then drawn in blue over it.
        RectF line = new RectF(this.thumbHalfWidth, centerY - 2, getWidth() - this.thumbHalfWidth, centerY + 2);
        this.paint.setColor(Color.GRAY);
        canvas.drawRect(line, this.paint);
        line.left = normalizedToScreen(this.normalizedMinValue);
        line.right = normalizedToScreen(this.normalizedMaxValue);
        this.paint.setColor(Color.rgb(51, 181, 229));
        canvas.drawRect(line, this.paint);
        // Thumbs are drawn last so they cover the track ends; the MAX thumb, drawn second, lies on
        // top when the two meet.
        drawThumb(canvas, this.normalizedMinValue, this.pressedThumb == Thumb.MIN, centerY);
        drawThumb(canvas, this.normalizedMaxValue, this.pressedThumb == Thumb.MAX, centerY);
    }

    private void drawThumb(Canvas canvas, double normalizedValue, boolean pressed, float centerY) {
        canvas.drawBitmap(pressed ? this.thumbPressedImage : this.thumbImage,
                normalizedToScreen(normalizedValue) - this.thumbHalfWidth, centerY - this.thumbHalfHeight, this.paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; where they meet, the side of the touch decides.
                this.pressedThumb = x < (normalizedToScreen(this.normalizedMinValue) + normalizedToScreen(this.normalizedMaxValue)) / 2 ? Thumb.MIN : Thumb.MAX;
                setPressed(true);
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouchEvent(x);
                break;
            case MotionEvent.ACTION_UP:
                trackTouchEvent(x);
                if (this.pressedThumb != null && this.listener != null) {
                    // Values are reported only on release, never during the drag.
                    this.listener.onRangeSeekBarValuesChanged(this, normalizedToValue(this.normalizedMinValue), normalizedToValue(this.normalizedMaxValue));
                }
                // fall through: the thumb is let go
            case MotionEvent.ACTION_CANCEL:
                this.pressedThumb = null;
                setPressed(false);
                invalidate();
                break;
        }
        // Every event is consumed so the view keeps receiving the rest of the gesture.
        return true;
    }

    /** Moves the held thumb to x; the left thumb never passes the right one. */
    private void trackTouchEvent(float x) {
        if (this.pressedThumb == null) {
            return;
        }
        double value = screenToNormalized(x);
        if (this.pressedThumb == Thumb.MIN) {
            // Example: with max at 0.6, dragging MIN to 0.8 leaves it at 0.6, so the thumbs meet
            // but never swap.
            this.normalizedMinValue = Math.min(value, this.normalizedMaxValue);
        } else {
            this.normalizedMaxValue = Math.max(value, this.normalizedMinValue);
        }
        invalidate();
    }

    private float normalizedToScreen(double normalizedValue) {
        // Example: a width of 200 and a half thumb width of 10 give a span of 180, so 0.5 maps to
        // 10 + 90 = 100.
        return (float) (this.thumbHalfWidth + normalizedValue * (getWidth() - 2 * this.thumbHalfWidth));
    }

    private double screenToNormalized(float screenCoord) {
        float span = getWidth() - 2 * this.thumbHalfWidth;
        // A view no wider than one thumb has no span; returning 0 avoids dividing by zero or by a
        // negative number.
        if (span <= 0) {
            return 0d;
        }
        return Math.min(1d, Math.max(0d, (screenCoord - this.thumbHalfWidth) / span));
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        double value = this.absoluteMinValueD + normalized * (this.absoluteMaxValueD - this.absoluteMinValueD);
        if (this.absoluteMinValue instanceof Integer) {
            // Example: a range of 0 to 100 and a fraction of 0.333 give 33.3, which rounds to 33.
            return (T) Integer.valueOf((int) Math.round(value));
        } else if (this.absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        } else if (this.absoluteMinValue instanceof Float) {
            return (T) Float.valueOf((float) value);
        }
        // Double and any other Number type get a Double.
        return (T) Double.valueOf(value);
    }
}
