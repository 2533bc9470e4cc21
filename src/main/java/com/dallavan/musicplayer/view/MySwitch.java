package com.dallavan.musicplayer.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * The on/off switch of the sleep timer dialog; a plain SwitchCompat.
 */
public class MySwitch extends SwitchCompat {

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
