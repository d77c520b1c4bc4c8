package net.jalnero.junos.pulse.android.ui;

import android.app.ListActivity;
import android.os.Bundle;

import net.jalnero.junos.pulse.android.bookmarks.HistoryAdapter;

/**
 * The history tab of the intranet screen; its adapter is the one the intranet screen's clear button
 * empties.
 */
public class HistoryActivity extends ListActivity {

    private static HistoryAdapter adapter = null;

    /** The history of the tab on screen, or null while none is. */
    static HistoryAdapter getSessionManager() {
        return adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new HistoryAdapter(this);
        setListAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.loadEntries();
    }

    @Override
    protected void onDestroy() {
        if (adapter == getListAdapter()) {
            adapter = null;
        }
        super.onDestroy();
    }
}
