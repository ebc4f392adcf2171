/*
 * Shows a checkable settings row with a title, subtitle and divider. Its checked and enabled
 * states drive a list of dependent views, each enabled only while this row is both enabled and
 * checked. Clicks handled by CheckBoxClickListener toggle the box, refresh the dependents and
 * publish the new state on checkedChanges. Child view states are saved into one SavedState instead
 * of the shared container.
 */
package telvetor.mobicar2.library.views;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jakewharton.rxrelay.PublishRelay;

import java.util.ArrayList;

public class SettingsCheckBox extends RelativeLayout {

    /**
     * Package access lets CheckBoxClickListener read and toggle the box directly.
     */
    protected CheckBox checkBox;
    private TextView titleView;
    private TextView subtitleView;
    private View divider;

    /**
     * Views whose enabled state follows this row; the list starts empty.
     */
    private ArrayList<View> dependentViews = new ArrayList<>();
    /**
     * Receives the checked state after each click toggle, as sent by CheckBoxClickListener.
     */
    PublishRelay<Boolean> checkedChanges;

    /**
     * The listener sits on the inner CheckBox, so it sees changes from both clicks and setChecked.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener(listener);
    }

    public void setTitle(String text) {
        titleView.setText(text);
    }

    public void setSubtitle(String text) {
        // An empty text hides the subtitle, and a later non-empty text shows it again.
        if (TextUtils.isEmpty(text)) subtitleView.setVisibility(GONE);
        else { subtitleView.setText(text); subtitleView.setVisibility(VISIBLE); }
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
        // Setting the box alone would leave dependents stale, so they are refreshed right after.
        updateDependentViews();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling applies to the row, divider, texts and box, and then to dependents, so a
        // disabled row also disables every dependent even when checked.
        super.setEnabled(enabled);
        divider.setEnabled(enabled);
        titleView.setEnabled(enabled);
        subtitleView.setEnabled(enabled);
        checkBox.setEnabled(enabled);
        updateDependentViews();
    }

    /**
     * Each dependent gets isEnabled() && checked. For example, an enabled but unchecked row
     * disables them, and an enabled, checked row enables them.
     */
    final void updateDependentViews() {
        // An empty list does nothing.
        for (View dependentView : dependentViews) {
            dependentView.setEnabled(isEnabled() && checkBox.isChecked());
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // Children's states are gathered here because dispatchSaveInstanceState freezes only this
        // view.
        ss.childStates = new SparseArray();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).saveHierarchyState(ss.childStates);
        }

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the SavedState made by onSaveInstanceState; child states are then handed back to
        // each child.
        SavedState ss = (SavedState)state;

        super.onRestoreInstanceState(ss.getSuperState());

        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).restoreHierarchyState(ss.childStates);
        }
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

    protected SettingsCheckBox() {
        super(null);
    }

    static class SavedState extends BaseSavedState {
        SparseArray childStates;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in, ClassLoader classLoaderParam) {
            super(in);
            // Must read in the same order that writeToParcel writes.
            this.childStates = in.readSparseArray(classLoaderParam);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeSparseArray(this.childStates);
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
