/*
 * Two-tab toggle that GenderPicker and ModePicker extend, passing only the starting tab. The
 * constructor builds both TextViews at equal width and wires each tap to selectTab and then the
 * listener. Calling selectTab directly changes the look silently, while a user's tap also reports
 * to the listener. selectedTab is the only state and holds whatever selectTab last received.
 */
package com.telvitra.android.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telvitra.android.R;

/**
 * Two tabs side by side, 0 on the left and 1 on the right; the selected one is violet with white
 * text. A tap selects the tab and tells the listener.
 */
public class BiTabPicker extends LinearLayout {

    private final TextView[] tabs = new TextView[2];
    private int selectedTab;
    private BiTabListener listener;

    /**
     * Package-private, so only classes in this package can build it. initialTab should be 0 or 1;
     * any other value is stored as selectedTab but leaves both tabs unselected.
     */
    BiTabPicker(Context context, AttributeSet attrs, int initialTab) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < tabs.length; i++) {
            // A fixed copy of i for the lambda, since the loop counter itself cannot be captured.
            final int position = i;
            tabs[i] = new TextView(context);
            tabs[i].setGravity(Gravity.CENTER);
            // 24 pixels above and below the text; the horizontal size comes from the weight
            // instead.
            tabs[i].setPadding(0, 24, 0, 24);
            tabs[i].setOnClickListener(v -> {
                // The selection is drawn before the listener runs, so getSelectedTab() already
                // returns position inside onTabSelected.
                selectTab(position);
                if (listener != null) listener.onTabSelected(position);
            });
            // Width 0 with weight 1 for each tab splits the row evenly between the two.
            addView(tabs[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Runs after the loop because selectTab colors every entry of tabs, so both must already
        // exist.
        selectTab(initialTab);
    }

    public void setLeftText(String text) {
        tabs[0].setText(text);
    }

    public void setRightText(String text) {
        tabs[1].setText(text);
    }

    public void setBiTabListener(BiTabListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the tab as selected without calling the listener.
     */
    public void selectTab(int position) {
        selectedTab = position;
        int violet = ContextCompat.getColor(getContext(), R.color.violet);
        for (int i = 0; i < tabs.length; i++) {
            // For example, with position 1 the left tab gets a white background and violet text,
            // and the right tab gets violet with white text.
            tabs[i].setBackgroundColor(i == position ? violet : Color.WHITE);
            tabs[i].setTextColor(i == position ? Color.WHITE : violet);
        }
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    public interface BiTabListener {
        void onTabSelected(int position);
    }
}
