/*
 * Runs a user's path through the demo car's expense journal. Each of the five add buttons is
 * clicked to check which type id it sends to ExpensesInputActivity. The gas station intent is then
 * used to enter an expense with a picked date and time. After saving, the test goes back to the
 * journal and checks the row, expands it, and edits the price through the change button. Finally
 * it deletes the expense through the confirmation dialog. backToJournal pauses and resumes
 * MainActivity by reflection, because the input screen is built apart from it and the journal only
 * reloads when the main screen resumes.
 */
package telvetor.mobicar2.expenses;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import telvetor.mobicar2.R;
import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.activities.ExpensesInputActivity;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.fragments.ExpenseJournalFragment;
import telvetor.mobicar2.views.ExpandableLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The expense journal of the demo car, as a user adds (picking its date and time), opens, edits and deletes an expense. */
@RunWith(RobolectricTestRunner.class)
public class ExpensesTest {
    @Test
    public void addedExpenseIsListedEditedAndDeleted() {
        MainActivity main = TestSupport.startWithDemoCar();
        shadowOf(main).clickMenuItem(R.id.action_expenses);
        TestSupport.idle(300);
        int[] buttons = {R.id.fab_expanses_other, R.id.fab_expanses_parts, R.id.fab_expanses_coffee,
                R.id.fab_expanses_car_wash, R.id.fab_expanses_gas_station};
        // These are the type ids the buttons send, in the same order as the buttons: other 1,
        // parts 2, coffee 4, car wash 5, gas station 6.
        long[] types = {1, 2, 4, 5, 6};
        Intent add = null;
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Each click starts the input screen, and after the loop add holds the last intent,
            // which is the gas station's.
            add = shadowOf(main).getNextStartedActivity();
            assertEquals(ExpensesInputActivity.class.getName(), add.getComponent().getClassName());
            assertEquals(types[i], add.getLongExtra("expense_type_id", 0));
        }
        // setup takes the input screen through create, start and resume, using that intent's
        // extras.
        ExpensesInputActivity input = Robolectric.buildActivity(ExpensesInputActivity.class, add).setup().get();
        TestSupport.idle(200);
        // The screen title comes from the expense type in the intent.
        assertEquals(main.getString(R.string.fab_title_expenses_gas_station), input.getTitle().toString());
        ((EditText) input.findViewById(R.id.et_odometer)).setText("12000");
        ((EditText) input.findViewById(R.id.et_price)).setText("12,5");
        ((EditText) input.findViewById(R.id.et_place)).setText("Main street");
        input.findViewById(R.id.btn_date).performClick();
        // The picker helper idles first, so the dialog fragment tagged "date" is attached before
        // its dialog is read.
        DatePickerDialog date = (DatePickerDialog) picker(input, "date");
        date.updateDate(2026, Calendar.MARCH, 14);
        // The picked date reaches the screen only through the positive button.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        input.findViewById(R.id.btn_time).performClick();
        TimePickerDialog time = (TimePickerDialog) picker(input, "time");
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Date picked = new GregorianCalendar(2026, Calendar.MARCH, 14, 9, 30).getTime();
        // The expected text uses the device's own date and time formats, so the check holds in any
        // locale.
        String shown = DateFormat.getDateFormat(input).format(picked) + " " + DateFormat.getTimeFormat(input).format(picked);
        assertEquals(shown, shownTime(input));
        input.findViewById(R.id.btn_save).performClick();
        TestSupport.idle(300);
        // Saving closes the input screen.
        assertTrue(input.isFinishing());

        RecyclerView list = backToJournal(main);
        // The expense and the footer.
        assertEquals(2, list.getAdapter().getItemCount()); // the expense and the footer
        View row = list.getChildAt(0);
        assertEquals(main.getString(R.string.fab_title_expenses_gas_station), text(row, R.id.tv_title));
        // The type icon is checked by the resource id its drawable was created from.
        assertEquals(R.drawable.ic_fuel, shadowOf(((ImageView) row.findViewById(R.id.iv_type)).getDrawable()).getCreatedFromResId());
        // The price typed as "12,5" with a comma is shown as 12.50.
        assertEquals("12.50", text(row, R.id.tv_price));
        row.performClick();
        // Clicking a row expands its ExpandableLayout, which holds the change and delete buttons.
        assertTrue(((ExpandableLayout) row.findViewById(R.id.expandable_layout)).isExpanded());

        row.findViewById(R.id.btn_change).performClick();
        ExpensesInputActivity edit = Robolectric.buildActivity(ExpensesInputActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.idle(300);
        assertEquals("12000", ((EditText) edit.findViewById(R.id.et_odometer)).getText().toString());
        assertEquals("Main street", ((EditText) edit.findViewById(R.id.et_place)).getText().toString());
        // The stored date and time come back as they were picked.
        assertEquals(shown, shownTime(edit));
        ((EditText) edit.findViewById(R.id.et_price)).setText("20");
        edit.findViewById(R.id.btn_save).performClick();
        TestSupport.idle(300);
        list = backToJournal(main);
        // The edit updates the same row rather than adding a second one.
        assertEquals("20.00", text(list.getChildAt(0), R.id.tv_price));

        list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        TestSupport.idle(100);
        Fragment journal = journal(main);
        // The delete button shows a dialog tagged "delete_record" in the journal's fragment
        // manager, and the positive button confirms.
        TestSupport.pressDialogButton(journal.getFragmentManager(), "delete_record", DialogInterface.BUTTON_POSITIVE);
        TestSupport.idle(300);
        // Only the footer is left.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** The input screen has closed: the main screen resumes and the journal reloads. */
    private static RecyclerView backToJournal(MainActivity main) {
        // Activity's performPause and performResume are called by reflection with that exact
        // parameter list, so a platform whose performResume signature differs makes this call
        // fail.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        TestSupport.idle(300);
        RecyclerView list = journal(main).getView().findViewById(R.id.list);
        // Layout binds the rows so getChildAt can return them.
        TestSupport.layout(list);
        return list;
    }

    /** The dialog of the picker fragment the input screen shows under this tag. */
    private static Dialog picker(ExpensesInputActivity input, String tag) {
        // The idle lets the picker's fragment transaction commit before it is looked up by tag.
        TestSupport.idle(100);
        return ((DialogFragment) input.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String shownTime(Activity input) {
        // Joins the date button's text and the time button's text with a space, the same form the
        // test builds as "shown".
        return text(input.getWindow().getDecorView(), R.id.btn_date) + " " + text(input.getWindow().getDecorView(), R.id.btn_time);
    }

    private static Fragment journal(MainActivity main) {
        // Searches the child fragments of the page in main_container for the journal, and throws
        // an AssertionError if it is absent.
        for (Fragment page : main.getSupportFragmentManager().findFragmentById(R.id.main_container).getChildFragmentManager().getFragments()) {
            if (page instanceof ExpenseJournalFragment) {
                return page;
            }
        }
        throw new AssertionError("no journal");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
