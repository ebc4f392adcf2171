package telvetor.mobicar2.update;

import android.app.Application;
import android.util.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.ble2.BleDeviceConnection;
import telvetor.mobicar2.ble2.ClientUuids;
import telvetor.mobicar2.library.ble.BleConnection2.ConnectionState;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.library.models.UpdateProgress.UpdateState;
import telvetor.mobicar2.library.models.UpdateProgress;
import telvetor.mobicar2.library.views.BtStateView;
import telvetor.mobicar2.standin.AlarmUnitStandIn;
import telvetor.mobicar2.standin.FirmwareImage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Firmware update through the app's BLE client connection to the unit's stand-in: a stopped transfer and a
 * resumed one. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareResumeTest {
    private AlarmUnitStandIn unit;
    private BleDeviceConnection link;
    /**
     * Copy-on-write, so subscribers on other threads can add while count iterates.
     */
    private final List<UpdateState> states = new CopyOnWriteArrayList<>();
    /**
     * After flashing, the unit's core build must become 800, the second argument here.
     */
    private final byte[] image = FirmwareImage.sample(3, 800, "Resumable", 4000);

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        unit = AlarmUnitStandIn.install(app, "AA:BB:CC:DD:EE:13", 2, 1313L);
        unit.bond();
        // The app's DeviceManager, taken from a private field of a BtStateView, so the test can
        // save a car whose connection it holds itself.
        DeviceManager cars = ReflectionHelpers.getField(new BtStateView(app), "vehicleRepository");
        link = new BleDeviceConnection(app, 3, unit.address());
        link.pause();
        cars.setDefaultDeviceId(cars.saveDevice(new DeviceImageCache(0, 1313L, "Stand-in", null, 0, link)).getId());
        Robolectric.buildActivity(MainActivity.class, TestSupport.launch()).setup();
        assertTrue("connected", AlarmUnitStandIn.runUntil(() -> link.getState() == ConnectionState.CONNECTED, 15000));
        link.observeEvents(UpdateProgress.class).subscribe(p -> states.add(p.getState()));
        // Each unit reply now waits 50 ms, which keeps the transfer slow enough to interrupt
        // between blocks.
        unit.setReplyDelay(50);
    }

    @Test
    public void aTransferStoppedMidwayIsCancelledAndLeavesTheUnitAWholePrefix() {
        // The update screen's stop, as the third block's answer comes in: the fourth block is on its way.
        link.observeEvents(UpdateProgress.class).filter(p -> count(UpdateState.UPDATE_STATE_PERFORMED) == 3)
                .first().subscribe(p -> link.resetTransferProgress());
        link.startUpdate(image, 0);
        assertTrue("ended", AlarmUnitStandIn.runUntil(() -> count(UpdateState.UPDATE_STATE_CANCELLED)
                + count(UpdateState.UPDATE_STATE_ERROR) > 0, 10000));
        // Lets late replies land, so that the state checked next is really the last one.
        TestSupport.idle(500);
        assertEquals(UpdateState.UPDATE_STATE_CANCELLED, states.get(states.size() - 1));
        byte[] received = received();
        // Some data arrived but not all of the image past its first 128 bytes, and what arrived is
        // an unbroken prefix of it.
        assertTrue(received.length > 0 && received.length < image.length - 128);
        assertArrayEquals(Arrays.copyOfRange(image, 128, 128 + received.length), received);
        assertFalse(link.hasPendingBytes());
    }

    @Test
    public void aTransferCutByADroppedLinkResumesFromTheUnitsBytesAndFlashes() {
        // The link goes down as the third block's answer comes in (the fourth is queued); auto-connect restores it.
        link.observeEvents(UpdateProgress.class).filter(p -> count(UpdateState.UPDATE_STATE_PERFORMED) == 3)
                .first().subscribe(p -> link.disconnect());
        link.startUpdate(image, 0);
        // Any of the three end states stops the wait, so a failed resume shows in the state list
        // printed by the next assertion instead of as a timeout.
        assertTrue("ended", AlarmUnitStandIn.runUntil(() -> count(UpdateState.UPDATE_STATE_END)
                + count(UpdateState.UPDATE_STATE_ERROR) + count(UpdateState.UPDATE_STATE_CANCELLED) > 0, 20000));
        assertEquals(states.toString(), UpdateState.UPDATE_STATE_END, states.get(states.size() - 1));
        assertTrue(states.contains(UpdateState.UPDATE_STATE_IDLE));
        assertEquals(1, count(UpdateState.UPDATE_STATE_START)); // resumed, not sent again from the start
        assertArrayEquals(Arrays.copyOfRange(image, 128, image.length), received());
        assertTrue(link.isFirmwareTransferred());
        link.startFlash();
        // The unit flashes only a complete image whose CRC matches the header, with the engine off
        // and the car not armed; this unit was never armed.
        assertTrue("flashed", AlarmUnitStandIn.runUntil(() -> unit.coreBuild() == 800, 5000));
        assertFalse(link.hasPendingBytes());
    }

    @Test
    public void aChunkWriteReturnsTheOutcomeOfItsOwnWrite() {
        Pair<UUID, byte[]> chunk = new Pair<>(ClientUuids.COMMAND_UUID, new byte[]{0, 2, 0, (byte) 178, 0});
        AtomicReference<Boolean> written = new AtomicReference<>();
        // On a thread of its own, as the connection's queue reader writes
        new Thread(() -> written.set(ReflectionHelpers.callInstanceMethod(link, "writeChunk",
                ReflectionHelpers.ClassParameter.from(Pair.class, chunk)))).start();
        assertTrue("returned", AlarmUnitStandIn.runUntil(() -> written.get() != null, 5000));
        assertTrue("written", written.get());
    }

    private int count(UpdateState state) {
        int n = 0;
        for (UpdateState s : states) n += s == state ? 1 : 0;
        return n;
    }

    private byte[] received() {
        java.io.ByteArrayOutputStream data = ReflectionHelpers.getField(unit, "firmwareData");
        // Locks the same stream the unit locks while appending, so the copy never sees a
        // half-written block.
        synchronized (data) {
            return data.toByteArray();
        }
    }

    @After
    public void tearDown() {
        unit.uninstall();
    }
}
