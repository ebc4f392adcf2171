/*
 * Shows and edits the vehicle unit's autostart timers, which it keeps as 14 timer settings. On
 * connect, loadData requests every timer setting id. The settings stream fills a slot map keyed by
 * id, and once all 14 slots have arrived the list of non-deleted timers is rebuilt, sorted by
 * start minute, and the add button is enabled. Tapping a timer or the add button opens
 * SchedulerDialogFragment with this fragment as target; as its SchedulerListener, the fragment
 * takes the result in onSchedulerSet, which writes the timer bytes to the unit and redraws. The
 * interpreter methods convert checkbox, range bar and spinner values to and from single bytes.
 */
package telvetor.mobicar2.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import telvetor.mobicar2.R;
import telvetor.mobicar2.library.ble.BleConnection2;
import telvetor.mobicar2.library.dialog.MessageDialog;
import telvetor.mobicar2.library.dialog.SchedulerDialogFragment;
import telvetor.mobicar2.library.fragment.InjectedFragment;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.models.ble.AutostartScheduler;
import telvetor.mobicar2.library.models.ble.Setting;
import telvetor.mobicar2.library.views.BleCallback;
import telvetor.mobicar2.library.views.SettingsBleCheckBox;
import telvetor.mobicar2.library.views.SettingsBleRangeBar;
import telvetor.mobicar2.library.views.SettingsBleSpinner;
import telvetor.mobicar2.library.views.WeekScheduleView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class AutostartSchedulerFragment extends InjectedFragment implements MessageDialog.Listener, SchedulerDialogFragment.SchedulerListener, SettingsBleCheckBox.CheckedValueInterpreter, SettingsBleRangeBar.RangeValueInterpreter, SettingsBleSpinner.ValueInterpreter, WeekScheduleView.ScheduleInteractListener {
    private DeviceImageCache carConnection;
    /**
     * Decoded timers keyed by their setting id. It holds deleted slots too, so its size counts how
     * many of the 14 ids have been read since the last request.
     */
    private SparseArray<AutostartScheduler> schedulers = new SparseArray<>();
    /**
     * Views that are told onReady after each settings request.
     */
    private ArrayList<BleCallback> listeners = new ArrayList<BleCallback>();
    /**
     * Each timer setting id maps to itself. get returns 0 for an id that is not in the map, which
     * is how the streams test whether a setting is a timer.
     */
    private SparseIntArray timerRunIds;
    /**
     * Views of the timers now listed, with deleted ones left out; addScheduler checks its size
     * against the 14-timer limit.
     */
    private ArrayList<WeekScheduleView> scheduleViews = new ArrayList<>();
    private SettingsBleRangeBar rangeBar;
    private LinearLayout schedulersLayout;
    private Button addButton;

    /**
     * Android recreates fragments through the public no-argument constructor, so this constructor
     * must stay.
     */
    public AutostartSchedulerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_autostart_scheduler, container, false);

        rangeBar = view.findViewById(R.id.rangebar_autostart_time);
        schedulersLayout = view.findViewById(R.id.ll_schedulers);
        addButton = view.findViewById(R.id.btn_add_scheduler);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addScheduler();
            }
        });

        rangeBar.setDecButton(view.findViewById(R.id.ibtn_autostart_time_minus));
        rangeBar.setIncButton(view.findViewById(R.id.ibtn_autostart_time_plus));

        rangeBar.setValueInterpretationListener(this);
        // A view made again (as on return from the back stack) lists only its own range bar.
        listeners.clear();
        listeners.add(rangeBar);

        Resources resources = getResources();
        // Built anew with each view from 14 integer resources; pushSchedulers sends these values
        // as the request ids.
        timerRunIds = new SparseIntArray();
        timerRunIds.put(resources.getInteger(R.integer.settings_TimerRun0), resources.getInteger(R.integer.settings_TimerRun0));
        timerRunIds.put(resources.getInteger(R.integer.settings_TimerRun1), resources.getInteger(R.integer.settings_TimerRun1));
        timerRunIds.put(resources.getInteger(R.integer.settings_TimerRun2), resources.getInteger(R.integer.settings_TimerRun2));
        timerRunIds.put(resources.getInteger(R.integer.settings_TimerRun3), resources.getInteger(R.integer.settings_TimerRun3));
        timerRunIds.put(resources.getInteger(R.integer.settings_TimerRun4), resources.getInteger(R.integer.settings_TimerRun4));
        timerRunIds.put(resources.getInteger(R.integer.settings_TimerRun5), resources.getInteger(R.integer.settings_TimerRun5));
        timerRunIds.put(resources.getInteger(R.integer.settings_TimerRun6), resources.getInteger(R.integer.settings_TimerRun6));
        timerRunIds.put(resources.getInteger(R.integer.settings_TimerRun7), resources.getInteger(R.integer.settings_TimerRun7));
        timerRunIds.put(resources.getInteger(R.integer.settings_TimerRun8), resources.getInteger(R.integer.settings_TimerRun8));
        timerRunIds.put(resources.getInteger(R.integer.settings_TimerRun9), resources.getInteger(R.integer.settings_TimerRun9));
        timerRunIds.put(resources.getInteger(R.integer.settings_TimerRun10), resources.getInteger(R.integer.settings_TimerRun10));
        timerRunIds.put(resources.getInteger(R.integer.settings_TimerRun11), resources.getInteger(R.integer.settings_TimerRun11));
        timerRunIds.put(resources.getInteger(R.integer.settings_TimerRun12), resources.getInteger(R.integer.settings_TimerRun12));
        timerRunIds.put(resources.getInteger(R.integer.settings_TimerRun13), resources.getInteger(R.integer.settings_TimerRun13));

        return view;
    }

    void addScheduler() {
        // The limit counts only shown timers, so with 14 listed the user gets an alert formatted
        // with the number 14 instead of the editor.
        if (scheduleViews.size() >= 14) {
            MessageDialog.newInstance(String.format(Locale.getDefault(), getString(R.string.fragment_autostart_scheduler_max_schedulers_count_text), 14))
                    .withTargetFragment(AutostartSchedulerFragment.this, 0)
                    .show(getFragmentManager(), "alert");
        } else {
            // Id 0 and an empty AutostartScheduler mark a new timer; onSchedulerSet later picks a
            // free slot for it.
            SchedulerDialogFragment.newInstance(0, new AutostartScheduler())
                    .withTargetFragment(AutostartSchedulerFragment.this, 0)
                    .show(getFragmentManager(), "tag");
        }
    }

    /**
     * Decodes the checked state received from the vehicle: any non-zero first byte is checked.
     */
    @Override
    public boolean decodeChecked(int id, byte[] value) {
        return value[0] != 0;
    }

    /**
     * Encodes the checked state to save it in the vehicle.
     *
     * @see #decodeChecked(int, byte[])
     */
    @Override
    public byte[] encodeChecked(int id, byte[] value) {
        return new byte[]{1};
    }

    /**
     * Encodes the unchecked state to save it in the vehicle.
     *
     * @see #encodeChecked(int, byte[])
     */
    @Override
    public byte[] encodeUnchecked(int id, byte[] value) {
        return new byte[]{0};
    }


    /**
     * Encodes the range bar value as a single byte.
     */
    @Override
    public byte[] encodeValue(int id, float value, byte[] previousValue) {
        return new byte[]{(byte) value};
    }


    /**
     * Reads the first byte as a signed value, so a stored 30 comes back as 30.0; encodeValue
     * writes the same single byte.
     */
    @Override
    public float decodeValue(int id, byte[] value) {
        return value[0];
    }

    /**
     * Encodes the spinner value as a single byte.
     */
    @Override
    public byte[] encodeIndex(int id, int value) {
        return new byte[]{(byte) value};
    }

    /**
     * Returns the first byte as the spinner index, the reverse of encodeIndex.
     */
    @Override
    public int decodeIndex(int id, byte[] value) {
        return value[0];
    }

    @Override
    protected void loadData(BleConnection2.ConnectionState connectionState) {
        // Timers are requested only once the connection reports CONNECTED.
        if (connectionState == BleConnection2.ConnectionState.CONNECTED) {
            pushSchedulers();
        }
    }

    private void pushSchedulers() {
        // Copies the map values into a short array in key order, so one request asks for all 14
        // timers at once.
        short[] schedulerIds = new short[timerRunIds.size()];
        for (int i = 0; i < timerRunIds.size(); ++i) {
            schedulerIds[i] = (short) timerRunIds.get(timerRunIds.keyAt(i));
        }

        // Emptied before the request, so the count in loadItem reaches 14 again only after a fresh
        // read.
        schedulers.clear();
        carConnection.getConnection().requestSettings(schedulerIds);
        for (BleCallback listener : listeners) {
            listener.onReady();
        }
    }

    @Override
    protected void loadItem(DeviceImageCache carConnection, CompositeSubscription subscriptions) {
        this.carConnection = carConnection;

        // Stays disabled until all 14 slots are known, because a new timer needs a deleted slot
        // from that map.
        addButton.setEnabled(false);

        // Each incoming timer setting is decoded into its slot. debounce waits until no setting
        // has come for 200 ms, so the list is rebuilt once per burst rather than once per setting.
        addSubscription(carConnection.getConnection().observeSettings()
                .filter(setting -> timerRunIds.get(setting.getId()) != 0)
                .map(setting -> {
                    schedulers.put(setting.getId(), AutostartScheduler.getAutostartScheduler(setting.getValue()));
                    return schedulers;
                })
                .debounce(200, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(map -> {
                    if (map.size() == 14) { // All schedulers loaded
                        refreshSchedulerViews();
                        addButton.setEnabled(true);
                    }
                })
        );

        // Process item writes
        addSubscription(carConnection.getConnection().observeSettingWriteResult()
                .subscribeOn(Schedulers.io())
                .filter(result -> timerRunIds.get(result.getId()) != 0) // Check that written setting is a scheduler
                .filter(result -> !result.isWritten())
                .map(result -> {
                    // A refused write reads the timer again, so the list shows the unit's value,
                    // as the settings views do.
                    carConnection.getConnection().requestSettings(new short[]{result.getId().shortValue()});
                    return result;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {

                }, error -> {
                    // An error in the write-result stream shows as a short toast.
                    Toast.makeText(getContext(), error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                })
        );
    }

    private void refreshSchedulerViews() {
        // On every refresh, the layout and the view list are rebuilt from scratch out of the slot
        // map.
        schedulersLayout.removeAllViews();
        scheduleViews.clear();

        for (int i = 0; i < schedulers.size(); ++i) {
            int schedulerId = schedulers.keyAt(i);
            AutostartScheduler scheduler = schedulers.get(schedulerId);
            // Deleted slots get no view, so they stay free for new timers.
            if (!scheduler.isTimerDeleted()) {
                WeekScheduleView sv = new WeekScheduleView(getActivity(), schedulerId, scheduler);
                sv.setScheduleInteractListener(AutostartSchedulerFragment.this);
                scheduleViews.add(sv);
            }
        }

        Collections.sort(scheduleViews, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareSchedules((WeekScheduleView) o1, (WeekScheduleView) o2);
            }

            public int compareSchedules(WeekScheduleView scheduleView1, WeekScheduleView scheduleView2) {
                // Orders timers by getMinutes, smallest first: a timer at 480 sorts before one at
                // 1230.
                return scheduleView1.getMinutes() - scheduleView2.getMinutes();
            }
        });

        for (WeekScheduleView sv : scheduleViews) {
            schedulersLayout.addView(sv);
        }
    }

    @Override
    public void onScheduleClicked(WeekScheduleView weekScheduleView) {
        // Opens the editor on the tapped timer's slot id, so onSchedulerSet takes the branch for
        // an existing timer.
        SchedulerDialogFragment.newInstance(weekScheduleView.getSchedulerId(), weekScheduleView.getScheduler())
                .withTargetFragment(AutostartSchedulerFragment.this, 0)
                .show(getFragmentManager(), "tag");
    }

    /**
     * Callback of the limit alert; it takes no action.
     */
    @Override
    public void confirm(String tag) {

    }

    @Override
    public void onSchedulerSet(int id, AutostartScheduler scheduler) {
        // Id 0 marks a timer that came from the add button.
        if (id == 0) {

            // Takes the first deleted slot in ascending id order, writes the timer there and
            // stops. If no slot is marked deleted, nothing is written or stored.
            for (int i = 0; i < schedulers.size(); ++i) {
                int schedulerId = schedulers.keyAt(i);
                if (schedulers.get(schedulerId).isTimerDeleted()) {
                    carConnection.getConnection().writeSetting(new Setting(schedulerId, scheduler.getBytes()));
                    schedulers.put(schedulerId, scheduler);
                    refreshSchedulerViews();
                    break;
                }
            }
        } else {
            if (scheduler.isTimerDeleted()) {
                // The slot stays, marked deleted, so it is offered for reuse at once and all 14
                // slots are still counted when a timer is read again. The deleted timer is written below.
                schedulers.put(id, scheduler);
            } else {
                schedulers.put(id, scheduler);
            }
            // The existing slot is rewritten in place, whether the timer was edited or marked
            // deleted, and the list is redrawn from the map.
            carConnection.getConnection().writeSetting(new Setting(id, scheduler.getBytes()));
            refreshSchedulerViews();
        }

    }
}
