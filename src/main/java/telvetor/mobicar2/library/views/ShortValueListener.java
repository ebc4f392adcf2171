package telvetor.mobicar2.library.views;

/**
 * Hears which setting a settings view has just written.
 */
public interface ShortValueListener {
    void onSettingUpdated(Short settingId);
}
