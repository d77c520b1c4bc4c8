/*
 * Shows one list row per File in the array, with the file's name and a directory or file label.
 * Rows are reused through a FileViewHolder kept in the view's tag. setFiles swaps the array and
 * notifies observers so the list redraws.
 */
package net.jalnero.junos.pulse.android.bookmarks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

public final class FileListAdapter extends BaseAdapter {
  private Context context;
  private File[] files;
  private LayoutInflater inflater;

  public FileListAdapter(Context context, File[] files) {    
    this.files = files;
    this.inflater = LayoutInflater.from(context);
    this.context = context;
  }

  public final void setFiles(File[] files) {
    this.files = files;
    super.notifyDataSetChanged();
  }
  
  /**
   * Dereferences the array, so files must never be null.
   */
  @Override
  public final int getCount() { return files.length; }

  /**
   * Returns the position itself, not the File.
   */
  @Override
  public final Object getItem(int position) { return position; }

  @Override
  public final long getItemId(int position) { return position; }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    FileViewHolder viewHolder = null;
    
    // Inflates and looks up the views only for a new row; a recycled row supplies its holder from
    // the tag.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.directory_list_element, null);
      viewHolder = new FileViewHolder();
      viewHolder.nameView = (TextView) convertView.findViewById(R.id.dir_name);
      viewHolder.typeView = (TextView) convertView.findViewById(R.id.dir_type);    
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (FileViewHolder) convertView.getTag();
    }
    
    File file = files[position];
    viewHolder.nameView.setText(file.getName());
    
    if (file.isDirectory()) {
      viewHolder.typeView.setText(context.getString(R.string.directory));
    } else if (file.isFile()) {
      viewHolder.typeView.setText(context.getString(R.string.file));
    }
    return convertView;
  }
}
