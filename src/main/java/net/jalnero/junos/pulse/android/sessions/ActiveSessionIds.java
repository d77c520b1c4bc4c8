package net.jalnero.junos.pulse.android.sessions;

import java.util.HashSet;
import java.util.Set;

/**
 * The ids of the backup and restore sessions that are under way.
 */
public final class ActiveSessionIds {

    private static final Set<Integer> ids = new HashSet<Integer>();

    private ActiveSessionIds() {
    }

    public static synchronized void addId(int id) {
        ids.add(Integer.valueOf(id));
    }
}
