/*
 * Shows one vehicle's dashboard. The screen has command buttons, an endlessly looping pager of
 * gauge slides, a slide-up journal of log records, and a right-hand drawer that lists commands and
 * has a bookmark handle. loadItem takes a device connection and reads that vehicle's hot-command
 * config from the database. Only after that does it subscribe to car state, single log records,
 * aux settings and the command relay. Car state updates drive updateDashboard and updateMenu, and
 * aux settings decide which user commands the menu lists. Buttons and menu items both go through
 * sendCommand into a debounced relay that reaches the device. Expanding the journal fetches the
 * full log, and collapsing it trims the list back to one record.
 */
package telvetor.mobicar2.fragments;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.jakewharton.rxrelay.PublishRelay;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import telvetor.mobicar2.R;
import telvetor.mobicar2.adapters.DashboardJournalAdapter;
import telvetor.mobicar2.app.App;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.g.StateCallback;
import telvetor.mobicar2.library.g.StateListener;
import telvetor.mobicar2.library.ble.BleConnection2;
import telvetor.mobicar2.library.fragment.InjectedFragment;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.models.ble.CarState;
import telvetor.mobicar2.library.models.ble.LogRecord;
import telvetor.mobicar2.library.j.DeviceUtils;
import telvetor.mobicar2.models.HotCommands;
import telvetor.mobicar2.models.NoteRecord;
import telvetor.mobicar2.models.ble2.VehicleState;
import telvetor.mobicar2.views.CircleIndicator;
import telvetor.mobicar2.views.DrawerBookmarkView;
import telvetor.mobicar2.views.TouchableDrawerLayout;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Hosts the dashboard UI. It is also the StateCallback that the activity queries through isActive
 * and deactivate, and it re-registers itself as a listener each time the drawer or panel settles.
 */
public class DashboardFragment extends InjectedFragment implements NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, StateCallback {
    
    /**
     * Filled by App.getAppComponent().inject(this) in onCreateView. loadItem reads it off the main
     * thread to get the hot-command config for the current item id.
     */
    @Inject
    VehicleDatabase vehicleDatabase;


    /**
     * Each flag is reset to false in loadItem and set to true only when the matching aux setting
     * arrives with a nonzero value. updateMenu lists user command items only for flags that are
     * true.
     */
    private boolean user1Enabled;
    private boolean user2Enabled;
    private boolean user3Enabled;


    /**
     * Holds three setting ids read from integer resources in onCreate. onConnected requests them
     * from the device, and the settings filter in loadItem matches replies against them. Index 0,
     * 1 and 2 map to user1Enabled, user2Enabled and user3Enabled.
     */
    private short[] auxSettingIds;

    /**
     * The item chosen in loadItem. While it is null, sendCommand and loadLogRecords return at
     * once.
     */
    private DeviceImageCache carConnection;

    private FrameLayout rootView;
    private FrameLayout slidingMainView;
    private ViewPager verticalPager;
    private ImageButton startButton;
    private ImageButton stopButton;
    private ImageButton armButton;
    private ImageButton disarmButton;
    private ImageButton alarmStopButton;
    private ImageButton carServiceOnButton;
    private ImageButton carServiceOffButton;
    private ImageButton ignSupportButton;
    private ImageButton preHeaterOnButton;
    private ImageButton preHeaterOffButton;
    private ImageButton trunkButton;
    private ImageButton panicButton;
    private ImageButton pitStopButton;
    private ImageButton userCommand1Button;
    private ImageButton userCommand2Button;
    private ImageButton userCommand3Button;

    /**
     * Kept so that a new fetch in loadLogRecords can unsubscribe the previous one before it
     * starts.
     */
    private Subscription logSubscription;
    /**
     * Every command from a button or a menu item is pushed here. The debounced subscription that
     * loadItem adds is what actually sends the command to the device.
     */
    private final PublishRelay<Integer> commandSubject = PublishRelay.create();
    private SlidesPagerAdapter pagerAdapter;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;


    private SlidingUpPanelLayout slidingLayout;
    /**
     * The last settled panel state as this fragment tracks it. It changes only on COLLAPSED, and
     * on EXPANDED when the previous tracked state was COLLAPSED, so the log is fetched once for
     * each opening.
     */
    private SlidingUpPanelLayout.PanelState panelState;

    private DashboardJournalAdapter journalAdapter;
    private RecyclerView journalList;
    private ProgressBar logProgress;
    /**
     * Latest state pushed by the device. It stays null until the first emission, so onClick
     * ignores taps before then.
     */
    private CarState carState;

    /**
     * Hot-command config for the current item. loadItem clears it and sets it again once the
     * database lookup finishes.
     */
    private HotCommands carConfig;

    /**
     * The MediaPlayer that is currently in use. stopSound releases it and sets the field to null,
     * so playSound can create a new one.
     */
    private MediaPlayer player;


    private CircleIndicator pageIndicator;
    private TouchableDrawerLayout drawerLayout;
    private NavigationView navigationView;
    private DrawerBookmarkView bookmarkView;

    /**
     * Runs after the pager's first layout pass, because the page margin depends on the pager's
     * measured width.
     */
    @Override
    public void onGlobalLayout() {
        // Removes itself first so that later layout passes don't reset the adapter and jump back
        // to the start page.
        verticalPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        verticalPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(verticalPager);
        verticalPager.setCurrentItem(pagerAdapter.getStartPosition(), false);

        // A negative margin makes neighbouring slides overlap the current one. For example, a
        // width of 1000 px gives a margin of -400 px, so parts of the side slides stay visible.
        verticalPager.setPageMargin((int) (-0.4 * verticalPager.getMeasuredWidth()));
        // Shrinks slides as they move away from the centre: offset 0 keeps scale 1, and offset ±1
        // gives 1 - 0.4 = 0.6.
        verticalPager.setPageTransformer(false, (view, offset) -> {
            float scale = 1 - Math.abs(offset) * 0.4f;
            view.setScaleX(scale);
            view.setScaleY(scale);
        });

        // onDrawerSlide only moves the bookmark while the drawer slides. If the drawer is already
        // open at first layout, for example after restoring state, this puts the bookmark against
        // the drawer's edge directly.
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            bookmarkView.setTranslationX(-navigationView.getMeasuredWidth());
            bookmarkView.setOffset(1);
        }
    }

    /**
     * Creates a new fragment and passes key and itemColor to setTitle2 on the base class.
     */
    public static DashboardFragment newInstance(final String key, final int itemColor) {
        DashboardFragment fragment = new DashboardFragment();
        fragment.setTitle2(key, itemColor);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The resource integers are cast to short, which is the type requestSettings and the
        // settings filter compare against.
        auxSettingIds = new short[]{
                (short) getResources().getInteger(R.integer.settings_oAux1),
                (short) getResources().getInteger(R.integer.settings_oAux2),
                (short) getResources().getInteger(R.integer.settings_oAux3)
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This local view is the inflated layout. The rootView field is the inner root_view frame
        // whose background updateDashboard tints.
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // Injection has to happen here, before loadItem can use vehicleDatabase.
        App.getAppComponent().inject(this);

        this.rootView = (FrameLayout) rootView.findViewById(R.id.root_view);

        this.slidingMainView = (FrameLayout) rootView.findViewById(R.id.fl_sliding_main_view);

        this.journalList = (RecyclerView) rootView.findViewById(R.id.rv_journal);

        this.slidingLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);

        this.verticalPager = (ViewPager) rootView.findViewById(R.id.vp_vertical);
        this.pageIndicator = (CircleIndicator) rootView.findViewById(R.id.ci_vertical);

        this.drawerLayout = (TouchableDrawerLayout) rootView.findViewById(R.id.drawer_layout);
        this.navigationView = (NavigationView) rootView.findViewById(R.id.nav_view_right);
        this.bookmarkView = (DrawerBookmarkView) rootView.findViewById(R.id.bookmark);


        this.logProgress = (ProgressBar) rootView.findViewById(R.id.pb_log);

        this.startButton = (ImageButton) rootView.findViewById(R.id.ib_start);
        this.startButton.setOnClickListener(this);
        this.stopButton = (ImageButton) rootView.findViewById(R.id.ib_stop);
        this.stopButton.setOnClickListener(this);
        this.armButton = (ImageButton) rootView.findViewById(R.id.ib_arm);
        this.armButton.setOnClickListener(this);
        this.disarmButton = (ImageButton) rootView.findViewById(R.id.ib_disarm);
        this.disarmButton.setOnClickListener(this);
        this.alarmStopButton = (ImageButton) rootView.findViewById(R.id.ib_alarm_stop);
        this.alarmStopButton.setOnClickListener(this);
        this.carServiceOnButton = (ImageButton) rootView.findViewById(R.id.ib_car_service_on);
        this.carServiceOnButton.setOnClickListener(this);
        this.carServiceOffButton = (ImageButton) rootView.findViewById(R.id.ib_car_service_off);
        this.carServiceOffButton.setOnClickListener(this);
        this.ignSupportButton = (ImageButton) rootView.findViewById(R.id.ib_ign_support);
        this.ignSupportButton.setOnClickListener(this);
        this.preHeaterOnButton = (ImageButton) rootView.findViewById(R.id.ib_engine_pre_heater_on);
        this.preHeaterOnButton.setOnClickListener(this);
        this.preHeaterOffButton = (ImageButton) rootView.findViewById(R.id.ib_engine_pre_heater_off);
        this.preHeaterOffButton.setOnClickListener(this);
        this.trunkButton = (ImageButton) rootView.findViewById(R.id.ib_trunk);
        this.trunkButton.setOnClickListener(this);
        this.panicButton = (ImageButton) rootView.findViewById(R.id.ib_panic);
        this.panicButton.setOnClickListener(this);
        this.pitStopButton = (ImageButton) rootView.findViewById(R.id.ib_pit_stop);
        this.pitStopButton.setOnClickListener(this);
        this.userCommand1Button = (ImageButton) rootView.findViewById(R.id.ib_user_command_1);
        this.userCommand1Button.setOnClickListener(this);
        this.userCommand2Button = (ImageButton) rootView.findViewById(R.id.ib_user_command_2);
        this.userCommand2Button.setOnClickListener(this);
        this.userCommand3Button = (ImageButton) rootView.findViewById(R.id.ib_user_command_3);
        this.userCommand3Button.setOnClickListener(this);


        // onDrawerClosed and onDrawerOpened both register this fragment again with the host
        // activity. The cast is backed by the check in onAttach.
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(getActivity(), drawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {

                ((StateListener) getActivity()).addListener(DashboardFragment.this);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                ((StateListener) getActivity()).addListener(DashboardFragment.this);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Only the right-hand drawer moves the bookmark. It shifts left by the drawer
                // width times the slide offset, so it follows the drawer's edge; for example,
                // width 300 and offset 0.5 give -150 px.
                if (drawerView.getId() == R.id.nav_view_right) {
                    bookmarkView.setTranslationX(drawerView.getWidth() * -slideOffset);
                    drawerLayout.requestLayout();
                    bookmarkView.setOffset(slideOffset);
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // The screen starts with the right drawer closed, which matches the bookmark's
        // untranslated position.
        drawerLayout.closeDrawer(Gravity.END);
        navigationView.setNavigationItemSelectedListener(this);

        // PanelLayoutManager blocks vertical scrolling while the panel is collapsed. Reverse
        // layout builds the list from the bottom edge up.
        final PanelLayoutManager layoutManager = new PanelLayoutManager(getActivity());
        journalList.setLayoutManager(layoutManager);
        layoutManager.setReverseLayout(true);

        journalAdapter = new DashboardJournalAdapter(getActivity());
        journalList.setAdapter(journalAdapter);

        // Captures the starting state so that the first change to EXPANDED can be compared against
        // it and trigger a fetch.
        panelState = slidingLayout.getPanelState();

        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // On collapse, the bookmark comes back and the drawer is unlocked through
                // showBookmark, then the list shrinks to its item 0.
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {

                    showBookmark();

                    panelState = newState;

                    // hide log progress
                    logProgress.setVisibility(View.GONE);

                    // keep only the latest record in the collapsed list
                    NoteRecord lastRecord = journalAdapter.getItem(0);
                    journalAdapter.clear();

                    // An empty adapter gives a null first item; in that case the list stays empty.
                    if (lastRecord != null) {
                        journalAdapter.add(lastRecord);
                    }

                    journalAdapter.notifyDataSetChanged();

                    ((StateListener) getActivity()).addListener(DashboardFragment.this);
                } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    // The fetch runs only when the panel moves from collapsed to expanded. A
                    // repeated EXPANDED event with no collapse in between does not fetch the log
                    // again.
                    if (panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        // start fetching process
                        panelState = newState;

                        loadLogRecords();
                    }

                    // lock drawer in expanded log state
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    ((StateListener) getActivity()).addListener(DashboardFragment.this);
                } else if (newState == SlidingUpPanelLayout.PanelState.DRAGGING) {
                    // The bookmark hides as soon as a drag starts from the collapsed state, before
                    // the panel finishes opening.
                    if (previousState == SlidingUpPanelLayout.PanelState.COLLAPSED) {

                        hideBookmark();
                    }
                }
            }
        });

        // The slides are nested fragments, so they belong to this fragment's child manager and
        // follow its lifecycle.
        pagerAdapter = new SlidesPagerAdapter(getChildFragmentManager());

        // With 7 slide types this keeps 3 pages on each side alive.
        verticalPager.setOffscreenPageLimit(pagerAdapter.getFragmentCount() / 2);
        // A null tint list makes the menu icons draw in their own colours.
        navigationView.setItemIconTintList(null);

        bookmarkView.setOnBookmarkClickListener(new DrawerBookmarkView.OnBookmarkClickListener() {
            @Override
            public void onBookmarkClick(View bookmarkView) {
                // A tap on the bookmark only opens the drawer; it never closes it.
                if (!drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.openDrawer(Gravity.END);
                }
            }
        });

        drawerLayout.setOnTouchEventListener(new TouchableDrawerLayout.OnTouchEventListener() {
            @Override
            public void onTouchEvent(MotionEvent ev) {
                // Raw touches reach the bookmark only while the panel is collapsed, which is also
                // the only time the bookmark is visible.
                if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {

                    bookmarkView.handleTouchEvent(ev);
                }
            }
        });

        return rootView;
    }

    /**
     * Shows the progress bar and replaces the journal contents with the next full batch of records
     * that arrives. Without a connection it returns before showing the progress bar.
     */
    private void loadLogRecords() {
        if (carConnection == null) {
            return;
        }

        logProgress.setVisibility(View.VISIBLE);

        // Cancelling the previous fetch means only one batch subscription is live, so two batches
        // can't both write to the adapter.
        if (logSubscription != null) {
            logSubscription.unsubscribe();
        }

        logSubscription = carConnection
                .getDevice()
                .observeLogRecords()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(logRecords -> {
                    // Each batch replaces the whole list instead of being appended, so records
                    // from an earlier fetch don't appear twice.
                    journalAdapter.clear();

                    for (LogRecord logRecord : logRecords.getLogRecords()) {
                        journalAdapter.add(toNoteRecord(logRecord));
                    }

                    logProgress.setVisibility(View.GONE);
                    journalAdapter.notifyDataSetChanged();
                });
        // Also added to the base-class subscriptions, so it is released along with the rest.
        addSubscription(logSubscription);

        // Asks the device for its log. The records come back through the observeLogRecords
        // subscription above.
        carConnection.getDevice().requestLogRecords();
    }

    @Override
    public void onClick(final View v) {
        // Taps are ignored until the first car state arrives, because several cases depend on
        // guard mode or alarm flags.
        if (carState == null) {
            return;
        }

        // The codes sent here are the same ids that updateMenu gives its items, so a button and
        // its menu entry send the same command. For example, the panic button and the panic menu
        // item both send 1.
        switch (v.getId()) {
            case R.id.ib_panic:
                sendCommand(1);
                break;
            case R.id.ib_arm:
                // In service guard mode, arm and disarm send different codes: 25 instead of 5, and
                // 26 instead of 3.
                if (carState.getGuardMode() == CarState.GUARD_MODE_SERVICE) {
                    sendCommand(25);
                } else {
                    sendCommand(5);
                }
                break;
            case R.id.ib_disarm:
                if (carState.getGuardMode() == CarState.GUARD_MODE_SERVICE) {
                    sendCommand(26);
                } else {
                    sendCommand(3);
                }
                break;
            case R.id.ib_start:
                // The start sound plays only for a VehicleState that is armed. The command is sent
                // in every case.
                if (carState instanceof VehicleState && carState.getGuardMode() == CarState.GUARD_MODE_ARM) {

                    playSound("sounds/car_start.mp3", false);
                }
                sendCommand(28);
                break;
            case R.id.ib_stop:
                if (carState instanceof VehicleState && carState.getGuardMode() == CarState.GUARD_MODE_ARM) {

                    playSound("sounds/car_stop.mp3", false);
                }
                sendCommand(27);
                break;
            case R.id.ib_alarm_stop:
                // Panic takes priority over alarm. If neither is active, nothing is sent.
                if (carState.isPanic()) {
                    sendCommand(23);
                } else if (carState.isAlarm()) {
                    sendCommand(24);
                }
                break;
            case R.id.ib_car_service_on:
                sendCommand(22);
                break;
            case R.id.ib_car_service_off:
                sendCommand(21);
                break;
            case R.id.ib_ign_support:
                sendCommand(7);
                break;
            case R.id.ib_user_command_1:
                sendCommand(12);
                break;
            case R.id.ib_user_command_2:
                sendCommand(14);
                break;
            case R.id.ib_user_command_3:
                sendCommand(16);
                break;
            case R.id.ib_trunk:
                sendCommand(10);
                break;
            case R.id.ib_engine_pre_heater_on:
                sendCommand(31);
                break;
            case R.id.ib_engine_pre_heater_off:
                sendCommand(30);
                break;
            case R.id.ib_pit_stop:
                sendCommand(29);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the toggle that onCreateView registered on the drawer.
        drawerLayout.removeDrawerListener(drawerToggle);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The drawer toggle gets the first chance to handle the item; the base class handles it
        // only if the toggle doesn't.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Keeps the toggle in step with the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registers the one-time setup in onGlobalLayout, which removes the listener again after
        // the first pass.
        verticalPager.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // When the journal comes back expanded with the restored state, the bookmark is hidden and
        // the drawer is locked, matching what the panel listener does while the panel is open.
        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            hideBookmark();
        }
    }

    /**
     * Acts only when the bookmark isn't already hidden, so repeated calls from drag events do
     * nothing extra. The drawer is kept from intercepting touches and locked closed while the
     * journal is in use.
     */
    private void hideBookmark() {
        if (bookmarkView.getVisibility() != View.GONE) {
            bookmarkView.setVisibility(View.GONE);
            drawerLayout.requestDisallowInterceptTouchEvent(true);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Does the reverse of hideBookmark: it makes the bookmark visible, lets the drawer intercept
     * touches again and unlocks it. It does nothing if the bookmark is already visible.
     */
    private void showBookmark() {
        if (bookmarkView.getVisibility() != View.VISIBLE) {
            bookmarkView.setVisibility(View.VISIBLE);
            drawerLayout.requestDisallowInterceptTouchEvent(false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops any sound, including the alarm, when the fragment pauses.
        stopSound();
    }

    /**
     * A base-class hook for connection changes. Only CONNECTED leads to any action; other states
     * are ignored.
     */
    @Override
    protected void loadData(final BleConnection2.ConnectionState state) {
        if (state == BleConnection2.ConnectionState.CONNECTED) {
            onConnected();
        }
    }

    /**
     * Asks for the aux settings, which reach the settings subscription from loadItem. If the
     * journal is already expanded, the log is fetched again for the new connection.
     */
    private void onConnected() {
        if (carConnection.getDevice() != null) {
            carConnection.getDevice().requestSettings(auxSettingIds);

            if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {

                loadLogRecords();
            }
        }
    }


    @Override
    protected void loadItem(final DeviceImageCache itemConnection, final CompositeSubscription subscriptions) {
        // Resets all per-vehicle state before anything else, so that user commands and the menu
        // from the previous item don't carry over.
        carConnection = itemConnection;
        carConfig = null;

        user1Enabled = false;
        user2Enabled = false;
        user3Enabled = false;

        navigationView.getMenu().clear();
        // Returns after clearing the menu when there is no device, leaving no subscriptions for
        // this item.
        if (carConnection == null || carConnection.getDevice() == null) {
            return;
        }

        // Reads the hot-command config on a computation thread. Everything below subscribes only
        // after it is stored, so updateDashboard and updateMenu always see a non-null carConfig.
        addSubscription(Observable.just(itemConnection.getId())
                .map(id -> vehicleDatabase.getHotCommands(id))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(hotCommands -> {
                    carConfig = hotCommands;

                    addSubscription(carConnection.getDevice().observeCarState()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(carState -> {
                                this.carState = carState;

                                updateDashboard(carState);
                                updateMenu();
                            }));

                    addSubscription(carConnection.getDevice().observeLogRecord()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(record -> {
                                // While collapsed, the panel shows only the newest live record, so
                                // the list is cleared first. While expanded, each record is added
                                // to the list.
                                if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                                    journalAdapter.clear();
                                }
                                journalAdapter.add(toNoteRecord(record));
                                journalAdapter.notifyDataSetChanged();
                            }));

                    // enabled aux outputs add user commands to the menu
                    addSubscription(carConnection.getDevice().observeSettings()
                            .filter(setting -> (setting.getId() == auxSettingIds[0] || setting.getId() == auxSettingIds[1] || setting.getId() == auxSettingIds[2]) &&
                                    DeviceUtils.readIntLE(setting.getValue()) != 0)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(setting -> {
                                if (setting.getId() == auxSettingIds[0]) {
                                    user1Enabled = true;
                                } else if (setting.getId() == auxSettingIds[1]) {
                                    user2Enabled = true;
                                } else if (setting.getId() == auxSettingIds[2]) {
                                    user3Enabled = true;
                                }

                                updateMenu();
                            }));

                    // Commands that arrive less than 600 ms apart collapse into the last one. For
                    // example, tapping arm and then disarm within half a second sends only the
                    // disarm code, 600 ms after that tap.
                    addSubscription(commandSubject.debounce(600L, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(command -> carConnection.getDevice().sendCommand(command)));
                }));
    }

    private void updateDashboard(CarState carState) {
        // The hot command value picks the one extra button: 1 ign support, 2 pit stop, 3
        // pre-heater (on or off by its state), 4 car service (on or off by guard mode 2), 5 panic, 6 trunk, and 7/8/9
        // user commands 1/2/3. Any other value shows none.
        int mode = carConfig.getHotCommand();
        // isAutostart counts as a running engine here. It tints the background and swaps the start
        // and stop buttons.
        boolean isEngineRunning = carState.isAutostart();

        rootView.setBackgroundColor(isEngineRunning ?
                ContextCompat.getColor(getActivity(), R.color.colorEngRunningDashboardBackground) :
                ContextCompat.getColor(getActivity(), android.R.color.transparent));

        startButton.setVisibility(isEngineRunning ? View.GONE : View.VISIBLE);
        stopButton.setVisibility(isEngineRunning ? View.VISIBLE : View.GONE);

        // During an alarm or panic every control is hidden except alarm stop, so the only action
        // offered is to silence it.
        if (carState.isAlarm() || carState.isPanic()) {
            alarmStopButton.setVisibility(View.VISIBLE);
            ignSupportButton.setVisibility(View.GONE);
            preHeaterOnButton.setVisibility(View.GONE);
            preHeaterOffButton.setVisibility(View.GONE);
            carServiceOnButton.setVisibility(View.GONE);
            carServiceOffButton.setVisibility(View.GONE);
            panicButton.setVisibility(View.GONE);
            userCommand1Button.setVisibility(View.GONE);
            userCommand2Button.setVisibility(View.GONE);
            userCommand3Button.setVisibility(View.GONE);
            trunkButton.setVisibility(View.GONE);
            pitStopButton.setVisibility(View.GONE);

            startButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            armButton.setVisibility(View.GONE);
            disarmButton.setVisibility(View.GONE);
        } else {
            // In service mode the lock state, not the guard mode, decides whether arm or disarm is
            // shown.
            if (carState.getGuardMode() == CarState.GUARD_MODE_SERVICE) {
                armButton.setVisibility(carState.isLocked() ? View.GONE : View.VISIBLE);
                disarmButton.setVisibility(carState.isLocked() ? View.VISIBLE : View.GONE);
            } else {
                boolean isArmed = carState.getGuardMode() == CarState.GUARD_MODE_ARM;
                armButton.setVisibility(isArmed ? View.GONE : View.VISIBLE);
                disarmButton.setVisibility(isArmed ? View.VISIBLE : View.GONE);
            }
            alarmStopButton.setVisibility(View.GONE);

            ignSupportButton.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
            // Mode 3 shows exactly one pre-heater button. For example, with the pre-heater
            // running, only the off button is visible.
            preHeaterOnButton.setVisibility(mode == 3 && !carState.isPreheater() ? View.VISIBLE : View.GONE);
            preHeaterOffButton.setVisibility(mode == 3 && carState.isPreheater() ? View.VISIBLE : View.GONE);
            carServiceOnButton.setVisibility(mode == 4 && carState.getGuardMode() != CarState.GUARD_MODE_SERVICE ? View.VISIBLE : View.GONE);
            carServiceOffButton.setVisibility(mode == 4 && carState.getGuardMode() == CarState.GUARD_MODE_SERVICE ? View.VISIBLE : View.GONE);
            panicButton.setVisibility(mode == 5 ? View.VISIBLE : View.GONE);
            pitStopButton.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
            userCommand1Button.setVisibility(mode == 7 ? View.VISIBLE : View.GONE);
            userCommand2Button.setVisibility(mode == 8 ? View.VISIBLE : View.GONE);
            userCommand3Button.setVisibility(mode == 9 ? View.VISIBLE : View.GONE);
            trunkButton.setVisibility(mode == 6 ? View.VISIBLE : View.GONE);
        }

        // Sound handling applies only to VehicleState. Arm or disarm stops any sound, and an alarm
        // then plays the alarm sound. playSound ignores calls while something is already playing,
        // so repeated updates don't restart it.
        if (carState instanceof VehicleState) {
            if (carState.getGuardMode() == CarState.GUARD_MODE_ARM ||
                    carState.getGuardMode() == CarState.GUARD_MODE_DISARM) {

                stopSound();
            }
            if (carState.isAlarm()) {
                playSound("sounds/car_alarm.mp3", false);

                if (isEngineRunning) {
                    // If the engine is running during an alarm, this sends 27, the same code the
                    // stop button sends.
                    sendCommand(27);
                }

            } else {
                stopSound();
            }
        }
    }


    /**
     * Turns a device log record into a title and description for the journal. Reason helpers that
     * don't know a code return null, so the description can be null. The record's date is passed
     * through unchanged.
     */
    private NoteRecord toNoteRecord(LogRecord logRecord) {
        String message;
        String description;
        switch (logRecord.getEvent()) {
            case LogRecord.GE_RESET:
                message = getString(R.string.log_record_ge_reset);
                description = null;
                break;
            case LogRecord.GE_TEST:
                message = getString(R.string.log_record_ge_test);
                description = sourceReason(logRecord.getParam());
                break;
            case LogRecord.GE_SERVICE:
                message = getString(R.string.log_record_ge_service);
                description = sourceReason(logRecord.getParam());
                break;
            case LogRecord.GE_DISARM:
                message = getString(R.string.log_record_ge_disarm);
                description = sourceReason(logRecord.getParam());
                break;
            case LogRecord.GE_HIJACK:
                message = getString(R.string.log_record_ge_hijack);
                description = sourceReason(logRecord.getParam());
                break;
            case LogRecord.GE_ARM:
                message = getString(R.string.log_record_ge_arm);
                description = sourceReason(logRecord.getParam());
                break;
            case LogRecord.GE_ARM_DEFEAT_ZONE:
                message = getString(R.string.log_record_ge_arm_defeat_zone);
                description = openZoneText(logRecord.getParam());
                break;
            case LogRecord.GE_TEMP_LOCK_AUTO_ARM_DISARM_OFF:
                message = getString(R.string.log_record_ge_temp_lock_auto_arm_disarm_off);
                description = sourceReason(logRecord.getParam());
                break;
            case LogRecord.GE_TEMP_LOCK_AUTO_ARM_DISARM_ON:
                message = getString(R.string.log_record_ge_temp_lock_auto_arm_disarm_on);
                description = sourceReason(logRecord.getParam());
                break;
            case LogRecord.GE_TILT_DEFEATED:
                message = getString(R.string.log_record_ge_zone_defeated);
                description = getString(R.string.log_record_ge_tilt_defeated);
                break;
            case LogRecord.GE_DOORS_DEFEATED:
                message = getString(R.string.log_record_ge_zone_defeated);
                description = doorsMaskText(logRecord.getParam());
                break;
            case LogRecord.GE_TRUNK_DEFEATED:
                message = getString(R.string.log_record_ge_zone_defeated);
                description = trunkMaskText(logRecord.getParam());
                break;
            case LogRecord.GE_HOOD_DEFEATED:
                message = getString(R.string.log_record_ge_zone_defeated);
                description = getString(R.string.log_record_ge_hood_defeated);
                break;
            case LogRecord.GE_IGN_DEFEATED:
                message = getString(R.string.log_record_ge_zone_defeated);
                description = getString(R.string.log_record_ge_ign_defeated);
                break;
            case LogRecord.GE_MOTION_DEFEATED:
                message = getString(R.string.log_record_ge_zone_defeated);
                description = getString(R.string.log_record_ge_motion_defeated);
                break;
            case LogRecord.GE_SHOCK_DEFEATED:
                message = getString(R.string.log_record_ge_zone_defeated);
                description = getString(R.string.log_record_ge_shock_defeated);
                break;
            case LogRecord.GE_EXTERNAL_DEFEATED:
                message = getString(R.string.log_record_ge_zone_defeated);
                description = getString(R.string.log_record_ge_external_defeated);
                break;
            case LogRecord.GE_ALARM_END:
                message = getString(R.string.log_record_ge_alarm_end);
                description = sourceReason(logRecord.getParam());
                break;
            case LogRecord.GE_DOORS_ALARM:
                message = getString(R.string.log_record_ge_alarm);
                description = doorsMaskText(logRecord.getParam());
                break;
            case LogRecord.GE_TRUNK_ALARM:
                message = getString(R.string.log_record_ge_alarm);
                description = trunkMaskText(logRecord.getParam());
                break;
            case LogRecord.GE_HOOD_ALARM:
                message = getString(R.string.log_record_ge_alarm);
                description = getString(R.string.log_record_ge_hood_alarm);
                break;
            case LogRecord.GE_IGN_ALARM:
                message = getString(R.string.log_record_ge_alarm);
                description = getString(R.string.log_record_ge_ign_alarm);
                break;
            case LogRecord.GE_MOTION_ALARM:
                message = getString(R.string.log_record_ge_alarm);
                description = getString(R.string.log_record_ge_motion_alarm);
                break;
            case LogRecord.GE_SHOCK_ALARM:
                message = getString(R.string.log_record_ge_alarm);
                description = getString(R.string.log_record_ge_shock_alarm);
                break;
            case LogRecord.GE_RESET_ALARM:
                message = getString(R.string.log_record_ge_alarm);
                description = getString(R.string.log_record_ge_reset_alarm);
                break;
            case LogRecord.GE_TILT_ALARM:
                message = getString(R.string.log_record_ge_alarm);
                description = getString(R.string.log_record_ge_tilt_alarm);
                break;
            case LogRecord.GE_TRUNK_UNLOCK:
                message = getString(R.string.log_record_ge_trunk_unlock);
                description = sourceReason(logRecord.getParam());
                break;

            case LogRecord.ASE_IGN_READY:
                message = getString(R.string.log_record_ase_ign_ready);
                description = prestartReason(logRecord.getParam());
                break;
            case LogRecord.ASE_IGN_PITSTOP:
                message = getString(R.string.log_record_ase_ign_pitstop);
                description = prestartReason(logRecord.getParam());
                break;
            case LogRecord.ASE_SET_PRESTART:
                message = getString(R.string.log_record_ase_set_prestart);
                description = prestartReason(logRecord.getParam());
                break;
            case LogRecord.ASE_COMMAND_ERROR:
                message = getString(R.string.log_record_ase_command_error);
                description = asrReason(logRecord.getParam());
                break;
            case LogRecord.ASE_IDLE:
                // Params below 12 get the idle error title; every other value gets the plain idle
                // title. Both use asrReason for the description, so param 5 gives the error title
                // together with its ASR reason text.
                if (logRecord.getParam() < 12) {
                    message = getString(R.string.log_record_ase_idle_error);
                    description = asrReason(logRecord.getParam());
                } else {
                    message = getString(R.string.log_record_ase_idle);
                    description = asrReason(logRecord.getParam());
                }
                break;
            default:
                // An unknown event still shows up, with its event number and param formatted into
                // the generic strings in the default locale.
                message = String.format(Locale.getDefault(), getString(R.string.log_record_ge_unknown), logRecord.getEvent());
                description = String.format(Locale.getDefault(), getString(R.string.log_record_ge_param), logRecord.getParam());
                break;
        }

        return new NoteRecord(logRecord.getDate(), message, description);
    }

    /**
     * Maps a pre-start reason code to its label, or returns null for any other code.
     */
    private String prestartReason(int reasonCode) {
        switch (reasonCode) {
            case LogRecord.PRESTART_COMMAND:
                return getString(R.string.log_record_prestart_command);
            case LogRecord.PRESTART_TEMP:
                return getString(R.string.log_record_prestart_temp);
            case LogRecord.PRESTART_TIMER:
                return getString(R.string.log_record_prestart_timer);
            case LogRecord.PRESTART_AKK:
                return getString(R.string.log_record_prestart_akk);
            default:
                return null;
        }
    }

    /**
     * Maps an ASR reason code to its label. Any code without a case gives null.
     */
    private String asrReason(int reasonCode) {
        switch (reasonCode) {
            case LogRecord.ASR_ERROR:
                return getString(R.string.log_record_asr_error);
            case LogRecord.ASR_ENGINE_ON:
                return getString(R.string.log_record_asr_engine_on);
            case LogRecord.ASR_IGN_ON:
                return getString(R.string.log_record_asr_ign_on);
            case LogRecord.ASR_DOOR_OPEN:
                return getString(R.string.log_record_asr_door_open);
            case LogRecord.ASR_HOOD_OPEN:
                return getString(R.string.log_record_asr_hood_open);
            case LogRecord.ASR_RESERVATION_OFF:
                return getString(R.string.log_record_asr_reservation_off);
            case LogRecord.ASR_FIX_OFF:
                return getString(R.string.log_record_asr_fix_off);
            case LogRecord.ASR_BRAKE_ON:
                return getString(R.string.log_record_asr_brake_on);
            case LogRecord.ASR_ENGINE_OFF:
                return getString(R.string.log_record_asr_engine_off);
            case LogRecord.ASR_TRUNK_OPEN:
                return getString(R.string.log_record_asr_trunk_open);
            case LogRecord.ASR_IGN_OFF:
                return getString(R.string.log_record_asr_ign_off);
            case LogRecord.ASR_DISABLED:
                return getString(R.string.log_record_asr_disabled);
            case LogRecord.ASR_COMMAND:
                return getString(R.string.log_record_asr_command);
            case LogRecord.ASR_ARM_OFF:
                return getString(R.string.log_record_asr_arm_off);
            case LogRecord.ASR_PERIMETER_CLOSE:
                return getString(R.string.log_record_asr_perimeter_close);
            case LogRecord.ASR_DISARM_ON:
                return getString(R.string.log_record_asr_disarm_on);
            case LogRecord.ASR_THROTTLE:
                return getString(R.string.log_record_asr_throttle);
            case LogRecord.ASR_TURBO_OFF:
                return getString(R.string.log_record_asr_turbo_off);
            case LogRecord.ASR_TIMES_UP:
                return getString(R.string.log_record_asr_times_up);
            case LogRecord.ASR_LAUNCHER_STOP:
                return getString(R.string.log_record_asr_launcher_stop);
            case LogRecord.ASR_PRE_HEATER_STOP:
                return getString(R.string.log_record_asr_pre_heater_stop);
            case LogRecord.ASR_INTERCEPT_BY_BRAKE_ON:
                return getString(R.string.log_record_asr_intercept_by_brake_on);
            case LogRecord.ASR_INTERCEPT_BY_FIX_OFF:
                return getString(R.string.log_record_asr_intercept_by_fix_off);
            default:
                return null;
        }
    }

    /**
     * Maps the source of an action to its label. Codes it doesn't know give null.
     */
    private String sourceReason(int fromCode) {
        switch (fromCode) {
            case LogRecord.SRC_INPUT:
                return getString(R.string.log_record_src_input);
            case LogRecord.SRC_VALET_MENU:
                return getString(R.string.log_record_src_valet_menu);
            case LogRecord.SRC_BRELOK:
                return getString(R.string.log_record_src_brelok);
            case LogRecord.SRC_CAN:
                return getString(R.string.log_record_src_can);
            case LogRecord.SRC_BLE:
                return getString(R.string.log_record_src_ble);
            case LogRecord.SRC_HANDSFREE:
                return getString(R.string.log_record_src_handsfree);
            case LogRecord.SRC_AUTO:
                return getString(R.string.log_record_src_auto);
            case LogRecord.SRC_USB:
                return getString(R.string.log_record_src_usb);
            case LogRecord.SRC_NONE:
                return getString(R.string.log_record_src_none);
            default:
                return null;
        }
    }

    /**
     * Builds a comma-separated list of the flagged doors. If no bit matches, it returns an empty
     * string.
     */
    private String doorsMaskText(int doorsMask) {
        List<String> flags = new LinkedList<>();

        // When all four low bits are set, the single combined label replaces the per-door checks.
        // The lamp bit is checked separately either way.
        if ((doorsMask & 0x0f) == 0x0f) {
            flags.add(getString(R.string.log_record_mask_doors));
        } else {
            if ((doorsMask & LogRecord.MASK_DOOR_DRV) != 0) {
                flags.add(getString(R.string.log_record_mask_door_drv));
            }
            if ((doorsMask & LogRecord.MASK_DOOR_FP) != 0) {
                flags.add(getString(R.string.log_record_mask_door_fp));
            }
            if ((doorsMask & LogRecord.MASK_DOOR_RL) != 0) {
                flags.add(getString(R.string.log_record_mask_door_rl));
            }
            if ((doorsMask & LogRecord.MASK_DOOR_RR) != 0) {
                flags.add(getString(R.string.log_record_mask_door_rr));
            }
        }

        if ((doorsMask & LogRecord.MASK_DOORS_LAMP) != 0) {
            flags.add(getString(R.string.log_record_mask_doors_lamp));
        }

        return TextUtils.join(", ", flags);
    }

    /**
     * Lists the flagged trunk parts, joined by ", ". A mask that matches none of the bits gives an
     * empty string.
     */
    private String trunkMaskText(int trunkMask) {
        List<String> flags = new LinkedList<>();

        if ((trunkMask & LogRecord.MASK_TRUNK) != 0) {
            flags.add(getString(R.string.log_record_mask_trunk));
        }

        if ((trunkMask & LogRecord.MASK_TRUNK_WINDOW) != 0) {
            flags.add(getString(R.string.log_record_mask_trunk_window));
        }

        if ((trunkMask & LogRecord.MASK_TRUNK_LAMP) != 0) {
            flags.add(getString(R.string.log_record_mask_trunk_lamp));
        }

        return TextUtils.join(", ", flags);
    }

    /**
     * Lists each open zone whose bit is set, in a fixed order, joined by ", ". An empty mask gives
     * an empty string.
     */
    private String openZoneText(int zoneMask) {
        List<String> flags = new LinkedList<>();
        if ((zoneMask & LogRecord.MASK_OPEN_ZONE_DOORS) != 0) {
            flags.add(getString(R.string.log_record_mask_open_zone_doors));
        }

        if ((zoneMask & LogRecord.MASK_OPEN_ZONE_TRUNK) != 0) {
            flags.add(getString(R.string.log_record_mask_open_zone_trunk));
        }

        if ((zoneMask & LogRecord.MASK_OPEN_ZONE_HOOD) != 0) {
            flags.add(getString(R.string.log_record_mask_open_zone_hood));
        }

        if ((zoneMask & LogRecord.MASK_OPEN_ZONE_IGN) != 0) {
            flags.add(getString(R.string.log_record_mask_open_zone_ign));
        }

        if ((zoneMask & LogRecord.MASK_OPEN_ZONE_ALARM) != 0) {
            flags.add(getString(R.string.log_record_mask_open_zone_alarm));
        }

        return TextUtils.join(", ", flags);
    }

    /**
     * Does nothing when there is no connection. Otherwise the code enters the debounced relay
     * rather than going to the device immediately.
     */
    private void sendCommand(int command) {
        if (carConnection == null) {
            return;
        }
        commandSubject.call(command);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Menu item ids are command codes, so the id is sent as it is. Returning true marks the
        // item as handled.
        sendCommand(menuItem.getItemId());
        drawerLayout.closeDrawer(Gravity.END);

        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails as soon as the host is attached, because the listener code casts getActivity() to
        // StateListener.
        if (!(context instanceof StateListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement BackStateProvider");
        }
    }

    @Override
    public boolean isActive() {
        // Counts as active while the journal is expanded or the right drawer is open.
        return slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                drawerLayout.isDrawerOpen(Gravity.END);
    }

    @Override
    public void deactivate() {
        // Closes one layer per call: the expanded journal first, then the drawer only if the
        // journal wasn't expanded.
        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END, true);
        }
    }

    private void stopSound() {
        // Stops and releases the player only if it is playing, then sets the field to null so
        // playSound can create a new player.
        if (player != null && player.isPlaying()) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public void playSound(final String path, boolean isLoop) {
        try {
            // A non-empty mute reason from the device suppresses the sound. Any failure, including
            // opening the asset, is caught and printed, and nothing plays.
            if (!TextUtils.isEmpty(carConnection.getDevice().getMuteReason())) {
                return;
            }
            // A sound that is already playing is never interrupted; the new request is dropped.
            if (player != null && player.isPlaying()) {
                return;
            }

            player = new MediaPlayer();
            AssetFileDescriptor descriptor = getActivity().getAssets().openFd(path);
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();

            AudioManager audioManager = (AudioManager) getActivity().getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            // Reads the ring stream's current and maximum volume. The formula below maps them to a
            // player volume between 0 and 1.
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            // playback volume follows the ring volume on a logarithmic scale
            float log = (float) (1 - (Math.log(maxVolume - volume) / Math.log(maxVolume)));

            // prepare comes before setVolume and start, because MediaPlayer can't start until it
            // is prepared.
            player.prepare();
            player.setVolume(log, log);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setLooping(isLoop);
            player.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void updateMenu() {
        // The menu is rebuilt from scratch on every state or settings update. Item ids are the
        // command codes that onNavigationItemSelected sends, so an id must match its command.
        Menu menu = navigationView.getMenu();
        menu.clear();

        // With no connection or no state yet, the menu stays empty.
        if (carConnection == null || carState == null) {
            return;
        }

        // All items share group 1. The built-in items use order 100, and the user commands use
        // 120, 122 and 124, so they sort after them.
        menu.add(1, 7, 100, getString(R.string.command_ign_support_title)).setIcon(R.drawable.car_model_button_ign_support_small);
        menu.add(1, 29, 100, getString(R.string.command_pit_stop_title)).setIcon(R.drawable.car_model_button_pitstop_small);

        if (carState.isPreheater()) {
            menu.add(1, 30, 100, getString(R.string.command_pre_heater_off_title)).setIcon(R.drawable.car_model_button_engine_hot_small);
        } else {
            menu.add(1, 31, 100, getString(R.string.command_pre_heater_on_title)).setIcon(R.drawable.car_model_button_engine_hot_small);
        }

        if (carState.getGuardMode() == CarState.GUARD_MODE_SERVICE) {
            menu.add(1, 21, 100, getString(R.string.command_car_service_off_title)).setIcon(R.drawable.car_model_button_autoserves_small);
        } else {
            menu.add(1, 22, 100, getString(R.string.command_car_service_on_title)).setIcon(R.drawable.car_model_button_autoserves_small);
        }

        // Offers panic (1) or panic stop (23) depending on the current panic flag. These codes
        // match the panic and alarm-stop buttons.
        if (!carState.isPanic()) {
            menu.add(1, 1, 100, getString(R.string.command_panic_title)).setIcon(R.drawable.car_model_button_panic_small);
        } else {
            menu.add(1, 23, 100, getString(R.string.command_panic_stop_title)).setIcon(R.drawable.car_model_button_panic_small);
        }

        menu.add(1, 10, 100, getString(R.string.command_trunk_open_title)).setIcon(R.drawable.car_model_button_tric_small);

        // User command titles come from the loaded config. An item appears only once its aux
        // setting has been seen as nonzero.
        if (user1Enabled) {
            menu.add(1, 12, 120, carConfig.getUser1Name()).setIcon(R.drawable.car_model_button_user_1_small);
        }
        if (user2Enabled) {
            menu.add(1, 14, 122, carConfig.getUser2Name()).setIcon(R.drawable.car_model_button_user_2_small);
        }
        if (user3Enabled) {
            menu.add(1, 16, 124, carConfig.getUser3Name()).setIcon(R.drawable.car_model_button_user_3_small);
        }
    }

    /**
     * A linear layout manager whose vertical scrolling follows the panel. The collapsed list
     * doesn't scroll, so drags go to the sliding panel.
     */
    private class PanelLayoutManager extends LinearLayoutManager {

        PanelLayoutManager(Context context) {
            super(context);
        }

        @Override
        public boolean canScrollVertically() {
            return slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED;
        }
    }

    /**
     * Supplies the gauge slides for the vertical pager and the page count for the circle
     * indicator. The state adapter drops off-screen fragments and keeps only their saved state.
     */
    private static class SlidesPagerAdapter extends FragmentStatePagerAdapter implements CircleIndicator.CardCounter {

        private static int fragmentTypes = 7;

        SlidesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions wrap modulo fragmentTypes, so the result is always 0..6 and the huge page
            // count reads as an endless loop of the same slides.
            switch (position % fragmentTypes) {
                case 0:
                    return CardSalonTempFragment.newInstance();
                case 1:
                    return BatteryLevelFragment.newInstance();
                case 2:
                    return EngineTempFragment.newInstance();
                case 3:
                    return FuelLevelFragment.newInstance();
                case 4:
                    return EngineRpmFragment.newInstance();
                case 5:
                    return CardVehicleSpeedFragment.newInstance();
                case 6:
                    return RssiFragment.newInstance();

            }

            return null;
        }

        @Override
        public int getCount() {
            // The fixed page count lets the user swipe about 25000 pages either way from the start
            // position before reaching an end.
            return 50000;
        }

        public int getFragmentCount(){
            // Also used to set the offscreen page limit and to align the start position.
            return fragmentTypes;
        }

        // middle of the page range, aligned to the first slide
        int getStartPosition(){
            // Midpoint of the page range, rounded down to a multiple of the slide count so it maps
            // to slide 0. With 50000 pages and 7 slides: 25000 - 25000 % 7 = 25000 - 3 = 24997,
            // and 24997 % 7 == 0.
            return getCount() / 2 - getCount() / 2 % getFragmentCount();
        }
    }
}
