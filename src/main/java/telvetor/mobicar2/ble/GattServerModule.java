/*
 * Dagger binding for GattServerManager; @Singleton gives one shared instance per component, so all
 * users share its sessions and server.
 */
package telvetor.mobicar2.ble;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import telvetor.mobicar2.notifications.NotificationHelper;

@Module
public class GattServerModule
{
    @Provides
    @Singleton
    GattServerManager provideGattServer(Context context, NotificationHelper statusReporter) {
        return new GattServerManager(context, statusReporter);
    }
}
