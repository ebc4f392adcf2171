package telvetor.mobicar2.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user take a picture with the camera or pick one from the gallery, and reads the result.
 * The camera writes its picture to cache/images/camera_image.jpg, shared through the app's
 * ImageProvider under the authority "&lt;package&gt;.imageprovider".
 */
public final class ImagePicker {

    private static final String TAG = "ImagePicker";
    private static final String CAMERA_FILE = "camera_image.jpg";
    /** Pictures are scaled down until their longer side is at most this many pixels. */
    private static final int MAX_SIDE = 1024;

    private ImagePicker() {
    }

    /**
     * A chooser with the gallery and, where a camera app exists, the camera.
     */
    public static Intent createPickIntent(Context context) {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);

        List<Intent> cameraIntents = new ArrayList<>();
        File cameraFile = cameraFile(context);
        cameraFile.delete();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            Uri output = FileProvider.getUriForFile(context, context.getPackageName() + ".imageprovider", cameraFile);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (IllegalArgumentException e) {
            // Without the provider the camera still hands back its small preview picture.
            Log.w(TAG, "No image provider", e);
        }
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(captureIntent, 0)) {
            Intent intent = new Intent(captureIntent);
            intent.setPackage(info.activityInfo.packageName);
            cameraIntents.add(intent);
        }

        Intent chooser = Intent.createChooser(pickIntent, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
        return chooser;
    }

    /**
     * The picture the user took or picked, or null when the pick was cancelled or failed.
     */
    public static Bitmap getPickedImage(FragmentActivity activity, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        Uri uri = data != null ? data.getData() : null;
        if (uri == null) {
            // The camera: its full picture in the shared file, else the preview in the extras.
            File cameraFile = cameraFile(activity);
            if (cameraFile.length() > 0) {
                return decode(activity, Uri.fromFile(cameraFile));
            }
            if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                return (Bitmap) data.getExtras().get("data");
            }
            return null;
        }
        return decode(activity, uri);
    }

    private static File cameraFile(Context context) {
        File dir = new File(context.getCacheDir(), "images");
        dir.mkdirs();
        return new File(dir, CAMERA_FILE);
    }

    private static Bitmap decode(Context context, Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Cannot read " + uri, e);
            return null;
        }
    }
}
