package com.telvitra.android.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Top rated (left) or newest (right); starts on the left.
 */
public class ModePicker extends BiTabPicker {

    public ModePicker(Context context) {
        this(context, null);
    }

    public ModePicker(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }
}
