/*
 * Caches one history row's views and item, which HistoryClickListener reads from the row's tag.
 */
package net.jalnero.junos.pulse.android.bookmarks;

import android.widget.ImageView;
import android.widget.TextView;

final class HistoryViewHolder {
  TextView textView;
  BookmarkItem item;
  ImageView imageView;
  final HistoryAdapter adapter;

  HistoryViewHolder(HistoryAdapter adapter) {
    this.adapter = adapter;
  }
}
