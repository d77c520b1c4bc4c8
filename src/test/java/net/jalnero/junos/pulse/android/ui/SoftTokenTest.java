package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridarix.engine.OtpResult;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A token imported from a file gives codes of its length that change with its interval. */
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
        assertNull(tokens.importTokenFromCTF(key.toString(), ""));
        assertNull(tokens.importTokenFromCTF("3" + key.substring(1), ""));
        assertNull(tokens.importTokenFromCTF("2123", ""));
        assertTrue(tokens.getTokenNicknameList().isEmpty());
    }

    @Test
    public void renameAndDeleteThroughTheStore() throws Exception {
        importToken();
        TokenManager tokens = TokenManager.getInstance(RuntimeEnvironment.getApplication());
        tokens.renameToken("work", "home");
        assertNotNull(tokens.getTokenCode("home", ""));
        assertNull(tokens.getTokenCode("work", ""));
        tokens.deleteToken("home");
        assertNull(tokens.getTokenCode("home", ""));
    }
}
