/*
 * Declares the single Dagger graph for the app: the seven listed modules supply bindings, and each
 * inject method fills the @Inject members of one activity, presenter, BLE class, fragment, service
 * or view. Dagger generates DaggerAppComponent from it. App builds that class once with an
 * AppModule and keeps the result in a static field, so every target injected through it shares the
 * same singleton-scoped objects.
 */
package telvetor.mobicar2.app;

import dagger.Component;

import javax.inject.Singleton;

import telvetor.mobicar2.activities.DeviceAddPresenter;
import telvetor.mobicar2.activities.ExpensesInputActivity;
import telvetor.mobicar2.activities.MainActivity;
import telvetor.mobicar2.activities.PinCodeActivity;
import telvetor.mobicar2.ble.GattServerModule;
import telvetor.mobicar2.data.DataModule;
import telvetor.mobicar2.ble2.AlarmController;
import telvetor.mobicar2.ble2.BleDeviceConnection;
import telvetor.mobicar2.ble2.ServerBleConnection;
import telvetor.mobicar2.database.DatabaseModule;
import telvetor.mobicar2.fragments.BatteryLevelFragment;
import telvetor.mobicar2.fragments.CardSalonTempFragment;
import telvetor.mobicar2.fragments.CardVehicleSpeedFragment;
import telvetor.mobicar2.fragments.DashboardFragment;
import telvetor.mobicar2.fragments.DeviceUpdateFragment;
import telvetor.mobicar2.fragments.EngineRpmFragment;
import telvetor.mobicar2.fragments.EngineTempFragment;
import telvetor.mobicar2.fragments.ExpenseGraphFragment;
import telvetor.mobicar2.fragments.ExpenseJournalFragment;
import telvetor.mobicar2.fragments.FuelLevelFragment;
import telvetor.mobicar2.fragments.Obd2ScanFragment;
import telvetor.mobicar2.fragments.RssiFragment;
import telvetor.mobicar2.fragments.SecurityManagementFragment;
import telvetor.mobicar2.fragments.SettingsFragment;
import telvetor.mobicar2.fragments.UserCommandsFragment;
import telvetor.mobicar2.library.j.ViewInjector;
import telvetor.mobicar2.library.h.ApiModule;
import telvetor.mobicar2.imagecache.ImageCacheModule;
import telvetor.mobicar2.services.InitService;
import telvetor.mobicar2.services.M2Service;
import telvetor.mobicar2.notifications.NotificationModule;
import telvetor.mobicar2.views.LockScreen;
import telvetor.mobicar2.views.VehicleStateView;

@Singleton
@Component(
        modules = {AppModule.class, GattServerModule.class, DataModule.class, NotificationModule.class,
                ApiModule.class, DatabaseModule.class, ImageCacheModule.class})
public interface AppComponent extends ViewInjector {

    // Members injection goes by the declared parameter type, so a subclass passed here gets only
    // the fields of the listed type and its supertypes, not its own.
    void inject(ExpensesInputActivity activity);
    void inject(MainActivity activity);
    void inject(PinCodeActivity activity);

    void inject(DeviceAddPresenter presenter);

    void inject(AlarmController controller);
    void inject(BleDeviceConnection connection);
    void inject(ServerBleConnection connection);

    void inject(CardSalonTempFragment fragment);
    void inject(CardVehicleSpeedFragment fragment);
    void inject(DashboardFragment fragment);
    void inject(DeviceUpdateFragment fragment);
    void inject(ExpenseGraphFragment fragment);
    void inject(ExpenseJournalFragment fragment);
    void inject(Obd2ScanFragment fragment);
    void inject(SettingsFragment fragment);
    void inject(SecurityManagementFragment fragment);
    void inject(UserCommandsFragment fragment);
    void inject(BatteryLevelFragment fragment);
    void inject(EngineRpmFragment fragment);
    void inject(EngineTempFragment fragment);
    void inject(FuelLevelFragment fragment);
    void inject(RssiFragment fragment);

    // Both services are injected through the static component that App fills in onCreate, so they
    // depend on App.onCreate having run first.
    void inject(InitService initService);
    void inject(M2Service m2Service);

    void inject(LockScreen widget);
    void inject(VehicleStateView widget);
}
