/*
 * Loads per-month expense summaries for the default device under the current ExpenseFilter and
 * shows them as a stacked bar chart, with a list of per-type totals beneath it. loadExpenses runs
 * the query off the main thread and stores the map in expensesByMonth. setupChart then builds one
 * bar per month, with one segment per id in expenseTypeIds, and populateList fills the list for
 * the whole range. Selecting a bar narrows the list to that month through addEntryRows, and
 * clearing the selection rebuilds the range view from the same stored map. Loads start in
 * onResume, on delete events from the EventRelay, and when a different filter arrives.
 */
package telvetor.mobicar2.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import telvetor.mobicar2.R;
import telvetor.mobicar2.adapters.ExpenseGraphAdapter;
import telvetor.mobicar2.app.App;
import telvetor.mobicar2.database.ExpenseTable;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.library.views.DividerItemDecoration;
import telvetor.mobicar2.models.ExpenseFilter;
import telvetor.mobicar2.models.TripSummary;
import telvetor.mobicar2.views.CustomLayoutManager;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ExpenseGraphFragment extends ExpenseFilterFragment implements OnChartValueSelectedListener {
    // Expense type ids, in the same order as the colors and titles below
    private final long[] expenseTypeIds = new long[]{
            6L,
            5L,
            4L,
            2L,
            1L};
    /**
     * Index i colors stack segment i. buildChartData reads indexes 0 to 4 one by one, so all three
     * arrays must stay five long unless those calls change as well.
     */
    private final int[] expenseColors = new int[] {
            R.color.colodExpenseGasStation,
            R.color.colodExpenseCarWash,
            R.color.colodExpenseCoffee,
            R.color.colodExpenseAutoService,
            R.color.colodExpenseOther
    };
    /**
     * These become the stack labels, which the legend lists in segment order.
     */
    private final int[] expenseTitles = new int[] {
            R.string.fab_title_expenses_gas_station,
            R.string.fab_title_expenses_car_wash,
            R.string.fab_title_expenses_coffee,
            R.string.fab_title_expenses_parts,
            R.string.fab_title_expenses_other
    };
    /**
     * Formats the x-axis label under each bar as a two-digit month and a four-digit year.
     */
    private final SimpleDateFormat shortMonthFormat = new SimpleDateFormat("MM/yyyy", Locale.getDefault());
    /**
     * Both formats are created in onCreateView with the default locale. titleFormat ("MMMM") names
     * the first month of a range and is capitalized by hand. periodFormat uses the stand-alone
     * month pattern "LLLL" for the range end and for a single selected month.
     */
    private SimpleDateFormat titleFormat;
    private SimpleDateFormat periodFormat;
    private String currencySymbol;
    private CustomLayoutManager layoutManager;
    private ExpenseGraphAdapter adapter;
    /**
     * Holds the last result from loadExpenses and stays null until the first load delivers. Its
     * iteration order fixes both the bar order and the list order, and onValueSelected maps a bar
     * back to an entry by its position in this map.
     */
    private LinkedHashMap<Date, LongSparseArray<TripSummary>> expensesByMonth;
    /**
     * Null until it is restored from saved state or set by onFilterChanged; it is passed unchanged
     * to the repository query.
     */
    private ExpenseFilter expenseFilter;
    /**
     * Handle of the newest load, kept so the next loadExpenses can unsubscribe it first.
     */
    private Subscription loading;

    @Inject
    VehicleDatabase expenseRepository;
    @Inject
    EventRelay eventBus;
    @Inject
    DeviceManager vehicleProvider;

    BarChart chart;
    RecyclerView recyclerView;
    TextView listTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_expenses_graph, container, false);
        // Injection happens here, before onResume uses eventBus, vehicleProvider and
        // expenseRepository.
        App.getAppComponent().inject(this);
        chart = (BarChart) view.findViewById(R.id.graph);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        listTitle = (TextView) view.findViewById(R.id.tv_list_title);

        // Restores the filter so the reload in onResume uses the same filter after the fragment is
        // recreated.
        if (savedInstanceState != null) {
            expenseFilter = savedInstanceState.getParcelable("key_expense_filter");
        }

        titleFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        periodFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
        currencySymbol = getString(R.string.text_short_currency_symbol);
        layoutManager = new CustomLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(ContextCompat.getDrawable(getActivity(), R.drawable.line_divider_black));
        recyclerView.addItemDecoration(dividerItemDecoration);
        adapter = new ExpenseGraphAdapter();
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("key_expense_filter", expenseFilter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only DELETED actions trigger a reload, so the chart and totals drop expenses removed
        // elsewhere; other ExpenseAction values are ignored.
        addSubscription(eventBus.observe(ExpenseTable.ExpenseAction.class)
                .filter(ev -> ev.equals(ExpenseTable.ExpenseAction.DELETED))
                .subscribe(ev -> loadExpenses()));

        loadExpenses();
    }

    /**
     * The query runs on the computation scheduler, and the views are updated in the handler on the
     * scheduler given by AndroidSchedulers.mainThread(). A new load ends the one before it, and
     * onPause ends the last, so only the newest filter's result reaches the views.
     */
    private void loadExpenses() {
        if (loading != null) {
            loading.unsubscribe();
        }
        // Observable.just receives the device id already computed, so getDefaultDeviceId runs on
        // the calling thread. Only the repository query inside map runs on the computation
        // scheduler.
        loading = Observable.just(vehicleProvider.getDefaultDeviceId())
                .map(id -> expenseRepository.getExpensesByMonth(id, expenseFilter))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(expenses -> {
                    // The map is stored before the views are built, so later selection callbacks
                    // read the same data that produced the bars.
                    this.expensesByMonth = expenses;
                    setupChart(expenses);
                    populateList(expenses);
                });
        addSubscription(loading);
    }

    /**
     * Rebuilds the list for the whole loaded range and titles it with the first and last month. A
     * null map leaves the list empty and does not change chart visibility. An empty map hides the
     * chart and clears the title.
     */
    private void populateList(LinkedHashMap<Date, LongSparseArray<TripSummary>> expensesByMonth) {
        adapter.clear();
        if (expensesByMonth == null)
            return;

        for (Map.Entry<Date, LongSparseArray<TripSummary>> entry : expensesByMonth.entrySet()) {
            addEntryRows(entry);
        }

        // The array keeps the map's order, so dates[0] is the first key and the last element is
        // the last key; the title runs from one to the other.
        Date[] dates = expensesByMonth.keySet().toArray(new Date[expensesByMonth.size()]);
        if (dates.length > 0) {
            chart.setVisibility(View.VISIBLE);
            String monthName = titleFormat.format(dates[0]);
            // Upper-cases only the first character of the formatted month and leaves the rest,
            // including the year, as the locale produced it.
            String capName = monthName.substring(0, 1).toUpperCase() + monthName.substring(1);
            // The format string receives the capitalized start month first, then the end month
            // from periodFormat.
            adapter.setTitle(String.format(Locale.getDefault(),
                    getString(R.string.graph_list_title_expense_by_range),
                    capName,
                    periodFormat.format(dates[dates.length - 1])));
            // Scrolls back to the top so the new title and the first rows are in view.
            recyclerView.smoothScrollToPosition(0);
        } else {
            chart.setVisibility(View.GONE);
            // The cast selects the String overload of setTitle for a null title.
            adapter.setTitle((String) null);
        }
    }

    /**
     * Adds one row per type present in the month, in ascending key order. This can include types
     * the chart does not plot. getPrice() is the same value that is drawn for that type's
     * bar segment. getTypeId() is narrowed to int.
     */
    private void addEntryRows(Map.Entry<Date, LongSparseArray<TripSummary>> entry) {
        LongSparseArray<TripSummary> expenses = entry.getValue();

        for (int i = 0; i < expenses.size(); i++) {
            // Looks the value up by its own key, which returns the entry at position i.
            TripSummary sum = expenses.get(expenses.keyAt(i));
            adapter.addGroupTotal((int) sum.getTypeId(),
                    new ExpenseGraphAdapter.GraphEntry(sum.getTitle(), sum.getPrice())
            );
        }
    }

    /**
     * Runs after each load with the new map. An empty map still produces chart data, holding only
     * the blank placeholder label and no bars.
     */
    private void setupChart(LinkedHashMap<Date, LongSparseArray<TripSummary>> expensesByMonth) {
        // The null title gives the data set no label of its own; the legend entries come from the
        // stack labels.
        BarData data = buildChartData(null, expensesByMonth);
        data.setValueTextSize(10f);
        data.setGroupSpace(0.9f);
        int textColor = ContextCompat.getColor(getActivity(), R.color.colodExpenseGraphText);
        data.setValueTextColor(textColor);

        data.setValueTextSize(8f);

        chart.setOnChartValueSelectedListener(this);
        chart.setDescription(null);
        chart.setData(data);
        // Shows at most seven month slots at once. With more months the chart scrolls
        // horizontally, and X scaling is enabled below.
        chart.setVisibleXRangeMaximum(7);
        chart.getLegend().setWordWrapEnabled(false);
        chart.getLegend().setPosition(Legend.LegendPosition.ABOVE_CHART_LEFT);
        chart.getLegend().setMaxSizePercent(0.9f);
        chart.getLegend().setEnabled(true);
        chart.getLegend().setTextColor(textColor);
        chart.getLegend().setForm(Legend.LegendForm.CIRCLE);
        // Bars sit at x indices 1 to size, so moving to size scrolls, over one second, to the last
        // month in the map.
        chart.moveViewToAnimated(expensesByMonth.size(), 0.0f, YAxis.AxisDependency.RIGHT, 1000L);
        chart.setScaleXEnabled(true);
        chart.setExtraBottomOffset(16);
        // A tap on any segment highlights the whole stacked bar; onValueSelected uses only its x
        // index.
        chart.setHighlightFullBarEnabled(true);

        YAxis axisLeft = chart.getAxisLeft();
        axisLeft.setTextColor(textColor);
        axisLeft.setAxisMinValue(0.0f);
        axisLeft.setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, YAxis axis) {
                // For 12.5 this gives "12.50", a space and the currency symbol, with the decimal
                // separator of the default locale.
                return String.format(Locale.getDefault(), "%.2f %s", value, currencySymbol);
            }
        });

        YAxis axisRight = chart.getAxisRight();
        axisRight.setTextColor(textColor);
        axisRight.setAxisMinValue(0.0f);
        // Only the left axis draws labels.
        axisRight.setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        // Skipping zero labels means every month label is drawn.
        xAxis.setLabelsToSkip(0);
        xAxis.setTextColor(textColor);
        xAxis.setDrawGridLines(false);
        xAxis.setTextSize(8f);
        xAxis.setYOffset(16f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        chart.animateXY(1000, 1000);
    }

    /**
     * Builds one stacked bar entry per month. X index 0 holds a blank label with no bar, so month
     * k in the map's order sits at index k. The axis maximum of size + 1 leaves an empty slot
     * after the last bar. With three months, the labels are the blank plus three month labels, the
     * entries sit at 1, 2 and 3, and the axis spans 0 to 4.
     */
    private BarData buildChartData(String title, LinkedHashMap<Date, LongSparseArray<TripSummary>> expensesByMonth) {
        final List<String> xVals = new ArrayList<>();
        final ArrayList<BarEntry> yVals = new ArrayList<>();
        xVals.add("");
        chart.getXAxis().setAxisMinValue(0.0f);
        chart.getXAxis().setAxisMaxValue((float) (expensesByMonth.size() + 1));
        int item = 0;

        for (Map.Entry<Date, LongSparseArray<TripSummary>> entry : expensesByMonth.entrySet()) {
            // The counter is incremented before use, so the first month gets index 1, which
            // matches its label after the blank one.
            item++;
            Date month = entry.getKey();
            LongSparseArray<TripSummary> expenses = entry.getValue();

            // Missing types become 0, so every bar has exactly five segments and segment i always
            // lines up with color i and label i.
            float[] yValues = new float[expenseTypeIds.length];
            for (int y = 0; y < expenseTypeIds.length; y++) {
                TripSummary value = expenses.get(expenseTypeIds[y]);
                if (value == null) {
                    yValues[y] = 0;
                } else {
                    yValues[y] = value.getPrice();
                }
            }

            xVals.add(shortMonthFormat.format(month));
            yVals.add(new BarEntry(yValues, item));
        }
        BarDataSet dataSet = new BarDataSet(yVals, title);
        // Values are not printed on the bars; the list shows the amounts.
        dataSet.setDrawValues(false);
        dataSet.setColors(new int[] {
                ContextCompat.getColor(getActivity(), expenseColors[0]),
                ContextCompat.getColor(getActivity(), expenseColors[1]),
                ContextCompat.getColor(getActivity(), expenseColors[2]),
                ContextCompat.getColor(getActivity(), expenseColors[3]),
                ContextCompat.getColor(getActivity(), expenseColors[4]),
        });
        dataSet.setStackLabels(new String[] {
                getString(expenseTitles[0]), getString(expenseTitles[1]), getString(expenseTitles[2]), getString(expenseTitles[3]), getString(expenseTitles[4])
        });
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);  // add the datasets
        // The label list is one longer than the entry list because of the placeholder.
        return new BarData(xVals, dataSets);
    }

    @Override
    public void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight) {
        // The value from highlight.getXIndex() is treated as the 1-based bar index, so subtracting 1 gives
        // the month's position in the map's insertion order. If the index is 0 or past the end,
        // the exception is only logged. The adapter was already cleared, so the list stays empty.
        final List<Map.Entry<Date, LongSparseArray<TripSummary>>> list = new ArrayList<>(expensesByMonth.entrySet());
        // The copied list follows the same insertion order that buildChartData iterated, so
        // tapping the third bar (x index 3) selects the third month.
        try {
            adapter.clear();
            Map.Entry<Date, LongSparseArray<TripSummary>> item = list.get(highlight.getXIndex() - 1);
            addEntryRows(item);
            Date month = item.getKey();
            // The title names only the selected month, using the stand-alone month form.
            adapter.setTitle(getString(R.string.graph_list_title_expense_by_period, periodFormat.format(month)));
            recyclerView.smoothScrollToPosition(0);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the selection rebuilds the whole-range list and title from the stored map, without
     * a new query.
     */
    @Override
    public void onNothingSelected() {
        populateList(expensesByMonth);
    }

    /**
     * Reloads only when the incoming filter differs from the current one, so repeated
     * notifications with an equal filter cost no query.
     */
    @Override
    public void onFilterChanged(ExpenseFilter filter) {
        if (!filter.isSameAs(expenseFilter)) {
            expenseFilter = filter;
            loadExpenses();
        }
    }
}
