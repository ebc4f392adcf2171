/*
 * Checks the app's file log and its sharing. A line is logged through Timber with a tag, and the
 * test polls until that line appears in today's file under files/log. The main screen's share-logs
 * menu item is then chosen, and the test follows the chooser to the ACTION_SEND intent and its
 * stream URI. It queries the log provider for the zip's name and size, opens the zip from the
 * cache directory, and finds the day file's entry with the logged line. read copies any stream
 * into a UTF-8 string.
 */
package telvetor.mobicar2.logs;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import telvetor.mobicar2.R;
import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.activities.MainActivity;
import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log lines reach the day file under files/log, and the main screen's menu shares the folder zipped. */
@RunWith(RobolectricTestRunner.class)
public class LogShareTest {
    @Test
    public void logLinesReachTheDayFileAndTheMenuSharesThemZipped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Timber.tag("LogShareTest").i("a line for the log");
        File day = new File(app.getFilesDir(), "log/"
                + new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()) + ".txt");
        // The line can reach the file later than the Timber call, so the test polls up to 40
        // times, idling 50 ms each time, until the file exists and holds the line.
        for (int i = 0; i < 40 && !(day.exists() && read(new FileInputStream(day)).contains("a line for the log")); i++) {
            TestSupport.idle(50);
        }
        // The tag and a colon come before the message in the written line.
        assertTrue(read(new FileInputStream(day)).contains("LogShareTest: a line for the log"));

        MainActivity main = TestSupport.startWithDemoCar();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_logs));
        Intent chooser;
        do {
            chooser = shadowOf(main).getNextStartedActivity();
        } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, and the zip's URI is that
        // intent's EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("telvetor.mobicar2.logprovider", zip.getAuthority());
        File shared;
        // The provider serves the zip by name and size (its file is read directly: opening the stream through the
        // resolver needs java.io opened to Robolectric).
        try (Cursor served = app.getContentResolver().query(zip, null, null, null, null)) {
            served.moveToFirst();
            shared = new File(app.getCacheDir(), served.getString(served.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The display name is the zip's file name in the cache directory, and the size the
            // provider reports must match that file's length.
            assertEquals(shared.length(), served.getLong(served.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (ZipInputStream entries = new ZipInputStream(new FileInputStream(shared))) {
            ZipEntry entry;
            boolean found = false;
            while ((entry = entries.getNextEntry()) != null) {
                if (entry.getName().equals(day.getName())) {
                    // On a ZipInputStream, read stops at the end of the current entry, so only the
                    // day file's text is searched.
                    found = read(entries).contains("LogShareTest: a line for the log");
                }
            }
            assertTrue(found);
        }
    }

    /**
     * Reads until read returns no more bytes, then decodes everything as UTF-8. The stream is left
     * open for the caller.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
