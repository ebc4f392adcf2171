/*
 * Wraps AppModule.provideEventRelay as a Dagger factory and keeps no instance of its own; a null
 * result throws NullPointerException with the shown message.
 */
package telvetor.mobicar2.app;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import telvetor.mobicar2.library.i.EventRelay;

/**
 * Builds the EventRelay; each get returns a new instance.
 */
public final class LibraryHelperFactory implements Factory {
  private final AppModule module;

  public LibraryHelperFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    return getEventRelay();
  }

  /**
   * checkNotNull returns its argument unchanged when it is non-null, so callers get the relay
   * exactly as built.
   */
  public EventRelay getEventRelay() {
    return Preconditions.checkNotNull(
        module.provideEventRelay(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EventRelay> create(AppModule module) {
    return new LibraryHelperFactory(module);
  }
}
