package com.dallavan.musicplayer.visualizer;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The lock screen's waveform: the same drawing as VisualizerView with a thin line.
 */
public class VisualizerMiniView extends VisualizerView {

    public VisualizerMiniView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }
}
