package com.dallavan.musicplayer.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the last waveform that VisualizerManager handed it as a line across the view, or a flat
 * line before the first one.
 */
public class VisualizerView extends View {

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte[] waveform;
    private float[] points;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Starts again from a flat line, which the next capture replaces.
     */
    public void start() {
        waveform = null;
        invalidate();
    }

    /**
     * Samples are 8-bit unsigned, 128 being silence.
     */
    void setWaveform(byte[] waveform) {
        this.waveform = waveform;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float middle = getHeight() / 2f;
        if (waveform == null || waveform.length < 2) {
            canvas.drawLine(0, middle, getWidth(), middle, paint);
            return;
        }
        // One segment from each sample to the next: four coordinates per segment.
        int segments = waveform.length - 1;
        if (points == null || points.length != segments * 4) {
            points = new float[segments * 4];
        }
        float step = getWidth() / (float) segments;
        for (int i = 0; i < segments; i++) {
            points[i * 4] = i * step;
            points[i * 4 + 1] = middle + ((waveform[i] & 0xFF) - 128) * middle / 128;
            points[i * 4 + 2] = (i + 1) * step;
            points[i * 4 + 3] = middle + ((waveform[i + 1] & 0xFF) - 128) * middle / 128;
        }
        canvas.drawLines(points, paint);
    }
}
