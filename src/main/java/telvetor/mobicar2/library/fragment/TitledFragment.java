package telvetor.mobicar2.library.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public abstract class TitledFragment extends Fragment {

    private String title;
    /**
     * -1 means the action bar elevation is left unchanged.
     */
    private int elevation = -1;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Arguments are optional, and any missing key keeps its default.
        if (k() != null) {
            Bundle args = k();
            if (args.containsKey("title")) {
                title = k().getString("title");
            }
            if (args.containsKey("elevation")) {
                elevation = k().getInt("elevation");
            }
        }
    }

    @Override
    public void z() {
        super.z();
        // The host must be an AppCompatActivity, otherwise this cast throws.
        ActionBar actionBar = ((AppCompatActivity) p()).g();
        if (actionBar != null) {
            if (title != null) {
                actionBar.a(title);
            }
            if (elevation != -1) {
                actionBar.a((float) elevation);
            }
        }
    }

    /**
     * Stores the values in the arguments so they survive recreation. They take effect only when
     * a(Bundle) next reads the arguments.
     */
    public void setTitle2(String title, int elevation) {
        Bundle args = k();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("title", title);
        args.putInt("elevation", elevation);
        g(args);
    }

}
