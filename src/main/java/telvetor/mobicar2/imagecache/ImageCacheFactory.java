/*
 * Dagger factory for ImageCache. Each get call asks the module for a cache, passing the Context
 * from the provider, and throws a NullPointerException if the module returns null. create wraps a
 * module and provider in a new factory.
 */
package telvetor.mobicar2.imagecache;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ImageCacheFactory implements Factory<ImageCache> {
  private final ImageCacheModule module;

  private final Provider<Context> contextProvider;

  public ImageCacheFactory(ImageCacheModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public ImageCache get() {
    return provideImageCache();
  }

  public ImageCache provideImageCache() {
    return Preconditions.checkNotNull(
        module.provideImageCache(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ImageCache> create(ImageCacheModule module, Provider<Context> contextProvider) {
    return new ImageCacheFactory(module, contextProvider);
  }
}
