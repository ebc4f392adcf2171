/*
 * Dagger module supplying one NotificationHelper per component, created from the component's
 * Context.
 */
package telvetor.mobicar2.notifications;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class NotificationModule {

    @Provides
    @Singleton
    NotificationHelper provideNotificationHelper(Context context) {
        return new NotificationHelper(context);
    }
}
