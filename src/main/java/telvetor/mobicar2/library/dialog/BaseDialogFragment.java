package telvetor.mobicar2.library.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Base of the library's dialogs: a support DialogFragment.
 */
public abstract class BaseDialogFragment extends DialogFragment {
}
