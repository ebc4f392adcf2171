/*
 * Shows expenses on two pages, a list and a graph, held in a ViewPager that is kept in step with a
 * TabLayout in both directions. The calendar button asks the host activity to set its filter
 * query. onFilterChanged is fed by the ExpenseFilterFragment base while the fragment is resumed,
 * and it switches the button icon to show whether a date range is set.
 */
package telvetor.mobicar2.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import telvetor.mobicar2.R;
import telvetor.mobicar2.filter.FilterSource;
import telvetor.mobicar2.models.ExpenseFilter;

public class ExpensesFragment extends ExpenseFilterFragment {

  ViewPager pager;
  TabLayout tabLayout;
  ImageButton filterButton;

  /**
   * title and elevation are passed unchanged to setTitle2.
   */
  public static ExpensesFragment newInstance(String title, int elevation) {
    ExpensesFragment fragment = new ExpensesFragment();
    fragment.setTitle2(title, elevation);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_expenses, container, false);

    pager = (ViewPager) root.findViewById(R.id.pager);
    tabLayout = (TabLayout) root.findViewById(R.id.tab_layout);
    filterButton = (ImageButton) root.findViewById(R.id.ib_filter);

    filterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FragmentActivity activity = getActivity();
        // If the activity is not a FilterSource, the click does nothing.
        if (activity instanceof FilterSource) {
          ((FilterSource) activity).setQuery("ExpensesFragment");
        }
      }
    });

    tabLayout.addTab(tabLayout.newTab().setText(R.string.fragment_expenses_list_title));
    tabLayout.addTab(tabLayout.newTab().setText(R.string.fragment_expenses_graph_title));
    tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

    // The tab count is read after both tabs are added, so the adapter reports 2 pages, which is
    // the number getItem can build.
    final ExpensesPagerAdapter adapter = new ExpensesPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());
    pager.setAdapter(adapter);
    // Page swipes move the tab indicator here, and the listener below moves the pager when a tab
    // is tapped; together they keep both on the same position.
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
    return root;
  }

  @Override
  public void onFilterChanged(ExpenseFilter filter) {
    // Start and end both 0 count as no date range and show the plain calendar; any non-zero start
    // or end, for example a start with end 0, shows the active icon. This only arrives after
    // onResume, by which time onCreateView has set filterButton.
    if (filter.getStartTime() == 0 && filter.getEndTime() == 0) {
      filterButton.setImageResource(R.drawable.calendar);
    } else {
      filterButton.setImageResource(R.drawable.calendar_active);
    }
  }

  public class ExpensesPagerAdapter extends FragmentPagerAdapter {

    int tabCount;

    public ExpensesPagerAdapter(FragmentManager fm, int tabCount) {
      super(fm);
      this.tabCount = tabCount;
    }

    /**
     * Builds a new fragment for the page; FragmentPagerAdapter asks for one only when no fragment
     * for that position already exists in the child fragment manager.
     */
    @Override
    public Fragment getItem(int position) {
      switch (position) {
        case 0:
          return new ExpenseJournalFragment();
        case 1:
          return new ExpenseGraphFragment();
      }

      // A position other than 0 or 1 yields null, so getCount() must not report more than 2 tabs.
      return null;
    }

    @Override
    public int getCount() {
      return tabCount;
    }
  }
}
