package net.jalnero.junos.pulse.android.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue of footer messages, shown one after the other.
 */
public final class EventQueue {

    private static final List<FooterItem> items = new ArrayList<FooterItem>();

    private static int position = -1;

    private EventQueue() {
    }

    /** The item after the one last shown, or null past the end (the next call starts again). */
    public static synchronized FooterItem next() {
        position++;
        if (position >= items.size()) {
            position = -1;
            return null;
        }
        return items.get(position);
    }

    /** The first item, or null. */
    public static synchronized FooterItem peek() {
        return items.isEmpty() ? null : items.get(0);
    }

    public static synchronized void removeById(int id) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).id == id) {
                items.remove(i);
                if (i <= position) {
                    position--;
                }
            }
        }
    }
}
