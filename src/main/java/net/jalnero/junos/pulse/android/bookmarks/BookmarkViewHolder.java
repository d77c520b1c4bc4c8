/*
 * Caches one bookmark row's views and its item, which BookmarkClickListener reads from the row's
 * tag.
 */
package net.jalnero.junos.pulse.android.bookmarks;

import android.widget.ImageView;
import android.widget.TextView;

final class BookmarkViewHolder {
  BookmarkItem item;
  ImageView imageView;
  final BookmarkAdapter adapter;
  TextView textView;
  
  BookmarkViewHolder(BookmarkAdapter adapter) {
    this.adapter = adapter;
  }
}
