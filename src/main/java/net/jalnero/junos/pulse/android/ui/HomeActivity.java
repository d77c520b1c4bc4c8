package net.jalnero.junos.pulse.android.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * The home screen: one tab per feature the build turns on. The "tabId" extra picks the tab shown
 * first: 1 VPN, 2 security, 3 intranet, 4 status, 5 profiles.
 */
public class HomeActivity extends TabActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_layout);

        addTab(1, true, R.string.vpn, R.drawable.vpn_icon, VPNActivity.class);
        addTab(2, JunosApplication.USE_SECURITY, R.string.security_title, R.drawable.security_icon, SecurityActivity.class);
        addTab(3, JunosApplication.USE_INTRANET, R.string.intranet_title, R.drawable.intranet_icon, TabIntranetActivity.class);
        addTab(4, JunosApplication.USE_STATUS, R.string.status, R.drawable.status_icon, StatusActivity.class);
        addTab(5, JunosApplication.USE_PROFILES, R.string.profiles_title, R.drawable.connections_icon_normal, ProfileActivity.class);

        int tabId = getIntent().getIntExtra("tabId", 0);
        if (tabId > 0) {
            getTabHost().setCurrentTabByTag(String.valueOf(tabId));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int tabId = intent.getIntExtra("tabId", 0);
        if (tabId > 0) {
            getTabHost().setCurrentTabByTag(String.valueOf(tabId));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        menu.findItem(R.id.menu_messages).setVisible(getResources().getBoolean(R.bool.show_in_app_message_in_menu));
        return true;
    }

    /** Each item opens what its name says; refresh is the shown tab's own (the VPN tab reconnects the session). */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> screen = null;
        switch (item.getItemId()) {
        case R.id.menu_about:
            screen = AboutActivity.class;
            break;
        case R.id.menu_settings:
            screen = SettingsActivity.class;
            break;
        case R.id.menu_support:
            screen = SupportInfoActivity.class;
            break;
        case R.id.menu_messages:
            screen = IAMHistoryActivity.class;
            break;
        case R.id.menu_alerts:
            screen = PulseNotificationActivity.class;
            break;
        case R.id.menu_register:
            screen = SecurityRegisterActivity.class;
            break;
        case R.id.menu_refresh:
            return getCurrentActivity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        default:
            return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        return true;
    }

    private void addTab(int tabId, boolean enabled, int titleRes, int iconRes, Class<?> screen) {
        if (!enabled) {
            return;
        }
        View indicator = LayoutInflater.from(this).inflate(R.layout.home_tab_indicator,
                getTabWidget(), false);
        ((TextView) indicator.findViewById(R.id.tab_title)).setText(titleRes);
        ((ImageView) indicator.findViewById(R.id.tab_icon)).setImageResource(iconRes);
        TabHost.TabSpec spec = getTabHost().newTabSpec(String.valueOf(tabId))
                .setIndicator(indicator)
                // the VPN tab gets the command another app sent (ExplicitIntentActivity)
                .setContent(tabId == 1 ? new Intent(this, screen).putExtras(getIntent()) : new Intent(this, screen));
        getTabHost().addTab(spec);
    }
}
