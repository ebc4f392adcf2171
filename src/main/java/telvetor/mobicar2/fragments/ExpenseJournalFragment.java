/*
 * Shows the default device's expense records for the current filter as a cursor-backed list and
 * lets the user add, edit and delete them. loadJournal queries on the computation scheduler and
 * swaps the resulting Cursor into the adapter. It runs in onResume, after a successful delete, and
 * when a different filter arrives, while onPause closes the adapter's cursor. The floating menu
 * and onEdit both open ExpensesInputActivity: the menu passes a type id for a new record, and
 * onEdit passes the record id. Deletion takes two steps: onDelete shows a ConfirmDialog aimed at
 * this fragment, and onConfirm performs the delete off the main thread.
 */
package telvetor.mobicar2.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionMenu;

import javax.inject.Inject;

import telvetor.mobicar2.R;
import telvetor.mobicar2.activities.ExpensesInputActivity;
import telvetor.mobicar2.adapters.ExpenseJournalAdapter;
import telvetor.mobicar2.app.App;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.dialog.ConfirmDialog;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.library.views.DividerItemDecoration;
import telvetor.mobicar2.models.ExpenseFilter;
import telvetor.mobicar2.views.CustomLayoutManager;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ExpenseJournalFragment extends ExpenseFilterFragment implements ExpenseJournalAdapter.JournalListener, ConfirmDialog.ConfirmListener {


    @Inject
    VehicleDatabase expenseRepository;
    @Inject
    DeviceManager vehicleProvider;

    RecyclerView recyclerView;
    FloatingActionMenu fabMenu;


    private View rootView;
    private ExpenseJournalAdapter journalAdapter;
    private ExpenseFilter expenseFilter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_expenses_journal, container, false);
        App.getAppComponent().inject(this);
        fabMenu = (FloatingActionMenu) rootView.findViewById(R.id.fab_menu);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);

        // Each button passes the same type id that its category has in ExpenseGraphFragment's
        // expenseTypeIds, so the types entered here are the ones the chart plots.
        rootView.findViewById(R.id.fab_expanses_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewExpense(1L);
            }
        });
        rootView.findViewById(R.id.fab_expanses_parts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewExpense(2L);
            }
        });
        rootView.findViewById(R.id.fab_expanses_coffee).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewExpense(4L);
            }
        });
        rootView.findViewById(R.id.fab_expanses_car_wash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewExpense(5L);
            }
        });
        rootView.findViewById(R.id.fab_expanses_gas_station).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewExpense(6L);
            }
        });

        // Restored so the reload in onResume keeps the same filter after recreation.
        if (savedInstanceState != null) {
            expenseFilter = savedInstanceState.getParcelable("key_expense_filter");
        }

        recyclerView.setLayoutManager(new CustomLayoutManager(rootView.getContext()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(ContextCompat.getDrawable(getActivity(), R.drawable.line_divider_black));
        recyclerView.addItemDecoration(dividerItemDecoration);
        journalAdapter = new ExpenseJournalAdapter(rootView.getContext(), this);
        recyclerView.setAdapter(journalAdapter);
        // Lets a touch anywhere outside the open menu collapse it.
        fabMenu.setClosedOnTouchOutside(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadJournal();
    }

    @Override
    public void onPause() {
        // The cursor is closed while the fragment is paused; onResume loads a new one and swaps it
        // in.
        if (journalAdapter.getCursor() != null)
            journalAdapter.getCursor().close();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("key_expense_filter", expenseFilter);
    }

    @Override
    public void onItemClick(View view, Cursor cursor) {
    }

    private void loadJournal() {
        // The Cursor is delivered on the main thread and handed to the adapter. Each call adds its
        // own subscription, and earlier ones are not cancelled here.
        addSubscription(Observable.just(vehicleProvider.getDefaultDeviceId())
                        .map(id -> expenseRepository.queryExpenses(id, -1L, -1L, null, expenseFilter))
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(c -> journalAdapter.swapCursor(c))
        );
    }

    /**
     * Collapses the menu with animation, then starts the input screen with the default device and
     * the chosen type id. Unlike onEdit, no expense_id extra is set.
     */
    private void openNewExpense(long expenseType) {
        fabMenu.close(true);
        Intent i = new Intent(getActivity(), ExpensesInputActivity.class);
        i.putExtra("vehicle_id", vehicleProvider.getDefaultDeviceId());
        i.putExtra("expense_type_id", expenseType);
        startActivity(i);
    }

    /**
     * The record id travels through the dialog as a string. onConfirm checks for the action
     * "delete_record" and parses the value back with Long.parseLong.
     */
    @Override
    public void onDelete(long id) {
        ConfirmDialog.newInstance(Long.toString(id), getString(R.string.fragment_expenses_text_record_delete))
                .withTargetFragment(this, 0)
                .show(getFragmentManager(), "delete_record");
    }

    @Override
    public void onEdit(long expenseId) {
        Intent intent = new Intent(getActivity(), ExpensesInputActivity.class);
        intent.putExtra("vehicle_id", vehicleProvider.getDefaultDeviceId());
        intent.putExtra("expense_id", expenseId);
        startActivity(intent);
    }

    @Override
    public void onExpand(int scroll) {
        // Scrolls to the position the adapter supplies when a row expands.
        recyclerView.smoothScrollToPosition(scroll);
    }

    @Override
    public void onConfirm(String action, String value) {
        if (action.equals("delete_record")) {
            // Long.parseLong runs on the main thread before the chain starts, while the delete
            // runs on the computation scheduler. A count of 0 and an error from the chain both
            // show the same toast; any other count reloads the list.
            addSubscription(Observable.just(Long.parseLong(value))
                    .flatMap(deleteId -> Observable.just(expenseRepository.deleteExpense(deleteId)))
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(deleted -> {
                        if (deleted == 0)
                            Toast.makeText(getActivity(), R.string.fragment_expenses_error_record_not_delete, Toast.LENGTH_SHORT).show();
                        else
                            loadJournal();
                    }, e -> Toast.makeText(getActivity(), R.string.fragment_expenses_error_record_not_delete, Toast.LENGTH_SHORT).show()));
        }
    }

    @Override
    public void onDecline(String action) { }

    @Override
    public void onFilterChanged(ExpenseFilter filter) {
        // Reloads only when the filter actually differs from the current one.
        if (!filter.isSameAs(expenseFilter)) {
            expenseFilter = filter;
            loadJournal();
        }
    }
}
