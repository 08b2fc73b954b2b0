package messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Job 9: the settings are kept across a restart (issue 6: through ContactStore); the language is switched to
 * Traditional Chinese, kept across a restart, and switched back.
 */
public class SettingsIT extends MidletCase {

    @Test
    public void settingsAreKeptAcrossARestart() throws Exception {
        e = Emulator.startAtSignIn(home.getRoot());
        e.menu(e.label(11));
        e.waitFor(e.label(14), 3000);
        // sound, vibrate, status at sign-in, contact list view, time stamps, sign in automatically
        assertArrayEquals(new int[] {1, 1, 0, 0, 0, 0}, values());

        // Back leaves them as they were
        e.key(Emulator.DOWN);
        e.key(Emulator.FIRE);
        e.key(Emulator.RIGHT_SOFT);
        e.menu(e.label(11));
        assertArrayEquals(new int[] {1, 1, 0, 0, 0, 0}, values());

        // sound off, the next contact list view, time stamps on; the left soft key (Save) alone saves
        e.key(Emulator.FIRE);
        e.key(Emulator.DOWN);
        e.key(Emulator.DOWN);
        e.key(Emulator.DOWN);
        e.key(Emulator.RIGHT);
        e.key(Emulator.DOWN);
        e.key(Emulator.FIRE);
        e.shot("settings_changed");
        e.key(Emulator.LEFT_SOFT);
        e.waitFor(e.label(0xc4), 3000);

        e.stop();
        e = Emulator.startAtSignIn(home.getRoot());
        e.menu(e.label(11));
        String shown = e.waitFor("< 2 >", 3000);
        assertTrue(shown, shown.contains(e.label(14)));
        assertArrayEquals(new int[] {0, 1, 0, 1, 1, 0}, values());
        e.shot("settings_after_restart");
    }

    @Test
    public void languageSwitchedToChineseIsKeptAndSwitchedBack() throws Exception {
        e = Emulator.startAtSignIn(home.getRoot());
        String signIn = e.label(0xc4);
        chooseLanguage(1);
        String chinese = e.waitFor(e.label(0xc4), 3000);
        assertFalse(chinese, chinese.contains(signIn));
        assertTrue(chinese, chinese.contains(chineseLabel(0xc4)));
        e.shot("language_tw");

        e.stop();
        e = Emulator.startAtSignIn(home.getRoot());
        assertEquals(1, ((Integer) e.midletClass("messaging.LocalizedStrings").getMethod("getLanguage").invoke(null)).intValue());
        e.menu(e.label(3));
        String[][] help = (String[][]) e.get("messaging.LocalizedStrings", "helpText");
        e.waitFor(help[0][0], 3000);
        e.shot("language_tw_help");
        e.key(Emulator.RIGHT_SOFT);

        chooseLanguage(0);
        String english = e.waitFor(signIn, 3000);
        assertFalse(english, english.contains(chineseLabel(0xc4)));
    }

    private void chooseLanguage(int language) throws Exception {
        // the sign-in menu entry with command code 0xc6 opens the language form
        e.menu(e.label(0xc6));
        String[] names = (String[]) e.get("messaging.LocalizedStrings", "xmsnLabels");
        e.choose(names[11], language, true);
        e.shot("language_form_" + language);
        e.command(e.label(31));
    }

    // a label as the _tw table in the sources holds it
    private static String chineseLabel(int index) throws Exception {
        byte[] file = Files.readAllBytes(Paths.get("src/main/resources/lang/UILabelStr_tw.txt"));
        return new String(file, "UTF-8").replace("\ufeff", "").split("%#")[index];
    }

    private int[] values() throws Exception {
        Object list = Emulator.get(e.get("messaging.ContactStore", "client"), "activeList");
        return (int[]) ((int[]) Emulator.get(list, "values")).clone();
    }
}
