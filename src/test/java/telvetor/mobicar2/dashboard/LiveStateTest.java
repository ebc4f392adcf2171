/*
 * Checks the dashboard's car picture and its pager cards. The first test installs a unit, saves it
 * as a car and launches MainActivity; it then sets zones, the engine and CAN data on the unit and
 * waits for the matching images and card texts. After that it arms, raises alarms and drives the
 * picture's private blink animator. The second test follows the demo car's disarm sequence, and
 * the third resizes every card's value text by calling onAspectRatio through reflection. shown
 * checks a view's own visibility only.
 */
package telvetor.mobicar2.dashboard;

import android.animation.ValueAnimator;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

import telvetor.mobicar2.R;
import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.fragments.BatteryLevelFragment;
import telvetor.mobicar2.fragments.CardSalonTempFragment;
import telvetor.mobicar2.fragments.CardVehicleSpeedFragment;
import telvetor.mobicar2.fragments.EngineRpmFragment;
import telvetor.mobicar2.fragments.EngineTempFragment;
import telvetor.mobicar2.fragments.FuelLevelFragment;
import telvetor.mobicar2.fragments.RssiFragment;
import telvetor.mobicar2.standin.AlarmUnitStandIn;
import telvetor.mobicar2.views.VehicleStateView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The car picture follows the car state, and the pager's cards show the CAN data. */
@RunWith(RobolectricTestRunner.class)
public class LiveStateTest {
    private AlarmUnitStandIn unit;
    private MainActivity main;

    @After
    public void tearDown() {
        // Only the first test installs a unit, so unit stays null for the demo-car tests.
        if (unit != null) unit.uninstall();
    }

    @Test
    public void theCarPictureAndEveryCardFollowTheUnit() {
        unit = AlarmUnitStandIn.install(RuntimeEnvironment.getApplication(), "AA:BB:CC:DD:EE:06", 2, 7005L);
        // The car's id is kept so it can be made the default again after the reset below.
        int carId = TestSupport.saveStandInCar(unit).getId();
        main = Robolectric.buildActivity(MainActivity.class, TestSupport.launch()).setup().get();
        // The closed front-right door becoming visible is taken as the sign that the picture has
        // received the unit's state; 20 seconds are allowed.
        assertTrue("connected", AlarmUnitStandIn.runUntil(() -> shown(R.id.iv_door_right_front_close), 20000));

        unit.setZone(AlarmUnitStandIn.ZONE_DOOR_FP, true);
        unit.setZone(AlarmUnitStandIn.ZONE_DOOR_RL, true);
        unit.setZone(AlarmUnitStandIn.ZONE_TRUNK, true);
        unit.setZone(AlarmUnitStandIn.ZONE_HOOD, true);
        unit.setEngine(true);
        // The expected texts below include 2500 shown as 2.5 and 124 split into "12." and "4" on
        // separate lines of the value and decimal views.
        unit.setCanData(12345, 2500, 124, 22, -7, 61, 130, 55, -71);
        assertTrue("state", AlarmUnitStandIn.runUntil(() -> shown(R.id.iv_door_right_front_open)
                && shown(R.id.iv_door_left_back_open) && shown(R.id.iv_trunk_open) && shown(R.id.iv_engine_open)
                && shown(R.id.iv_engine_work), 5000));
        // Each zone shows one of its two images: the closed front-right door and the open
        // front-left door must be hidden, and no alarm is shown.
        assertEquals(View.GONE, main.findViewById(R.id.iv_door_right_front_close).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.iv_door_left_front_open).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.iv_car_alarm).getVisibility());

        // Each card found in the pager removes its own entry, so entries left over name cards
        // missing from the pager. A fragment whose class has no entry, or a second fragment of the
        // same class, makes remove return null, and contains(null) then throws.
        Map<Class<?>, String> cards = new HashMap<>();
        cards.put(CardSalonTempFragment.class, "-7\n");
        cards.put(BatteryLevelFragment.class, "12.\n4\n");
        cards.put(EngineTempFragment.class, "90\n");
        cards.put(FuelLevelFragment.class, "55\n");
        cards.put(EngineRpmFragment.class, "2.5\n");
        cards.put(CardVehicleSpeedFragment.class, "61\n");
        cards.put(RssiFragment.class, "-71\n");
        Fragment dashboard = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // The cards are the child fragments of the fragment in main_container.
        for (Fragment card : dashboard.getChildFragmentManager().getFragments()) {
            String text = TestSupport.shownText(card.getView());
            assertTrue(card.getClass().getSimpleName() + " shows " + text, text.contains(cards.remove(card.getClass())));
        }
        assertTrue("cards not in the pager: " + cards.keySet(), cards.isEmpty());

        // The engine is turned off before arming, and the arm click must lead to the lock image
        // within 5 seconds.
        unit.setEngine(false);
        main.findViewById(R.id.ib_arm).performClick();
        assertTrue("armed", AlarmUnitStandIn.runUntil(() -> shown(R.id.iv_car_lock), 5000));
        // A shock alarm on the armed car shows the alarm image.
        unit.triggerAlarm(AlarmUnitStandIn.ZONE_SHOCK);
        assertTrue("alarm", AlarmUnitStandIn.runUntil(() -> shown(R.id.iv_car_alarm), 5000));

        // The driver's door alarm blinks (started again here: the host ends an endless animator after one repeat);
        // a car id with no unit resets the picture, and the blink stops with the picture leaving its window.
        unit.triggerAlarm(AlarmUnitStandIn.ZONE_DOOR_DRV);
        assertTrue("door alarm", AlarmUnitStandIn.runUntil(() -> shown(R.id.iv_door_left_front_open), 5000));
        ImageView door = main.findViewById(R.id.iv_door_left_front_open);
        View car = door;
        while (!(car instanceof VehicleStateView)) car = (View) car.getParent();
        // The animator is a private field, so it is read by reflection.
        ValueAnimator blink = ReflectionHelpers.getField(car, "alarmBlinkAnimator");
        blink.start();
        TestSupport.cars().setDefaultDeviceId(-1);
        TestSupport.idle(300);
        // After the reset the door image carries no color filter from the blink.
        assertNull(door.getColorFilter());
        // Making the car the default again brings the driver's door alarm back.
        TestSupport.cars().setDefaultDeviceId(carId);
        assertTrue("door alarm again", AlarmUnitStandIn.runUntil(() -> shown(R.id.iv_door_left_front_open), 5000));
        blink.start();
        ((ViewGroup) car.getParent()).removeView(car);
        // Detaching the picture from its parent must stop the running blink animator.
        assertFalse(blink.isStarted());
    }

    @Test
    public void theDemoCarsDisarmingLightsTheLampsAndOpensTheDoorsInTurn() {
        main = TestSupport.startWithDemoCar();
        TestSupport.connectDefaultCar(main);
        // The demo car starts out armed, which the lock image shows.
        assertTrue("armed", AlarmUnitStandIn.runUntil(() -> shown(R.id.iv_car_lock), 5000));

        main.findViewById(R.id.ib_disarm).performClick();
        // Disarming first lights the headlamps and stop lamps and removes the lock, before any
        // door opens.
        assertTrue("lamps", AlarmUnitStandIn.runUntil(() -> shown(R.id.iv_light_on) && shown(R.id.iv_stop_light_on)
                && !shown(R.id.iv_car_lock), 5000));
        // The doors then open in turn: first the driver's door, then the front passenger's door
        // together with the trunk.
        assertTrue("driver's door", AlarmUnitStandIn.runUntil(() -> shown(R.id.iv_door_left_front_open), 5000));
        assertTrue("front passenger's door and trunk", AlarmUnitStandIn.runUntil(
                () -> shown(R.id.iv_door_right_front_open) && shown(R.id.iv_trunk_open), 5000));
        // The sequence ends with the doors and trunk closed and the lamps off, with up to 10
        // seconds allowed.
        assertTrue("all closed, lamps off", AlarmUnitStandIn.runUntil(() -> shown(R.id.iv_door_right_back_close)
                && shown(R.id.iv_trunk_close) && !shown(R.id.iv_light_on), 10000));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aCardNarrowerThanItsLimitHalvesItsValueText() {
        main = TestSupport.startWithDemoCar();
        Fragment dashboard = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        for (Fragment card : dashboard.getChildFragmentManager().getFragments()) {
            TextView value = card.getView().findViewById(R.id.tv_value);
            TextView decimal = card.getView().findViewById(R.id.tv_value_decimal);
            // Sizes are recorded before the call; cards without a decimal view record 0 and skip
            // the decimal check.
            float size = value.getTextSize(), decimalSize = decimal == null ? 0 : decimal.getTextSize();
            // onAspectRatio is called directly with 0.5, and both text sizes must halve within
            // half a pixel.
            ReflectionHelpers.callInstanceMethod(card, "onAspectRatio", ClassParameter.from(float.class, 0.5f));
            assertEquals(card.getClass().getSimpleName(), size / 2, value.getTextSize(), 0.5f);
            if (decimal != null) assertEquals(decimalSize / 2, decimal.getTextSize(), 0.5f);
        }
    }

    /**
     * Checks only this view's own flag, not its ancestors, unlike View.isShown.
     */
    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
