/*
 * Adapter that shows the profile activity's VPN profiles, one row per profile with its display
 * name and URL. It marks the profile whose id equals the application's getLastUpdate value with
 * the default-connection icon. It reads activity.profiles on every call, so the count and rows
 * always reflect the list's current contents.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public final class ProfileListAdapter extends BaseAdapter {
    final ProfileActivity activity;

    protected ProfileListAdapter(ProfileActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final int getCount() { return activity.profiles.size(); }

    @Override
    public final Object getItem(int position) {
        // A position past the end yields null instead of an exception, and getView then returns
        // null for it.
        return position < activity.profiles.size() ? activity.profiles.get(position) : null;
    }

    @Override
    public final long getItemId(int position) { return position; }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        VpnProfile item = (VpnProfile) getItem(position);
        if (item == null)
            return null;
        // Recycled rows are reused and only new ones are inflated; a reused row keeps its old
        // icon, so both branches below must set the drawable.
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(R.layout.profiles_row, null);
        // The tag carries the row's profile, so code holding only the row view can get its profile
        // back.
        convertView.setTag(item);
        TextView primary = (TextView) convertView.findViewById(R.id.profile_list_item_name);
        TextView secondary = (TextView) convertView.findViewById(R.id.profile_list_item_url);
        long appPrimaryId = ((JunosApplication) activity.getApplicationContext()).getLastUpdate();
        if (item.getId() == appPrimaryId)
            primary.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.default_connection_icon, 0);
        else
            primary.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        primary.setText(item.getDisplayName());
        secondary.setText(item.getUrl());
        return convertView;
    }
}
