package telvetor.mobicar2.library.views;

import android.content.Context;
import android.support.v7.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * EditTextPreference whose a(String) override also passes the same text to a(CharSequence).
 */
public class SummaryEditTextPreference extends EditTextPreference {
    public SummaryEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public void a(String text) {
        super.a(text);
        // The cast selects the CharSequence overload rather than calling this method again.
        a((CharSequence) text);
    }
}
