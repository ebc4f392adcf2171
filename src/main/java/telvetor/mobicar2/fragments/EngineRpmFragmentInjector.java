package telvetor.mobicar2.fragments;

import dagger.MembersInjector;

import javax.inject.Provider;

import telvetor.mobicar2.imagecache.ImageCache;
import telvetor.mobicar2.library.fragment.InjectedFragmentMembersInjector;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.library.i.EventRelay;

/**
 * Fills EngineRpmFragment's members: the vehicle repository from DeviceManager, the data source
 * from EventRelay and the ImageCache imageLoader. Each is taken from its provider on every call.
 */
public final class EngineRpmFragmentInjector implements MembersInjector {
  private Provider<DeviceManager> deviceManagerProvider;
  private Provider<ImageCache> imageCacheProvider;
  private Provider<EventRelay> eventRelayProvider;

  public EngineRpmFragmentInjector(
      Provider<DeviceManager> deviceManagerProvider,
      Provider<ImageCache> imageCacheProvider,
      Provider<EventRelay> eventRelayProvider) {
    this.deviceManagerProvider = deviceManagerProvider;
    this.imageCacheProvider = imageCacheProvider;
    this.eventRelayProvider = eventRelayProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    // Any other instance type throws ClassCastException here.
    injectFields((EngineRpmFragment) instance);
  }


  public void injectFields(EngineRpmFragment instance) {
    InjectedFragmentMembersInjector.injectVehicleRepository(instance, deviceManagerProvider.get());
    InjectedFragmentMembersInjector.injectDataSource(instance, eventRelayProvider.get());
    setImageLoader(instance, imageCacheProvider.get());
  }

  /**
   * imageLoader has package access, so this setter only compiles inside the telvetor.mobicar2.fragments
   * package.
   */
  public static void setImageLoader(EngineRpmFragment instance, ImageCache imageLoader) {
    instance.imageLoader = imageLoader;
  }
}
