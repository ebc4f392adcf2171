package telvetor.mobicar2.library.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities: an AppCompatActivity, so that fragments find its action bar.
 */
public abstract class AppActivity extends AppCompatActivity {
}
