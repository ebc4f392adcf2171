/*
 * Checks the journal list and the event sounds against the demo car. Robolectric's MediaPlayer
 * shadow gives every clip a 5000 ms length, and a create listener adds each player's shadow to
 * players, so the list size counts the sounds started. An accelerometer is added to the shadow
 * SensorManager before the activity starts, and an event sent to it later produces the shock
 * alarm. Every check polls through until, and journal reads the text that rv_journal currently
 * shows.
 */
package telvetor.mobicar2.dashboard;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import telvetor.mobicar2.R;
import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.standin.AlarmUnitStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The journal panel shows the last event collapsed, the unit's log when expanded and new events live,
 * and the demo car's start and alarm sounds play unless the phone is muted. */
@RunWith(RobolectricTestRunner.class)
public class JournalTest {
    /**
     * Filled by the create listener in creation order: index 0 is the start sound and index 1 is
     * the alarm sound.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private MainActivity main;

    @After
    public void tearDown() {
        // The create listener is static on ShadowMediaPlayer, so it is cleared here to stop later
        // tests from adding to this instance's list.
        ShadowMediaPlayer.setCreateListener(null);
    }

    @Test
    public void theLastEventTheWholeLogAndLiveEventsShowAndTheirSoundsPlay() {
        Application app = RuntimeEnvironment.getApplication();
        // Every media source reports a 5000 ms duration and a zero preparation delay, so a player
        // can reach STARTED at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        main = TestSupport.startWithDemoCar();
        TestSupport.connectDefaultCar(main);
        // Once the demo car is connected, its newest journal entry is the arm event.
        assertTrue("last event", until(() -> journal().contains(text(R.string.log_record_ge_arm))));

        main.findViewById(R.id.ib_start).performClick();
        // Tapping start creates exactly one player, and that player is started.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // While the panel is collapsed the list holds only the newest entry, so the older arm
        // entry must be gone.
        assertTrue("collapsed: only the newest event", until(() -> journal().contains(text(R.string.log_record_ase_set_prestart))
                && !journal().contains(text(R.string.log_record_ge_arm))));

        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        assertTrue("expanded", until(() -> {
            panel.computeScroll(); // what drawing a frame does: moves the panel on
            return panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
        }));
        // Expanded, the panel shows the unit's whole log, holding both the older arm entry and the
        // prestart entry.
        assertTrue("the unit's log", until(() -> journal().contains(text(R.string.log_record_ge_arm))
                && journal().contains(text(R.string.log_record_ase_set_prestart))));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A silent ringer mode should stop new sounds but not new journal entries.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        main.findViewById(R.id.ib_stop).performClick();
        // The idle and command entries must appear as adjacent lines in that order, and the older
        // arm entry must still be there.
        assertTrue("added live", until(() -> journal().contains(text(R.string.log_record_ase_idle) + "\n"
                + text(R.string.log_record_asr_command)) && journal().contains(text(R.string.log_record_ge_arm))));
        // The stop command added entries but created no player while the phone was silent.
        assertEquals("muted", 1, players.size());

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // With the ringer back to normal, an accelerometer event with 40 on the z axis is sent to
        // every registered listener.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0, 0, 40}).setTimestamp(1).build());
        assertTrue("alarm", until(() -> journal().contains(text(R.string.log_record_ge_shock_alarm))));
        // The alarm created a second player, and that player is started.
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
    }

    private String journal() {
        return TestSupport.shownText(main.findViewById(R.id.rv_journal));
    }

    /**
     * Resolves a string resource through the activity, so expected entries match the same locale
     * that the list uses.
     */
    private String text(int id) {
        return main.getString(id);
    }

    /**
     * Shared 5-second polling limit for every journal and panel check.
     */
    private static boolean until(BooleanSupplier condition) {
        return AlarmUnitStandIn.runUntil(condition, 5000);
    }
}
