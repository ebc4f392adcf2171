package telvetor.mobicar2.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.l;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import telvetor.mobicar2.R;
import telvetor.mobicar2.library.fragment.TitledFragment;

/**
 * Hosts two tabs, schedule and temperature, each backed by one pager page.
 */
public class AutostartFragment extends TitledFragment {
    ViewPager pager;
    TabLayout tabLayout;

    public static AutostartFragment newInstance(String title, int elevation) {
        AutostartFragment f = new AutostartFragment();
        f.setTitle2(title, elevation);
        return f;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_autostart, container, false);
        pager = (ViewPager) layout.findViewById(R.id.pager);
        tabLayout = (TabLayout) layout.findViewById(R.id.tab_layout);

        // Tabs must be added before the adapter is built, because their count becomes the page
        // count.
        tabLayout.a(tabLayout.a().c(R.string.fragment_schedule_title));
        tabLayout.a(tabLayout.a().c(R.string.fragment_temperature_title));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        AutostartPagerAdapter adapter = new AutostartPagerAdapter(s(), tabLayout.getTabCount());
        pager.setAdapter(adapter);
        pager.a(new TabLayout.f_2(tabLayout));
        tabLayout.a(new TabLayout.b_2() {
            @Override
            public void a(TabLayout.e_2 tab) {
                // Selecting a tab sets the pager's current page.
                pager.setCurrentItem(tab.c());
            }

            @Override
            public void b(TabLayout.e_2 tab) {

            }

            @Override
            public void c(TabLayout.e_2 tab) {

            }
        });

        return layout;
    }

    public class AutostartPagerAdapter extends android.support.v4.app.o {
        int tabCount;

        public AutostartPagerAdapter(l fm, int tabCount) {
            super(fm);
            this.tabCount = tabCount;
        }

        @Override
        public Fragment a(int i) {
            // Positions must follow tab order: 0 is schedule, 1 is temperature. Positions past 1
            // return null, so a new tab needs a case here too.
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
        public int b() {
            return tabCount;
        }
    }
}
