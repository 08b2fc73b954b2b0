/*
 * Starts the MIDlet in the emulator and checks its first-run screens and its string tables. The
 * first test reads the splash for the JAD's PID and version. It builds the disclaimer heading and
 * text from xmsnLabels with the JAD brand put in, and presses accept twice. It then counts
 * ChatCanvas run() frames and restarts to show the disclaimer is not asked again. The second test
 * loads each language's tables by reflection and checks that every index listed in READ, and every
 * help title and page, holds a non-empty text.
 */
package messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1 (issue 4): splash, disclaimer with the brand, acceptance kept across a restart; the language tables. */
public class StartIT extends MidletCase {

    @Test
    public void splashThenDisclaimerWhoseAcceptanceIsKept() throws Exception {
        e = Emulator.start(home.getRoot());
        String splash = e.waitFor("PID: " + Emulator.jad("PID"), 1500);
        assertTrue(splash, splash.contains("v." + Emulator.jad("MIDlet-Version")));
        e.shot("start_splash");
        // a key on the splash does not accept the disclaimer before it is shown
        e.key(Emulator.LEFT_SOFT);
        String[] labels = null;
        // Polls every 100 ms, about four seconds in all, and stops as soon as the field reads
        // non-null.
        for (int i = 0; i < 40 && labels == null; i++) {
            Thread.sleep(100);
            labels = (String[]) e.get("messaging.LocalizedStrings", "xmsnLabels");
        }
        // Entries 54 and 55 are the disclaimer heading and text; each <%Brand%> is replaced by the
        // JAD's Brand value.
        String heading = labels[54].replaceAll("<%Brand%>", Emulator.jad("Brand"));
        String disclaimer = e.waitFor(heading, 3000);
        assertTrue(disclaimer, Emulator.flat(disclaimer).contains(Emulator.flat(labels[55].replaceAll("<%Brand%>", Emulator.jad("Brand")))));
        assertTrue(disclaimer, disclaimer.contains(e.label(31)));
        e.shot("start_disclaimer");

        // pressed twice in haste, it still starts one engine: one main canvas and one menu canvas tick
        e.key(Emulator.LEFT_SOFT);
        e.key(Emulator.LEFT_SOFT);
        String signIn = e.label(0xc4);
        e.waitFor(signIn, 3000);
        e.shot("start_signin");
        Thread.sleep(500);
        // running() counts stack frames, not threads, so a thread with two ChatCanvas.run frames
        // would count twice.
        assertEquals(2, running("messaging.ChatCanvas"));

        e.stop();
        e = Emulator.start(home.getRoot());
        long end = System.currentTimeMillis() + 5000;
        String shown = e.text();
        // For up to five seconds after the restart, every screen shown before sign-in must lack
        // the disclaimer heading. If sign-in never shows, the assertion below fails.
        while (!shown.contains(signIn) && System.currentTimeMillis() < end) {
            assertFalse("asked again:\n" + shown, shown.contains(heading));
            Thread.sleep(100);
            shown = e.text();
        }
        assertTrue(shown, shown.contains(signIn));
    }

    // The threads now inside a run() of the class.
    private static int running(String className) {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                // Matching on both class and method name leaves out other ChatCanvas methods on
                // the same stack.
                if (stack[i].getClassName().equals(className) && stack[i].getMethodName().equals("run")) {
                    n++;
                }
            }
        }
        return n;
    }

    // The indexes each table is read at (shared/notes strings.md); every one holds a text in both languages.
    private static final String[][] READ = {
        {"uiLabels", "1-9 11-12 14-31 33-36 38-44 46-49 53-61 63-68 72-77 80 86 94 96 98-99 101-107 109-110 117-124"
            + " 126-127 130 134-135 159-160 167 172-173 178-191 195-207 209-216 223-240 242 244-250 255"},
        {"xmsnLabels", "0-3 6-7 9-12 15-16 20 24-34 36-41 43-44 47-49 53-55"},
        {"errorMessages", "1 3 6-8 10-11 27 31 36 40-42 48-49 51 53 55-58 60 64-76 79-81 83 85-90 92 95-96"},
        {"popIdStrings", "0-7 9-10"},
        {"languageNames", "0-2"},
        {"cannedMessages", "0-9"},
    };

    @Test
    public void eachLanguageHoldsEveryTextTheCodeReads() throws Exception {
        e = Emulator.startAtSignIn(home.getRoot());
        Class strings = e.midletClass("messaging.LocalizedStrings");
        // Counts down, so Chinese (1) is checked first and English (0) stays loaded when the test
        // ends.
        for (int language = 1; language >= 0; language--) {
            strings.getMethod("loadAll", int.class).invoke(null, language);
            strings.getMethod("loadHelp", int.class).invoke(null, language);
            for (int t = 0; t < READ.length; t++) {
                // The "_language" suffix goes only into the failure message, e.g. "uiLabels_1 has
                // no entry 80".
                checkRead(READ[t][0] + "_" + language, (String[]) e.get("messaging.LocalizedStrings", READ[t][0]), READ[t][1]);
            }
            String[][] help = (String[][]) e.get("messaging.LocalizedStrings", "helpText");
            checkRead("helpTitles_" + language, help[0], "0-16");
            checkRead("helpPages_" + language, help[1], "0-20");
            // rows 17 to 20 of the pages are pieces of pages 15 and 16, not topics
            assertEquals(17, help[0].length);
        }
    }

    private static void checkRead(String table, String[] texts, String ranges) {
        String[] parts = ranges.split(" ");
        for (int p = 0; p < parts.length; p++) {
            String[] ends = parts[p].split("-");
            // A part without a dash, such as "80", has one element, so both ends are 80. "6-8"
            // checks 6, 7 and 8.
            for (int i = Integer.parseInt(ends[0]); i <= Integer.parseInt(ends[ends.length - 1]); i++) {
                // An index past the array's end fails here rather than throwing, because the
                // length test runs first.
                assertTrue(table + " has no entry " + i, i < texts.length && texts[i].length() > 0);
            }
        }
    }
}
