/*
 * Supplies app-wide bindings to AppComponent: the Context given at construction, a BLE client and
 * default preferences built from it, an EventRelay, and the database version.
 */
package telvetor.mobicar2.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.polidea.rxandroidble.RxBleClient;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import telvetor.mobicar2.library.i.EventRelay;

@Module
public class AppModule {

    private final Context context;

    /**
     * App passes itself, so the Context here is the Application and outlives every activity.
     */
    public AppModule(Context context) {
        this.context = context;
    }

    @Provides
    @Singleton
    Context provideContext() {
        return context;
    }

    @Provides
    @Singleton
    RxBleClient provideRxBleClient() {
        return RxBleClient.create(context);
    }

    @Provides
    @Singleton
    EventRelay provideEventRelay() {
        return new EventRelay();
    }

    @Provides
    @Singleton
    SharedPreferences provideSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * An unqualified int binding: any plain int injected from this graph receives 3.
     */
    @Provides
    @Singleton int provideDatabaseVersion() {
        return 3;
    }
}
