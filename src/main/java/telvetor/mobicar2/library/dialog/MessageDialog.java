package telvetor.mobicar2.library.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.l;
import android.support.v7.app.d_2;

public class MessageDialog extends ConnectionFragment {

    /**
     * Only the message is stored, so c() leaves the title unset.
     */
    public static MessageDialog newInstance(String message) {
        MessageDialog fragment = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.g(args);
        return fragment;
    }

    public static MessageDialog newInstance(String title, String message) {
        MessageDialog fragment = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.g(args);
        return fragment;
    }

    public MessageDialog() {
    }

    public MessageDialog withTargetFragment(Fragment fragment, int requestCode) {
        a(fragment, requestCode);
        return this;
    }

    /**
     * The single button reports to m() if set, else to p(). The receiver must implement Listener
     * or the click throws ClassCastException naming it. Nothing is reported when both are null.
     */
    @Override
    public Dialog c(Bundle savedInstanceState) {
        String title = k().getString("title");
        String message = k().getString("message");
        d_2.a_2 dialogBuilder = new d_2.a_2(p())
                .b(message)
                .a(android.R.string.yes, (dialog, which) -> {
                    Object currentListener = m();
                    if (currentListener == null) currentListener = p();
                    if (currentListener != null) {
                        try {
                            Listener listener = (Listener) currentListener;
                            listener.confirm(j());
                        } catch (ClassCastException e) {
                            throw new ClassCastException(currentListener.toString()
                                    + " must implement " + Listener.class.getSimpleName());
                        }
                    }
                });
        // A null title, as from the one-argument factory, leaves the builder without one.
        if (title != null) dialogBuilder.a(title);
        return dialogBuilder.b();
    }

    @Override
    public void a(l fragmentManager, String tag) {
        b(false);
        fragmentManager.a().a(this, tag).d();
    }

    /**
     * Routed to c() here, since ConnectionFragment calls b() when the device drops.
     */
    @Override
    public void b() {
        c();
    }

    public interface Listener {

        void confirm(String tag);
    }
}
