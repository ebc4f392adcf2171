package telvetor.mobicar2.app;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import telvetor.mobicar2.library.events.EventRelay;

/**
 * Despite its name, this builds EventRelay, and each get returns a new instance.
 */
public final class LibraryHelperFactory implements Factory {
  private final AppModule module;

  public LibraryHelperFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    return getLibraryHelper();
  }

  public EventRelay getLibraryHelper() {
    // Throws NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(
        module.provideLibraryHelper(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EventRelay> create(AppModule module) {
    return new LibraryHelperFactory(module);
  }
}
