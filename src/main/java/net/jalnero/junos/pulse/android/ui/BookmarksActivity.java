package net.jalnero.junos.pulse.android.ui;

import android.app.ListActivity;
import android.os.Bundle;

import net.jalnero.junos.pulse.android.bookmarks.BookmarkAdapter;

/**
 * The bookmarks tab of the intranet screen: the session's custom and role bookmarks.
 */
public class BookmarksActivity extends ListActivity {

    private BookmarkAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new BookmarkAdapter(this);
        adapter.registerListener();
        setListAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.reloadBookmarks();
    }
}
