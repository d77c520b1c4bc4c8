/*
 * Adapts the whitelist activity's live detections list to list rows. Count, items and ids are read
 * from that list on each call, so changes show after the list is notified. Each row shows a
 * detected app's icon, name and description with a fixed severe threat icon and type text. Row
 * clicks go to the activity as its click listener.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

public final class WhitelistAdapter extends BaseAdapter
{
	final WhitelistActivity activity;

   public int getCount()
   {
      // The count is read live, so the list must not change between this call and getView without
      // the adapter being notified.
      return activity.detections.size();
   }

   protected WhitelistAdapter(final WhitelistActivity activity)
   {
   	super();
		this.activity = activity;
	}

   public Object getItem(int position)
   {
      return activity.detections.get(position);
   }

   public long getItemId(int position)
   {
      // The position is the id, so ids are not stable when items are removed or reordered.
      return (long)position;
   }

   public View getView(int index, View convertView, ViewGroup parent) 
   {
      DetectedAppInfo item = (DetectedAppInfo)this.getItem(index);
      View v = convertView;
      // A recycled row is reused as is; every field below is set again so old values do not stay.
      if(v == null)
      {
         LayoutInflater inflater = activity.getLayoutInflater();
         v = inflater.inflate(R.layout.results_item_view, (ViewGroup)null);
      }

      // The row's position is kept as its tag, so a handler can find the item from the row.
      v.setTag(Integer.valueOf(index));
      View tv1 = v.findViewById(R.id.detection_info_layout);
      // The activity handles clicks on the detection info area; tag 0 marks it as that area.
      tv1.setOnClickListener(activity);
      tv1.setTag(Integer.valueOf(0));
      ImageView appIcon = (ImageView)v.findViewById(R.id.results_app_icon);
      ImageView threatLevel = (ImageView)v.findViewById(R.id.results_threat_level);
      TextView appName = (TextView)v.findViewById(R.id.results_app_name);
      TextView appType = (TextView)v.findViewById(R.id.results_app_type);
      TextView appDetectedTime = (TextView)v.findViewById(R.id.results_app_description);
      appIcon.setImageDrawable(item.icon);
      // Each row shows the severe threat icon, whatever the detection.
      threatLevel.setImageResource(R.drawable.threat_severe);
      appIcon.setImageDrawable(item.icon);
      appType.setText(activity.getString(R.string.vg_suspicious_apps_found));
      appName.setText(item.name);
      appDetectedTime.setText(item.description);
      return v;
   }
}
