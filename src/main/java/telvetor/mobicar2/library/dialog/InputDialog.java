package telvetor.mobicar2.library.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.d_2;
import android.widget.EditText;

public class InputDialog extends android.support.v4.app.g {

    /**
     * Created anew in every c() call and read when OK is pressed, so the text sent is whatever the
     * field shows at that moment.
     */
    EditText inputField;

    public interface InputListener {

        public void onDecline(String tag);

        public void onInputConfirmed(String tag, String inputText);
    }

    /**
     * CharSequence keeps styled text, and any of the four values may be null.
     */
    public static InputDialog newInstance(CharSequence title, CharSequence message,
                                          CharSequence initialText, CharSequence hint) {
        InputDialog fragment = new InputDialog();
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("message", message);
        args.putCharSequence("text", initialText);
        args.putCharSequence("hint", hint);
        fragment.g(args);
        return fragment;
    }

    public static InputDialog newInstance(CharSequence title,
                                          CharSequence initialText) {
        // Sets only the title and initial text, with no message and no hint.
        return newInstance(title, null, initialText, null);
    }

    public InputDialog() {
    }

    public InputDialog withTargetFragment(Fragment fragment, int requestCode) {
        a(fragment, requestCode);
        return this;
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        inputField = new EditText(p());

        CharSequence title = k().getCharSequence("title");
        CharSequence message = k().getCharSequence("message");
        CharSequence init = k().getCharSequence("text");
        CharSequence hint = k().getCharSequence("hint");

        // A null initial text or hint leaves the field empty.
        inputField.setText(init);
        inputField.setHint(hint);

        // Cancel and OK both report to m() if set, else to p(). The receiver must implement
        // InputListener or the click throws ClassCastException naming it.
        return new d_2.a_2(p())
                .a(title)
                .b(message)
                .b(inputField)
                .b(android.R.string.cancel, (dialog, which) -> {
                    Object listener = m();
                    if (listener == null) listener = p();
                    if (listener != null) {
                        try {
                            InputListener inputListener = (InputListener) listener;
                            inputListener.onDecline(j());
                        } catch (ClassCastException e) {
                            throw new ClassCastException(listener.toString() + " must implement "
                                    + InputListener.class.getSimpleName());
                        }
                    }
                })
                .a(android.R.string.ok, (dialog, which) -> {
                    Object listener = m();
                    if (listener == null) listener = p();
                    if (listener != null) {
                        try {
                            InputListener inputListener = (InputListener) listener;
                            inputListener.onInputConfirmed(j(), inputField.getText().toString());
                        } catch (ClassCastException e) {
                            throw new ClassCastException(listener.toString() + " must implement "
                                    + InputListener.class.getSimpleName());
                        }
                    }
                })
                .b();
    }
}
