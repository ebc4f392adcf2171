/*
 * Base fragment that applies an optional action-bar title and elevation taken from its arguments.
 * onCreate reads the "title" and "elevation" keys, and onResume applies them each time the
 * fragment resumes, leaving the action bar untouched for values that were not given. setTitle2
 * writes both values back into the arguments.
 */
package telvetor.mobicar2.library.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public abstract class TitledFragment extends Fragment {

    private String title;
    /**
     * -1 means no elevation was given; an explicitly stored -1 is treated the same way.
     */
    private int elevation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle args = getArguments();
            if (args.containsKey("title")) {
                title = getArguments().getString("title");
            }
            if (args.containsKey("elevation")) {
                elevation = getArguments().getInt("elevation");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes the host is an AppCompatActivity; with no action bar, nothing is applied.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            if (title != null) {
                actionBar.setTitle(title);
            }
            if (elevation != -1) {
                actionBar.setElevation((float) elevation);
            }
        }
    }

    /**
     * Stores the values in the arguments so they survive recreation. They take effect only when
     * onCreate next reads the arguments.
     */
    public void setTitle2(String title, int elevation) {
        Bundle args = getArguments();
        // Creates a bundle when the fragment has no arguments yet, so the existing keys are kept
        // otherwise.
        if (args == null) {
            args = new Bundle();
        }
        args.putString("title", title);
        args.putInt("elevation", elevation);
        setArguments(args);
    }

}
