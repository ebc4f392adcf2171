/*
 * Builds the app's shared object graph and hands its parts to activities, fragments, views,
 * services and BLE connection classes by field injection. The Builder collects the modules, and
 * build() creates the component, whose constructor runs initialize(). initialize() wraps each
 * factory in DoubleCheck, so each dependency is built on its first get() and that one instance is
 * reused for the life of the component. Later providers take earlier ones as inputs, so the order
 * of assignments in initialize() matters. Each public inject overload forwards to a private helper
 * that calls static setters on injector classes with values from these cached providers. The API
 * service is the exception: it is requested from the raw ApiModule at every injection.
 */
package telvetor.mobicar2.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.polidea.rxandroidble.RxBleClient;

import javax.inject.Provider;

import telvetor.mobicar2.activities.DeviceAddMembersInjector;
import telvetor.mobicar2.activities.DeviceAddPresenter;
import telvetor.mobicar2.activities.ExpensesInputActivity;
import telvetor.mobicar2.activities.ExpensesInputMembersInjector;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.activities.MainActivityMembersInjector;
import telvetor.mobicar2.activities.PinCodeActivity;
import telvetor.mobicar2.activities.PinCodeMembersInjector;
import telvetor.mobicar2.ble.GattServerManager;
import telvetor.mobicar2.ble.GattServerManagerFactory;
import telvetor.mobicar2.ble.GattServerModule;
import telvetor.mobicar2.ble2.AlarmController;
import telvetor.mobicar2.ble2.BleDeviceConnection;
import telvetor.mobicar2.ble2.BleDeviceConnectionInjector;
import telvetor.mobicar2.ble2.ConnectionInjector;
import telvetor.mobicar2.ble2.ServerBleConnection;
import telvetor.mobicar2.ble2.ServerBleConnectionInjector;
import telvetor.mobicar2.data.DataModule;
import telvetor.mobicar2.data.DataModuleFactory;
import telvetor.mobicar2.database.DatabaseHelperFactory;
import telvetor.mobicar2.database.DatabaseModule;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.database.VehicleDatabaseFactory;
import telvetor.mobicar2.fragments.BaseFragmentMembersInjector;
import telvetor.mobicar2.fragments.BatteryLevelFragment;
import telvetor.mobicar2.fragments.BatteryLevelFragmentInjector;
import telvetor.mobicar2.fragments.CardSalonTempFragment;
import telvetor.mobicar2.fragments.CardSalonTempFragment_MembersInjector;
import telvetor.mobicar2.fragments.CardVehicleSpeedFragment;
import telvetor.mobicar2.fragments.CardVehicleSpeedFragment_MembersInjector;
import telvetor.mobicar2.fragments.DashboardFragment;
import telvetor.mobicar2.fragments.DeviceUpdateFragment;
import telvetor.mobicar2.fragments.DeviceUpdateFragmentMembersInjector;
import telvetor.mobicar2.fragments.EngineRpmFragment;
import telvetor.mobicar2.fragments.EngineRpmFragmentInjector;
import telvetor.mobicar2.fragments.EngineTempFragment;
import telvetor.mobicar2.fragments.EngineTempFragmentInjector;
import telvetor.mobicar2.fragments.ExpenseGraphFragment;
import telvetor.mobicar2.fragments.ExpenseGraphFragmentInjector;
import telvetor.mobicar2.fragments.ExpenseJournalFragment;
import telvetor.mobicar2.fragments.ExpenseJournalFragmentInjector;
import telvetor.mobicar2.fragments.FuelLevelFragment;
import telvetor.mobicar2.fragments.FuelLevelFragmentInjector;
import telvetor.mobicar2.fragments.Obd2ScanFragment;
import telvetor.mobicar2.fragments.Obd2ScanFragmentInjector;
import telvetor.mobicar2.fragments.PresenterMembersInjector;
import telvetor.mobicar2.fragments.RssiFragment;
import telvetor.mobicar2.fragments.SecurityManagementFragment;
import telvetor.mobicar2.fragments.SecurityManagementFragment_MembersInjector;
import telvetor.mobicar2.fragments.SettingsFragment;
import telvetor.mobicar2.fragments.SettingsFragmentInjector;
import telvetor.mobicar2.fragments.UserCommandsFragment;
import telvetor.mobicar2.fragments.UserCommandsFragmentMembersInjector;
import telvetor.mobicar2.imagecache.ImageCache;
import telvetor.mobicar2.imagecache.ImageCacheFactory;
import telvetor.mobicar2.imagecache.ImageCacheModule;
import telvetor.mobicar2.library.h.ApiFactory;
import telvetor.mobicar2.library.h.ApiModule;
import telvetor.mobicar2.library.base.SubscribingActivity;
import telvetor.mobicar2.library.base.SubscribingActivityMembersInjector;
import telvetor.mobicar2.library.ble.BleConnection;
import telvetor.mobicar2.library.ble.ConnectionMembersInjector;
import telvetor.mobicar2.library.dialog.ConnectionFragment;
import telvetor.mobicar2.library.dialog.ConnectionFragmentMembersInjector;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.fragment.InjectedFragment;
import telvetor.mobicar2.library.fragment.InjectedFragmentMembersInjector;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.library.views.BtStateView;
import telvetor.mobicar2.library.views.BtStateView_MembersInjector;
import telvetor.mobicar2.library.views.SettingsBleCheckBox;
import telvetor.mobicar2.library.views.SettingsBleCheckBox_MembersInjector;
import telvetor.mobicar2.library.views.SettingsBleRangeBar;
import telvetor.mobicar2.library.views.SettingsBleRangeBar_MembersInjector;
import telvetor.mobicar2.library.views.SettingsBleSpinner;
import telvetor.mobicar2.library.views.SettingsBleSpinner_MembersInjector;
import telvetor.mobicar2.notifications.NotificationHelper;
import telvetor.mobicar2.notifications.NotificationModule;
import telvetor.mobicar2.notifications.NotificationModuleFactory;
import telvetor.mobicar2.services.InitService;
import telvetor.mobicar2.services.InitServiceMembersInjector;
import telvetor.mobicar2.services.M2Service;
import telvetor.mobicar2.services.M2ServiceMembersInjector;
import telvetor.mobicar2.views.LockScreen;
import telvetor.mobicar2.views.LockScreenMembersInjector;
import telvetor.mobicar2.views.VehicleStateView;
import telvetor.mobicar2.views.VehicleStateViewMembersInjector;

/**
 * Implements AppComponent; each inject overload is picked by the argument's static type, as Java
 * overload resolution does.
 */
public final class DaggerAppComponent implements AppComponent {
  /**
   * Application Context from AppModule; it is the root input for the notification helper, GATT
   * manager, both databases, the image cache, the connection classes and DeviceAddPresenter.
   */
  private Provider<Context> contextProvider;

  /**
   * Integer database version from AppModule, fed to both database providers so they are built with
   * the same version.
   */
  private Provider<Integer> databaseVersionProvider;

  /**
   * Built from the context only; the GATT server manager depends on it, and M2Service receives it
   * directly.
   */
  private Provider<NotificationHelper> notificationHelperProvider;

  /**
   * Depends on the context and notification helper; it is also an input to
   * vehicleDatabaseProvider, so the first database get() builds it too.
   */
  private Provider<GattServerManager> gattServerManagerProvider;

  /**
   * A single EventRelay shared by most injections here and by the VehicleDatabase, DeviceManager
   * and helper database providers.
   */
  private Provider<EventRelay> eventRelayProvider;

  /**
   * This is the telvetor.mobicar2.database.VehicleDatabase type; expense, command, firmware and
   * OBD2 consumers receive it.
   */
  private Provider<VehicleDatabase> vehicleDatabaseProvider;

  private Provider<SharedPreferences> preferencesProvider;

  private Provider<DeviceManager> deviceManagerProvider;

  /**
   * A different type from vehicleDatabaseProvider (the library's VehicleDatabase); only the
   * connection classes receive it.
   */
  private Provider<telvetor.mobicar2.library.database.VehicleDatabase> databaseHelperProvider;

  private Provider<RxBleClient> bleClientProvider;

  /**
   * Kept as a plain module, not wrapped in a provider, so the API object is fetched anew from it
   * at each injection that needs it.
   */
  private ApiModule moduleInstance;

  /**
   * Built from the context only; the gauge and card fragments receive it as their image loader.
   */
  private Provider<ImageCache> imageCacheProvider;

  /**
   * Private so that instances come only from Builder.build(), which guarantees appModule is set
   * before initialize() reads it.
   */
  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  /**
   * Entry point; call appModule(...) and then build().
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Providers are assigned in dependency order; a provider passed as an argument must already be
   * assigned, or the factory would receive a null field.
   */
  private void initialize(final Builder builder) {
    // DoubleCheck.provider caches the first value with double-checked locking, so concurrent first
    // calls still yield one instance.
    this.contextProvider =
        dagger.internal.DoubleCheck.provider(ContextFactory.create(builder.appModule));

    this.databaseVersionProvider = dagger.internal.DoubleCheck.provider(IntFactory.create(builder.appModule));

    this.notificationHelperProvider =
        dagger.internal.DoubleCheck.provider(
            NotificationModuleFactory.create(builder.notificationModule, contextProvider));

    this.gattServerManagerProvider =
        dagger.internal.DoubleCheck.provider(
            GattServerManagerFactory.create(
                builder.gattServerModule, contextProvider, notificationHelperProvider));

    // The EventRelay comes straight from AppModule, with no dependency on the other providers.
    this.eventRelayProvider =
        dagger.internal.DoubleCheck.provider(LibraryHelperFactory.create(builder.appModule));

    // The first get() here builds the chain: context, then databaseVersion, then
    // notificationHelper, then gattServerManager (which needs both), then eventRelay, and finally
    // the database from all four.
    this.vehicleDatabaseProvider =
        dagger.internal.DoubleCheck.provider(
            VehicleDatabaseFactory.create(
                builder.databaseModule,
                contextProvider,
                databaseVersionProvider,
                gattServerManagerProvider,
                eventRelayProvider));

    this.preferencesProvider =
        dagger.internal.DoubleCheck.provider(SharedPreferencesFactory.create(builder.appModule));

    // DeviceManager needs the VehicleDatabase, preferences and relay. The first
    // deviceManagerProvider.get(), for example from any fragment injection, therefore also builds
    // the database chain above and the GATT manager.
    this.deviceManagerProvider =
        dagger.internal.DoubleCheck.provider(
            DataModuleFactory.create(
                builder.dataModule, vehicleDatabaseProvider, preferencesProvider, eventRelayProvider));

    // Uses the same context, version and relay as vehicleDatabaseProvider but not the GATT
    // manager; it is a separate cached instance of the library database type.
    this.databaseHelperProvider =
        dagger.internal.DoubleCheck.provider(
            DatabaseHelperFactory.create(
                builder.databaseModule, contextProvider, databaseVersionProvider, eventRelayProvider));

    // One RxBleClient shared by MainActivity, LockScreen, DeviceAddPresenter and both BLE
    // connection classes.
    this.bleClientProvider =
        dagger.internal.DoubleCheck.provider(RxBleClientFactory.create(builder.appModule));

    // The module reference is stored as is; no API instance exists until an injection asks for it.
    this.moduleInstance = builder.apiModule;

    this.imageCacheProvider =
        dagger.internal.DoubleCheck.provider(
            ImageCacheFactory.create(builder.imageCacheModule, contextProvider));
  }

  /**
   * Sets only the two base fields (DeviceManager and EventRelay). A subclass object passed with
   * static type InjectedFragment gets none of the extra fields that its own overload would set.
   */
  @Override
  public void inject(InjectedFragment fragment) {
    injectBaseFragment(fragment);
  }

  /**
   * Same two fields as the base fragment; MainActivity has its own overload that adds more.
   */
  @Override
  public void inject(SubscribingActivity fragment) {
    injectSubscribingActivity(fragment);
  }

  @Override
  public void inject(ConnectionFragment fragment) {
    injectConnectionFragment(fragment);
  }

  @Override
  public void inject(BtStateView btStateView) {
    injectBtStateView(btStateView);
  }

  @Override
  public void inject(SettingsBleRangeBar settingsBleRangeBar) {
    injectSettingsBleRangeBar(settingsBleRangeBar);
  }

  @Override
  public void inject(SettingsBleSpinner settingsBleSpinner) {
    injectSettingsBleSpinner(settingsBleSpinner);
  }

  @Override
  public void inject(SettingsBleCheckBox settingsBleCheckBox) {
    injectSettingsBleCheckBox(settingsBleCheckBox);
  }

  @Override
  public void inject(BleConnection connection) {
    injectBleConnection(connection);
  }

  /**
   * Routed by static type; MainActivity must be passed as MainActivity to receive the database,
   * BLE client and API service.
   */
  @Override
  public void inject(MainActivity mainActivity) {
    injectMainActivity(mainActivity);
  }

  @Override
  public void inject(M2Service m2Service) {
    injectM2Service(m2Service);
  }

  @Override
  public void inject(LockScreen lockScreen) {
    injectLockScreen(lockScreen);
  }

  @Override
  public void inject(ExpensesInputActivity expensesInputActivity) {
    injectExpensesInputActivity(expensesInputActivity);
  }

  @Override
  public void inject(ExpenseJournalFragment expenseJournalFragment) {
    injectExpenseJournalFragment(expenseJournalFragment);
  }

  @Override
  public void inject(SettingsFragment settingsFragment) {
    injectSettingsFragment(settingsFragment);
  }

  @Override
  public void inject(ExpenseGraphFragment expenseGraphFragment) {
    injectExpenseGraphFragment(expenseGraphFragment);
  }

  @Override
  public void inject(VehicleStateView vehicleStateView) {
    injectVehicleStateView(vehicleStateView);
  }

  @Override
  public void inject(DeviceAddPresenter deviceAddPresenter) {
    injectDeviceAddPresenter(deviceAddPresenter);
  }

  @Override
  public void inject(PinCodeActivity pinCodeActivity) {
    injectPinCodeActivity(pinCodeActivity);
  }

  /**
   * Like the other subclass overloads, this sets the base fragment fields and then its own.
   */
  @Override
  public void inject(DashboardFragment dashboardFragment) {
    injectDashboardFragment(dashboardFragment);
  }

  @Override
  public void inject(UserCommandsFragment userCommandsFragment) {
    injectUserCommandsFragment(userCommandsFragment);
  }

  @Override
  public void inject(SecurityManagementFragment securityManagementFragment) {
    injectSecurityManagementFragment(securityManagementFragment);
  }

  @Override
  public void inject(DeviceUpdateFragment deviceUpdateFragment) {
    injectDeviceUpdateFragment(deviceUpdateFragment);
  }

  /**
   * Goes through the connection setters plus the extra progress relay setter.
   */
  @Override
  public void inject(AlarmController alarmController) {
    injectAlarmController(alarmController);
  }

  @Override
  public void inject(BatteryLevelFragment batteryLevelFragment) {
    injectBatteryLevelFragment(batteryLevelFragment);
  }

  @Override
  public void inject(EngineRpmFragment engineRpmFragment) {
    injectEngineRpmFragment(engineRpmFragment);
  }

  @Override
  public void inject(EngineTempFragment engineTempFragment) {
    injectEngineTempFragment(engineTempFragment);
  }

  @Override
  public void inject(RssiFragment rssiFragment) {
    injectRssiFragment(rssiFragment);
  }

  @Override
  public void inject(CardSalonTempFragment cardSalonTempFragment) {
    injectCardSalonTempFragment(cardSalonTempFragment);
  }

  @Override
  public void inject(CardVehicleSpeedFragment cardVehicleSpeedFragment) {
    injectCardVehicleSpeedFragment(cardVehicleSpeedFragment);
  }

  /**
   * Receives only the VehicleDatabase, under the dictionary initializer setter.
   */
  @Override
  public void inject(InitService injectionService) {
    injectInitService(injectionService);
  }

  @Override
  public void inject(Obd2ScanFragment obd2ScanFragment) {
    injectObd2ScanFragment(obd2ScanFragment);
  }

  @Override
  public void inject(BleDeviceConnection bleDeviceConnection) {
    injectBleDeviceConnection(bleDeviceConnection);
  }

  @Override
  public void inject(ServerBleConnection serverBleConnection) {
    injectServerBleConnection(serverBleConnection);
  }

  @Override
  public void inject(FuelLevelFragment fuelLevelFragment) {
    injectFuelLevelFragment(fuelLevelFragment);
  }

  /**
   * Calls the setters in a fixed order and returns the same instance; the callers here ignore the
   * return value.
   */
  private InjectedFragment injectBaseFragment(InjectedFragment instance) {
    InjectedFragmentMembersInjector.injectVehicleRepository(instance, deviceManagerProvider.get());
    InjectedFragmentMembersInjector.injectDataSource(instance, eventRelayProvider.get());
    return instance;
  }

  /**
   * Uses the SubscribingActivity setters; injectMainActivity repeats these two calls before its
   * own.
   */
  private SubscribingActivity injectSubscribingActivity(SubscribingActivity instance) {
    SubscribingActivityMembersInjector.injectRepository(instance, deviceManagerProvider.get());
    SubscribingActivityMembersInjector.injectEventRelay(instance, eventRelayProvider.get());
    return instance;
  }

  private ConnectionFragment injectConnectionFragment(ConnectionFragment instance) {
    ConnectionFragmentMembersInjector.injectRepository(instance, deviceManagerProvider.get());
    ConnectionFragmentMembersInjector.injectEventRelay(instance, eventRelayProvider.get());
    return instance;
  }

  private BtStateView injectBtStateView(BtStateView instance) {
    BtStateView_MembersInjector.setDeviceManager(instance, deviceManagerProvider.get());
    return instance;
  }

  private SettingsBleRangeBar injectSettingsBleRangeBar(SettingsBleRangeBar instance) {
    SettingsBleRangeBar_MembersInjector.setDeviceManager(instance, deviceManagerProvider.get());
    SettingsBleRangeBar_MembersInjector.setEventRelay(instance, eventRelayProvider.get());
    return instance;
  }

  private SettingsBleSpinner injectSettingsBleSpinner(SettingsBleSpinner instance) {
    SettingsBleSpinner_MembersInjector.setDeviceManager(instance, deviceManagerProvider.get());
    SettingsBleSpinner_MembersInjector.setEventRelay(instance, eventRelayProvider.get());
    return instance;
  }

  private SettingsBleCheckBox injectSettingsBleCheckBox(SettingsBleCheckBox instance) {
    SettingsBleCheckBox_MembersInjector.setDeviceManager(instance, deviceManagerProvider.get());
    SettingsBleCheckBox_MembersInjector.setEventRelay(instance, eventRelayProvider.get());
    return instance;
  }

  /**
   * The connection triple is context, the EventRelay as change listener, and the library database
   * from databaseHelperProvider rather than vehicleDatabaseProvider. AlarmController,
   * BleDeviceConnection and ServerBleConnection receive the same triple.
   */
  private BleConnection injectBleConnection(BleConnection instance) {
    ConnectionMembersInjector.injectContext(instance, contextProvider.get());
    ConnectionMembersInjector.injectChangeListener(instance, eventRelayProvider.get());
    ConnectionMembersInjector.injectDatabase(instance, databaseHelperProvider.get());
    return instance;
  }

  /**
   * Runs the two SubscribingActivity setters first and then MainActivity's own. DeviceManager and
   * EventRelay each reach two setters, and both get the same cached instance.
   */
  private MainActivity injectMainActivity(MainActivity instance) {
    SubscribingActivityMembersInjector.injectRepository(instance, deviceManagerProvider.get());
    SubscribingActivityMembersInjector.injectEventRelay(instance, eventRelayProvider.get());
    MainActivityMembersInjector.setDataStore(instance, vehicleDatabaseProvider.get());
    MainActivityMembersInjector.setVehicleRepository(instance, deviceManagerProvider.get());
    MainActivityMembersInjector.setEventBus(instance, eventRelayProvider.get());
    MainActivityMembersInjector.setBleClient(instance, bleClientProvider.get());
    // checkNotNull throws NullPointerException with this message if the module returns null, so
    // injection stops instead of leaving the field null.
    MainActivityMembersInjector.setApiService(
        instance,
        dagger.internal.Preconditions.checkNotNull(
            ApiFactory.proxyProvideApi(moduleInstance),
            "Cannot return null from a non-@Nullable @Provides method"));
    return instance;
  }

  /**
   * The service takes five shared singletons, including the GATT manager under the bluetooth
   * controller setter and the notification helper.
   */
  private M2Service injectM2Service(M2Service instance) {
    M2ServiceMembersInjector.setRxBus(instance, eventRelayProvider.get());
    M2ServiceMembersInjector.setDeviceRegistry(instance, deviceManagerProvider.get());
    M2ServiceMembersInjector.setBluetoothController(instance, gattServerManagerProvider.get());
    M2ServiceMembersInjector.setVehicleDatabase(instance, vehicleDatabaseProvider.get());
    M2ServiceMembersInjector.setNotificationHelper(instance, notificationHelperProvider.get());
    return instance;
  }

  /**
   * The vehicle store and ID source setters receive the DeviceManager and EventRelay; the database
   * is the non-library VehicleDatabase.
   */
  private LockScreen injectLockScreen(LockScreen instance) {
    LockScreenMembersInjector.injectVehicleStore(instance, deviceManagerProvider.get());
    LockScreenMembersInjector.injectVehicleIdSource(instance, eventRelayProvider.get());
    LockScreenMembersInjector.injectBleClient(instance, bleClientProvider.get());
    LockScreenMembersInjector.injectDatabase(instance, vehicleDatabaseProvider.get());
    return instance;
  }

  private ExpensesInputActivity injectExpensesInputActivity(ExpensesInputActivity instance) {
    ExpensesInputMembersInjector.setExpenseRepository(instance, vehicleDatabaseProvider.get());
    ExpensesInputMembersInjector.setVehicleRepository(instance, deviceManagerProvider.get());
    return instance;
  }

  private ExpenseJournalFragment injectExpenseJournalFragment(ExpenseJournalFragment instance) {
    ExpenseJournalFragmentInjector.setExpenseRepository(instance, vehicleDatabaseProvider.get());
    ExpenseJournalFragmentInjector.setVehicleProvider(instance, deviceManagerProvider.get());
    return instance;
  }

  /**
   * The GATT server manager goes into the vehicle registry setter and the EventRelay into vehicle
   * selection.
   */
  private SettingsFragment injectSettingsFragment(SettingsFragment instance) {
    SettingsFragmentInjector.setVehicleSelection(instance, eventRelayProvider.get());
    SettingsFragmentInjector.setVehicleRepository(instance, deviceManagerProvider.get());
    SettingsFragmentInjector.setVehicleRegistry(instance, gattServerManagerProvider.get());
    return instance;
  }

  private ExpenseGraphFragment injectExpenseGraphFragment(ExpenseGraphFragment instance) {
    ExpenseGraphFragmentInjector.setExpenseRepository(instance, vehicleDatabaseProvider.get());
    ExpenseGraphFragmentInjector.setEventBus(instance, eventRelayProvider.get());
    ExpenseGraphFragmentInjector.setVehicleProvider(instance, deviceManagerProvider.get());
    return instance;
  }

  private VehicleStateView injectVehicleStateView(VehicleStateView instance) {
    VehicleStateViewMembersInjector.injectVehicleStore(instance, deviceManagerProvider.get());
    VehicleStateViewMembersInjector.injectVehicleIdSource(instance, eventRelayProvider.get());
    return instance;
  }

  /**
   * The scanner setter receives the shared RxBleClient, and the raw application Context is passed
   * as well.
   */
  private DeviceAddPresenter injectDeviceAddPresenter(DeviceAddPresenter instance) {
    DeviceAddMembersInjector.setCarRepository(instance, deviceManagerProvider.get());
    DeviceAddMembersInjector.setGattServerManager(instance, gattServerManagerProvider.get());
    DeviceAddMembersInjector.setScanner(instance, bleClientProvider.get());
    DeviceAddMembersInjector.setContext(instance, contextProvider.get());
    return instance;
  }

  private PinCodeActivity injectPinCodeActivity(PinCodeActivity instance) {
    PinCodeMembersInjector.setCarRepository(instance, deviceManagerProvider.get());
    return instance;
  }

  /**
   * Base fragment fields first, then the VehicleDatabase through the PresenterMembersInjector
   * setter.
   */
  private DashboardFragment injectDashboardFragment(DashboardFragment instance) {
    InjectedFragmentMembersInjector.injectVehicleRepository(instance, deviceManagerProvider.get());
    InjectedFragmentMembersInjector.injectDataSource(instance, eventRelayProvider.get());
    PresenterMembersInjector.injectVehicleDatabase(instance, vehicleDatabaseProvider.get());
    return instance;
  }

  private UserCommandsFragment injectUserCommandsFragment(UserCommandsFragment instance) {
    InjectedFragmentMembersInjector.injectVehicleRepository(instance, deviceManagerProvider.get());
    InjectedFragmentMembersInjector.injectDataSource(instance, eventRelayProvider.get());
    // The command service setter receives the VehicleDatabase singleton.
    UserCommandsFragmentMembersInjector.injectCommandService(
        instance, vehicleDatabaseProvider.get());
    return instance;
  }

  private SecurityManagementFragment injectSecurityManagementFragment(
      SecurityManagementFragment instance) {
    InjectedFragmentMembersInjector.injectVehicleRepository(instance, deviceManagerProvider.get());
    InjectedFragmentMembersInjector.injectDataSource(instance, eventRelayProvider.get());
    SecurityManagementFragment_MembersInjector.injectStore(instance, vehicleDatabaseProvider.get());
    return instance;
  }

  /**
   * Mixes cached providers with one uncached value: the firmware service is pulled from the API
   * module at each injection.
   */
  private DeviceUpdateFragment injectDeviceUpdateFragment(DeviceUpdateFragment instance) {
    InjectedFragmentMembersInjector.injectVehicleRepository(instance, deviceManagerProvider.get());
    InjectedFragmentMembersInjector.injectDataSource(instance, eventRelayProvider.get());
    // Same null guard as in MainActivity; a null from the module aborts this injection with
    // NullPointerException.
    DeviceUpdateFragmentMembersInjector.setFirmwareService(
        instance,
        dagger.internal.Preconditions.checkNotNull(
            ApiFactory.proxyProvideApi(moduleInstance),
            "Cannot return null from a non-@Nullable @Provides method"));
    DeviceUpdateFragmentMembersInjector.setDeviceManager(instance, deviceManagerProvider.get());
    DeviceUpdateFragmentMembersInjector.setGattServerManager(instance, gattServerManagerProvider.get());
    DeviceUpdateFragmentMembersInjector.setDeviceRepository(instance, vehicleDatabaseProvider.get());
    return instance;
  }

  /**
   * The three ConnectionMembersInjector setters match injectBleConnection. eventRelay is then set
   * a second time through ConnectionInjector.setProgressRelay; both setters receive the same cached
   * instance.
   */
  private AlarmController injectAlarmController(AlarmController instance) {
    ConnectionMembersInjector.injectContext(instance, contextProvider.get());
    ConnectionMembersInjector.injectChangeListener(instance, eventRelayProvider.get());
    ConnectionMembersInjector.injectDatabase(instance, databaseHelperProvider.get());
    ConnectionInjector.setProgressRelay(instance, eventRelayProvider.get());
    return instance;
  }

  /**
   * Base fragment fields, then the shared ImageCache as image loader; the engine, RSSI, card and
   * fuel fragments follow the same pattern.
   */
  private BatteryLevelFragment injectBatteryLevelFragment(BatteryLevelFragment instance) {
    InjectedFragmentMembersInjector.injectVehicleRepository(instance, deviceManagerProvider.get());
    InjectedFragmentMembersInjector.injectDataSource(instance, eventRelayProvider.get());
    BatteryLevelFragmentInjector.setImageLoader(instance, imageCacheProvider.get());
    return instance;
  }

  private EngineRpmFragment injectEngineRpmFragment(EngineRpmFragment instance) {
    InjectedFragmentMembersInjector.injectVehicleRepository(instance, deviceManagerProvider.get());
    InjectedFragmentMembersInjector.injectDataSource(instance, eventRelayProvider.get());
    EngineRpmFragmentInjector.setImageLoader(instance, imageCacheProvider.get());
    return instance;
  }

  private EngineTempFragment injectEngineTempFragment(EngineTempFragment instance) {
    InjectedFragmentMembersInjector.injectVehicleRepository(instance, deviceManagerProvider.get());
    InjectedFragmentMembersInjector.injectDataSource(instance, eventRelayProvider.get());
    EngineTempFragmentInjector.setImageLoader(instance, imageCacheProvider.get());
    return instance;
  }

  private RssiFragment injectRssiFragment(RssiFragment instance) {
    InjectedFragmentMembersInjector.injectVehicleRepository(instance, deviceManagerProvider.get());
    InjectedFragmentMembersInjector.injectDataSource(instance, eventRelayProvider.get());
    // Sets the image loader through BaseFragmentMembersInjector instead of a fragment-specific
    // injector.
    BaseFragmentMembersInjector.injectImageLoader(instance, imageCacheProvider.get());
    return instance;
  }

  private CardSalonTempFragment injectCardSalonTempFragment(CardSalonTempFragment instance) {
    InjectedFragmentMembersInjector.injectVehicleRepository(instance, deviceManagerProvider.get());
    InjectedFragmentMembersInjector.injectDataSource(instance, eventRelayProvider.get());
    CardSalonTempFragment_MembersInjector.injectImageLoader(instance, imageCacheProvider.get());
    return instance;
  }

  private CardVehicleSpeedFragment injectCardVehicleSpeedFragment(
      CardVehicleSpeedFragment instance) {
    InjectedFragmentMembersInjector.injectVehicleRepository(instance, deviceManagerProvider.get());
    InjectedFragmentMembersInjector.injectDataSource(instance, eventRelayProvider.get());
    CardVehicleSpeedFragment_MembersInjector.injectImageLoader(instance, imageCacheProvider.get());
    return instance;
  }

  private InitService injectInitService(InitService instance) {
    InitServiceMembersInjector.setDictionaryInitializer(instance, vehicleDatabaseProvider.get());
    return instance;
  }

  private Obd2ScanFragment injectObd2ScanFragment(Obd2ScanFragment instance) {
    InjectedFragmentMembersInjector.injectVehicleRepository(instance, deviceManagerProvider.get());
    InjectedFragmentMembersInjector.injectDataSource(instance, eventRelayProvider.get());
    Obd2ScanFragmentInjector.setErrorService(instance, vehicleDatabaseProvider.get());
    return instance;
  }

  /**
   * The connection triple plus the shared BLE client.
   */
  private BleDeviceConnection injectBleDeviceConnection(BleDeviceConnection instance) {
    ConnectionMembersInjector.injectContext(instance, contextProvider.get());
    ConnectionMembersInjector.injectChangeListener(instance, eventRelayProvider.get());
    ConnectionMembersInjector.injectDatabase(instance, databaseHelperProvider.get());
    BleDeviceConnectionInjector.setClient(instance, bleClientProvider.get());
    return instance;
  }

  /**
   * The connection triple, the BLE client, and the GATT server manager as connection manager.
   */
  private ServerBleConnection injectServerBleConnection(ServerBleConnection instance) {
    ConnectionMembersInjector.injectContext(instance, contextProvider.get());
    ConnectionMembersInjector.injectChangeListener(instance, eventRelayProvider.get());
    ConnectionMembersInjector.injectDatabase(instance, databaseHelperProvider.get());
    ServerBleConnectionInjector.setClient(instance, bleClientProvider.get());
    ServerBleConnectionInjector.setConnectionManager(instance, gattServerManagerProvider.get());
    return instance;
  }

  private FuelLevelFragment injectFuelLevelFragment(FuelLevelFragment instance) {
    InjectedFragmentMembersInjector.injectVehicleRepository(instance, deviceManagerProvider.get());
    InjectedFragmentMembersInjector.injectDataSource(instance, eventRelayProvider.get());
    FuelLevelFragmentInjector.setImageLoader(instance, imageCacheProvider.get());
    return instance;
  }

  /**
   * Collects modules before the component exists. Only appModule has a setter, so the other six
   * modules are always the default instances made in build().
   */
  public static final class Builder {
    private AppModule appModule;

    private NotificationModule notificationModule;

    private GattServerModule gattServerModule;

    private DatabaseModule databaseModule;

    private DataModule dataModule;

    private ApiModule apiModule;

    private ImageCacheModule imageCacheModule;

    private Builder() {}

    /**
     * Each call returns a new component with its own cached singletons, though repeated calls
     * reuse the module objects stored on this builder.
     */
    public AppComponent build() {
      // AppModule has no default because the context, preferences, relay, BLE client and database
      // version come from it.
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      if (notificationModule == null) {
        this.notificationModule = new NotificationModule();
      }
      if (gattServerModule == null) {
        this.gattServerModule = new GattServerModule();
      }
      if (databaseModule == null) {
        this.databaseModule = new DatabaseModule();
      }
      if (dataModule == null) {
        this.dataModule = new DataModule();
      }
      if (apiModule == null) {
        this.apiModule = new ApiModule();
      }
      if (imageCacheModule == null) {
        this.imageCacheModule = new ImageCacheModule();
      }
      // The builder is passed whole, and initialize() reads the module fields from it.
      return new DaggerAppComponent(this);
    }

    public Builder appModule(AppModule appModule) {
      // checkNotNull throws NullPointerException immediately on a null argument.
      this.appModule = dagger.internal.Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
