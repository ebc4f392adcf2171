/*
 * Lets the user name up to three user commands and choose the default hot command for the current
 * car. loadItem first reads the car's HotCommands from VehicleDatabase and then watches three aux
 * settings of the unit. Each aux setting that reports a non-zero value reveals its text field with
 * the stored title and adds that title to the spinner as command 7, 8 or 9, next to six fixed
 * commands numbered 1 to 6. Typing in any field feeds one debounced stream, which saves the title
 * of the focused field. Picking a spinner entry stores the default hot command, and loadData asks
 * the unit for the aux settings on connect.
 */
package telvetor.mobicar2.fragments;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import telvetor.mobicar2.R;
import telvetor.mobicar2.app.App;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.ble.BleConnection2;
import telvetor.mobicar2.library.fragment.InjectedFragment;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.j.DeviceUtils;
import telvetor.mobicar2.library.views.SettingsSpinner;
import telvetor.mobicar2.models.HotCommands;

import com.jakewharton.rxrelay.PublishRelay;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class UserCommandsFragment extends InjectedFragment {

    @Inject
    VehicleDatabase commandService;
    private DeviceImageCache carConnection;
    /**
     * The current car's stored titles and default command; null until the database read in
     * loadItem finishes.
     */
    private HotCommands userCommands;
    /**
     * Setting ids of the three aux outputs; index 0 to 2 matches command fields 1 to 3.
     */
    private short[] auxIds;

    private LinearLayout rootLayout;
    private TextInputLayout commandLayout1;
    private EditText commandText1;
    private TextInputLayout commandLayout2;
    private EditText commandText2;
    private TextInputLayout commandLayout3;
    private EditText commandText3;
    private SettingsSpinner hotCommandSpinner;
    /**
     * One relay serves all three fields; the subscriber in loadItem decides by focus which field
     * the text belongs to.
     */
    private final PublishRelay<CharSequence> textSubject = PublishRelay.create();
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            textSubject.call(s);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Spinner entries keyed by command id. LinkedHashMap keeps insertion order, so fixed commands
     * 1 to 6 come first, and a user command keeps its place when its label is replaced.
     */
    private Map<Integer, String> commandLabels = new LinkedHashMap<>();

    public UserCommandsFragment() {
    }

    public static UserCommandsFragment newInstance(String title, int imageId) {

        UserCommandsFragment settingFragment = new UserCommandsFragment();
        settingFragment.setTitle2(title, imageId);

        return settingFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once in onCreate, so the ids exist before any load or request.
        auxIds = new short[]{(short) getResources().getInteger(R.integer.settings_oAux1),
                (short) getResources().getInteger(R.integer.settings_oAux2),
                (short) getResources().getInteger(R.integer.settings_oAux3)};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_settings_user_commands, container, false);

        App.getAppComponent().inject(this);

        rootLayout = view.findViewById(R.id.ll_root);
        hotCommandSpinner = view.findViewById(R.id.spn_hot_command);
        commandLayout1 = view.findViewById(R.id.il_user_command_1);
        commandText1 = view.findViewById(R.id.et_user_command_1);
        commandLayout2 = view.findViewById(R.id.il_user_command_2);
        commandText2 = view.findViewById(R.id.et_user_command_2);
        commandLayout3 = view.findViewById(R.id.il_user_command_3);
        commandText3 = view.findViewById(R.id.et_user_command_3);

        commandText1.addTextChangedListener(textWatcher);
        commandText2.addTextChangedListener(textWatcher);
        commandText3.addTextChangedListener(textWatcher);

        hotCommandSpinner.setOnSelectionChangeListener(new SettingsSpinner.OnSelectionListener() {
            @Override
            public void onSelectionChanged(String value) {
                // The choice is written on the io scheduler. The value is a command id string
                // built by updateSpinner, so parseInt gives a number from 1 to 9.
                addSubscription(Observable.just(value)
                        .observeOn(Schedulers.io())
                        .subscribe(val -> {
                            commandService.setDefaultHotCommand(carConnection.getCarId(), Integer.parseInt(val));
                        })
                );
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void saveCommand(int buttonId, String text, int commandId) {
        // zip of three single values emits exactly once, so the combiner writes the title for this
        // car and button once, on the io scheduler.
        addSubscription(
                Observable.zip(Observable.just(buttonId),
                        Observable.just(text),
                        Observable.just(commandId),
                        (id, title, result) -> {
                            commandService.setHotCommandTitle(carConnection.getCarId(), id, title);
                            return Observable.just(title);
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((res) -> {
                            // The labels are changed on the main thread, which also reads them.
                            commandLabels.put(commandId, text);
                            updateSpinner();
                        }, (throwable) -> {

                        }));
    }

    @Override
    protected void loadData(BleConnection2.ConnectionState connectionState) {

        if (connectionState == BleConnection2.ConnectionState.CONNECTED) {
            applyAuxSettings();
        }
    }

    private void applyAuxSettings() {
        // Without a connection nothing is requested. Replies arrive through the observeSettings
        // subscriptions made in loadItem.
        if (carConnection.getConnection() != null) {
            carConnection.getConnection().requestSettings(auxIds);
        }
    }

    @Override
    protected void loadItem(DeviceImageCache carConnection, CompositeSubscription subscriptions) {

        this.carConnection = carConnection;
        // Cleared so that updateSpinner falls back to the trunk default until this car's commands
        // are loaded.
        this.userCommands = null;

        // Moves focus to the root so that no field has focus while titles are filled in; the
        // debounced subscriber then saves none of that set text.
        rootLayout.requestFocus();
        // All three fields stay hidden until their aux setting reports a non-zero value.
        commandLayout1.setVisibility(View.GONE);
        commandLayout2.setVisibility(View.GONE);
        commandLayout3.setVisibility(View.GONE);

        // Labels restart from the six fixed commands for each car.
        fillCommandLabels();

        if (carConnection != null) {
            // The database read runs on the computation scheduler, and its result is handled on
            // the main thread.
            addSubscription(
                    Observable.just(carConnection.getCarId())
                            .map((id) -> commandService.getHotCommands(id))
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(commands -> {
                                userCommands = commands;

                                updateSpinner();

                                // These subscriptions start only after userCommands is set, so
                                // showCommand can read titles from it. The value is read as a
                                // little-endian int: bytes {1,0,0,0} give 1 and show the field,
                                // while {0,0,0,0} give 0 and keep it hidden.
                                addSubscription(this.carConnection.getConnection().observeSettings()
                                        .filter(setting -> setting.getId().shortValue() == auxIds[0] && DeviceUtils.readIntLE(setting.getValue()) != 0)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(setting -> {
                                            // Field 1 becomes command id 7 in the spinner; fields
                                            // 2 and 3 use 8 and 9.
                                            showCommand(commandLayout1, commandText1, userCommands.getUserCommand1(), 7);
                                            updateSpinner();
                                        })
                                );

                                addSubscription(this.carConnection.getConnection().observeSettings()
                                        .filter(setting -> setting.getId().shortValue() == auxIds[1] && DeviceUtils.readIntLE(setting.getValue()) != 0)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(setting -> {
                                            showCommand(commandLayout2, commandText2, userCommands.getUserCommand2(), 8);
                                            updateSpinner();
                                        })
                                );

                                addSubscription(this.carConnection.getConnection().observeSettings()
                                        .filter(setting -> setting.getId().shortValue() == auxIds[2] && DeviceUtils.readIntLE(setting.getValue()) != 0)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(setting -> {
                                            showCommand(commandLayout3, commandText3, userCommands.getUserCommand3(), 9);
                                            updateSpinner();
                                        })
                                );
                            })
            );

            // Saves half a second after typing stops. The field that holds focus at that moment
            // picks the button index and command id: text in field 2 gives saveCommand(1, text,
            // 8).
            addSubscription(textSubject
                    .debounce(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((text) -> {
                        if (commandText1.hasFocus()) {
                            saveCommand(0, text.toString(), 7);
                        } else if (commandText2.hasFocus()) {
                            saveCommand(1, text.toString(), 8);
                        } else if (commandText3.hasFocus()) {
                            saveCommand(2, text.toString(), 9);
                        }
                    }));
        }
    }

    private void fillCommandLabels() {
        // clear also drops user labels 7 to 9; showCommand puts each back when its setting reports
        // in.
        commandLabels.clear();
        commandLabels.put(1, getString(R.string.user_command_ign_support_title));
        commandLabels.put(2, getString(R.string.user_command_pit_stop_title));
        commandLabels.put(3, getString(R.string.user_command_pre_heater_title));
        commandLabels.put(4, getString(R.string.user_command_service_title));
        commandLabels.put(5, getString(R.string.user_command_panic_title));
        commandLabels.put(6, getString(R.string.user_command_trunk_title));
    }

    private void showCommand(TextInputLayout layout, EditText text, String value, int commandId) {
        layout.setVisibility(View.VISIBLE);
        // setText also fires the text watcher, so this text reaches textSubject too.
        text.setText(value);
        // The stored title becomes the spinner label for this command id.
        commandLabels.put(commandId, value);
    }

    /**
     * Rebuilds both spinner lists from commandLabels in map order: labels come from the map values
     * and entry values from the keys as strings, so key 7 gives the value "7".
     */
    private synchronized void updateSpinner() {
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : commandLabels.entrySet()) {
            values.add(Integer.toString(entry.getKey()));
            labels.add(entry.getValue());
        }
        hotCommandSpinner.setEntries(labels);
        hotCommandSpinner.setEntryValues(values);

        if (userCommands == null) {
            hotCommandSpinner.setDefaultValue(Integer.toString(6)); // Trunk command is default
        } else {
            // Otherwise the default comes from the stored HotCommands.
            hotCommandSpinner.setDefaultValue(Integer.toString(userCommands.getDefaultHotCommand()));
        }
    }
}
