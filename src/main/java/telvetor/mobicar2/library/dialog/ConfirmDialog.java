package telvetor.mobicar2.library.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

public class ConfirmDialog extends android.support.v4.app.DialogFragment {

    /**
     * Read from the arguments in onCreateDialog() and handed back unchanged in onConfirm.
     */
    private String tag;

    public interface ConfirmListener {

        /**
         * The first argument is getTag(), and the second is the tag given to newInstance.
         */
        public void onConfirm(String fragmentTag, String tag);

        /**
         * Declining passes only getTag(), not the stored tag.
         */
        public void onDecline(String fragmentTag);
    }

    public static ConfirmDialog newInstance(String tag, String message) {
        ConfirmDialog fragment = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    public ConfirmDialog() {
    }

    public ConfirmDialog withTargetFragment(Fragment fragment, int requestCode) {
        setTargetFragment(fragment, requestCode);
        return this;
    }

    /**
     * Both buttons report to getTargetFragment() if set, else to getActivity(). The receiver must implement ConfirmListener
     * or the click throws ClassCastException naming it. Nothing is reported when both are null.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("message");
        tag = getArguments().getString("tag");
        return new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setMessage(message)
                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                    Object confirmListener = getTargetFragment();
                    if (confirmListener == null) confirmListener = getActivity();
                    if (confirmListener != null) {
                        try {
                            ConfirmListener listener = (ConfirmListener) confirmListener;
                            listener.onDecline(getTag());
                        } catch (ClassCastException e) {
                            throw new ClassCastException(confirmListener.toString() + " must implement " + ConfirmListener.class.getSimpleName());
                        }
                    }
                })
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    Object confirmListener = getTargetFragment();
                    if (confirmListener == null) confirmListener = getActivity();
                    if (confirmListener != null) {
                        try {
                            ConfirmListener listener = (ConfirmListener) confirmListener;
                            listener.onConfirm(getTag(), tag);
                        } catch (ClassCastException e) {
                            throw new ClassCastException(confirmListener.toString() + " must implement " + ConfirmListener.class.getSimpleName());
                        }
                    }
                })
                .create();
    }
}
