package com.dallavan.musicplayer.visualizer;

import android.media.audiofx.Visualizer;

import com.dallavan.musicplayer.util.AppLog;

/**
 * Runs one android.media.audiofx.Visualizer on the player's audio session and hands each waveform
 * it captures to the views attached: the player page's VisualizerView and the lock screen's
 * VisualizerMiniView. PlaybackService starts it; the views only attach.
 */
public class VisualizerManager {

    /**
     * Samples per waveform. The Visualizer takes a power of two, and every device's range holds
     * 128 to 1024.
     */
    private static final int CAPTURE_SIZE = 256;

    private static VisualizerManager instance;

    private Visualizer visualizer;
    private VisualizerView visualizerView;
    private VisualizerMiniView miniView;

    public static VisualizerManager getInstance() {
        if (instance == null) {
            instance = new VisualizerManager();
        }
        return instance;
    }

    /**
     * The player page's view; null detaches it.
     */
    public void setVisualizerView(VisualizerView view) {
        visualizerView = view;
    }

    /**
     * The lock screen's line.
     */
    public void attachView(VisualizerMiniView view) {
        miniView = view;
    }

    /**
     * Captures the waveform of the given audio session from now on, in place of any earlier
     * capture. The listener runs on the thread that calls this, the main thread of the service.
     * Creating the Visualizer throws a RuntimeException when the device refuses it, for example
     * without RECORD_AUDIO: then nothing is captured until the next call.
     */
    public void start(int audioSessionId) {
        release();
        try {
            visualizer = new Visualizer(audioSessionId);
            visualizer.setCaptureSize(CAPTURE_SIZE);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                    if (visualizerView != null) {
                        visualizerView.setWaveform(waveform);
                    }
                    if (miniView != null) {
                        miniView.setWaveform(waveform);
                    }
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            AppLog.error("Visualizer not available: " + e.getMessage());
            release();
        }
    }

    /**
     * Stops capturing; the service calls it when its player goes away.
     */
    public void release() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }
}
