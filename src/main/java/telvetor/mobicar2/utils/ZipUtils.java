/*
 * Writes the given files into one zip archive, each as a top-level entry named after its file
 * name, copying through an 80000-byte buffer.
 */
package telvetor.mobicar2.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@SuppressLint("LogNotTimber")
public class ZipUtils {


    public static void zipFiles(File[] files, File zipFile) {

        final int BUFFER = 80000;


        try {

            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];

            for (File file : files) {
                Log.v("Compress", "Adding: " + file);
                FileInputStream fi = new FileInputStream(file);
                origin = new BufferedInputStream(fi, BUFFER);

                String filePath = file.getAbsolutePath();

                // Only the part after the last slash is kept, so two inputs with the same name
                // collide and putNextEntry throws ZipException for the second.
                ZipEntry entry = new ZipEntry(filePath.substring(filePath
                        .lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            // Closing writes the archive's directory; an exception before this point is only
            // printed, and the method returns normally either way.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
