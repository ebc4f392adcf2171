/*
 * Keeps one vehicle's record (id, key, name, number, odometer) together with its BleConnection,
 * and stores that vehicle's picture as two files in the app-private "images" directory. saveImage
 * writes a JPEG of the full bitmap and, only if that write succeeds, a small square PNG thumbnail;
 * a null bitmap deletes both files. loadImage decodes the JPEG, while loadDrawable turns the
 * thumbnail into a circular drawable and falls back to a resource image when no thumbnail can be
 * read. Both file names are built from the current id, so a picture is tied to the id in effect
 * when it was saved.
 */
package telvetor.mobicar2.library.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import telvetor.mobicar2.library.ble.BleConnection;
import telvetor.mobicar2.library.j.DeviceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class DeviceImageCache {

    /**
     * Also forms the image file names, so changing it through setId makes earlier saved pictures
     * unreachable under the new id.
     */
    private int id;
    /**
     * Final, unlike id; DeviceManager.findDeviceByKey looks vehicles up by this value.
     */
    private final long key;
    private String name;
    private String number;

    private int odometer;

    /**
     * Retained while this object holds it; setDevice releases the old connection before retaining
     * the new one.
     */
    private BleConnection device;

    public DeviceImageCache(int id, long key, String name, String number, int odometer, BleConnection device) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.number = number;
        this.odometer = odometer;
        this.device = device;
        // A null connection is allowed and is simply not retained.
        if (this.device != null) this.device.retain();
    }

    public BleConnection getDevice() {
        return device;
    }

    /**
     * Returns the same field as getDevice.
     */
    public BleConnection getConnection() {
        return device;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the same field as getId.
     */
    public int getCarId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getOdometer() { return odometer; }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getKey() {
        return key;
    }

    public Bitmap loadImage(Context context) {
        // For id 7 this reads "image7.jpeg"; the result is null when the file is missing or cannot
        // be decoded.
        return decodeImage(context, String.format(Locale.getDefault(), "%s%d.jpeg", "image", id));
    }

    private RoundedBitmapDrawable loadThumbnail(Context context) {
        // For id 7 this reads "nail7.png", the file saveImage writes next to the JPEG.
        Bitmap bitmap = decodeImage(context, String.format(Locale.getDefault(), "%s%d.png", "nail", id));

        RoundedBitmapDrawable thumbnail = null;
        if (bitmap != null) {
            thumbnail = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            thumbnail.setCircular(true);
            thumbnail.setAntiAlias(true);
        }
        return thumbnail;
    }

    /**
     * Returns the stored thumbnail if there is one, otherwise the resource defaultImageId made
     * circular; it is null only when both give no bitmap.
     */
    public RoundedBitmapDrawable loadDrawable(Context context, int defaultImageId) {
        RoundedBitmapDrawable thumbnail = loadThumbnail(context);
        if (thumbnail == null) {
            Bitmap bitmap = DeviceUtils.drawableToBitmap(context, defaultImageId);
            if (bitmap != null) {
                thumbnail = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                thumbnail.setCircular(true);
                thumbnail.setAntiAlias(true);
            }
        }
        return thumbnail;
    }

    public void saveImage(Context context, Bitmap bitmap) {
        final File imageFile = imageFile(context, String.format(Locale.getDefault(), "%s%d.jpeg", "image", id));
        final File nailFile = imageFile(context, String.format(Locale.getDefault(), "%s%d.png", "nail", id));
        // A null bitmap clears the stored picture rather than saving anything.
        if (bitmap == null) {
            imageFile.delete();
            nailFile.delete();
        } else {
            // The thumbnail is only made from a successful JPEG write, so a failed save never
            // leaves a new thumbnail next to an old full image.
            if (writeBitmap(imageFile, Bitmap.CompressFormat.JPEG, bitmap)) {
                final float scale = context.getResources().getDisplayMetrics().density;
                // 24 density-independent pixels converted to pixels: at density 2.0 this gives 48,
                // so the thumbnail is 48x48.
                final int scaledSize = (int)(24 * scale);
                Bitmap nail = ThumbnailUtils.extractThumbnail(bitmap, scaledSize, scaledSize);
                // PNG is lossless, so the quality of 50 used in writeBitmap has no effect here;
                // the result is ignored.
                writeBitmap(nailFile, Bitmap.CompressFormat.PNG, nail);
            }
        }
    }

    /**
     * Returns true only if compress reports success; any exception is printed and yields false,
     * and the stream is closed either way.
     */
    private boolean writeBitmap(File path, Bitmap.CompressFormat kind, Bitmap bitmap) {
        FileOutputStream fos = null;
        boolean result = false;
        try {
            fos = new FileOutputStream(path);
            result = bitmap.compress(kind, 50, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private Bitmap decodeImage(Context context, String imageName) {
        final File imageFile = imageFile(context, imageName);
        // BitmapFactory.decodeFile returns null for unreadable data, so callers get null both for
        // a missing file and for a bad one.
        return  imageFile.exists() ? BitmapFactory.decodeFile(imageFile.getAbsolutePath()) : null;
    }

    private File imageFile(Context context, String imageName) {
        // getDir creates the directory if it does not yet exist.
        final File dir = context.getDir("images", Context.MODE_PRIVATE);
        return new File(dir, imageName);
    }

    /**
     * Returns this so calls can be chained; passing null just drops the current connection after
     * releasing it.
     */
    public DeviceImageCache setDevice(BleConnection device) {
        if (this.device != null) this.device.release();
        this.device = device;
        if (this.device != null) this.device.retain();
        return this;
    }
}
