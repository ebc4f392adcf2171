package telvetor.mobicar2.library.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.d_2;

public class ConfirmDialog extends android.support.v4.app.g {

    /**
     * Read from the arguments in c() and handed back unchanged in onConfirm.
     */
    private String tag;

    public interface ConfirmListener {

        /**
         * The first argument is j(), and the second is the tag given to newInstance.
         */
        public void onConfirm(String fragmentTag, String tag);

        /**
         * Declining passes only j(), not the stored tag.
         */
        public void onDecline(String fragmentTag);
    }

    public static ConfirmDialog newInstance(String tag, String message) {
        ConfirmDialog fragment = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("tag", tag);
        fragment.g(args);
        return fragment;
    }

    public ConfirmDialog() {
    }

    public ConfirmDialog withTargetFragment(Fragment fragment, int requestCode) {
        a(fragment, requestCode);
        return this;
    }

    /**
     * Both buttons report to m() if set, else to p(). The receiver must implement ConfirmListener
     * or the click throws ClassCastException naming it. Nothing is reported when both are null.
     */
    @Override
    public Dialog c(Bundle savedInstanceState) {
        String message = k().getString("message");
        tag = k().getString("tag");
        return new d_2.a_2(p())
                .a(true)
                .b(message)
                .b(android.R.string.no, (dialog, which) -> {
                    Object confirmListener = m();
                    if (confirmListener == null) confirmListener = p();
                    if (confirmListener != null) {
                        try {
                            ConfirmListener listener = (ConfirmListener) confirmListener;
                            listener.onDecline(j());
                        } catch (ClassCastException e) {
                            throw new ClassCastException(confirmListener.toString() + " must implement " + ConfirmListener.class.getSimpleName());
                        }
                    }
                })
                .a(android.R.string.yes, (dialog, which) -> {
                    Object confirmListener = m();
                    if (confirmListener == null) confirmListener = p();
                    if (confirmListener != null) {
                        try {
                            ConfirmListener listener = (ConfirmListener) confirmListener;
                            listener.onConfirm(j(), tag);
                        } catch (ClassCastException e) {
                            throw new ClassCastException(confirmListener.toString() + " must implement " + ConfirmListener.class.getSimpleName());
                        }
                    }
                })
                .b();
    }
}
