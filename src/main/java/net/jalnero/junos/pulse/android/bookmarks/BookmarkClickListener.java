/*
 * Handles taps on bookmark rows. It reads the BookmarkViewHolder stored in the row's tag and
 * ignores items with a null or empty URL. Otherwise it records the visit, opens WebActivity with
 * the URL in the "URL" extra, reports the link and hides the keyboard through the parent
 * TabIntranetActivity. It then finishes the current activity.
 */
package net.jalnero.junos.pulse.android.bookmarks;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse.android.ui.TabIntranetActivity;
import net.jalnero.junos.pulse.android.ui.WebActivity;

final class BookmarkClickListener implements View.OnClickListener {

  final BookmarkAdapter adapter;
  
  BookmarkClickListener(BookmarkAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public final void onClick(View clickedView) {
    // The tag is set by BookmarkAdapter.getView, and the holder's item is refreshed on every bind.
    final BookmarkViewHolder item = (BookmarkViewHolder) clickedView.getTag();
    final BookmarkItem bookmark = item.item;
    String loc = bookmark.getUrl();
     
    if (loc == null || loc.length() <= 0) {             
      return;
    } else {
      // The visit is saved before the browser starts.
      adapter.saveBookmark(bookmark);
    }
    Intent webBrowser = new Intent(adapter.context, WebActivity.class);
    webBrowser.putExtra("URL", loc);
    adapter.context.startActivity(webBrowser);
    ErrorReporter.reportError("Link opened: " + loc, 0, adapter.context, adapter.getVpnAppState());
    ((TabIntranetActivity)((Activity)adapter.context).getParent()).hideKeyboard();
    ((Activity)adapter.context).finish();
  }
}
