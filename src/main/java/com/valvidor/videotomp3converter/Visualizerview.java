/*
 * Visualizer bytes arrive through updateVisualizer, which stores the array and schedules a redraw.
 * onDraw turns each pair of neighbouring samples into one line segment, and the segments together
 * span the full width.
 */
package com.valvidor.videotomp3converter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Draws the waveform bytes that the Visualizer captures as a line across the view. */
public class Visualizerview extends View {
    private byte[] mBytes;
    private float[] mPoints;
    private Paint mPaint = new Paint();

    public Visualizerview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mPaint.setStrokeWidth(2f);
        this.mPaint.setAntiAlias(true);
        this.mPaint.setColor(Color.rgb(0, 128, 255));
    }

    public void updateVisualizer(byte[] bytes) {
        this.mBytes = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A single sample gives no segment to draw.
        if (this.mBytes == null || this.mBytes.length < 2) {
            return;
        }
        // The points buffer is kept between frames and only grown, at four floats per segment.
        if (this.mPoints == null || this.mPoints.length < this.mBytes.length * 4) {
            this.mPoints = new float[this.mBytes.length * 4];
        }
        // Samples are unsigned 8-bit, 128 being silence at the middle of the view.
        float halfHeight = getHeight() / 2f;
        for (int i = 0; i < this.mBytes.length - 1; i++) {
            this.mPoints[i * 4] = getWidth() * i / (float) (this.mBytes.length - 1);
            // Example: unsigned 128 is stored as -128, becomes 0 and sits at halfHeight; unsigned
            // 0 becomes -128 and reaches the top; unsigned 255 is stored as -1, becomes 127 and
            // nearly reaches the bottom.
            this.mPoints[i * 4 + 1] = halfHeight + ((byte) (this.mBytes[i] + 128)) * halfHeight / 128;
            this.mPoints[i * 4 + 2] = getWidth() * (i + 1) / (float) (this.mBytes.length - 1);
            this.mPoints[i * 4 + 3] = halfHeight + ((byte) (this.mBytes[i + 1] + 128)) * halfHeight / 128;
        }
        canvas.drawLines(this.mPoints, 0, (this.mBytes.length - 1) * 4, this.mPaint);
    }
}
