/*
 * Keeps decoded resource bitmaps in an in-memory LRU cache keyed by the resource id as a string,
 * and fills ImageViews from it. A hit is set on the view at once; on a miss an AsyncTask decodes
 * the resource off the UI thread, stores it and sets it in onPostExecute.
 */
package telvetor.mobicar2.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import javax.inject.Inject;

public class ImageCache {
  private final Context appContext;
  private final LruCache<String, Bitmap> memoryCache;

  @Inject
  public ImageCache(Context appContext) {
    this.appContext = appContext.getApplicationContext();
    // Sizes are in KB: a 256 MB heap gives 262144 KB, so the cache holds 32768 KB, an eighth of
    // the heap.
    int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
    int cacheSize = maxMemory / 8;
    this.memoryCache = new LruCache<String, Bitmap>(cacheSize) {
      @Override
      protected int sizeOf(String key, Bitmap bitmap) {
        return bitmapSize(key, bitmap);
      }

      protected int bitmapSize(String key, Bitmap bitmap) {
        // A 1000 by 1000 ARGB_8888 bitmap is 4000000 bytes, counted as 3906; a bitmap under 1 KB
        // counts as 0.
        return bitmap.getByteCount() / 1024;
      }
    };
  }

  public void putBitmap(String key, Bitmap bitmap) {
    // The first bitmap stored under a key wins; later puts with that key are dropped. A null
    // bitmap, from a resource that does not decode, is not stored.
    if (bitmap != null && getBitmap(key) == null) {
      memoryCache.put(key, bitmap);
    }
  }

  public Bitmap getBitmap(String key) {
    return memoryCache.get(key);
  }

  public void loadImage(int resourceId, ImageView imageView) {
    Bitmap bitmap = getBitmap(String.valueOf(resourceId));
    if (bitmap != null) {
      imageView.setImageBitmap(bitmap);
    } else {
      // Two misses for one id each start a task; both decode, and the first stored bitmap is kept.
      new LoadBitmapTask(imageView).execute(resourceId);
    }
  }

  private class LoadBitmapTask extends AsyncTask<Integer, Void, Bitmap> {
    private final ImageView imageView;

    @Override
    protected Bitmap doInBackground(Integer... params) {
      return decodeBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      displayBitmap(result);
    }

    LoadBitmapTask(ImageView imageView) {
      this.imageView = imageView;
    }

    protected Bitmap decodeBitmap(Integer... params) {
      final Bitmap bitmap = BitmapFactory.decodeResource(
          appContext.getResources(), params[0]);
      putBitmap(String.valueOf(params[0]), bitmap);
      return bitmap;
    }

    protected void displayBitmap(Bitmap result) {
      // Runs on the UI thread; a resource that does not decode leaves the view with a null bitmap.
      imageView.setImageBitmap(result);
    }
  }
}
