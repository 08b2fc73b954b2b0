package messaging;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the help titles, and each page opens (issue 6: the soft keys run the commands they are labelled with). */
public class HelpIT extends MidletCase {

    @Test
    public void helpListsTheTitlesAndOpensEachPage() throws Exception {
        e = Emulator.startAtSignIn(home.getRoot());
        e.menu(e.label(3));
        String[][] help = (String[][]) e.get("messaging.LocalizedStrings", "helpText");
        String list = e.waitFor(help[0][0], 2000);
        assertTrue(list, list.contains(e.label(3)) && list.contains(e.label(0x17)) && list.contains(e.label(5)));
        e.shot("help_titles");
        for (int i = 0; i < help[0].length; i++) {
            if (i > 0) {
                e.key(Emulator.DOWN);
            }
            e.waitFor(help[0][i], 3000);
            // left soft key: Select
            e.key(Emulator.LEFT_SOFT);
            // pages 15 and 16 are put together around the site address
            String start = Emulator.flat(help[1][i == 16 ? 17 : i]);
            String page = Emulator.flat(e.text());
            assertTrue(i + ": " + page, page.contains(start.substring(0, Math.min(24, start.length()))));
            assertTrue(i + ": " + page, i < 15 || page.contains(Emulator.jad("URL")));
            if (i == 0 || i >= 15) {
                e.shot("help_page_" + i);
            }
            // right soft key: Back, to the titles with this one still selected
            e.key(Emulator.RIGHT_SOFT);
        }
        e.waitFor(help[0][16], 3000);
        e.key(Emulator.RIGHT_SOFT);
        e.waitFor(e.label(0xc4), 3000);
    }
}
