package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.pridarix.engine.OtpResult;

import java.io.File;
import java.io.FileWriter;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A token imported from a file gives codes of its length that change with its interval; the
 * management screen renames and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftTokenTest {

    private static String importToken() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "token.xml");
        FileWriter out = new FileWriter(file);
        out.write("<?xml version=\"1.0\"?><TKNBatch><TKN><SN>000123456789</SN><Nickname>work</Nickname>"
                + "<Seed>AAECAwQFBgcICQoLDA0ODw==</Seed><Digits>8</Digits><Interval>60</Interval>"
                + "<Death>2035/01/01</Death><AddPIN>0</AddPIN><PinType>0</PinType></TKN></TKNBatch>");
        out.close();
        return TokenManager.getInstance(RuntimeEnvironment.getApplication())
                .importTokenFromFile(file.getPath(), "");
    }

    @Test
    public void importedTokenShowsCodes() throws Exception {
        assertEquals("000123456789", importToken());
        TokenManager tokens = TokenManager.getInstance(RuntimeEnvironment.getApplication());
        OtpResult now = tokens.getTokenCode("work", "");
        OtpResult next = tokens.getNextTokenCode("work", "");
        assertNotNull(now);
        assertEquals(8, now.getValue().length());
        assertTrue(now.getValue().matches("\\d{8}"));
        assertTrue(now.getRemainingSeconds() > 0 && now.getRemainingSeconds() <= 60);
        assertTrue(!now.getValue().equals(next.getValue()));
        assertEquals(now.getValue(), tokens.getTokenCode("work", "").getValue());
    }

    @Test
    public void aKeyStringThatFailsItsCheckIsNotImported() throws Exception {
        TokenManager tokens = TokenManager.getInstance(RuntimeEnvironment.getApplication());
        StringBuilder key = new StringBuilder("2");
        while (key.length() < 81) {
            key.append('1');
        }
        int before = tokens.getTokenNicknameList().size();
        assertNull(tokens.importTokenFromCTF(key.toString(), ""));
        assertNull(tokens.importTokenFromCTF("3" + key.substring(1), ""));
        assertNull(tokens.importTokenFromCTF("2123", ""));
        assertEquals(before, tokens.getTokenNicknameList().size());
    }

    /** Taps the management screen's button, picks the token on the selection screen and hands it back. */
    private static void pick(SoftTokenManagementActivity screen, String button) {
        ViewGroup buttons = (ViewGroup) screen.findViewById(R.id.header_title).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i) instanceof Button
                    && ((Button) buttons.getChildAt(i)).getText().toString().equals(button)) {
                buttons.getChildAt(i).performClick();
            }
        }
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        SoftTokenSelectionActivity selection = Robolectric.buildActivity(SoftTokenSelectionActivity.class,
                request.intent).setup().get();
        ListView tokens = (ListView) selection.findViewById(R.id.soft_token_list);
        shadowOf(tokens).performItemClick(0);
        shadowOf(screen).receiveResult(request.intent, shadowOf(selection).getResultCode(),
                shadowOf(selection).getResultIntent());
    }

    private static EditText editTextIn(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editTextIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void renameAndDeleteFromTheManagementScreen() throws Exception {
        importToken();
        TokenManager tokens = TokenManager.getInstance(RuntimeEnvironment.getApplication());
        SoftTokenManagementActivity screen = Robolectric.buildActivity(SoftTokenManagementActivity.class).setup().get();

        pick(screen, "Rename token");
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = editTextIn(rename.getWindow().getDecorView());
        assertEquals("work", name.getText().toString());
        name.setText("home");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(tokens.getTokenCode("home", ""));
        assertNull(tokens.getTokenCode("work", ""));

        pick(screen, "Delete token");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(tokens.getTokenCode("home", ""));
        assertTrue(tokens.getTokenNicknameList().isEmpty());
    }

    /** Jobs 14 and 29: from the home menu, settings, token management and its code screen. */
    @Test
    public void codeScreenFromTheHomeMenuShowsACodeAndSwitchesTokens() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        importToken();
        File second = new File(app.getCacheDir(), "second.xml");
        try (FileWriter out = new FileWriter(second)) {
            out.write("<?xml version=\"1.0\"?><TKNBatch><TKN><SN>000987654321</SN><Nickname>lab</Nickname>"
                    + "<Seed>DwcODQwLCgkIBwYFBAMCAQ==</Seed><Digits>8</Digits><Interval>60</Interval>"
                    + "<Death>2035/01/01</Death><AddPIN>0</AddPIN><PinType>0</PinType></TKN></TKNBatch>");
        }
        TokenManager tokens = TokenManager.getInstance(app);
        tokens.importTokenFromFile(second.getPath(), "");

        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app,
                net.jalnero.junos.pulse.android.service.RemoteService.class), Robolectric.buildService(
                net.jalnero.junos.pulse.android.service.RemoteService.class).create().get().onBind(null));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        hub.findViewById(R.id.soft_token_mgm_layout).performClick();
        SoftTokenManagementActivity management = Robolectric.buildActivity(SoftTokenManagementActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        ViewGroup buttons = (ViewGroup) management.findViewById(R.id.header_title).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((android.widget.TextView) buttons.getChildAt(i)).getText().toString().equals("Show code")) {
                buttons.getChildAt(i).performClick();
            }
        }
        RSASecurIDActivity screen = Robolectric.buildActivity(RSASecurIDActivity.class,
                shadowOf(management).getNextStartedActivity()).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        android.widget.Spinner list = (android.widget.Spinner) screen.findViewById(R.id.tokenList);
        assertEquals(3, list.getCount()); // the two nicknames and the import entry
        assertEquals("lab", list.getItemAtPosition(1).toString());
        // the PIN is asked for once, then the first token's code counts down
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("work", ((android.widget.TextView) screen.findViewById(R.id.nicknameLabel)).getText().toString());
        assertEquals(tokens.getTokenCode("work", "").getValue(),
                ((android.widget.TextView) screen.findViewById(R.id.otpText)).getText().toString());
        assertTrue(((android.widget.TextView) screen.findViewById(R.id.secsRemainingLabel)).getText().toString()
                .matches(".*\\d+.*"));

        list.setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals("lab", shadowOf(screen).getResultIntent().getStringExtra("ImportedTokenSerialNumber"));
    }
}
