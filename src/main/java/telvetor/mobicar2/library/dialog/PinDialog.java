/*
 * Dialog that lets the user change a numeric PIN by typing the current PIN, a new PIN, and the new
 * PIN again. The current PIN arrives in the arguments and is compared as text with the first
 * field. The new PIN must match its copy, and both must have at least pinLength characters. Only
 * when every check passes is the new PIN parsed as an int, sent through PinListener, and the
 * dialog closed. Otherwise errors are marked on the fields and a toast is shown, while the dialog
 * stays open.
 */
package telvetor.mobicar2.library.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import telvetor.mobicar2.library.R;

public class PinDialog extends android.support.v4.app.DialogFragment {

    /**
     * The three fields are looked up again on every OK click, from the layout the dialog inflates
     * when shown.
     */
    EditText oldPinField;
    EditText newPinField;
    EditText confirmPinField;
    private AlertDialog dialog;
    /**
     * The old PIN held as decimal text. For example, an old PIN of 42 gives "42", which must be
     * typed exactly, with no leading zeros.
     */
    private String currentPin;

    public interface PinListener {

        /**
         * value is the typed PIN parsed with Integer.parseInt, so "0042" arrives as 42.
         */
        public void onPinChanged(String tag, int value);
    }

    /**
     * This is only a minimum length, so longer entries pass the checks up to what an int holds.
     */
    private final int pinLength = 4;

    public PinDialog() {
    }

    /**
     * The old PIN is stored as an int argument. onCreateDialog() reads the arguments without a
     * null check, so this factory is the way to build the dialog.
     */
    public static PinDialog newInstance(int oldPin) {
        PinDialog fragment = new PinDialog();
        Bundle args = new Bundle();
        args.putInt("old_pin", oldPin);
        fragment.setArguments(args);
        return fragment;
    }

    public PinDialog withTargetFragment(Fragment fragment, int requestCode) {
        setTargetFragment(fragment, requestCode);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        currentPin = Integer.toString(getArguments().getInt("old_pin"));
        // Both buttons get null listeners here. Cancel keeps its default closing, while OK is
        // rewired in the show listener.
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_pin_title)
                .setView(R.layout.dialog_fragment_pin_change)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();

        // The positive button gets its own listener so that the dialog stays open on invalid input
        dialog.setOnShowListener((d) -> {
            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener((v) -> {
                boolean cancel = false;
                View focusView = null;

                // A view missing from the layout gives null, and reading it then lands in the
                // NullPointerException handler.
                oldPinField = (EditText) dialog.findViewById(R.id.et_old_password);
                newPinField = (EditText) dialog.findViewById(R.id.et_new_password);
                confirmPinField = (EditText) dialog.findViewById(R.id.et_new_password_copy);

                try {

                    String enteredPin = oldPinField.getEditableText().toString();
                    if (currentPin.equals(enteredPin)) {
                        String pin = newPinField.getEditableText().toString();
                        String pinCopy = confirmPinField.getEditableText().toString();

                        // The checks run in this order, and later ones overwrite focusView.
                        // Example: with new PIN "12" and copy "12", the copy is flagged as too
                        // short and then the new field, so focus ends on the new field.
                        if (!pinCopy.equals(pin)) {
                            confirmPinField.setError(getString(R.string.dialog_pin_error_password_doesn_not_match));
                            focusView = confirmPinField;
                            cancel = true;
                        }

                        if (TextUtils.isEmpty(pinCopy)) {
                            confirmPinField.setError(getString(R.string.dialog_pin_error_field_required));
                            focusView = newPinField;
                            cancel = true;
                        } else if (pinCopy.length() < pinLength) {
                            confirmPinField.setError(getString(R.string.dialog_pin_error_invalid_pin));
                            focusView = confirmPinField;
                            cancel = true;
                        }

                        if (TextUtils.isEmpty(pin)) {
                            newPinField.setError(getString(R.string.dialog_pin_error_field_required));
                            focusView = newPinField;
                            cancel = true;
                        } else if (pin.length() < pinLength) {
                            newPinField.setError(getString(R.string.dialog_pin_error_invalid_pin));
                            focusView = newPinField;
                            cancel = true;
                        }

                        if (cancel) {
                            // Every branch that sets cancel also sets focusView, so focusView is
                            // not null here.
                            focusView.requestFocus();
                            Toast.makeText(getActivity(), R.string.dialog_pin_error_reenter_password_message,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // Reported to getTargetFragment() if set, else to getActivity(), which must implement
                            // PinListener.
                            Object listener = getTargetFragment();
                            if (listener == null) listener = getActivity();
                            if (listener != null) {
                                try {
                                    PinListener pinListener = (PinListener) listener;
                                    // The listener runs before dismiss(), so it is called while
                                    // the dialog is still on screen.
                                    pinListener.onPinChanged(getTag(),
                                            Integer.parseInt(pin));
                                } catch (ClassCastException e) {
                                    throw new ClassCastException(listener.toString() + " must " +
                                            "implement " + PinListener.class.getSimpleName());
                                }
                            }
                            // The dialog is closed through its own handle, because the OK button's
                            // default closing was replaced.
                            dialog.dismiss();
                        }

                    } else {
                        // A wrong current PIN stops here, and the new-PIN fields are not checked
                        // at all.
                        oldPinField.setError(getString(R.string.dialog_pin_error_reenter_pin));
                        oldPinField.requestFocus();
                        Toast.makeText(getActivity()
                                , R.string.dialog_pin_error_current_password_wrong,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (NumberFormatException e) {
                    // A new PIN too long for an int is not taken, and the dialog stays open.
                    Toast.makeText(getActivity(), R.string.dialog_pin_error_reenter_password_message,
                            Toast.LENGTH_SHORT).show();
                } catch (NullPointerException e) {
                    // Reached when a field lookup returned null, or when any other null is
                    // dereferenced in the block.
                    Toast.makeText(getActivity(), R.string.dialog_pin_error_invalid_pin,
                            Toast.LENGTH_SHORT).show();
                }
            });
        });

        return dialog;
    }
}
