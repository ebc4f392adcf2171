/*
 * Dialog with a message, an optional title and one button, which tells the target fragment or
 * activity through Listener that the message was acknowledged. Because it extends
 * ConnectionFragment, it also closes itself when the watched device drops. Showing and closing
 * both skip the state-loss check, so they do not throw after the host has saved its state. When
 * shown through show(), it cannot be cancelled.
 */
package telvetor.mobicar2.library.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

public class MessageDialog extends ConnectionFragment {

    /**
     * Only the message is stored, so onCreateDialog() leaves the title unset.
     */
    public static MessageDialog newInstance(String message) {
        MessageDialog fragment = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null title here acts like the one-argument form, since onCreateDialog() sets a title only
     * when one is stored.
     */
    public static MessageDialog newInstance(String title, String message) {
        MessageDialog fragment = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    public MessageDialog() {
    }

    /**
     * Returns this so it can be chained after newInstance().
     */
    public MessageDialog withTargetFragment(Fragment fragment, int requestCode) {
        setTargetFragment(fragment, requestCode);
        return this;
    }

    /**
     * The single button reports to getTargetFragment() if set, else to getActivity(). The receiver must implement Listener
     * or the click throws ClassCastException naming it. Nothing is reported when both are null.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is read without a null check, so a dialog built with the bare constructor
        // throws here.
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    Object currentListener = getTargetFragment();
                    if (currentListener == null) currentListener = getActivity();
                    if (currentListener != null) {
                        try {
                            Listener listener = (Listener) currentListener;
                            listener.confirm(getTag());
                        } catch (ClassCastException e) {
                            throw new ClassCastException(currentListener.toString()
                                    + " must implement " + Listener.class.getSimpleName());
                        }
                    }
                });
        if (title != null) dialogBuilder.setTitle(title);
        return dialogBuilder.create();
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Cancelling is switched off before the add, so back press and outside touches cannot
        // close the dialog.
        setCancelable(false);
        // The transaction commits allowing state loss, so calling show() after the host's
        // onSaveInstanceState() does not throw.
        fragmentManager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    /**
     * Routed to dismissAllowingStateLoss() here, since ConnectionFragment calls dismiss() when the device drops.
     */
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    public interface Listener {

        void confirm(String tag);
    }
}
