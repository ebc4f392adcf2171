package telvetor.mobicar2.library.views;

import android.content.Context;
import android.support.v7.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * EditTextPreference whose setText(String) override also passes the same text to setSummary(CharSequence).
 */
public class SummaryEditTextPreference extends EditTextPreference {
    public SummaryEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public void setText(String text) {
        super.setText(text);
        // The cast selects the CharSequence overload rather than calling this method again.
        setSummary((CharSequence) text);
    }
}
