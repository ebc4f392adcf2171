/*
 * Stateless static helpers. They parse length/type records and little-endian integers from byte
 * arrays, and turn bitmap or vector drawable resources into bitmaps. They also unpair a bonded
 * Bluetooth device by MAC, check both location permissions, buffer an HTTP body into memory,
 * hex-encode an MD5 digest, and show centred long toasts.
 */
package telvetor.mobicar2.library.j;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Set;

import okhttp3.ResponseBody;

public class DeviceUtils {
	// Walks length/type records and returns the payload of the first record of type 0xFF
	public static byte[] extractRecord(final byte[] data) {
		for (int pos = 0; ; ) {
			if (pos >= data.length) {
				return null;
			}

			// The length byte counts the type byte plus the payload, so a non-matching record is
			// skipped by size-1. Example: {3,1,0xAA,0xBB,2,0xFF,0x7F} skips to pos 4, then returns
			// {0x7F}. A zero length, a zero type or running off the end yields null.
			final int size = data[pos++] & 0xFF;
			if (size == 0 || pos >= data.length) {
				return null;
			}
			final int type = data[pos++] & 0xFF;
			if (type == 0) {
				return null;
			}
			if (type == 0xFF) {
				return Arrays.copyOfRange(data, pos, pos + size - 1);
			}
			pos += size - 1;
		}
	}

	public static int readIntLE(final byte[] data) {
		// Needs at least four bytes, with the lowest first; {0x01,0x02,0,0} gives 513, and a set
		// top bit in data[3] makes the result negative.
		return (data[0] & 0xFF) << 0 |
			(data[1] & 0xFF) << 8 |
			(data[2] & 0xFF) << 16 |
			(data[3] & 0xFF) << 24;
	}

	public static Bitmap drawableToBitmap(final Context context, final int resId) {
		final Drawable drawable = ContextCompat.getDrawable(context, resId);
		if (drawable instanceof BitmapDrawable) {
			final BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
			return bitmapDrawable.getBitmap();
		} else if (drawable instanceof VectorDrawable) {
			return vectorToBitmap((VectorDrawable)drawable);
		} else {
			throw new IllegalArgumentException("unsupported drawable type");
		}
	}

	@TargetApi(21)
	private static Bitmap vectorToBitmap(final VectorDrawable vectorDrawable) {
		final Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		// Without bounds the drawable has an empty area and draws nothing, so it is stretched to
		// the full intrinsic-size canvas.
		vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		vectorDrawable.draw(canvas);
		return bitmap;
	}

	public static boolean removeBond(final String targetMac) {
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}

		final Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() <= 0) {
			return false;
		}

		for (final BluetoothDevice bluetoothDevice : pairedDevices) {
			if (bluetoothDevice.getAddress().equals(targetMac)) {
				try {
					// removeBond is not public BluetoothDevice API, so it is found and invoked by
					// reflection. Only an exact, case-sensitive address match is acted on, and any
					// reflection failure is logged and reported as false.
					final Method m = bluetoothDevice.getClass().getMethod("removeBond", (Class[])null);
					m.invoke(bluetoothDevice, (Object[])null);
				} catch (Exception e) {
					Log.e("fail", String.valueOf(e.getMessage()));
					return false;
				}

				return true;
			}
		}

		return false;
	}

	public static boolean hasLocationPermission(final Context context) {
		// Both coarse and fine location must be granted for true.
		return ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
			PackageManager.PERMISSION_GRANTED &&
			ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED;
	}

	public static byte[] readBytes(final ResponseBody body) {
		final int buf_size = 4096;
		final byte[] buffer = new byte[buf_size];

		final ByteArrayOutputStream ret = new ByteArrayOutputStream(buf_size);
		InputStream is = null;
		try {
			is = body.byteStream();
			int bytesRead;
			// Copies the stream in 4096-byte chunks until read returns -1.
			while ((bytesRead = is.read(buffer)) != -1) {
				ret.write(buffer, 0, bytesRead);
			}
			return ret.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// A return inside finally replaces the try block's result, so a failed close
					// yields null even after a complete read.
					return null;
				}
			}
		}
	}

	public static String md5(final String s) {
		try {
			// Create MD5 Hash
			final MessageDigest digest = MessageDigest.getInstance("md5");
			// Hashes the string's bytes in the platform default charset. Each digest byte becomes
			// two hex digits, giving 32 lowercase characters. Any exception returns an empty
			// string.
			digest.update(s.getBytes());
			final byte messageDigest[] = digest.digest();

			// Create Hex String
			final StringBuilder hexString = new StringBuilder();
			for (final byte aMessageDigest : messageDigest) {
				hexString.append(String.format("%02X", aMessageDigest));
			}
			return hexString.toString().toLowerCase();

		} catch (final Exception e) {
			return "";
		}
	}

	public static void showToastRes(final Context context, final int message) {
		showToast(context, context.getString(message));
	}

	public static void showToast(final Context context, final String message) {
		final Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static long toUnsignedLong(final int x) {
		// Masks to the low 32 bits, so -1 becomes 4294967295.
		return x & 0xffffffffL;
	}
}
