/*
 * Toggles the owner SettingsCheckBox on a click, refreshes its dependent views, then publishes the
 * new checked state.
 */
package telvetor.mobicar2.library.views;

import android.view.View;

class CheckBoxClickListener implements View.OnClickListener {
    SettingsCheckBox owner;
    @Override public void onClick(View v) {
        owner.checkBox.setChecked(!owner.checkBox.isChecked());
        owner.updateDependentViews();
        owner.checkedChanges.call(owner.checkBox.isChecked());
    }
}
