/*
 * Shows a settings row that lets the user pick one item from a list of labels, with a parallel
 * list of values. Both lists come from the entries and entryValues attributes or from setters. A
 * tap opens a single-choice dialog, and a pick updates the subtitle and reports the matching value
 * to the listener. setDefaultValue preselects by value. The title, subtitle, selection, value and
 * both lists are written to a SavedState and read back on restore.
 */
package telvetor.mobicar2.library.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telvetor.mobicar2.library.AppResources;

public class SettingsSpinner extends RelativeLayout {

    private Context context;
    private TextView titleView;
    private TextView subtitleView;

    /**
     * entries.get(i) is the label shown and entryValues.get(i) is the value reported for the same
     * i.
     */
    private List<String> entries;
    private List<String> entryValues;

    /**
     * With -1 the dialog shows no item checked until a pick or a matching setDefaultValue.
     */
    private int selectedIndex = -1; // always negative at startup
    /**
     * Holds the last value reported to the listener, or the restored one. setDefaultValue does not
     * assign it.
     */
    private String defaultValue;
    private OnSelectionListener selectionListener;

    public SettingsSpinner(Context context) {
        super(context);
        init(context, null, 0);
    }

    public SettingsSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SettingsSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        View root = inflate(context, AppResources.LayoutResources.view_settings_spinner, this);
        titleView = (TextView) root.findViewById(AppResources.IdResources.tv_title);
        subtitleView = (TextView) root.findViewById(AppResources.IdResources.tv_subtitle);

        root.findViewById(AppResources.IdResources.ll_root).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built from entries, so entries must be set by the time of a tap.
                new AlertDialog.Builder(SettingsSpinner.this.context)
                        .setCancelable(true)
                        .setTitle(titleView.getText())
                        .setNegativeButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(entries.toArray(new CharSequence[entries.size()]), selectedIndex, (dialog, which) -> {
                            dialog.dismiss();
                            selectedIndex = which;
                            setSubtitle(which);
                            // The value is stored and reported only when a listener and
                            // entryValues both exist. Without them the index and subtitle still
                            // change but defaultValue does not.
                            if (selectionListener != null && entryValues != null) {
                                defaultValue = entryValues.get(which);
                                selectionListener.onSelectionChanged(defaultValue);
                            }

                        })
                        .create().show();
            }
        });

        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.StyleableResources.Settings, defStyle, 0);
        try {
            setTitle(a.getString(AppResources.StyleableResources.Settings_android_title));
            subtitleView.setText(null);

            // Resource id 0 or a missing array throws NotFoundException, which is swallowed and
            // leaves that list null. Arrays.asList is copied into an ArrayList, so the stored list
            // can be resized.
            int entriesId = a.getResourceId(AppResources.StyleableResources.Settings_android_entries, 0);
            try {
                entries = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(entriesId)));
            } catch (Resources.NotFoundException e) {
            }
            int entryValuesId = a.getResourceId(AppResources.StyleableResources.Settings_android_entryValues, 0);
            try {
                entryValues = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(entryValuesId)));
            } catch (Resources.NotFoundException e) {
            }
        } finally {
            a.recycle();
        }
    }

    public void setOnSelectionChangeListener(OnSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }


    public void setTitle(String text) {
        titleView.setText(text);
    }
    /**
     * With null entries nothing happens; otherwise index must be within the list.
     */
    public void setSubtitle(int index) {
        if (entries != null) subtitleView.setText(entries.get(index));
    }

    /**
     * Only swaps the list. The current subtitle and selectedIndex are kept as they are.
     */
    public void setEntries(List<String> entries) {
        this.entries = entries;
    }
    public void setEntryValues(List<String> entryValues) {
        this.entryValues = entryValues;
    }
    /**
     * The first value equal to defaultValue wins. For example, with values ["a","b"], "b" selects
     * index 1 and shows entries.get(1). With no match, or null entryValues, nothing changes, and
     * entries must have at least as many items as entryValues.
     */
    public void setDefaultValue(String defaultValue) {
        if (entryValues != null) {
            for (int i = 0; i < entryValues.size(); i++) {
                if (entryValues.get(i).equals(defaultValue)) {
                    selectedIndex = i;
                    subtitleView.setText(entries.get(i));
                    break;
                }
            }
        }
    }

    /**
     * Returns the last picked or restored value, not the argument of setDefaultValue.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.childStates = new SparseArray();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).saveHierarchyState(ss.childStates);
        }
        // Besides child states, the visible texts, selection and both lists are stored, so a
        // restore rebuilds the row without resources or setters.
        ss.titleText = titleView.getText().toString();
        ss.subtitleText = subtitleView.getText().toString();
        ss.selectedIndex = selectedIndex;
        ss.defaultValue = defaultValue;
        ss.entries = entries;
        ss.entryValues = entryValues;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState)state;

        // Children are restored from the bundled array, and then the fields are set directly
        // without running setSubtitle.
        super.onRestoreInstanceState(ss.getSuperState());

        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).restoreHierarchyState(ss.childStates);
        }

        titleView.setText(ss.titleText);
        subtitleView.setText(ss.subtitleText);
        selectedIndex = ss.selectedIndex;
        defaultValue = ss.defaultValue;
        entries = ss.entries;
        entryValues = ss.entryValues;
    }


//  Child states are kept in SavedState, so only this view's own state is dispatched.
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

//  Child states are restored from SavedState, so only this view's own state is dispatched.
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    public interface OnSelectionListener {
        void onSelectionChanged(String value);
    }

    /**
     * Carries the spinner state across a parcel. The field order in writeToParcel and the parcel
     * constructor must match.
     */
    static class SavedState extends BaseSavedState {
        String extra;
        SparseArray childStates;
        String titleText;
        String subtitleText;
        int selectedIndex;
        String defaultValue;
        private List<String> entries;
        private List<String> entryValues;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the same order writeToParcel writes: child states, extra, title, subtitle,
         * index, value, then the two lists.
         */
        private SavedState(Parcel in, ClassLoader classLoaderParam) {
            super(in);
            this.childStates = in.readSparseArray(classLoaderParam);
            this.extra = in.readString();
            this.titleText = in.readString();
            this.subtitleText = in.readString();
            this.selectedIndex = in.readInt();
            this.defaultValue = in.readString();
            // createStringArrayList gives back ArrayLists, so the restored lists can be resized.
            this.entries = in.createStringArrayList();
            this.entryValues = in.createStringArrayList();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeSparseArray(this.childStates);
            out.writeString(this.extra);
            out.writeString(this.titleText);
            out.writeString(this.subtitleText);
            out.writeInt(this.selectedIndex);
            out.writeString(this.defaultValue);
            out.writeStringList(this.entries);
            out.writeStringList(this.entryValues);
        }

        public static final ClassLoaderCreator<SavedState> CREATOR
                = new ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState createFromParcel(Parcel in) {
                return createFromParcel(in, null);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }
}
