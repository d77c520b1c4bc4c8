/*
 * Handles taps on history rows. It takes the HistoryViewHolder from the row's tag and ignores
 * items with a null or empty URL. Otherwise it records the visit through saveEntry, opens
 * WebActivity with the URL in the "URL" extra, reports the link and finishes the adapter's
 * context, which must be an Activity.
 */
package net.jalnero.junos.pulse.android.bookmarks;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse.android.ui.WebActivity;

final class HistoryClickListener implements View.OnClickListener {
  final HistoryAdapter adapter;
  
  HistoryClickListener(HistoryAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public final void onClick(View clickedView) {
    final HistoryViewHolder item = (HistoryViewHolder) clickedView.getTag();
    final BookmarkItem bookmark = item.item;
    String loc = bookmark.getUrl(); 
    if (loc == null || loc.length() <= 0) {   
      return;
    } else {
      adapter.saveEntry(bookmark);
    }
    Intent webBrowser = new Intent(adapter.context, WebActivity.class);
    webBrowser.putExtra("URL", loc);
    adapter.context.startActivity(webBrowser);
    ErrorReporter.reportError("Link opened: " + loc, 0, adapter.context, adapter.getVpnAppState());
    ((Activity)adapter.context).finish();
  }
}
