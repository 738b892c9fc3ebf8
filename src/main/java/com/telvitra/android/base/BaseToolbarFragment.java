package com.telvitra.android.base;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.telvitra.android.R;

/**
 * A screen with its own toolbar (R.id.toolbar in its layout) and a back arrow.
 */
public class BaseToolbarFragment extends Fragment {

    protected final String TAG = getClass().getSimpleName();

    protected void setupToolbar(View view, String title) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());
    }
}
