package net.jalnero.junos.pulse.android.urlfilter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

/**
 * Watches the browser's history and bookmarks; each newly visited url goes to the listeners.
 */
final class BrowserUrlChecker extends UrlCheckerBase {

    private static final Uri BOOKMARKS = Uri.parse("content://browser/bookmarks");

    private final Context context;

    private final ContentObserver observer;

    private String lastUrl;

    BrowserUrlChecker(Context context) {
        this.context = context;
        this.observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                checkNewestUrl();
            }
        };
    }

    /** The newest row is the page just opened; a url seen last time is not checked again. */
    private void checkNewestUrl() {
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(BOOKMARKS, new String[] { "_id", "url" },
                    null, null, "_id DESC");
            if (cur != null && cur.moveToFirst()) {
                String url = cur.getString(cur.getColumnIndex("url"));
                if (url != null && !url.equals(lastUrl)) {
                    lastUrl = url;
                    notifyListeners(url);
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    @Override
    public void start() {
        context.getContentResolver().registerContentObserver(BOOKMARKS, true, observer);
    }

    @Override
    public void cancel() {
        context.getContentResolver().unregisterContentObserver(observer);
    }
}
