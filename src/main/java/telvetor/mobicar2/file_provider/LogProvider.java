package telvetor.mobicar2.file_provider;

import android.support.v4.a.b_2;

/**
 * Adds nothing to b_2; all behaviour comes from the superclass.
 */
public class LogProvider extends b_2 {
}
