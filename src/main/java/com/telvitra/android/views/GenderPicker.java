package com.telvitra.android.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Male (left) or female (right); starts on female, the sign-up default.
 */
public class GenderPicker extends BiTabPicker {

    public GenderPicker(Context context) {
        this(context, null);
    }

    public GenderPicker(Context context, AttributeSet attrs) {
        super(context, attrs, 1);
    }
}
