/*
 * Lists every type that can receive dependencies: the subscribing activity base, the connection
 * and injected fragments, the BLE connection, the Bluetooth state view and three BLE settings
 * views. Each overload takes one such object so an implementation can fill in what it needs.
 * InjectorProvider hands out an instance.
 */
package telvetor.mobicar2.library.j;

import telvetor.mobicar2.library.base.SubscribingActivity;
import telvetor.mobicar2.library.ble.BleConnection;
import telvetor.mobicar2.library.dialog.ConnectionFragment;
import telvetor.mobicar2.library.fragment.InjectedFragment;
import telvetor.mobicar2.library.views.BtStateView;
import telvetor.mobicar2.library.views.SettingsBleCheckBox;
import telvetor.mobicar2.library.views.SettingsBleRangeBar;
import telvetor.mobicar2.library.views.SettingsBleSpinner;

public interface ViewInjector {
	void inject(SubscribingActivity activity);

	void inject(ConnectionFragment fragment);

	void inject(InjectedFragment fragment);

	void inject(BleConnection bleConnection);

	void inject(BtStateView btStateView);

	void inject(SettingsBleCheckBox settingsBleCheckBox);

	void inject(SettingsBleRangeBar settingsBleRangeBar);

	void inject(SettingsBleSpinner settingsBleSpinner);
}
