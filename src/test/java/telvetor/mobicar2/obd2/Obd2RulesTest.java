/*
 * Checks the rules the OBD2 scan uses, apart from the scan screen. One test parses a raw error
 * reply into codes. The other runs InitService twice to fill the code dictionary, then checks that
 * the second run adds no rows. That test also looks up a make by VIN and describes generic and
 * make-specific codes. initIntent is shared with Obd2ScanTest, and count and error are small
 * helpers.
 */
package telvetor.mobicar2.obd2;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.models.Obd2ErrorItem;
import telvetor.mobicar2.library.models.ble.OBD2ByteErrors;
import telvetor.mobicar2.library.models.ble.Obd2Error;
import telvetor.mobicar2.services.InitService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The rules the OBD2 scan rests on: the unit's error bytes, the dictionary and the VIN's make. */
@RunWith(RobolectricTestRunner.class)
public class Obd2RulesTest {
    @Test
    public void errorBytesGiveTheCodeOfEachLetterGroup() throws Exception {
        OBD2ByteErrors reply = OBD2ByteErrors.getOBD2ByteErrors(new byte[]{
                7, 0, 0x01, 0x33, 0x51, 0x23, (byte) 0x92, 0x34, (byte) 0xC1, (byte) 0x93});
        // The reply holds four codes, and they come back in the order the test asserts.
        Obd2Error[] errors = reply.parseODBErrors();
        List<String> codes = new ArrayList<>();
        for (Obd2Error error : errors) {
            codes.add(error.getErrorCode());
        }
        assertEquals(Arrays.asList("P0133", "C1123", "B1234", "U0193"), codes);
        // the second character splits generic (0) and maker's (1) codes
        assertEquals('0', errors[0].getN());
        assertEquals('1', errors[1].getN());
    }

    @Test
    public void dictionaryIsFilledOnceAndDescribesGenericCodesAndTheMakesOwn() {
        Application app = RuntimeEnvironment.getApplication();
        // Setting up MainActivity starts InitService, and initIntent then picks that start request
        // up.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent init = initIntent(app);
        // handleIntent runs the service's work on the test thread, so the dictionary is filled
        // once this call returns.
        InitService service = Robolectric.buildIntentService(InitService.class, init).create().handleIntent().get();
        VehicleDatabase dictionary = ReflectionHelpers.getField(service, "dictionaryInitializer");
        long codes = count(dictionary);
        Robolectric.buildIntentService(InitService.class, init).create().handleIntent();
        // A second run with the same intent leaves the row count of obd2_codes unchanged.
        assertEquals(codes, count(dictionary));

        assertEquals("ford", dictionary.getManufacturer("1FTFW1ET5DFC10312").getManufacture());
        // A VIN whose make isn't in the table gives null rather than an entry.
        assertNull(dictionary.getManufacturer("ZZZ00000000000000"));

        // The generic codes are looked up under "common" and P1100 under the make "Ford", whose
        // description names that make.
        List<Obd2ErrorItem> items = dictionary.loadErrorItems(new ArrayList<>(), "common",
                Arrays.asList(error("P0133"), error("P0300")), "Ford", Arrays.asList(error("P1100")));
        List<String> described = new ArrayList<>();
        for (Obd2ErrorItem item : items) {
            described.add(item.getCode() + " " + item.getDescription());
        }
        // Sorting makes the check independent of the order loadErrorItems returns.
        described.sort(null);
        assertEquals(Arrays.asList("P0133 Oxygen sensor slow response (bank 1 sensor 1)",
                "P0300 Random or multiple cylinder misfire detected",
                "P1100 Ford specific code: fuel and air metering fault"), described);
    }

    /**
     * Drains every service start Robolectric recorded and keeps the last one aimed at InitService.
     * It returns null when there is none, and drained starts are gone for later callers.
     */
    static Intent initIntent(Application app) {
        Intent init = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (new ComponentName(app, InitService.class).equals(started.getComponent())) {
                init = started;
            }
        }
        return init;
    }

    private static long count(VehicleDatabase dictionary) {
        // The row count of the obd2_codes table.
        return android.database.DatabaseUtils.queryNumEntries(dictionary.getReadableDatabase(), "obd2_codes");
    }

    private static Obd2Error error(String code) {
        // Builds the error from the code's five characters, in order.
        return new Obd2Error(code.charAt(0), code.charAt(1), code.charAt(2), code.charAt(3), code.charAt(4));
    }
}
