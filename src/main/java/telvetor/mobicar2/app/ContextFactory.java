/*
 * Dagger factory for the Context binding: get delegates to AppModule.provideContext and throws
 * NullPointerException with the shown message on null; create returns the raw-typed instance as
 * Factory<Context>.
 */
package telvetor.mobicar2.app;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextFactory implements Factory {
  private final AppModule module;

  public ContextFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    return getContext();
  }

  public Context getContext() {
    return Preconditions.checkNotNull(
        module.provideContext(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(AppModule module) {
    return new ContextFactory(module);
  }
}
