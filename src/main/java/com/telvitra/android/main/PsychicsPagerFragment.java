/*
 * Shows a two-page list of psychics in a ViewPager under a swipe-to-refresh layout, with a
 * two-sided mode picker that stays in step with the current page. Each refresh, including the
 * first one made while the view is built, installs a fresh adapter of new PsychicsFragment pages
 * and then returns to the page that was showing. Each page gets this fragment as its listener, and
 * stopRefresh clears the spinner. The profile menu item opens ActivityUserProfile and passes along
 * the JSON string this fragment was created with.
 */
package com.telvitra.android.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.telvitra.android.R;
import com.telvitra.android.base.BaseToolbarFragment;
import com.telvitra.android.profile.ActivityUserProfile;
import com.telvitra.android.utils.Utils;
import com.telvitra.android.views.ModePicker;

public class PsychicsPagerFragment extends BaseToolbarFragment implements SwipeRefreshLayout.OnRefreshListener, PsychicsFragment.Listener {

    private ViewPager pager;
    private ModePicker modePicker;
    private SwipeRefreshLayout refresher;
    /**
     * The string given to newInstance. It is only used to forward to the profile screen.
     */
    private String json;

    /**
     * The string goes into the arguments bundle under "JSON", so onCreate can read it back even
     * after the fragment is re-created.
     */
    public static PsychicsPagerFragment newInstance(String json) {
        PsychicsPagerFragment fragment = new PsychicsPagerFragment();
        Bundle args = new Bundle();
        args.putString("JSON", json);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built without newInstance. In that case json
        // stays null and null is forwarded.
        if (getArguments() != null) {
            json = getArguments().getString("JSON");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.psychics, container, false);
        pager = view.findViewById(R.id.pager_psychic);
        modePicker = view.findViewById(R.id.tab);
        modePicker.setLeftText(getString(R.string.top_rated_mode));
        modePicker.setRightText(getString(R.string.newest_mode));
        refresher = view.findViewById(R.id.refresher);
        refresher.setOnRefreshListener(this);

        refresher.setColorSchemeColors(Color.BLUE, Color.GREEN, Color.MAGENTA, Color.CYAN);

        // Only page selection is watched. A swipe moves the picker, and the picker's own listener
        // set in onRefresh moves the pager the other way.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                modePicker.selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The first load runs through the same path as a pull-to-refresh. Without this call the
        // pager would have no adapter.
        onRefresh();
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onRefresh() {
        // Offline, the pages show the connection dialog and load nothing, so no spinner is shown.
        refresher.setRefreshing(Utils.checkNetworkConnection(getContext()));
        // The index is saved before setAdapter because replacing the adapter resets the ViewPager
        // to page 0. For example, a refresh on the right-hand page (1) rebuilds both pages and
        // then returns to 1.
        int position = pager.getCurrentItem();
        // A new adapter creates new page fragments. The child fragment manager is used because the
        // pages are nested inside this fragment.
        pager.setAdapter(new PsychicPagerAdapter(getChildFragmentManager()));
        pager.setCurrentItem(position);
        // Picker tabs and pager pages share indices, left 0 and right 1, so the tab number is used
        // directly as the page.
        modePicker.setBiTabListener(tab -> pager.setCurrentItem(tab));
    }

    @Override
    public void stopRefresh() {
        refresher.setRefreshing(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.profile_icon) {
            Intent intent = new Intent(getContext(), ActivityUserProfile.class);
            intent.putExtra("JSON", json);
            // The extra key matches the one used in newInstance.
            startActivityForResult(intent, 0);
            return true;
        }
        // Returning false lets other menu handlers deal with items other than the profile icon.
        return false;
    }

    class PsychicPagerAdapter extends FragmentStatePagerAdapter {


        /**
         * Indexed by page position. Because getCount is fixed at 2, the array needs at least two
         * entries.
         */
        private final String[] tabTitles;

        PsychicPagerAdapter(FragmentManager fm) {
            super(fm);
            tabTitles = getResources().getStringArray(R.array.tabs);
        }

        @Override
        public Fragment getItem(int position) {
            // The page index tells each PsychicsFragment which mode to show: 0 is the left,
            // top-rated side and 1 is the right, newest side, matching the picker labels.
            PsychicsFragment fragment = PsychicsFragment.newInstance(position);
            fragment.setListener(PsychicsPagerFragment.this);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            // Fixed at two to match the picker's two sides.
            return 2;
        }

    }
}
