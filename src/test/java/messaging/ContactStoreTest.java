package messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Ignore;
import org.junit.Test;

/**
 * The options and a saved account are read back from the record store after a restart. Needs RMS:
 * run inside the emulator harness (RecordStore with a record-store manager set up).
 */
public class ContactStoreTest {

    @Ignore("needs RMS: run in the emulator harness")
    @Test
    public void settingsAndAccountSurviveRestart() {
        ContactStore store = new ContactStore();
        // what run() reads at start-up
        store.refresh();
        store.saveOptions((byte) 1, (byte) 0, (byte) 0, (byte) 2, (byte) 1, (byte) 1, (byte) 3, (byte) 1, (byte) 1, 7);
        store.saveProfile((byte) 1, 0, (byte) 1, "someone@example.com", "secret", (byte) 1, (byte) 0);
        store.saveProfile((byte) 1, -1, (byte) 1, "someone@example.com", "secret", (byte) 1, (byte) 0);
        store.storeSelection((byte) 1, (byte) 0);

        // restart: the statics lose their values, the store reads them again
        ContactStore.alertSound = 1;
        ContactStore.backlight = 0;
        ContactStore.showOffline = 0;
        ContactStore.version = 0;
        ContactStore.savedSettings = null;
        new ContactStore().refresh();

        assertEquals(1, ContactStore.language);
        assertEquals(0, ContactStore.alertSound);
        assertEquals(2, ContactStore.backlight);
        assertEquals(3, ContactStore.showOffline);
        assertEquals(1, ContactStore.autoSignIn);
        assertEquals(7, ContactStore.version);
        assertEquals(0, ContactStore.lastSlot);
        assertTrue(ContactStore.hasSavedSettings());
        assertEquals("someone@example.com", ContactStore.savedSettings[0]);
        assertEquals("secret", ContactStore.savedSettings[1]);
        Vector row = new ContactStore().loadEntries((byte) 1, 0);
        assertEquals(ContactStore.columns, row.size());
        assertEquals("someone@example.com", row.elementAt(0));
        assertEquals("1", row.elementAt(2));
        assertEquals(1, ContactStore.profileCount());
    }
}
