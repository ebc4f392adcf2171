/*
 * Injects the one field of a PinCodeActivity: injectMembers casts its argument and calls
 * injectFields, which takes the DeviceManager from the provider.
 */
package telvetor.mobicar2.activities;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.library.images.DeviceManager;

public final class PinCodeMembersInjector implements MembersInjector {
  private Provider<DeviceManager> carRepositoryProvider;

  public PinCodeMembersInjector(Provider<DeviceManager> carRepositoryProvider) {
    this.carRepositoryProvider = carRepositoryProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    injectFields((PinCodeActivity) instance);
  }

  public void injectFields(PinCodeActivity instance) {
    setCarRepository(instance, carRepositoryProvider.get());
  }

  public static void setCarRepository(PinCodeActivity instance, DeviceManager carRepository) {
    // The value goes into the activity's field named dataManager.
    instance.dataManager = carRepository;
  }
}
