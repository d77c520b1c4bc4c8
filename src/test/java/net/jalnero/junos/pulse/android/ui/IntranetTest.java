package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.bookmarks.BookmarkItem;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An address typed in the intranet tab opens through the gateway's launch page and goes
 * into the history tab once, however often it is opened.
 */
@RunWith(RobolectricTestRunner.class)
public class IntranetTest {

    private static Intent open(String address) {
        TabIntranetActivity tab = Robolectric.buildActivity(TabIntranetActivity.class).setup().get();
        ((EditText) tab.findViewById(R.id.editView)).setText(address);
        tab.findViewById(R.id.goButton).performClick();
        return shadowOf(tab).getNextStartedActivity();
    }

    @Test
    public void typedAddressOpensThroughTheGatewayAndIsRemembered() {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        app.getBookmarkSource("gw.example.invalid"); // the session that sign-in starts

        Intent page = open("wiki.corp/start");
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://gw.example.invalid/dana/home/launch.cgi?url=http://wiki.corp/start",
                page.getStringExtra("URL"));
        open("wiki.corp/start");

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListAdapter rows = history.getListAdapter();
        assertEquals(2, rows.getCount()); // the header and the one address
        assertEquals("wiki.corp/start", ((BookmarkItem) rows.getItem(1)).getName());
    }
}
