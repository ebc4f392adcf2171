/*
 * Checks two rules of VehicleDatabase directly, with no screen involved: how getExpensesByMonth
 * groups one car's expenses into months and types, and which days an ExpenseFilter admits. The
 * database instance comes from an InitService injected by the app component. Five expenses sit
 * right around midnight, one of them for another car. Each result is turned into a string by sums.
 */
package telvetor.mobicar2.expenses;

import android.database.Cursor;
import android.util.LongSparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;

import telvetor.mobicar2.app.App;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.models.ExpenseFilter;
import telvetor.mobicar2.models.TripSummary;
import telvetor.mobicar2.services.InitService;

import static org.junit.Assert.assertEquals;

/** How expenses are summed by month and type, and which days a period filter lets through. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseRulesTest {
    @Test
    public void monthsSplitAtMidnightAndAFilterTakesItsWholeFirstAndLastDay() {
        InitService holder = new InitService();
        App.getAppComponent().inject(holder);
        // Only the injected database is needed, taken from the field named
        // "dictionaryInitializer".
        VehicleDatabase db = ReflectionHelpers.getField(holder, "dictionaryInitializer");
        db.insertExpense(1, 6, at(1, 31, 23, 30), 0, 0, 10, "", "");
        db.insertExpense(1, 6, at(2, 1, 0, 30), 0, 0, 20, "", "");
        db.insertExpense(1, 6, at(2, 1, 23, 59), 0, 0, 30, "", "");
        db.insertExpense(1, 4, at(2, 2, 0, 0), 0, 0, 5, "", "");
        db.insertExpense(2, 6, at(2, 1, 12, 0), 0, 0, 99, "", ""); // another car

        // With a null filter, month 1 holds only the 23:30 price of 10. Month 2 sums 20 and 30 to
        // 50 for type 6 and has 5 for type 4. Car 2's 99 appears in neither.
        assertEquals("[{6=10.0}, {4=5.0, 6=50.0}]", sums(db.getExpensesByMonth(1, null)));

        // "today" on the 1st of February: start and end are the same instant, at noon
        long noon = at(2, 1, 12, 0).getTime();
        ExpenseFilter day = new ExpenseFilter(noon, noon);
        // The filter covers the whole day of both instants, so 00:30 (20) and 23:59 (30) give 50,
        // while the 00:00 expense of the next day and the 23:30 expense of the day before are left
        // out.
        assertEquals("[{6=50.0}]", sums(db.getExpensesByMonth(1, day)));
        Cursor listed = db.queryExpenses(1, -1, -1, null, day);
        // The journal query with the same filter lists the same two expenses of car 1.
        assertEquals(2, listed.getCount());
        listed.close();
    }

    /**
     * The year is fixed, and month is 1-based here, so it is lowered by one for Calendar's 0-based
     * months. The time is in the default time zone.
     */
    private static Date at(int month, int day, int hour, int minute) {
        return new GregorianCalendar(2026, month - 1, day, hour, minute).getTime();
    }

    /**
     * Keeps the map's month order. Within a month it lists type=price in the LongSparseArray's
     * ascending key order, which is why 4 comes before 6.
     */
    private static String sums(LinkedHashMap<Date, LongSparseArray<TripSummary>> byMonth) {
        List<String> months = new ArrayList<>();
        for (LongSparseArray<TripSummary> month : byMonth.values()) {
            List<String> types = new ArrayList<>();
            for (int i = 0; i < month.size(); i++) {
                types.add(month.keyAt(i) + "=" + month.valueAt(i).getPrice());
            }
            months.add("{" + String.join(", ", types) + "}");
        }
        return months.toString();
    }
}
