/*
 * Feeds the activity's detections list to a list view, reading it live so the count and items
 * follow the list. Each row shows an icon, a threat icon and label picked by detection type, the
 * name, the description and a reminder clock read from ThreatDatabase. Drawing a row whose
 * reminder has passed also clears that reminder and sends detection info, so getView has side
 * effects beyond drawing.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import net.jalnero.junos.pulse.android.scan2.ThreatDatabase;
import net.jalnero.junos.pulse.android.util.NotificationHelper;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public final class DetectionsAdapter extends BaseAdapter {
	final DetectionsActivity activity;

	
	protected DetectionsAdapter(DetectionsActivity activity) {
		this.activity = activity;
	}
	

	public final int getCount() {
		return activity.detections.size();
	}


	public final Object getItem(int position) {
		// An index at or past the end gives null, and getView then returns null for that position.
		return position < activity.detections.size() ? activity.detections.get(position) : null;
	}


	public final long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}


	public final View getView(int position, View convertView, ViewGroup parent) {
		DetectedAppInfo info = (DetectedAppInfo) getItem(position);
		if (info == null) {
			return null;
		} else {
			View view;
			// Recycled rows are reused, so any state set here carries over to the next item drawn
			// in the same row unless it is overwritten.
			if (convertView == null) {
				view = activity.getLayoutInflater().inflate(R.layout.results_item_view, null);
			} else {
				view = convertView;
			}
			// The row carries its position as an Integer tag. The info area below carries tag 0
			// and forwards its clicks to the activity.
			view.setTag(Integer.valueOf(position));
			
			View detectionInfoLayout = view.findViewById(R.id.detection_info_layout);
			detectionInfoLayout.setOnClickListener(activity);
			detectionInfoLayout.setTag(Integer.valueOf(0));
	
			ImageView icon = (ImageView) view.findViewById(R.id.results_app_icon);
			ImageView threat = (ImageView) view.findViewById(R.id.results_threat_level);
			ImageView remindMe = (ImageView) view.findViewById(R.id.results_remind_me_icon);
			TextView app_name = (TextView) view.findViewById(R.id.results_app_name);
			app_name.setSelected(true);
			
			TextView threatType = (TextView) view.findViewById(R.id.results_app_type);
			TextView type = (TextView) view.findViewById(R.id.results_app_description);
			icon.setImageDrawable(info.icon);
			// Types 0 and 1 share the critical icon and differ only in label, type 2 gets the
			// severe icon, and -1 is the file case. Any other value leaves the threat icon and
			// label as they were.
			switch(info.detectionType) {
			case 0:
			case 1:
				threat.setImageResource(R.drawable.threat_critical);
				//Similar to viruses show the package icon or the default file icon
			    if(info.icon != null)
                {
                    icon.setImageDrawable(info.icon);
                }
                else
                {
                    icon.setImageResource(R.drawable.file_detection_icon);
                }
			    if(info.detectionType == 0)
			        threatType.setText(activity.getString(R.string.vg_blacklisted_apps_found));
                else if(info.detectionType == 1)
                    threatType.setText(activity.getString(R.string.vg_spyware_found));
				break;
				
			case 2:
				threat.setImageResource(R.drawable.threat_severe);
				//Similar to viruses show the package icon or the default file icon
                if(info.icon != null)
                {
                    icon.setImageDrawable(info.icon);
                }
                else
                {
                    icon.setImageResource(R.drawable.file_detection_icon); 
                }
                threatType.setText(activity.getString(R.string.vg_suspicious_apps_found));
				break;

			case -1:
				threat.setImageResource(R.drawable.threat_critical);
				//Change the image symbol to an icon of malware package
			    if(info.icon != null)
                {
                    icon.setImageDrawable(info.icon);
                }
                else
                {
                    icon.setImageResource(R.drawable.file_detection_icon); 
                }
				threatType.setText(R.string.virus_found);
				break;
			}
			
	        // hide the threat level indicator unless enabled in resources
	        if (activity.getResources().getBoolean(R.bool.show_detections_threat_level) == false) {
	            threat.setVisibility(View.GONE);
	        }
			
						
			// Reminders are keyed by file path with kind 1 for type -1, and by package name with
			// kind 0 for every other type.
			boolean isFile = info.detectionType == -1;
			String appId = isFile ? info.name : info.packageName;
			long ts = ThreatDatabase.getReminderValue(activity.getApplicationContext(), appId, isFile?1:0);
			// A value of 0 shows the closed clock, a future time shows the clock, a past time
			// clears the reminder, and a negative value hides the icon. For example, a time 60000
			// ms ahead of now shows the clock.
			if(ts == 0)
			{
			    remindMe.setImageResource(R.drawable.closed_clock);
			    remindMe.setVisibility(View.VISIBLE);
			}
			else if(ts > 0)
			{
			    if(ts > System.currentTimeMillis())
			    {
			        remindMe.setImageResource(R.drawable.clock);
			        remindMe.setVisibility(View.VISIBLE);
			    }
			    else
			    {
			        ThreatDatabase.clearReminder(activity.getApplicationContext(), appId, isFile?1:0);
	                NotificationHelper.sendDetectionsInfo(activity.getApplicationContext());

			    }
			}
			else
			{
			    remindMe.setVisibility(View.GONE);
			}
			if(isFile)
			{
			    
	            // Only the last path segment is shown, so "/sdcard/a.apk" becomes "a.apk".
	            File file = new File(info.name);
	            app_name.setText(file.getName());

			}
			else
			    app_name.setText(info.name);
			
			type.setText(info.description);
			return view;
		}
	}

}
