/*
 * Dagger module that provides ImageCache as a singleton, built from the component's injected
 * Context.
 */
package telvetor.mobicar2.imagecache;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class ImageCacheModule {

  @Provides
  @Singleton
  ImageCache provideImageCache(Context appContext) {
    return new ImageCache(appContext);
  }
}
