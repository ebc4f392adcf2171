/*
 * Dialog fragment that asks for one line of text. It shows an editable field preset with initial
 * text and a hint, under an optional title and message, with Cancel and OK buttons. The texts
 * travel in the arguments bundle, and onCreateDialog() reads getArguments() without a null check,
 * so instances must come from newInstance(). OK sends the field's text as it reads at that moment,
 * while Cancel sends only the fragment tag. Both send to the receiver that is looked up when the
 * button is clicked.
 */
package telvetor.mobicar2.library.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

public class InputDialog extends android.support.v4.app.DialogFragment {

    /**
     * Created anew in every onCreateDialog() call and read when OK is pressed, so the text sent is whatever the
     * field shows at that moment.
     */
    EditText inputField;

    public interface InputListener {

        public void onDecline(String tag);

        public void onInputConfirmed(String tag, String inputText);
    }

    /**
     * Each call builds a fresh fragment. The four bundle keys here must match the ones
     * onCreateDialog() reads back.
     */
    public static InputDialog newInstance(CharSequence title, CharSequence message,
                                          CharSequence initialText, CharSequence hint) {
        InputDialog fragment = new InputDialog();
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("message", message);
        args.putCharSequence("text", initialText);
        args.putCharSequence("hint", hint);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Short form with no message and no hint; both are stored as null.
     */
    public static InputDialog newInstance(CharSequence title,
                                          CharSequence initialText) {
        return newInstance(title, null, initialText, null);
    }

    public InputDialog() {
    }

    /**
     * Returns this so the call can be chained onto newInstance(). This class never reads the
     * request code.
     */
    public InputDialog withTargetFragment(Fragment fragment, int requestCode) {
        setTargetFragment(fragment, requestCode);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The field is made from the activity before the builder, so it can be set as the dialog's
        // view and later read by the OK handler.
        inputField = new EditText(getActivity());

        CharSequence title = getArguments().getCharSequence("title");
        CharSequence message = getArguments().getCharSequence("message");
        CharSequence init = getArguments().getCharSequence("text");
        CharSequence hint = getArguments().getCharSequence("hint");

        inputField.setText(init);
        inputField.setHint(hint);

        // Cancel and OK both report to getTargetFragment() if set, else to getActivity(). The receiver must implement
        // InputListener or the click throws ClassCastException naming it.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setView(inputField)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    Object listener = getTargetFragment();
                    if (listener == null) listener = getActivity();
                    if (listener != null) {
                        try {
                            InputListener inputListener = (InputListener) listener;
                            // Cancel reports only the tag, so the receiver never sees what was
                            // typed.
                            inputListener.onDecline(getTag());
                        } catch (ClassCastException e) {
                            throw new ClassCastException(listener.toString() + " must implement "
                                    + InputListener.class.getSimpleName());
                        }
                    }
                })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Object listener = getTargetFragment();
                    if (listener == null) listener = getActivity();
                    if (listener != null) {
                        try {
                            InputListener inputListener = (InputListener) listener;
                            // The field's Editable is turned into a plain String here, so an empty
                            // field sends "" and not null.
                            inputListener.onInputConfirmed(getTag(), inputField.getText().toString());
                        } catch (ClassCastException e) {
                            throw new ClassCastException(listener.toString() + " must implement "
                                    + InputListener.class.getSimpleName());
                        }
                    }
                })
                .create();
    }
}
