/*
 * Fills the vehicle database from an IntentService worker thread. Only an intent whose action is
 * the one set by start triggers the work. The work runs only while the manufacturer table is
 * empty, so starting the service again leaves existing data alone.
 */
package telvetor.mobicar2.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;

import telvetor.mobicar2.app.App;
import telvetor.mobicar2.database.VehicleDatabase;

public class InitService extends IntentService {

    @Inject VehicleDatabase dictionaryInitializer;

    public InitService() {
        super("InitService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Injection runs at the top of each handled intent, so dictionaryInitializer is set before
        // any use below.
        App.getAppComponent().inject(this);

        if (intent != null) {
            if (ACTION_INIT_OBD2_DICTIONARY.equals(intent.getAction())) {
                if (dictionaryInitializer.isManufacturerTableEmpty()) {
                    dictionaryInitializer.populateDatabase();
                }
            }
        }
    }

    private static final String ACTION_INIT_OBD2_DICTIONARY = "telvetor.mobicar2.services.action.INIT_OBD2_DICTIONARY";

    /**
     * Intents that reach the service without this action are ignored by onHandleIntent.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, InitService.class);
        intent.setAction(ACTION_INIT_OBD2_DICTIONARY);
        context.startService(intent);
    }
}
