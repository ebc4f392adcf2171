/*
 * Dagger factory for the module context's default SharedPreferences: get goes through
 * getPreferences, which calls provideSharedPreferences each time and throws NullPointerException
 * with the shown message on null.
 */
package telvetor.mobicar2.app;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SharedPreferencesFactory implements Factory {
  private final AppModule module;

  public SharedPreferencesFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    return getPreferences();
  }

  public SharedPreferences getPreferences() {
    return Preconditions.checkNotNull(
        module.provideSharedPreferences(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * The raw Factory is returned as Factory<SharedPreferences> through an unchecked conversion.
   */
  public static Factory<SharedPreferences> create(AppModule module) {
    return new SharedPreferencesFactory(module);
  }
}
