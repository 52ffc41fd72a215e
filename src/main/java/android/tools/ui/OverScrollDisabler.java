package android.tools.ui;

import android.view.View;

/**
 * Holds only a static entry point taking the target View.
 */
public class OverScrollDisabler {
    /**
     * Meant to disable over-scroll on the given View; currently does nothing.
     */
    public static void disableOverScroll(final View view) {
    }
}
