/*
 * Checks that saving the selected row of a canned-message list writes that row's text, as UTF-8,
 * into record 5 of the CannedMessagesLog record store when the fifth of five rows is selected and
 * the store starts empty.
 */
package messaging;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class CannedMessageStoreTest {

    @Test
    public void textIsSavedUnderTheSelectedRecordOfAnEmptyStore() throws Exception {
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        // The proxy returns the in-memory manager from every MicroEmulator method, so the
        // RecordStore calls made here reach stores kept in memory.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> rms));
        ScrollableList list = new ScrollableList(0, 0, 100, 100);
        for (int i = 0; i < 5; i++) list.addItem(new TextItem(list, 0, 0, 100, 20, "", null, (byte) 0, false, (byte) 0));
        list.selectedIndex = 4;
        ((TextItem) list.getSelectedItem()).setText("See you");
        new CannedMessageStore(null).saveSelectedMessage(list);
        assertEquals("See you", new String(RecordStore.openRecordStore("CannedMessagesLog", false).getRecord(5), "UTF-8"));
    }
}
