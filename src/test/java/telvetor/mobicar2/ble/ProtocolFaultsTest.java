/*
 * Checks that the request queue of a BleDeviceConnection moves on as soon as a reply for the
 * pending request arrives. This holds when the reply carries an empty list and when the answer
 * races the next dequeue from another thread. writeChunk records each chunk and, when answerAtOnce
 * is set, answers it at once. The last test runs a real add-car flow against an AlarmUnitStandIn
 * that is already bonded and checks that linking still ends on the main screen.
 */
package telvetor.mobicar2.ble;

import android.content.Intent;
import android.util.Pair;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import telvetor.mobicar2.R;
import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.activities.DeviceAdd2Activity;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.ble2.BleDeviceConnection;
import telvetor.mobicar2.library.ble.BleConnection2.ConnectionState;
import telvetor.mobicar2.library.models.ble.LogRecords;
import telvetor.mobicar2.library.models.ble.Setting;
import telvetor.mobicar2.standin.AlarmUnitStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The request queue goes on as soon as the unit answers: with an empty list, or with an answer that comes at once. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolFaultsTest {
    private final List<byte[]> written = new CopyOnWriteArrayList<>();
    /**
     * Volatile because it is written by the test thread and read inside writeChunk, which the
     * connection may call on its own thread.
     */
    private volatile boolean answerAtOnce;
    private AlarmUnitStandIn unit;
    private final BleDeviceConnection connection = new BleDeviceConnection(RuntimeEnvironment.getApplication(), 3,
            "AA:BB:CC:DD:EE:03") {
        @Override
        protected boolean writeChunk(Pair<UUID, byte[]> chunk) {
            written.add(chunk.second);
            if (answerAtOnce) {
                // A fast unit: its answer comes on its own thread while the next request is taken from the queue.
                byte[] answer = {0, 2, 0, chunk.second[3], 0};
                // The answer echoes the request id (byte 3 of the chunk) with status 0, and is
                // delivered on a new thread so that it can arrive while the connection is still
                // handling the write.
                new Thread(() -> reply(answer)).start();
            }
            return true;
        }
    };

    @After
    public void tearDown() {
        connection.setState(ConnectionState.DISCONNECTED);
        if (unit != null) unit.uninstall();
    }

    /**
     * Wraps onPacketReceived, turning its checked IOException into a test failure so that it can
     * be called from lambdas and threads.
     */
    private void reply(byte[] chunk) {
        try {
            connection.onPacketReceived(chunk);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void emptyLogAndSettingsRepliesAreReadAndTheNextRequestGoesOutAtOnce() {
        List<LogRecords> logs = new CopyOnWriteArrayList<>();
        List<Setting> settings = new CopyOnWriteArrayList<>();
        connection.observeLogRecords().subscribe(logs::add);
        connection.observeSettings().subscribe(settings::add);
        connection.setState(ConnectionState.CONNECTED);
        // The log request goes out first; the settings request made next has to queue behind it.
        connection.requestLogRecords();
        TestSupport.idle(200);
        connection.requestSettings(new short[]{12});
        TestSupport.idle(600);
        // Even after 600 ms of idling the settings request is still held, because it waits for an
        // answer.
        assertEquals("the settings request waits for the log's answer", 1, written.size());

        // Id 160 with status 0 and no records: an empty log list.
        reply(new byte[]{0, 2, 0, (byte) 160, 0});
        TestSupport.idle(300);
        assertEquals(1, logs.size());
        assertEquals(0, logs.get(0).getLogRecords().length);
        // The empty log reply completes the request, so the settings request (id 193) is written
        // without a timeout.
        assertEquals("sent without the 3-second wait", 2, written.size());
        assertEquals((byte) 193, written.get(1)[3]);

        // The command queues behind the settings request, which is still awaiting its answer.
        connection.sendCommand(5);
        TestSupport.idle(300);
        // An empty settings reply emits no Setting but still completes the request, which releases
        // the command as the third write.
        reply(new byte[]{0, 2, 0, (byte) 193, 0});
        TestSupport.idle(300);
        assertTrue(settings.isEmpty());
        assertEquals(3, written.size());
    }

    @Test
    public void answersThatComeAtOnceNeverStallTheQueue() {
        answerAtOnce = true;
        connection.setState(ConnectionState.CONNECTED);
        // Twenty commands, each answered on another thread as soon as it is written.
        for (int i = 0; i < 20; i++) {
            connection.sendCommand(i);
        }
        TestSupport.idle(1500);
        // All 20 writes mean that no answer was lost between a write and the wait for its reply.
        assertEquals(20, written.size());
    }

    @Test
    public void aUnitBondedBeforeIsBondedAnewAndSaved() {
        // The unit is installed with address, type 2 and serial 7654321, then bonded before the
        // app sees it, as if it had been paired earlier.
        unit = AlarmUnitStandIn.install(RuntimeEnvironment.getApplication(), "AA:BB:CC:DD:EE:04", 2, 7654321L);
        // The bond is made before the scan so that linking meets an existing bond.
        unit.bond();
        DeviceAdd2Activity adding = Robolectric.buildActivity(DeviceAdd2Activity.class, TestSupport.launch()).setup().get();
        adding.findViewById(R.id.btn_next).performClick();
        TextView state = adding.findViewById(R.id.tv_state);
        assertTrue(AlarmUnitStandIn.runUntil(() -> state.getText().toString()
                .equals(adding.getString(R.string.activity_device_add_ready_to_link_text)), 10000));
        adding.findViewById(R.id.btn_next).performClick();
        // Linking removes the old bond first; the stack's broadcast of that removal must not abort it.
        assertTrue(state.getText().toString(), AlarmUnitStandIn.runUntil(() -> shadowOf(adding).peekNextStartedActivity() != null, 15000));
        Intent main = shadowOf(adding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // After linking the unit is bonded again, and the main screen has been started.
        assertTrue(unit.isBonded());
    }
}
