/*
 * Dagger members injector for InitService. It writes the package-private dictionaryInitializer
 * field directly, which is why it shares the service's package. injectMembers goes through
 * injectFields to the static setter, which stores whatever the provider returns.
 */
package telvetor.mobicar2.services;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.database.VehicleDatabase;

public final class InitServiceMembersInjector implements MembersInjector<InitService> {
  private Provider<VehicleDatabase> dictionaryInitializerProvider;

  public InitServiceMembersInjector(Provider<VehicleDatabase> dictionaryInitializerProvider) {
    this.dictionaryInitializerProvider = dictionaryInitializerProvider;
  }

  @Override
  public void injectMembers(InitService instance) {
    injectFields(instance);
  }



  public void injectFields(InitService instance) {
    // The provider is queried anew on every injection, so its own scoping decides whether
    // instances are shared.
    setDictionaryInitializer(instance, dictionaryInitializerProvider.get());
  }

  public static void setDictionaryInitializer(
      InitService initService, VehicleDatabase dictionaryInitializer) {
    initService.dictionaryInitializer = dictionaryInitializer;
  }
}
