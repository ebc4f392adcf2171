/*
 * Implements dagger's MembersInjector for CardVehicleSpeedFragment. Each Provider's get() is
 * called every time injectFields() runs, so every injection receives whatever the providers return
 * then.
 */
package telvetor.mobicar2.fragments;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.imagecache.ImageCache;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.fragment.InjectedFragmentMembersInjector;
import telvetor.mobicar2.library.images.DeviceManager;

/**
 * Fills the injected fields of a CardVehicleSpeedFragment: the data source and vehicle repository
 * through the shared helper, then imageLoader.
 */
public final class CardVehicleSpeedFragment_MembersInjector implements MembersInjector {
  private Provider<DeviceManager> sensorDataProvider;
  private Provider<EventRelay> bluetoothProvider;
  private Provider<ImageCache> imageLoaderProvider;

  public CardVehicleSpeedFragment_MembersInjector(
      Provider<DeviceManager> sensorDataProvider,
      Provider<EventRelay> bluetoothProvider,
      Provider<ImageCache> imageLoaderProvider) {
    this.sensorDataProvider = sensorDataProvider;
    this.bluetoothProvider = bluetoothProvider;
    this.imageLoaderProvider = imageLoaderProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    // The cast is unchecked, so any other fragment type throws ClassCastException here.
    injectFields((CardVehicleSpeedFragment) instance);
  }

  public void injectFields(CardVehicleSpeedFragment instance) {
    // The DeviceManager is passed to injectVehicleRepository and the EventRelay to
    // injectDataSource through the shared helper. Only imageLoader is assigned by this class.
    InjectedFragmentMembersInjector.injectVehicleRepository(instance, sensorDataProvider.get());
    InjectedFragmentMembersInjector.injectDataSource(instance, bluetoothProvider.get());
    injectImageLoader(instance, imageLoaderProvider.get());
  }

  /**
   * Sets the package-visible field directly and needs no providers, so it can be called without an
   * injector instance.
   */
  public static void injectImageLoader(CardVehicleSpeedFragment instance, ImageCache imageLoader) {
    instance.imageLoader = imageLoader;
  }
}
