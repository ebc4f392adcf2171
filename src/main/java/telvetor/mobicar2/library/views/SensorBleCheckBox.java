/*
 * Extends SettingsBleCheckBox with an excluded flag that chooses one of two button drawables for
 * the inherited checkBox. applyEnabled stores the flag and swaps the drawable. The flag is written
 * to saved instance state and passed through applyEnabled again on restore, so the drawable
 * matches the flag after recreation.
 */
package telvetor.mobicar2.library.views;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class SensorBleCheckBox extends SettingsBleCheckBox {

    /** Excluded drawable. */
    private Drawable excludeDrawable;

    /** Included drawable. */
    private Drawable includeDrawable;

    /** Excluded. */
    private boolean excluded;

    /**
     * The argument is stored as excluded: true selects the excluded drawable, and false selects
     * the included one.
     */
    public void applyEnabled(boolean enabled) {
        this.excluded = enabled;

        setExcludeDrawable(enabled);
    }

    /**
     * Set button drawable.
     * @param enabled True sets the excluded drawable, false the included one.
     */
    private void setExcludeDrawable(boolean enabled) {
        // Both drawables must be non-null. If either is missing, the flag still changes but the
        // button keeps its current drawable.
        if ((includeDrawable == null) || (excludeDrawable == null)) {
            return;
        }

        if (enabled) {
            checkBox.setButtonDrawable(excludeDrawable);
        } else {
            checkBox.setButtonDrawable(includeDrawable);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);

        // Saves the flag so the chosen drawable can be restored.
        savedState.excluded = excluded;

        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);

            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // Goes through applyEnabled so the drawable is updated along with the restored flag.
        applyEnabled(savedState.excluded);
    }

    /** Protected constructor. */
    protected SensorBleCheckBox() {
        // Protected, so only subclasses or same-package code can create one.
        super(null);
    }

    static class SavedState extends BaseSavedState {

        boolean excluded;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // The boolean travels as an int: 1 reads as true, and any other value reads as false.
            this.excluded = in.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Written after the superclass state, matching the read order in the parcel
            // constructor.
            out.writeInt(excluded ? 1 : 0);
        }

        public static final Creator<SavedState> CREATOR =
            new Creator<SavedState>() {

                @Override
                public SavedState createFromParcel(Parcel in) {
                    return new SavedState(in);
                }

                @Override
                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            };
    }
}
