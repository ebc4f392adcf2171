/*
 * Checks that dashboard buttons and right-drawer items send command codes, and that the state
 * coming back changes the buttons. The first test uses the demo car only. The second installs a
 * unit with a stored setting and a default hot command, then launches MainActivity. Each click or
 * pick goes through send, which waits for the unit to record one more command, compares the newest
 * code and then waits for the expected view. shown checks a view's own visibility.
 */
package telvetor.mobicar2.dashboard;

import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

import telvetor.mobicar2.R;
import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.standin.AlarmUnitStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The dashboard's buttons and drawer items send their command codes, and the state that comes back
 * changes the buttons shown. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCommandsTest {
    private AlarmUnitStandIn unit;
    private MainActivity main;

    @After
    public void tearDown() {
        // The demo-car test installs no unit, so unit can be null here.
        if (unit != null) unit.uninstall();
    }

    @Test
    public void theDemoCarStartsDisarmsAndOpensItsTrunkFromTheDashboard() {
        main = TestSupport.startWithDemoCar();
        TestSupport.connectDefaultCar(main);
        assertTrue("armed", AlarmUnitStandIn.runUntil(() -> shown(R.id.ib_disarm) && !shown(R.id.ib_arm), 5000));
        // With no hot command chosen, the hot button is the trunk.
        assertTrue("the default hot button is the trunk", shown(R.id.ib_trunk));

        main.findViewById(R.id.ib_start).performClick();
        assertTrue("started", AlarmUnitStandIn.runUntil(() -> shown(R.id.ib_stop) && !shown(R.id.ib_start), 5000));
        main.findViewById(R.id.ib_stop).performClick();
        assertTrue("stopped", AlarmUnitStandIn.runUntil(() -> shown(R.id.ib_start) && !shown(R.id.ib_stop), 5000));
        main.findViewById(R.id.ib_disarm).performClick();
        assertTrue("disarmed", AlarmUnitStandIn.runUntil(() -> shown(R.id.ib_arm) && !shown(R.id.ib_disarm), 5000));
        // Drawer item 10 is sent directly, and the effect is checked as the open trunk in the car
        // picture.
        drawer().getMenu().performIdentifierAction(10, 0);
        assertTrue("trunk open", AlarmUnitStandIn.runUntil(() -> shown(R.id.iv_trunk_open), 5000));
    }

    @Test
    public void eachButtonAndDrawerItemSendsItsCodeForTheStateShown() {
        unit = AlarmUnitStandIn.install(RuntimeEnvironment.getApplication(), "AA:BB:CC:DD:EE:05", 2, 7005L);
        // A value for the oAux1 setting key is stored in the unit before the car is saved and the
        // app connects.
        unit.putSetting(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.settings_oAux1),
                new byte[]{1, 0, 0, 0});
        DeviceImageCache car = TestSupport.saveStandInCar(unit);
        // The private deviceStore of TestSupport.cars() is reached by reflection, so the default
        // hot command is written straight into the database before launch.
        VehicleDatabase database = ReflectionHelpers.getField(TestSupport.cars(), "deviceStore");
        database.setDefaultHotCommand(car.getId(), 3);
        main = Robolectric.buildActivity(MainActivity.class, TestSupport.launch()).setup().get();
        // Waits up to 20 seconds for the first state, which shows the arm button.
        assertTrue("connected", AlarmUnitStandIn.runUntil(() -> shown(R.id.ib_arm), 20000));
        // Default hot command 3 puts the pre-heater button in the trunk button's place.
        assertTrue("hot button: pre-heater", shown(R.id.ib_engine_pre_heater_on) && !shown(R.id.ib_trunk));

        // Codes depend on the state shown: arm sends 5 at first, but 25 after drawer item 22 has
        // been picked, and disarm likewise changes from 3 to 26.
        click(R.id.ib_arm, 5, () -> shown(R.id.ib_disarm));
        click(R.id.ib_disarm, 3, () -> shown(R.id.ib_arm));
        click(R.id.ib_engine_pre_heater_on, 31, () -> shown(R.id.ib_engine_pre_heater_off));
        click(R.id.ib_engine_pre_heater_off, 30, () -> shown(R.id.ib_engine_pre_heater_on));
        // Picking 22 is confirmed by drawer item 21 appearing.
        pick(22, () -> drawer().getMenu().findItem(21) != null);
        click(R.id.ib_arm, 25, () -> shown(R.id.ib_disarm));
        click(R.id.ib_disarm, 26, () -> shown(R.id.ib_arm));
        pick(21, () -> shown(R.id.ib_disarm));
        unit.triggerAlarm(AlarmUnitStandIn.ZONE_SHOCK);
        assertTrue("alarm", AlarmUnitStandIn.runUntil(() -> shown(R.id.ib_alarm_stop) && !shown(R.id.ib_disarm), 5000));
        // The two alarm-stop clicks send different codes: 24 while disarm comes back, and 23 after
        // item 1 has been picked.
        click(R.id.ib_alarm_stop, 24, () -> shown(R.id.ib_disarm));
        pick(1, () -> shown(R.id.ib_alarm_stop));
        click(R.id.ib_alarm_stop, 23, () -> shown(R.id.ib_start));
        click(R.id.ib_start, 28, () -> shown(R.id.ib_stop));
        // These checks always pass once the code matches, so only the code sent is tested.
        pick(7, () -> true);
        pick(29, () -> true);
        click(R.id.ib_stop, 27, () -> shown(R.id.ib_start));
        // The open trunk image is checked with isShown, which also needs its ancestors to be
        // visible.
        pick(10, () -> main.findViewById(R.id.iv_trunk_open).isShown());
        // Item 12's title comes from the user command 1 hint.
        assertEquals(main.getString(R.string.pref_user_command_1_hint), drawer().getMenu().findItem(12).getTitle());
        assertNull("user command 2 is off in the unit's settings", drawer().getMenu().findItem(14));
        pick(12, () -> true);

        // The hot button follows the default hot command chosen on the user commands screen.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        TestSupport.idle(500);
        main.findViewById(R.id.tv_user_commands).performClick();
        TestSupport.idle(1500);
        // Opens the hot command spinner's dialog, and the loop clicks the entry whose title
        // matches pit stop. If no title matches, nothing is clicked and the wait below fails.
        main.findViewById(R.id.spn_hot_command).findViewById(R.id.ll_root).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if (main.getString(R.string.user_command_pit_stop_title).equals(choices.getItemAtPosition(i).toString())) {
                choices.performItemClick(null, i, i);
            }
        }
        TestSupport.idle(500);
        // Two back presses return from the user commands screen through settings to the dashboard.
        main.onBackPressed();
        main.onBackPressed();
        assertTrue("hot button: pit stop", AlarmUnitStandIn.runUntil(() -> shown(R.id.ib_pit_stop), 5000));
        assertEquals(View.GONE, main.findViewById(R.id.ib_engine_pre_heater_on).getVisibility());
        // The pit stop hot button sends 29, the same code as drawer item 29 picked earlier.
        click(R.id.ib_pit_stop, 29, () -> true);
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private NavigationView drawer() {
        return main.findViewById(R.id.nav_view_right);
    }

    /**
     * Fails first if the button is hidden, naming the button by its resource entry name.
     */
    private void click(int button, int code, BooleanSupplier then) {
        assertTrue("shown: " + main.getResources().getResourceEntryName(button), shown(button));
        send(() -> main.findViewById(button).performClick(), code, then);
    }

    private void pick(int item, BooleanSupplier then) {
        assertTrue("in the drawer: " + item, drawer().getMenu().findItem(item) != null);
        // A drawer item's id is the command code it sends.
        send(() -> drawer().getMenu().performIdentifierAction(item, 0), item, then);
    }

    /**
     * Counts the commands before the action and waits until the unit has recorded more. It then
     * requires the newest one to equal code. For example, with 4 recorded, the wait ends at 5 and
     * commands.get(4) must be the code. Only the newest command is compared, so earlier extra
     * commands do not fail the check.
     */
    private void send(Runnable action, int code, BooleanSupplier then) {
        int sent = unit.commands().size();
        action.run();
        assertTrue("sent " + code, AlarmUnitStandIn.runUntil(() -> unit.commands().size() > sent, 5000));
        List<Integer> commands = unit.commands();
        assertEquals(code, (int) commands.get(commands.size() - 1));
        assertTrue("shown after " + code, AlarmUnitStandIn.runUntil(then, 5000));
    }
}
