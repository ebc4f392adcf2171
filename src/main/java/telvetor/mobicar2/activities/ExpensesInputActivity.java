/*
 * The screen edits one expense. onCreate reads the car, the type and the optional expense id from
 * the intent, and load then fetches either the stored expense or the type's name on the
 * computation scheduler and shows it on the main thread. The Calendar time holds the chosen date
 * and time: the pickers change it and showTime copies it to the two buttons. save parses the
 * fields and either updates or inserts, closing the screen on success. A single subscription field
 * holds the pending load or save, and onDestroy cancels it.
 */
package telvetor.mobicar2.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

import javax.inject.Inject;

import telvetor.mobicar2.R;
import telvetor.mobicar2.app.App;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.base.AppActivity;
import telvetor.mobicar2.library.dialog.DatePickerFragment;
import telvetor.mobicar2.library.dialog.TimePickerFragment;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.models.TripSummary;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Adds an expense of the type it is opened with ("expense_type_id") to the car ("vehicle_id",
 * else the current car), or, opened with "expense_id", shows that expense's values and saves
 * the change.
 */
public class ExpensesInputActivity extends AppActivity
        implements DatePickerFragment.DateSetListener, TimePickerFragment.TimeSetListener {

    /**
     * Both repositories are set by the inject call in onCreate and are null before it.
     */
    @Inject
    VehicleDatabase expenseRepository;
    @Inject
    DeviceManager vehicleRepository;

    private int vehicleId;
    private long typeId;
    private long expenseId;
    /**
     * The only record of the chosen date and time; it survives a recreation as milliseconds in the
     * saved state.
     */
    private final Calendar time = Calendar.getInstance();

    private Button dateButton;
    private Button timeButton;
    private EditText odometerText;
    private EditText quantityText;
    private EditText priceText;
    private EditText placeText;
    private EditText commentText;
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expenses_input);
        // Injection must come before the intent is read, because the default car id comes from
        // vehicleRepository.
        App.getAppComponent().inject(this);

        // Defaults: without vehicle_id the default car is used, without expense_type_id the type
        // is 1, and without expense_id it is -1, which marks a new expense.
        vehicleId = getIntent().getIntExtra("vehicle_id", vehicleRepository.getDefaultDeviceId());
        typeId = getIntent().getLongExtra("expense_type_id", 1L);
        expenseId = getIntent().getLongExtra("expense_id", -1L);

        dateButton = (Button) findViewById(R.id.btn_date);
        timeButton = (Button) findViewById(R.id.btn_time);
        odometerText = (EditText) findViewById(R.id.et_odometer);
        quantityText = (EditText) findViewById(R.id.et_quantity);
        priceText = (EditText) findViewById(R.id.et_price);
        placeText = (EditText) findViewById(R.id.et_place);
        commentText = (EditText) findViewById(R.id.et_comment);

        // Each picker opens on the current value of time and reports back through onDateSelected
        // or onTimeSelected.
        dateButton.setOnClickListener(v -> DatePickerFragment.newInstance(time.get(Calendar.YEAR),
                time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH)).show(getSupportFragmentManager(), "date"));
        timeButton.setOnClickListener(v -> TimePickerFragment.newInstance(time.get(Calendar.HOUR_OF_DAY),
                time.get(Calendar.MINUTE)).show(getSupportFragmentManager(), "time"));
        findViewById(R.id.btn_save).setOnClickListener(v -> save());

        // On a recreation, time, type and title come from the bundle and load does not run again;
        // the EditTexts keep their text through the views' own saved state.
        if (savedInstanceState != null) {
            time.setTimeInMillis(savedInstanceState.getLong("key_time", time.getTimeInMillis()));
            typeId = savedInstanceState.getLong("key_type_id", typeId);
            setTitle(savedInstanceState.getCharSequence("key_title"));
        } else {
            load();
        }
        showTime();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("key_time", time.getTimeInMillis());
        outState.putLong("key_type_id", typeId);
        outState.putCharSequence("key_title", getTitle());
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending load or save so that its callback never touches a destroyed screen.
        if (subscription != null)
            subscription.unsubscribe();
        super.onDestroy();
    }

    /**
     * A new expense shows its type's title; an expense being edited shows its saved values.
     */
    private void load() {
        // Only a positive id means editing; both -1 and 0 lead to the new-expense branch.
        if (expenseId > 0) {
            // A failed fetch closes the screen, and so does a null expense through showExpense.
            subscription = Observable.just(expenseId)
                    .map(id -> expenseRepository.getExpense(vehicleId, id))
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showExpense, e -> finish());
        } else {
            // The type is looked up by id in the map from getExpenseTypes(false); an unknown id
            // keeps the default title, and errors are ignored.
            subscription = Observable.just(typeId)
                    .map(id -> expenseRepository.getExpenseTypes(false).get(id))
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(type -> {
                        if (type != null)
                            setTitle(type.getName());
                    }, e -> { });
        }
    }

    private void showExpense(TripSummary expense) {
        if (expense == null) {
            finish();
            return;
        }
        // The type is taken from the stored expense, so the state saved on a rotation matches it.
        typeId = expense.getTypeId();
        setTitle(expense.getTitle());
        // An expense without a date keeps the current time.
        if (expense.getDate() != null)
            time.setTime(expense.getDate());
        showTime();
        odometerText.setText(String.valueOf(expense.getOdometer()));
        // Locale.US always gives a decimal point, so 12.5 shows as "12.50", which readNumber
        // parses back.
        quantityText.setText(String.format(Locale.US, "%.2f", expense.getQuantity()));
        priceText.setText(String.format(Locale.US, "%.2f", expense.getPrice()));
        placeText.setText(expense.getAddress());
        commentText.setText(expense.getComment());
    }

    @Override
    public void onDateSelected(String fragmentTag, int year, int month, int day) {
        // Only the date changes; hour and minute stay. The month is zero-based, as Calendar
        // expects.
        time.set(year, month, day);
        showTime();
    }

    @Override
    public void onTimeSelected(String tag, int hour, int minute) {
        // Seconds and milliseconds keep the values they had before.
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        showTime();
    }

    private void showTime() {
        // Both formats follow the device's locale and its 12/24-hour setting.
        dateButton.setText(DateFormat.getDateFormat(this).format(time.getTime()));
        timeButton.setText(DateFormat.getTimeFormat(this).format(time.getTime()));
    }

    private void save() {
        // Only the price is required; empty odometer or quantity fields save as 0.
        if (TextUtils.isEmpty(priceText.getText())) {
            priceText.setError(getString(R.string.activity_expenses_input_price_required_text));
            return;
        }
        // The cast truncates, so "1234.9" is stored as 1234.
        final int odometer = (int) readNumber(odometerText);
        final float quantity = readNumber(quantityText);
        final float price = readNumber(priceText);
        final String place = placeText.getText().toString().trim();
        final String comment = commentText.getText().toString().trim();
        // Replacing the pending work means only the result of the newest tap is delivered.
        if (subscription != null)
            subscription.unsubscribe();
        // An update counts as saved when it changes at least one row; an insert counts as saved
        // when it returns an id other than -1.
        subscription = Observable.just(time.getTime())
                .map(date -> expenseId > 0
                        ? expenseRepository.updateExpense(expenseId, date, odometer, quantity, price, place, comment) > 0
                        : expenseRepository.insertExpense(vehicleId, typeId, date, odometer, quantity, price, place, comment) != -1)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(saved -> {
                    // The screen closes only when the save succeeded; otherwise it stays open with
                    // the user's input.
                    if (saved)
                        finish();
                    else
                        Toast.makeText(this, R.string.activity_expenses_input_error_not_saved, Toast.LENGTH_SHORT).show();
                }, e -> Toast.makeText(this, R.string.activity_expenses_input_error_not_saved, Toast.LENGTH_SHORT).show());
    }

    /**
     * Empty or unreadable text counts as 0; a comma is read as the decimal point.
     */
    private static float readNumber(EditText field) {
        try {
            // For example, " 3,50 " is trimmed and becomes "3.50", which gives 3.5; "1 234" does
            // not parse and gives 0.
            return Float.parseFloat(field.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}
