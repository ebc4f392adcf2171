/*
 * Copies generated R identifiers into nested holder classes grouped by kind (layouts, view ids, a
 * drawable, styleables), so the settings views read every resource they need through one class.
 * The class holds only these constant copies and has no behaviour of its own.
 */
package telvetor.mobicar2.library;

/**
 * The resource names that the settings views use, pointing at the generated library R values.
 */
public final class AppResources {

    /**
     * Private, so the class is never instantiated; it only groups constants.
     */
    private AppResources() {
    }

    public static final class LayoutResources {
        public static final int view_settings_check_box = R.layout.view_settings_check_box;
        public static final int view_settings_spinner = R.layout.view_settings_spinner;
    }

    public static final class IdResources {
        public static final int ll_root = R.id.ll_root;
        public static final int ll_text = R.id.ll_text;
        public static final int cb_setting = R.id.cb_setting;
        public static final int tv_title = R.id.tv_title;
        public static final int tv_subtitle = R.id.tv_subtitle;
    }

    public static final class drawable {
        public static final int range_bar_rotate = R.drawable.range_bar_rotate;
    }

    /**
     * Each int array lists the attributes that obtainStyledAttributes reads for one styleable, and
     * each int beside it is an index into the TypedArray that call returns. An index is only valid
     * with its own array: BleSettings indexes go with BleSettings, and Settings indexes go with
     * Settings.
     */
    public static final class StyleableResources {
        public static final int[] BleSettings = R.styleable.BleSettings;
        public static final int BleSettings_android_title = R.styleable.BleSettings_android_title;
        public static final int BleSettings_android_subtitle = R.styleable.BleSettings_android_subtitle;
        public static final int BleSettings_settingId = R.styleable.BleSettings_settingId;
        public static final int BleSettings_settingIncreaseIdByValue = R.styleable.BleSettings_settingIncreaseIdByValue;
        public static final int BleSettings_settingDrawable = R.styleable.BleSettings_settingDrawable;
        public static final int BleSettings_settingEnabled = R.styleable.BleSettings_settingEnabled;
        public static final int BleSettings_settingEntriesList = R.styleable.BleSettings_settingEntriesList;

        public static final int[] Settings = R.styleable.Settings;
        public static final int Settings_android_title = R.styleable.Settings_android_title;
        public static final int Settings_android_entries = R.styleable.Settings_android_entries;
        public static final int Settings_android_entryValues = R.styleable.Settings_android_entryValues;
    }
}
