/*
 * Dagger factory for the database version; provideDatabaseVersion returns an int that is boxed and
 * cannot be null, so there is no null check, and get returns Integer 3.
 */
package telvetor.mobicar2.app;

import dagger.internal.Factory;

public final class IntFactory implements Factory {
  private final AppModule module;

  public IntFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    return getDatabaseVersion();
  }

  public Integer getDatabaseVersion() {
    return module.provideDatabaseVersion();
  }

  public static Factory<Integer> create(AppModule module) {
    return new IntFactory(module);
  }
}
