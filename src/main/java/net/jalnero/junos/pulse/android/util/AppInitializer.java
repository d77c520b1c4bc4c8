package net.jalnero.junos.pulse.android.util;

import net.jalnero.junos.pulse.android.JunosApplication;

/**
 * The last step of the application's start: the stored preferences are loaded once the
 * application instance is set.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void a() {
        PreferenceStore.initialize(JunosApplication.getInstance());
    }
}
