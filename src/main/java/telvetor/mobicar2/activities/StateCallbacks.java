package telvetor.mobicar2.activities;

import android.support.v4.app.Fragment;

import java.util.Iterator;
import java.util.LinkedHashSet;

import telvetor.mobicar2.library.g.StateCallback;
import telvetor.mobicar2.library.g.StateListener;

/**
 * Keeps the screens that want Back first (an open drawer, an expanded journal, web history) for
 * the activities that host them.
 */
final class StateCallbacks implements StateListener {
    private final LinkedHashSet<StateCallback> callbacks = new LinkedHashSet<>();

    @Override
    public void addListener(StateCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Deactivates the first active screen and returns true, or returns false when none is active.
     * A fragment that is no longer shown is dropped; it adds itself again when it becomes active.
     */
    boolean deactivateFirst() {
        for (Iterator<StateCallback> i = callbacks.iterator(); i.hasNext(); ) {
            StateCallback callback = i.next();
            if (callback instanceof Fragment && !((Fragment) callback).isVisible()) {
                i.remove();
            } else if (callback.isActive()) {
                callback.deactivate();
                return true;
            }
        }
        return false;
    }
}
