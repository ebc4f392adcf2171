/*
 * Drives the demo car's expense screen through Robolectric and checks what the graph page and the
 * journal page show. Four expenses go straight into the database: one of type 2 two months back,
 * and three of types 6, 6 and 4 now. The test then opens the expenses menu item and reads the
 * graph's totals list. It does so with no bar picked, with one bar picked, and with the period
 * filter set to today and then cleared. Each click is followed by TestSupport.idle so the posted
 * loads run before a check reads the screen. totals turns the graph list's rows into "title price"
 * strings, and page finds a child page of the main container by its class.
 */
package telvetor.mobicar2.expenses;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import telvetor.mobicar2.R;
import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.database.ExpenseTable;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.fragments.ExpenseGraphFragment;
import telvetor.mobicar2.fragments.ExpenseJournalFragment;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The expense screen's period filter and its graph of month totals, with the demo car's expenses. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseFilterGraphTest {
    @Test
    public void filterLimitsJournalAndGraphAndAPickedMonthListsItsTotals() {
        MainActivity main = TestSupport.startWithDemoCar();
        // Both the database and the device manager are read from MainActivity fields by name, so
        // renaming either field breaks this test before any check runs.
        VehicleDatabase expenses = ReflectionHelpers.getField(main, "dataStore");
        // The expenses go to the default device, because that is the car the expense screen loads.
        int car = ((DeviceManager) ReflectionHelpers.getField(main, "vehicleRepository")).getDefaultDeviceId();
        Calendar earlier = Calendar.getInstance();
        // Moving back two months puts this expense in a different month bar from the three added
        // now.
        earlier.add(Calendar.MONTH, -2);
        // The last number is the price: 100 here, then 30 and 20 for type 6, which sum to "Gas
        // station 50.00", and 5 for type 4, "Coffee".
        expenses.insertExpense(car, 2, earlier.getTime(), 1000, 1, 100, "", "");
        expenses.insertExpense(car, 6, new Date(), 1200, 20, 30, "", "");
        expenses.insertExpense(car, 6, new Date(), 1300, 15, 20, "", "");
        expenses.insertExpense(car, 4, new Date(), 1300, 1, 5, "", "");
        shadowOf(main).clickMenuItem(R.id.action_expenses);
        TestSupport.idle(300);
        // The journal and graph are child fragments of the page in main_container, so they can
        // only be found after the idle lets the menu switch screens.
        Fragment journal = page(main, ExpenseJournalFragment.class);
        Fragment graph = page(main, ExpenseGraphFragment.class);
        TestSupport.idle(300);
        // all months: one total a type, the two fuel expenses summed
        assertEquals("[Parts 100.00, Coffee 5.00, Gas station 50.00]", totals(graph).toString());

        BarChart chart = graph.getView().findViewById(R.id.graph);
        chart.highlightValue(1, 0); // the older month's bar
        // Picking a bar narrows the list to that month's totals, so only the older Parts expense
        // is left.
        assertEquals("[Parts 100.00]", totals(graph).toString());
        // Clearing the highlight with the callback enabled brings back the totals of all months.
        chart.highlightValue(null, true);
        assertEquals("[Parts 100.00, Coffee 5.00, Gas station 50.00]", totals(graph).toString());

        main.findViewById(R.id.ib_filter).performClick();
        TestSupport.idle(200);
        DialogFragment period = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ExpensesFragment");
        // The period dialog is the fragment tagged "ExpensesFragment", and btn_today must be
        // clicked before OK so the period it applies is today.
        period.getDialog().findViewById(R.id.btn_today).performClick();
        TestSupport.pressDialogButton(main.getSupportFragmentManager(), "ExpensesFragment", DialogInterface.BUTTON_POSITIVE);
        TestSupport.idle(300);
        // The Parts expense from two months back falls outside today, so only Coffee and the two
        // summed fuel expenses remain.
        assertEquals("[Coffee 5.00, Gas station 50.00]", totals(graph).toString());
        RecyclerView list = journal.getView().findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getItemCount()); // today's three and the footer

        main.findViewById(R.id.ib_filter).performClick();
        TestSupport.idle(200);
        // The negative button removes the filter, so the journal holds four expenses again.
        TestSupport.pressDialogButton(main.getSupportFragmentManager(), "ExpensesFragment", DialogInterface.BUTTON_NEGATIVE);
        TestSupport.idle(300);
        // Five items: the four inserted expenses plus the footer.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("[Parts 100.00, Coffee 5.00, Gas station 50.00]", totals(graph).toString());

        // The screen is left while the graph loads again: the load ends with it.
        ((EventRelay) ReflectionHelpers.getField(graph, "eventBus")).post(ExpenseTable.ExpenseAction.DELETED);
        main.onBackPressed();
        // The long idle lets the reload started by the post finish after the screen is gone, so
        // the test passes only if that finish doesn't throw.
        TestSupport.idle(500);
    }

    /**
     * The list is laid out first because getChildAt only sees rows that have been bound. Reading
     * starts at child 1, so child 0 never appears in the result, and only rows that fit the layout
     * are read.
     */
    private static List<String> totals(Fragment graph) {
        RecyclerView list = graph.getView().findViewById(R.id.list);
        TestSupport.layout(list);
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tv_title)).getText() + " " + ((TextView) row.findViewById(R.id.tv_price)).getText());
        }
        return rows;
    }

    /**
     * Searches the child fragments of the fragment in main_container and throws an AssertionError
     * naming the class when no page matches.
     */
    private static Fragment page(MainActivity main, Class<?> type) {
        for (Fragment page : main.getSupportFragmentManager().findFragmentById(R.id.main_container).getChildFragmentManager().getFragments()) {
            if (type.isInstance(page)) {
                return page;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
