package com.melnerex.reshapeme.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** The stretch screen's slider. */
public class CustomSeekBar extends SeekBar {
    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
