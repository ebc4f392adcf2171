/*
 * Shows a tab bar over a pager with two pages, the autostart schedule and the autostart
 * parameters. The pager and the tabs stay in step in both directions: swiping updates the selected
 * tab through TabLayoutOnPageChangeListener, and tapping a tab moves the pager. The inner adapter
 * builds the page fragments on demand, and its page count is taken from the number of tabs created
 * in onCreateView().
 */
package telvetor.mobicar2.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import telvetor.mobicar2.R;
import telvetor.mobicar2.library.fragment.TitledFragment;

public class AutostartFragment extends TitledFragment {
    ViewPager pager;
    TabLayout tabLayout;

    public static AutostartFragment newInstance(String title, int elevation) {
        AutostartFragment f = new AutostartFragment();
        f.setTitle2(title, elevation);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_autostart, container, false);
        pager = (ViewPager) layout.findViewById(R.id.pager);
        tabLayout = (TabLayout) layout.findViewById(R.id.tab_layout);

        tabLayout.addTab(tabLayout.newTab().setText(R.string.fragment_schedule_title));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.fragment_temperature_title));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // The child fragment manager is used because the pages live inside this fragment. The
        // count is read after both tabs are added, so it is two.
        AutostartPagerAdapter adapter = new AutostartPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());
        pager.setAdapter(adapter);
        // Without this listener, swiping would move the page but leave the old tab highlighted.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return layout;
    }

    public class AutostartPagerAdapter extends FragmentPagerAdapter {
        int tabCount;

        public AutostartPagerAdapter(FragmentManager fm, int tabCount) {
            super(fm);
            this.tabCount = tabCount;
        }

        @Override
        public Fragment getItem(int i) {
            // Only positions 0 and 1 have a page. Adding a tab also needs a matching case here,
            // because any other position yields null.
            switch (i) {
                case 0:
                    return new AutostartSchedulerFragment();
                case 1:
                    return new AutostartParametersFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return tabCount;
        }
    }
}
