package messaging;

import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class CannedMessageStore
{
	/**
	 * Stores the selected text as UTF-8 under record selectedIndex + 1, since record ids start at
	 * 1. Empty text becomes a space so a record is always written.
	 */
	public void saveSelectedMessage(ScrollableList list)
    {
        TextItem selected = (TextItem) list.getSelectedItem();
        String s = selected.getText();
        if (s.length() <= 0) {
            s = " ";
        }
        int recordNumber = list.selectedIndex + 1;
        try {
            byte[] b = s.getBytes("UTF-8");

            RecordStore db = RecordStore.openRecordStore("CannedMessagesLog", true);
            if ((b != null) && (b.length > 0)) {
                boolean updated = false;
                try {
                    // Probes whether the record exists. addRecord takes the store's next free id,
                    // which equals recordNumber only when records are filled in order.
                    db.getRecord(recordNumber);
                    updated = true;
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
                try {
                    if (updated)
                        db.setRecord(recordNumber, b, 0, b.length);
                    else {
                        // Missing earlier records get the placeholder the seeding writes, so the
                        // text is added under id recordNumber.
                        while (db.getNextRecordID() < recordNumber)
                            db.addRecord("%#".getBytes("UTF-8"), 0, 2);
                        db.addRecord(b, 0, b.length);
                    }

                }
                catch (Exception ex)
                {
                }
            }
            db.closeRecordStore();
        } catch (UnsupportedEncodingException e) {
        } catch (RecordStoreException rsEx) {
        	rsEx.printStackTrace();
        }
    }

    CannedMessageStore(ChatController controller)
    {
    }
}
