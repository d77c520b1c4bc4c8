/*
 * Adapter for the history list. Row 0 is a bold header taken from R.string.history, and each later
 * row shows one entry copied from the app state's bookmark Vector by loadEntries. saveEntry stamps
 * the visit time, writes it to the database with the realm and user name, and hands the item to
 * addBookmark. clearHistory reloads the app state, wipes database history and empties the list.
 * Rows are reused through HistoryViewHolder tags, and each entry row gets a HistoryClickListener
 * that calls saveEntry.
 */
package net.jalnero.junos.pulse.android.bookmarks;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Vector;

import net.jalnero.junos.pulse.android.VpnAppState;
import net.jalnero.junos.pulse.android.database.JunosDbAdapter;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public final class HistoryAdapter extends BaseAdapter {
  Context context;
  JunosDbAdapter dbAdapter;
  private LayoutInflater inflater;
  private ArrayList entries;
  
  public HistoryAdapter(Context context) { 
    this.context = context; 
    this.inflater = LayoutInflater.from(context);
    dbAdapter = new JunosDbAdapter(context);
    entries = new ArrayList();
  }
  
  /**
   * Records a visit to the entry in the history: refreshes the stored entry
   * with the same URL, or inserts the entry as a new one.
   */
  final void saveEntry(BookmarkItem bookmark) {
    // The database stays open for whichever branch runs and is closed once, after both.
    dbAdapter.open();
    String url = bookmark.getUrl();
    BookmarkItem savedBookmark = null;
    // Linear search by exact URL string match; the first match wins, and each stored item's URL
    // must be non-null.
    for (BookmarkItem test : (Vector<BookmarkItem>) getVpnAppState().getBookmarks()) {
      if (test.getUrl().equals(url)) {
        savedBookmark = test;
        break;
      }
    }
    // A match reuses the stored item, so its timestamp is refreshed in place; the clicked item is
    // inserted only when no match exists.
    if (savedBookmark != null) {    
       savedBookmark.setLastVisit(System.currentTimeMillis());
       dbAdapter.updateHistory(savedBookmark, getVpnAppState().getRealm(),
           getVpnAppState().getUserNameValue());
       getVpnAppState().addBookmark(savedBookmark);
    } else {    
      bookmark.setLastVisit(System.currentTimeMillis());
      dbAdapter.insertHistory(bookmark, getVpnAppState().getRealm(),
          getVpnAppState().getUserNameValue());
      getVpnAppState().addBookmark(bookmark);
    }
    dbAdapter.close();
  }

  final VpnAppState getVpnAppState() { 
    return ((VpnAppState) context.getApplicationContext());
  }
  
  /**
   * App state is reloaded first, then the database is cleared, then the in-memory list is emptied
   * and the view is told to redraw.
   */
  public final void clearHistory() {
    getVpnAppState().reload();
    dbAdapter.open();
    dbAdapter.clearHistory();
    dbAdapter.close();
    entries.clear();
    super.notifyDataSetChanged();
  }
  
  /**
   * Copies the Vector, so later changes to the app state appear only after the next call.
   */
  public final void loadEntries() {
    entries.clear();
    for (BookmarkItem item : (Vector<BookmarkItem>) getVpnAppState().getBookmarks()) {
      entries.add(item);
    }
    super.notifyDataSetChanged();
  }

  @Override
  public final int getCount() { 
    // One extra row for the header; empty history still gives a count of 1.
    return entries.size() + 1; 
  }

  @Override
  public final Object getItem(int position) {
    BookmarkItem entry; 
    
    if (position == 0) { 
      entry = new BookmarkItem(context.getString(R.string.history), "");
    } else { 
      // Shifts by one for the header, so position 3 reads entries index 2.
      entry = (BookmarkItem) entries.get(position-1);
    }
    return entry;
  }

  /**
   * Every row reports id 0.
   */
  @Override
  public final long getItemId(int position) { return 0; }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    HistoryViewHolder viewHolder;
    if (convertView == null) {
      viewHolder = new HistoryViewHolder(this);
      convertView = inflater.inflate(R.layout.custom_view, null);
      viewHolder.imageView = (ImageView) convertView.findViewById(R.id.linkImage);
      viewHolder.textView = (TextView) convertView.findViewById(R.id.textId);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (HistoryViewHolder) convertView.getTag();
    }
    BookmarkItem entry = (BookmarkItem) getItem(position);
    viewHolder.item = entry;
    
    // The header row has no link image and no click listener.
    if (position == 0) { 
      viewHolder.textView.setText(Html.fromHtml("<big><b>" + entry.getName() + "</b></big>"));
      viewHolder.imageView.setVisibility(View.GONE);
    } else { 
      viewHolder.textView.setText(entry.getName());
      viewHolder.imageView.setVisibility(View.VISIBLE);
      // A fresh listener is attached on each bind of an entry row.
      convertView.setOnClickListener(new HistoryClickListener(this));
    }
    return convertView;
  }
}
