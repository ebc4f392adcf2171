/*
 * Draws a vehicle as stacked image views and shows, hides and tints them from a stream of car
 * states. The constructors inflate the layout, request injection, look up the images, load colours
 * and build the animations. Attaching the view subscribes to the id stream. For each id,
 * subscribeVehicle fetches that device's session, clears the indicators, then subscribes to the
 * device's car states on the main thread. Each state repaints the images and stores carState,
 * which the alarm colour animator reads on every frame. Detaching cancels the blink and drops both
 * subscriptions.
 */
package telvetor.mobicar2.views;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import javax.inject.Inject;

import telvetor.mobicar2.R;
import telvetor.mobicar2.app.App;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.models.ble.CarState;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import rx.Subscription;

public class VehicleStateView extends RotateLayout {

    /**
     * Both injected fields stay null in edit mode, where initViews skips injection;
     * onAttachedToWindow then never subscribes, so they are not read.
     */
    @Inject
    DeviceManager vehicleStore;
    @Inject
    EventRelay vehicleIdSource;

    /**
     * Holds the subscription to the current device's car states. It is replaced whenever a new id
     * arrives and is null when no device is being observed.
     */
    private CompositeSubscription stateSubscription;
    /**
     * Last state received, read by the alarm animator's update listener. It is null until the
     * first state arrives, and the listener does nothing while it is null.
     */
    private CarState carState;
    /**
     * Session for the current vehicle id. If it or its device is null, observeCarState returns
     * early and the view stays in its reset look.
     */
    private DeviceImageCache vehicleSession;


    /**
     * Each zone has an open image and a closed image. For each state, exactly one of the pair is
     * made visible, and both get the same tint so the shown one is coloured.
     */
    private ImageView baseImage;
    private ImageView turnLeftImage;
    private ImageView turnRightImage;
    private ImageView stopLightOnImage;
    private ImageView lightOnImage;
    private ImageView trunkOpenImage;
    private ImageView trunkCloseImage;
    private ImageView engineOpenImage;
    private ImageView engineCloseImage;
    private ImageView doorRightFrontOpenImage;
    private ImageView doorRightFrontCloseImage;
    private ImageView doorRightBackOpenImage;
    private ImageView doorRightBackCloseImage;
    private ImageView doorLeftFrontOpenImage;
    private ImageView doorLeftFrontCloseImage;
    private ImageView doorLeftBackOpenImage;
    private ImageView doorLeftBackCloseImage;
    private ImageView carAlarmImage;
    private ImageView panicImage;
    private ImageView carLockImage;
    private ImageView engineWorkImage;
    private ImageView alarmKeyImage;
    private ImageView preHeaterImage;


    /**
     * Resolved once in initViews. alarmColor must be loaded before setupAnimations, because it
     * becomes the animator's end value.
     */
    private int autoServiceColor;
    private int armExcludeColor;
    private int alarmHistoryColor;
    private int alarmColor;

    private AlphaAnimation blinkAnimation;
    private ValueAnimator alarmBlinkAnimator;
    private boolean engineRunning;

    /**
     * Subscription to the vehicle id stream. It is nulled on detach, so a later attach starts a
     * fresh one.
     */
    private Subscription modelSubscription;

    /**
     * Drops any earlier id subscription first, so a repeated call does not leave two listeners.
     * For each id, the indicators are cleared before the new state subscription starts, so the new
     * vehicle's first state paints over a clean view.
     */
    public void subscribeVehicle() {
        if (modelSubscription != null)
            modelSubscription.unsubscribe();
        modelSubscription = vehicleIdSource.intStream().subscribe(id -> {
            vehicleSession = vehicleStore.getDevice(id);
            resetIndicators();
            observeCarState();
        });
    }

    public VehicleStateView(Context context) {
        super(context);
        initViews(context, null, 0);
    }

    public VehicleStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    public VehicleStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr);

    }

    /**
     * The layout must be inflated before any findViewById call, or every lookup returns null.
     * Injection is skipped in edit mode, where no app component is used.
     */
    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        inflate(context, R.layout.view_vehicle_state, this);

        if (!isInEditMode()) {
            App.getAppComponent().inject(this);
        }

        baseImage = (ImageView) findViewById(R.id.iv_base);
        turnLeftImage = (ImageView) findViewById(R.id.iv_turn_left);
        turnRightImage = (ImageView) findViewById(R.id.iv_turn_right);
        stopLightOnImage = (ImageView) findViewById(R.id.iv_stop_light_on);
        lightOnImage = (ImageView) findViewById(R.id.iv_light_on);
        trunkOpenImage = (ImageView) findViewById(R.id.iv_trunk_open);
        trunkCloseImage = (ImageView) findViewById(R.id.iv_trunk_close);
        engineOpenImage = (ImageView) findViewById(R.id.iv_engine_open);
        engineCloseImage = (ImageView) findViewById(R.id.iv_engine_close);
        doorRightFrontOpenImage = (ImageView) findViewById(R.id.iv_door_right_front_open);
        doorRightFrontCloseImage = (ImageView) findViewById(R.id.iv_door_right_front_close);
        doorRightBackOpenImage = (ImageView) findViewById(R.id.iv_door_right_back_open);
        doorRightBackCloseImage = (ImageView) findViewById(R.id.iv_door_right_back_close);
        doorLeftFrontOpenImage = (ImageView) findViewById(R.id.iv_door_left_front_open);
        doorLeftFrontCloseImage = (ImageView) findViewById(R.id.iv_door_left_front_close);
        doorLeftBackOpenImage = (ImageView) findViewById(R.id.iv_door_left_back_open);
        doorLeftBackCloseImage = (ImageView) findViewById(R.id.iv_door_left_back_close);
        carAlarmImage = (ImageView) findViewById(R.id.iv_car_alarm);
        panicImage = (ImageView) findViewById(R.id.iv_panic);
        carLockImage = (ImageView) findViewById(R.id.iv_car_lock);
        engineWorkImage = (ImageView) findViewById(R.id.iv_engine_work);
        alarmKeyImage = (ImageView) findViewById(R.id.iv_alarm_key);
        preHeaterImage = (ImageView) findViewById(R.id.iv_pre_heater);


        autoServiceColor = ContextCompat.getColor(getContext(), R.color.colorVehicleModelAutoService);
        armExcludeColor = ContextCompat.getColor(getContext(), R.color.colorVehicleModelArmExcludeZone);
        alarmHistoryColor = ContextCompat.getColor(getContext(), R.color.colorVehicleModelAlarmHistory);
        alarmColor = ContextCompat.getColor(getContext(), R.color.colorVehicleModelAlarm);

        // Runs last because alarmBlinkAnimator takes alarmColor as its end value.
        setupAnimations();
    }


    private void setupAnimations() {
        // Fades from 30% to full opacity over 1000 ms, then reverses, forever. One full
        // dim-and-brighten cycle therefore takes 2000 ms after the 50 ms start offset.
        blinkAnimation = new AlphaAnimation(0.3f, 1.0f);
        blinkAnimation.setDuration(1000);
        blinkAnimation.setStartOffset(50);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);


        // Interpolates the tint from 0, which is fully transparent in ARGB and leaves the zone
        // untinted, up to alarmColor over 300 ms, then back again, without end. ArgbEvaluator
        // blends each channel, so the zone fades in and out of the alarm colour.
        alarmBlinkAnimator = new ValueAnimator();
        alarmBlinkAnimator.setIntValues(0, alarmColor);
        alarmBlinkAnimator.setEvaluator(new ArgbEvaluator());
        alarmBlinkAnimator.setDuration(300);
        alarmBlinkAnimator.setRepeatCount(Animation.INFINITE);
        alarmBlinkAnimator.setRepeatMode(Animation.REVERSE);
        // Pulses the colour of the zones that triggered the alarm
        alarmBlinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animator can run before any state has arrived, for example after a reset.
                if (carState == null)
                    return;

                int color = (int) animation.getAnimatedValue();
                // Both images of a zone are tinted, because the listener does not know which one
                // is visible. Each frame overwrites the exclude or history tint that
                // observeCarState set on an alarming zone.
                if (carState.getAlarmZones().isDoorFP()) {
                    doorRightFrontOpenImage.setColorFilter(color);
                    doorRightFrontCloseImage.setColorFilter(color);
                }
                if (carState.getAlarmZones().isDoorRR()) {
                    doorRightBackOpenImage.setColorFilter(color);
                    doorRightBackCloseImage.setColorFilter(color);
                }
                if (carState.getAlarmZones().isDoorDrv()) {
                    doorLeftFrontOpenImage.setColorFilter(color);
                    doorLeftFrontCloseImage.setColorFilter(color);
                }
                if (carState.getAlarmZones().isDoorRL()) {
                    doorLeftBackOpenImage.setColorFilter(color);
                    doorLeftBackCloseImage.setColorFilter(color);
                }
                if (carState.getAlarmZones().isTrunk()) {
                    trunkOpenImage.setColorFilter(color);
                    trunkCloseImage.setColorFilter(color);
                }

                if (carState.getAlarmZones().isHood()) {
                    engineOpenImage.setColorFilter(color);
                    engineCloseImage.setColorFilter(color);
                }

                // Ignition has only the key image, so only that image pulses.
                if (carState.getAlarmZones().isIgn()) {
                    alarmKeyImage.setColorFilter(color);
                }
            }
        });
    }


    @Override
    protected void onAttachedToWindow() {
        Log.d("VehicleStateView", "onAttachedToWindow +++");
        super.onAttachedToWindow();
        // In the layout editor the injected fields are null, so subscribing there would fail.
        if (!isInEditMode())
            subscribeVehicle();
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d("VehicleStateView", "onDetachedFromWindow ---");
        // Subscriptions are dropped before super runs, so no state callback touches the views once
        // detachment has begun.
        unsubscribe();
        super.onDetachedFromWindow();
    }

    private void unsubscribe() {
        // The alarm blink stops too; the state that the next attach receives starts it again.
        alarmBlinkAnimator.cancel();

        // Fields are nulled so a later subscribeVehicle or observeCarState skips unsubscribing
        // again.
        if (modelSubscription != null) {
            modelSubscription.unsubscribe();
            modelSubscription = null;
        }

        if (stateSubscription != null) {
            stateSubscription.unsubscribe();
            stateSubscription = null;
        }
    }

    /**
     * The old device's state subscription is dropped first, so states from two vehicles never
     * interleave on one view.
     */
    private void observeCarState() {
        if (stateSubscription != null) {
            stateSubscription.unsubscribe();
            stateSubscription = null;
        }

        if (vehicleSession == null || vehicleSession.getDevice() == null)
            return;
        stateSubscription = new CompositeSubscription();
        // observeOn moves each state to the main thread, since every step below changes views.
        stateSubscription.add(vehicleSession.getDevice().observeCarState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> {
                    // Stops any running blink before carState is replaced. Only the non-service
                    // branch starts it again, so in service mode the zones keep the service tint.
                    alarmBlinkAnimator.end();
                    carState = state;
                    stopLightOnImage.setVisibility(state.getActiveZones().isBrake() ? VISIBLE : GONE);
                    lightOnImage.setVisibility(state.isHeadLamp() ? VISIBLE : GONE);

                    // For each zone, an active flag shows the open image and hides the closed one,
                    // and a clear flag does the reverse.
                    boolean open = state.getActiveZones().isTrunk();
                    trunkOpenImage.setVisibility(open ? VISIBLE : GONE);
                    trunkCloseImage.setVisibility(open ? GONE : VISIBLE);

                    open = state.getActiveZones().isHood();
                    engineOpenImage.setVisibility(open ? VISIBLE : GONE);
                    engineCloseImage.setVisibility(open ? GONE : VISIBLE);

                    open = state.getActiveZones().isDoorFP();
                    doorRightFrontOpenImage.setVisibility(open ? VISIBLE : GONE);
                    doorRightFrontCloseImage.setVisibility(open ? GONE : VISIBLE);

                    open = state.getActiveZones().isDoorRR();
                    doorRightBackOpenImage.setVisibility(open ? VISIBLE : GONE);
                    doorRightBackCloseImage.setVisibility(open ? GONE : VISIBLE);

                    open = state.getActiveZones().isDoorDrv();
                    doorLeftFrontOpenImage.setVisibility(open ? VISIBLE : GONE);
                    doorLeftFrontCloseImage.setVisibility(open ? GONE : VISIBLE);

                    open = state.getActiveZones().isDoorRL();
                    doorLeftBackOpenImage.setVisibility(open ? VISIBLE : GONE);
                    doorLeftBackCloseImage.setVisibility(open ? GONE : VISIBLE);

                    // The key is shown if ignition is excluded, alarming or in the alarm history.
                    // carState here is the same object as state, assigned above.
                    open = state.getDisabledZones().isIgn() || carState.getAlarmZones().isIgn() || carState.getHistoryZones().isIgn();
                    alarmKeyImage.setVisibility(open ? VISIBLE : GONE);

                    // While the engine runs, each new state calls startAnimation again, which
                    // restarts blinkAnimation from its first frame.
                    engineRunning = state.isEngineRuns();
                    if (engineRunning) {
                        engineWorkImage.setVisibility(VISIBLE);
                        engineWorkImage.startAnimation(blinkAnimation);
                    } else {
                        engineWorkImage.setVisibility(GONE);
                        engineWorkImage.clearAnimation();
                    }

                    panicImage.setVisibility(state.isPanic() ? VISIBLE : GONE);
                    preHeaterImage.setVisibility(state.isPreheater() ? VISIBLE : GONE);
                    carAlarmImage.setVisibility(state.isAlarm() ? VISIBLE : GONE);

                    turnLeftImage.setVisibility(state.isLeftTurnLight() ? VISIBLE : GONE);
                    turnRightImage.setVisibility(state.isRightTurnLight() ? VISIBLE : GONE);

                    // The lock icon appears only in arm mode. Service and any other guard mode
                    // hide it.
                    boolean armed = state.getGuardMode() == CarState.GUARD_MODE_ARM;
                    carLockImage.setVisibility(armed ? VISIBLE : GONE);

                    // In service mode every zone, the base and the key take the service colour,
                    // and the alarm blink stays stopped.
                    if (state.getGuardMode() == CarState.GUARD_MODE_SERVICE) {
                        baseImage.setColorFilter(autoServiceColor);

                        doorRightFrontOpenImage.setColorFilter(autoServiceColor);
                        doorRightFrontOpenImage.setColorFilter(autoServiceColor);

                        doorRightFrontCloseImage.setColorFilter(autoServiceColor);

                        doorRightBackOpenImage.setColorFilter(autoServiceColor);
                        doorRightBackCloseImage.setColorFilter(autoServiceColor);

                        doorLeftFrontOpenImage.setColorFilter(autoServiceColor);
                        doorLeftFrontCloseImage.setColorFilter(autoServiceColor);

                        doorLeftBackOpenImage.setColorFilter(autoServiceColor);
                        doorLeftBackCloseImage.setColorFilter(autoServiceColor);

                        trunkOpenImage.setColorFilter(autoServiceColor);
                        trunkCloseImage.setColorFilter(autoServiceColor);

                        engineOpenImage.setColorFilter(autoServiceColor);
                        engineCloseImage.setColorFilter(autoServiceColor);

                        alarmKeyImage.setColorFilter(autoServiceColor);
                    } else {
                        // Outside service mode, each zone's tint comes from applyDoorColor, and
                        // the blink is restarted on top of it for alarming zones.
                        baseImage.clearColorFilter();

                        applyDoorColor(doorRightFrontOpenImage, doorRightFrontCloseImage, state.getDisabledZones().isDoorFP(), state.getHistoryZones().isDoorFP());
                        applyDoorColor(doorRightBackOpenImage, doorRightBackCloseImage, state.getDisabledZones().isDoorRR(), state.getHistoryZones().isDoorRR());
                        applyDoorColor(doorLeftFrontOpenImage, doorLeftFrontCloseImage, state.getDisabledZones().isDoorDrv(), state.getHistoryZones().isDoorDrv());
                        applyDoorColor(doorLeftBackOpenImage, doorLeftBackCloseImage, state.getDisabledZones().isDoorRL(), state.getHistoryZones().isDoorRL());
                        applyDoorColor(trunkOpenImage, trunkCloseImage, state.getDisabledZones().isTrunk(), state.getHistoryZones().isTrunk());
                        applyDoorColor(engineOpenImage, engineCloseImage, state.getDisabledZones().isHood(), state.getHistoryZones().isHood());

                        // Same priority as applyDoorColor: exclusion wins over history. For
                        // example, if ignition is both excluded and in history, the key gets
                        // armExcludeColor.
                        if (state.getDisabledZones().isIgn())
                            alarmKeyImage.setColorFilter(armExcludeColor);
                        else if (state.getHistoryZones().isIgn())
                            alarmKeyImage.setColorFilter(alarmHistoryColor);
                        else
                            alarmKeyImage.clearColorFilter();

                        // Starts even when no zone is alarming; the listener then tints nothing.
                        alarmBlinkAnimator.start();
                    }


                })
        );
    }


    /**
     * Picks one tint for a zone's image pair. Excluded takes priority over history, so
     * disabled=true with history=true gives armExcludeColor. If neither flag is set, the tint is
     * removed. Both images are set so the tint stays right whichever one the state shows.
     */
    private void applyDoorColor(ImageView openImage, ImageView closedImage, boolean disabled, boolean history) {
        if (disabled) {
            openImage.setColorFilter(armExcludeColor);
            closedImage.setColorFilter(armExcludeColor);
        } else if (history) {
            openImage.setColorFilter(alarmHistoryColor);
            closedImage.setColorFilter(alarmHistoryColor);
        } else {
            openImage.clearColorFilter();
            closedImage.clearColorFilter();
        }
    }

    private void resetIndicators() {
        // Stops the alarm blink, so it does not repaint the zones from the previous state.
        alarmBlinkAnimator.cancel();

        // Until the first state of the new vehicle arrives, the trunk and hood images are both
        // hidden while each door shows its closed image. Panic, pre-heater and key visibility, and
        // the base and key tints, are left for the next state to set.
        stopLightOnImage.setVisibility(GONE);
        lightOnImage.setVisibility(GONE);

        trunkOpenImage.setVisibility(GONE);
        trunkCloseImage.setVisibility(GONE);
        engineOpenImage.setVisibility(GONE);
        engineCloseImage.setVisibility(GONE);
        doorRightFrontOpenImage.setVisibility(GONE);
        doorRightFrontCloseImage.setVisibility(VISIBLE);
        doorRightBackOpenImage.setVisibility(GONE);
        doorRightBackCloseImage.setVisibility(VISIBLE);
        doorLeftFrontOpenImage.setVisibility(GONE);
        doorLeftFrontCloseImage.setVisibility(VISIBLE);
        doorLeftBackOpenImage.setVisibility(GONE);
        doorLeftBackCloseImage.setVisibility(VISIBLE);
        engineWorkImage.setVisibility(GONE);
        carAlarmImage.setVisibility(GONE);
        turnLeftImage.setVisibility(GONE);
        turnRightImage.setVisibility(GONE);
        carLockImage.setVisibility(GONE);

        doorRightFrontOpenImage.clearColorFilter();
        doorRightFrontCloseImage.clearColorFilter();
        doorRightBackOpenImage.clearColorFilter();
        doorRightBackCloseImage.clearColorFilter();
        doorLeftFrontOpenImage.clearColorFilter();
        doorLeftFrontCloseImage.clearColorFilter();
        doorLeftBackOpenImage.clearColorFilter();
        doorLeftBackCloseImage.clearColorFilter();

        trunkOpenImage.clearColorFilter();
        trunkCloseImage.clearColorFilter();
        engineOpenImage.clearColorFilter();
        engineCloseImage.clearColorFilter();
    }
}
