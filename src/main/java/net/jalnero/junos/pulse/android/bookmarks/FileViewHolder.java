/*
 * Caches the name and type TextViews of one file row.
 */
package net.jalnero.junos.pulse.android.bookmarks;

import android.widget.TextView;

final class FileViewHolder {
  TextView nameView;
  TextView typeView;
}
