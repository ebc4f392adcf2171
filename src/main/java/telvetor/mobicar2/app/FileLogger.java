/*
 * A Timber tree that appends each log message to a text file for the current day under the app's
 * files directory in "log", and keeps that folder bounded. Every log() call starts two independent
 * Rx chains on new threads. One creates the folder and trims it to at most 7 files and 20 MB. The
 * other appends the line and echoes it to logcat. No order is enforced between the two chains, so
 * a trim may run before or after the write it accompanies.
 */
package telvetor.mobicar2.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rx.Observable;
import rx.schedulers.Schedulers;
import timber.log.Timber;

@SuppressLint("LogNotTimber")
public class FileLogger extends Timber.Tree {

    private Context context;

    public FileLogger(Context context) {
        this.context = context;
    }

    @Override
    protected void log(final int priority, final String tag, final String message, final Throwable t) {
        // Housekeeping runs on each log call; the file count is trimmed before the total size.
        Observable.just(new File(context.getFilesDir(), "log"))
                .observeOn(Schedulers.newThread())
                .subscribe(folder -> {
                    folder.mkdirs();
                    trimFileCount(folder);
                    trimFileSize(folder);
                });

        // zip simply bundles the folder, tag and message into one callback. subscribeOn moves the
        // whole write off the calling thread.
        Observable.zip(Observable.just(new File(context.getFilesDir(), "log")),
                Observable.just(tag), Observable.just(message), (directory, lineTag, lineMessage) -> {
                    directory.mkdirs();
                    // The pattern dd-MM-yyyy names one file per local day, so every message from
                    // the same day goes to the same file.
                    String dateNow = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
                    // hh is the 12-hour clock, and aaa adds the AM/PM marker that tells the halves
                    // apart.
                    String timeNow = new SimpleDateFormat("hh:mm:ss:SSS aaa", Locale.getDefault()).format(new Date());
                    String fileName = dateNow + ".txt";
                    File logFile = new File(context.getFilesDir() + "/log", fileName);
                    try {
                        String toWrite = timeNow + " " + lineTag + ": " + lineMessage + "\n";
                        // Opens in append mode; the finally block closes the stream even if
                        // write() throws.
                        OutputStream fileWriter = new FileOutputStream(logFile, true);
                        try {
                            fileWriter.write(toWrite.getBytes());
                        } finally {
                            fileWriter.close();
                        }
                        // Logcat gets the line only after a successful write; failures are
                        // reported through Log.e instead.
                        Log.i("FileLogger", toWrite);
                    } catch (Exception ex) {
                        Log.e("FileLogger", "Error while logging into file : " +
                                ex);
                    }
                    return logFile;
                })
                .subscribeOn(Schedulers.newThread())
                .subscribe();
    }


    // keeps at most 7 log files, deleting the oldest first
    private void trimFileCount(File logFolder) {
        File[] files = logFolder.listFiles();
        if (files != null && files.length > 7) {
            File oldestFile = findOldestFile(files);
            if (oldestFile != null) {
                oldestFile.delete();
                trimFileCount(logFolder);
            }
        }
    }

    private void trimFileSize(File logFolder) {
        // 20 MB; above this the oldest files are deleted
        long maxSize = 1024 * 1024 * 20L;
        long folderSize = 0L;
        File[] files = logFolder.listFiles();
        // A single file is never deleted here, even if it alone exceeds the limit. 20 * 1024 *
        // 1024 = 20,971,520 bytes.
        if (files != null && files.length > 1) {
            for (File file : files) {
                folderSize += file.length();
            }
            if (folderSize > maxSize) {
                File file = findOldestFile(files);
                if (file != null) {
                    file.delete();
                    // Re-lists after each deletion until the total is at or below the limit or one
                    // file remains.
                    trimFileSize(logFolder);
                }
            }
        }
    }

    /**
     * Returns the file with the smallest lastModified; on ties the earlier array entry wins, and
     * it returns null only for an empty array.
     */
    private File findOldestFile(File[] files) {
        File oldestFile = null;
        for (File file : files) {
            if (oldestFile == null) {
                oldestFile = file;
            } else if (oldestFile.lastModified() > file.lastModified()) {
                oldestFile = file;
            }
        }
        return oldestFile;
    }

}
