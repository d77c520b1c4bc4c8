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
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.session.SessionListener;
import net.jalnero.junos.pulse_samsung_newsig.android.R;
import net.jalnero.xplatform.SessionWebBookmark;

/**
 * Lays out rows as: "My Bookmarks" header, an optional sync progress row, custom bookmarks, the
 * "Standard Bookmarks" header, then role bookmarks.
 */
public final class BookmarkAdapter extends BaseAdapter implements SessionListener {
  Context context;
  JunosDbAdapter dbAdapter;
  private LayoutInflater inflater;
  private ArrayList customBookmarks;
  private ArrayList roleBookmarks;
  private static final int VIEW_TYPE_PROGRESS = 0;
  private static final int VIEW_TYPE_ITEM = 1;
  private static final int VIEW_TYPE_COUNT = 2;  //view types include progress indicator & bookmark
  private boolean synchronizing;
  
  public BookmarkAdapter(Context context) { 
    this.context = context; 
    this.inflater = LayoutInflater.from(context);
    dbAdapter = new JunosDbAdapter(context);
    roleBookmarks = new ArrayList();
    customBookmarks = new ArrayList();
    synchronizing = false;
  }

  /**
   * Returns the first history entry whose URL matches exactly, or null; stored entries must have
   * non-null URLs.
   */
  private BookmarkItem findBookmarkByUrl(String url) {
    for (BookmarkItem bookmark : (Vector<BookmarkItem>) getVpnAppState().getBookmarks()) {
      if (bookmark.getUrl().equals(url)) {
        return bookmark;
      }
    }
    return null;
  }
  
  /**
   * Records a visit to the bookmark in the history: refreshes the stored entry
   * with the same URL, or inserts the bookmark as a new entry.
   */
  final void saveBookmark(BookmarkItem bookmark) {
    dbAdapter.open();
    String url = bookmark.getUrl();     
    BookmarkItem savedBookmark = findBookmarkByUrl(url);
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

  private void loadBookmarks() {
    roleBookmarks.clear();
    customBookmarks.clear();
    Session session = getVpnAppState().getBookmarkManager();
    if (session != null) {
      for (SessionWebBookmark bookmark : session.getSessionParameters().getCustomBookmarks()) {
         String loc = session.buildUrl(bookmark.getLaunchURL());
         BookmarkItem item = new BookmarkItem(bookmark.getName(), loc);
         customBookmarks.add(item);
      }
      for (SessionWebBookmark bookmark : session.getSessionParameters().getRoleBookmarks()) {
          String loc = session.buildUrl(bookmark.getLaunchURL());
          BookmarkItem item = new BookmarkItem(bookmark.getName(), loc);
          roleBookmarks.add(item);
      }
    }
  }
  
  /**
   * Gets the position in the adapter for the "My Bookmarks" header item,
   * which is always the first row.
   */
  private static int getPlaceholderPosition() { 
    return 0;
  }
  
  /**
   * Gets the position in the adapter for the "Standard Bookmark" header item,
   * which follows the custom bookmarks section.
   */
  private int getStandardHeaderPosition() { 
    return getSyncRowOffset() + customBookmarks.size() + 1;    
  }

  /**
   * Gets the number of items to offset the Bookmark adapter to compensate for the
   * synchronization row (a progress indicator showing syncing is in progress)
   * The row isn't always visible. It's only shown when URS Sync is actually occurring.
   */
  private int getSyncRowOffset() { 
    return synchronizing ? 1 : 0;    
  }

  /**
   * Gets the position in the adapter of the start of the custom bookmarks 
   * section. The position is also offset by "syncRowOffset" which compensates for 
   * the synchronization row that is only present when synchronizing.
   */
  private int getCustomStartPosition() { 
    return 1 + getSyncRowOffset();
  }
  
  /**
   * Gets the position in the adapter of the start of the role bookmarks section. 
   */
  private int getRoleStartPosition() {
    return 1 + getStandardHeaderPosition();
  }
  
  /**
   * Registers for session updates and reloads the adapter with the current bookmarks.
   */
  public final void reloadBookmarks() {
    Session session = getVpnAppState().getBookmarkManager();
    // Reset first so a finished sync drops the progress row; it is set again only if a sync is
    // still running.
    synchronizing = false;
    if (session != null) {      
      // The adapter subscribes here, so onConnected reloads the list when the session reconnects.
      session.addListener(this);
      if (session.getSessionParameters().getURSInProgress()) {
        synchronizing = true;
      }
    }
    roleBookmarks.clear();
    customBookmarks.clear();
    Session vpnSession = getVpnAppState().getBookmarkManager();
    if (vpnSession != null) {
      for (SessionWebBookmark bookmark : vpnSession.getSessionParameters().getCustomBookmarks()) {
          String loc = vpnSession.buildUrl(bookmark.getLaunchURL());
          BookmarkItem item = new BookmarkItem(bookmark.getName(), loc);
          customBookmarks.add(item);
      }
      for (SessionWebBookmark bookmark : vpnSession.getSessionParameters().getRoleBookmarks()) {
          String loc = vpnSession.buildUrl(bookmark.getLaunchURL());
          BookmarkItem item = new BookmarkItem(bookmark.getName(), loc);
          roleBookmarks.add(item);
      }
    }
    // Must run after both lists are rebuilt, or the list view sees counts that don't match
    // getItem.
    super.notifyDataSetChanged();
  }

  @Override
  public final void onConnected(Session vpnSession, int timeout) { reloadBookmarks(); }
  
  public final void registerListener() {
    Session vpnSession = getVpnAppState().getBookmarkManager();
    if (vpnSession != null) {
      vpnSession.addListener(this);
    }
  }
  
  @Override
  public final void onDisconnected(Session vpnSession, int timeout) {}

  @Override
  public final int getCount() { 
    // The 2 covers the two headers. Example: syncing with 3 custom and 4 role bookmarks gives 2 +
    // 1 + 3 + 4 = 10.
    return 2 + getSyncRowOffset() + roleBookmarks.size() + customBookmarks.size(); 
  }

  @Override
  public final Object getItem(int position) {

    BookmarkItem bookmark = null;
    
    // Headers are checked before the sync row and the bookmark ranges; the order matters because
    // the ranges are computed from these positions.
    if (position == getPlaceholderPosition()) { 
      bookmark = new BookmarkItem(context.getString(R.string.my_bookmarks), "");
    } else if (position == getStandardHeaderPosition()) { 
      bookmark = new BookmarkItem(context.getString(R.string.standard_bookmarks), "");
    } else if (synchronizing && position == getSyncRowOffset()) {
      bookmark = new BookmarkItem(context.getString(R.string.urs_synchronizing), "");
    } else if (position >= getCustomStartPosition() && position < 
        (getCustomStartPosition() + customBookmarks.size())) {
      int itemAtPosition = position - getCustomStartPosition();
      bookmark = (BookmarkItem) customBookmarks.get(itemAtPosition);
    } else if (position >= getRoleStartPosition() && position < 
        (getRoleStartPosition() + roleBookmarks.size())) {
      int itemAtPosition = position - getRoleStartPosition();
      bookmark = (BookmarkItem) roleBookmarks.get(itemAtPosition);
    } else {
      // Positions outside every range get an empty item rather than an exception.
      bookmark = new BookmarkItem("" ,"");
    }
    
    return bookmark;
  }

  @Override
  public final long getItemId(int position) { return 0; }

  @Override
  public final int getItemViewType(int position) {
    int viewType;
    // URS Bookmarks may be synchronizing. So the row type
    // may be a bookmark or a row containing a progress indicator.
    if (synchronizing && position == getSyncRowOffset()) {
      viewType = VIEW_TYPE_PROGRESS;
    } else {
      // Either the row type is a simple TextView with bookmark
      // name and an image indicating bookmark or just a TextView 
      // without the image if the row represents the custom header.
      
      viewType = VIEW_TYPE_ITEM;
    }
    
    return viewType;
  }

  @Override
  public final int getViewTypeCount() {
    return BookmarkAdapter.VIEW_TYPE_COUNT;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    int type = getItemViewType(position);
    boolean previousTypeMatched = false;
    
    // Check to see if the previous view type was the same as this one.
    if (convertView != null) {
      final int possibleProgressViewId = R.id.URSProgressBar;
      View progressIdView = convertView.findViewById(possibleProgressViewId);
      int convertViewType = VIEW_TYPE_ITEM;
      if (progressIdView != null) {
        convertViewType = VIEW_TYPE_PROGRESS;
      }
      if (type == convertViewType) {
        previousTypeMatched = true;
      }
    }
    
    BookmarkViewHolder viewHolder = null;
    
    if (convertView != null && previousTypeMatched) {
      // View type matched, just re-use this one.
      viewHolder = (BookmarkViewHolder) convertView.getTag(); 
    } else {
      // View type is different than the one currently at this position,
      // Inflate the appropriate view type and return it.
      viewHolder = new BookmarkViewHolder(this);
      
      if (type == VIEW_TYPE_ITEM) {
        convertView = inflater.inflate(R.layout.custom_view, null);
        viewHolder.imageView = (ImageView) convertView.findViewById(R.id.linkImage);
        viewHolder.textView = (TextView) convertView.findViewById(R.id.textId);
      }
      // The view type is the progress indicator, shown only
      // while we're synchronizing.
      else if (type == VIEW_TYPE_PROGRESS) {
        convertView = inflater.inflate(R.layout.progress_cell, null);
        viewHolder.textView = (TextView) convertView.findViewById(R.id.URSStatusText);
      }
      convertView.setTag(viewHolder);
    }
    
    BookmarkItem bookmark = (BookmarkItem) getItem(position);   
    viewHolder.item = bookmark;
    
    if (position == getStandardHeaderPosition() || position == getPlaceholderPosition()) { 
      viewHolder.textView.setText(Html.fromHtml("<big><b>" + bookmark.getName() + "</b></big>"));
      // The header is inflated as an item row, so its imageView is there to hide.
      viewHolder.imageView.setVisibility(View.GONE);
    } else if (position == getSyncRowOffset()) {
      viewHolder.textView.setText(bookmark.getName());
    } else { 
      viewHolder.textView.setText(bookmark.getName());
      viewHolder.imageView.setVisibility(View.VISIBLE);
      // Item rows get a new click listener on every bind, which replaces the one left over from an
      // earlier position.
      convertView.setTag(viewHolder);
      convertView.setOnClickListener(new BookmarkClickListener(this));
    }
    return convertView;
  }

}
