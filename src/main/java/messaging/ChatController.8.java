package messaging;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import messaging.text.MsnClient;
import messaging.text.QueuedSubscriber;

// Screen controller that drives the chat dialogs, canned messages, timeout log and usage statistics.
public final class ChatController implements CommandListener, ItemStateListener {

	private ScrollableList session;
	private int itemCount = 10;
	private TextItem[] items;
	private String inputText;
	private ActionMenu actionPanel;
	private Displayable currentScreen = null;
	private boolean dirty = false;
	private boolean visible = true;

	private String[][] cannedGrid;
	private boolean busy = false;

	private boolean exiting = false;
	private boolean confirmed = false;

	private boolean active = true;
	private boolean loading = false;

	byte state;

	private ContactStore connection;
	public static String appName = null;
	private Component[] entries;
	private int[] entryIds;
	private OptionRow selector;
	private boolean connected;
	private int actionMode = 0;
	private int lineHeight = 0;

	private int keyCodes[] = {1, 4, 6, 7, 8, 9, 2};
	private int screenState;
	private int previousState;
	public ChatCanvas canvas;
	private int listTop;

	private EditSession activeInput;

	private byte mode;
	private int ackCount;
	private int choiceCount;
	protected MsnClient account;

	private int activeIndex = -1;

	private String labels[];
	private int counters[];

	private QueuedSubscriber contactArray[];
	private byte slotUsed[];
	private int counts[];

	private Vector buffer;
	public volatile byte defaultPolicy = 1;
	private boolean deleteAfterSave = false;

	public long startTime = 0;
	private String cannedLogName = "CannedMessagesLog";

	private String timeOutLogName = "TimeOutLog";
	public boolean canceled = false;

	private void showSettingsForm() {
		canvas.form = new Form("");
		canvas.form.setCommandListener(this);
		canvas.form.setItemStateListener(this);
		canvas.form.addCommand(canvas.okCommand);
		canvas.form.addCommand(canvas.backCommand);
		canvas.form.setTitle(LocalizedStrings.xmsnLabels[11]);
		canvas.choice = new ChoiceGroup(LocalizedStrings.xmsnLabels[11], ChoiceGroup.EXCLUSIVE);
		canvas.choice.append(LocalizedStrings.languageNames[0], null);
		canvas.choice.append(LocalizedStrings.languageNames[1], null);
		canvas.choice.append(LocalizedStrings.languageNames[LocalizedStrings.languageNames.length - 1], null);
		// Only three choices exist (the first, second and last language names), so the requested
		// language must be an index from 0 to 2.
		canvas.choice.setSelectedIndex(LocalizedStrings.getRequestedLanguage(), true);
		canvas.form.append(canvas.choice);
		currentScreen = canvas.form;
		MsnUtils.getDisplay().setCurrent(canvas.form);
	}

	public final void showExitPrompt() {
		int id;
		String carrier = MsnUtils.carrierName;
		String body = LocalizedStrings.xmsnLabels[39]
				+ carrier
				+ LocalizedStrings.xmsnLabels[40]
				+ carrier
				+ LocalizedStrings.xmsnLabels[44]
				+ LocalizedStrings.xmsnLabels[41];
		actionPanel.screen = canvas;
		actionPanel.removeSelected();

		// Dialog ID 880 is the one handled by case 880 in both handleDialogResult and
		// handleDialogCancel.
		id = actionPanel.addItem((byte) 1, 880, LocalizedStrings.xmsnLabels[16],
				body, MsnUtils.combineCodePoint('\u0406', (byte) 1),
				MsnUtils.combineCodePoint('\u0407', (byte) 4), null);

		actionPanel.hideItem(id);

		updateScreen(screenState, null);
	}

	private void showConfirmSave() {
		String message;
		message = LocalizedStrings.xmsnLabels[48];

		actionPanel.screen = canvas;
		actionPanel.removeSelected();
		int id = actionPanel.addItem((byte) 1, 881, LocalizedStrings.uiLabels[244],
				message, MsnUtils.combineCodePoint('\u0403', (byte) 1), -1, null);
		actionPanel.hideItem(id);

		updateScreen(screenState, null);
	}

	private void showDeletePrompt() {
		String message;
		message = LocalizedStrings.xmsnLabels[49];

		actionPanel.screen = canvas;
		actionPanel.removeSelected();
		int id = actionPanel.addItem((byte) 1, 882, LocalizedStrings.uiLabels[167],
				message, MsnUtils.combineCodePoint('\u0403', (byte) 1), -1, null);
		actionPanel.hideItem(id);

		updateScreen(screenState, null);
	}


	/**
	 * Handle the response to popup dialogs.
	 */
	private void handleDialogResult() {
		String update = "";
		int action = actionPanel.getSelectedValue();
		int selectedId = actionPanel.getSelectedId();
		Object content = actionPanel.getItemData(selectedId);
		// The selected value, ID and item data must all be read before removeSelected; afterwards
		// they can no longer be looked up from the panel.
		actionPanel.removeSelected();
		switch (action) {
			case 880:
				MsnUtils.getDisplay().setCurrent(canvas);
				defaultPolicy = 0;
				int index = selector.getCurrentOption();
				// Column 4 of the selected row is set to "0" before the slot state is written, so
				// the grid and the store agree.
				cannedGrid[index][4] = "0";

				connection.setSlotState((byte) 1, index);
				setReportMode((byte) 0);
				account.wakeWaiters();
				updateScreen(14, new Integer(15));
				System.gc();
				break;
			case 881:
				try {
					MsnUtils.getDisplay().setCurrent(canvas);
					processCommand(MsnUtils.combineCodePoint('\u00c4', (byte) 0), 0);
					System.gc();
					break;
				} catch (Exception e) {
					break;
				}
			case 883:
				resetSession();
				actionPanel.reset();
				screenState = previousState = 31;
				updateScreen(screenState, null);

				break;
			case 884:
				processCommand(245, 0);
				updateScreen(screenState, null);
				break;
			case 886:
				MsnUtils.getDisplay().setCurrent(canvas);
				canceled = false;
				processCommand(196, 0);
				break;

			case 893:
				actionPanel.reset();
				byte stat = account.getState();
				// States 2 and 0 always go to screen 15. State 5 goes there only once the session
				// is ready. Every other state goes to 31.
				if ((stat == 2) || (stat == 0)) {
					screenState = previousState = 15;
				} else if (stat == 5) {
					if (MsnClient.isSessionReady()) {
						screenState = previousState = 15;
					} else {
						screenState = previousState = 31;
					}
				} else {
					screenState = previousState = 31;
				}
				break;

			case 899:
				if (screenState == 20) {
					update = joinBracketed(
							account.getEndpoints(contactArray[activeIndex]));
				}
				actionPanel.reset();
				// A dialog dismissed while on screen 14 falls back to screen 31; any other screen
				// is kept.
				screenState = screenState == 14 ? 31 : screenState;
				break;

			case 990:
			case 991:
				String email = (String) content;

				boolean block = (action == 991);
				final int DLGTXT = (block) ? 33 : 34;
				actionMode = block ? 7 : 8;
				showOptionDialog(DLGTXT, 190, 600, (byte) 2);
				account.setContactAllowed(email, block);
				updateScreen(screenState, null);
				// This returns early, so the shared setCurrent(canvas) and refresh below do not
				// run for 990 and 991.
				return;

			case 996:
				visible = false;
				processCommand(19, 0);
				break;
			default:
				break;
		}

		MsnUtils.getDisplay().setCurrent(canvas);
		// Cases 880 and 881 already refresh through updateScreen(14, ...) or processCommand, so
		// they skip the generic refresh.
		if (action != 880 && action != 881) {
			updateScreen(screenState, update);
		}
	}

	/**
	 * Handle the negative response to popup dialogs.
	 */
	private void handleDialogCancel() {
		final int action = actionPanel.getSelectedValue();
		actionPanel.removeSelected();
		switch (action) {
			case 111:
				// This restores the form that was showing and returns, so the canvas is not
				// brought back.
				MsnUtils.getDisplay().setCurrent(currentScreen);
				return;
			case 880:
				account.wakeWaiters();
				updateScreen(31, null);
				break;
			case 883:
				break;
			case 885:
				resetSession();
				actionPanel.reset();
				screenState = previousState = 31;
				break;
			case 896:
				LocalizedStrings.releaseHelp();
				handleEvent((byte) 45, new Integer(2010));
				return;
			case 996:
				visible = true;
				break;
			default:
				updateScreen(screenState, null);
				break;
		}
		MsnUtils.getDisplay().setCurrent(canvas);
		updateScreen(screenState, null);
	}

	public final Displayable getDisplayable() {
		return currentScreen;
	}

	private void showOptionDialog(int string1, int back, int progressCmd, byte DIALOG_STYLE) {
		int selected = actionPanel.addItem((byte) 2, 995,
				LocalizedStrings.xmsnLabels[string1], LocalizedStrings.uiLabels[back],
				-1, -1, null);
		// The screen is refreshed both before and after the item order changes.
		updateScreen(screenState, null);
		actionPanel.setItemOrder(selected, progressCmd);
		updateScreen(screenState, null);
	}

	private boolean hasPendingFlags() {

		// With no slot array there is nothing pending.
		if (slotUsed == null) return false;
		for (int i = 0; i < slotUsed.length; i++) {
			if (slotUsed[i] == 1) return true;
		}
		return false;
	}

	/**
	 * Returns true only when the chosen entry's state is 2 or 3.
	 */
	private boolean hasRecentCompletion() {
		boolean result = false;
		// A negative count is reset to 1, and the reset is kept in the field.
		if (choiceCount < 0) choiceCount = 1;
		// Values of 3 or more are shifted down by 3. For example, choiceCount 4 reads entryIds[1]
		// and choiceCount 2 reads entryIds[2].
		int entryState = entryIds[choiceCount >= 3 ? choiceCount - 3 : choiceCount];
		if (entryState == 3 || entryState == 2) {
			result = true;
		}
		return result;
	}

	/**
	 * Always refreshes to screen 31. The display is switched to the canvas unless the enabled flag
	 * is set, there are no unsaved edits, and one of the first slotCount - 1 rows has a non-blank
	 * first column.
	 */
	private void showCompletion() {
		int count = 0;
		boolean dialogShown = false;
		boolean modified = dirty;

		while (count < ContactStore.slotCount - 1) {
			if (!isBlankOrDefault(cannedGrid[count][0])) {
				dialogShown = true;
				break;
			}
			count++;
		}
		dialogShown = ContactStore.enabledFlag != 0 && !modified && dialogShown;
		updateScreen(31, null);
		if (!dialogShown) {
			MsnUtils.getDisplay().setCurrent(canvas);
		}
	}

	public final void itemStateChanged(Item itemChanged) {
		if (canvas != null) {
			canvas.refreshLayout();
		}
	}

	/**
	 * Codes not listed here map to 0.
	 */
	public static int mapStatusCode(int presence) {
		int result = 0;
		switch (presence) {
			case 2:
				result = 1;
				break;
			case 3:
				result = 2;
				break;
			case 4:
			case 8:
				result = 3;
				break;
			case 5:
			case 6:
			case 7:
			case 9:
				result = 4;
				break;
			case 10:
				result = 20;
				break;
		}
		return result;
	}

	/**
	 * In basic mode the presence passes through unchanged. Otherwise 2 becomes 3 and everything
	 * else becomes 10. For example, (2, false) gives mapStatusCode(3) = 2, and (5, false) gives
	 * mapStatusCode(10) = 20.
	 */
	private static int mapStateCode(int presence, boolean basic) {
		int state;
		switch (presence) {
			case 2:
				state = basic ? 2 : 3;
				break;
			default:
				state = basic ? presence : 10;
				break;
		}
		return mapStatusCode(state);
	}

	/**
	 * This is an in-place bubble sort by name, ignoring case. ids and entries are swapped
	 * alongside names so that all three stay index-aligned. If the three lengths differ, nothing
	 * is sorted.
	 */
	private void sortEntries(String[] names, int[] ids) {
		if (entries.length != names.length || ids.length != entries.length || names.length != ids.length) {
			return;
		}

		boolean swapped;

		do {
			swapped = false;
			for (int i = 0; i < names.length - 1; i++) {
				if (names[i].toUpperCase().compareTo(names[i + 1].toUpperCase()) > 0) {
					String temp1 = names[i];
					names[i] = names[i + 1];
					names[i + 1] = temp1;
					int temp3 = ids[i];
					ids[i] = ids[i + 1];
					ids[i + 1] = temp3;
					Component temp2 = entries[i];
					entries[i] = entries[i + 1];
					entries[i + 1] = temp2;
					swapped = true;
				}
			}

		} while (swapped);
	}

	/**
	 * Ignored when there is no active index or no counts array.
	 */
	public final void setValue(int val) {
		if (counts != null && activeIndex != -1) {
			counts[activeIndex] = val;
		}
	}

	public final int getScreenId() {
		return screenState;
	}

	/**
	 * Record IDs start at 1. A pos within the current record count overwrites that record; any
	 * other pos appends, and the appended record gets the store's next ID, which need not equal
	 * pos. Null or empty data and a pos of zero or less return false without touching the store.
	 * Every exception is swallowed and reported only as false.
	 */
	private static boolean saveRecord(RecordStore rs, byte[] data, int pos) {
		if (rs == null || data == null || data.length == 0 || pos <= 0) {
			return false;
		}
		boolean result;
		try {
			if (rs.getNumRecords() >= pos) {
				rs.setRecord(pos, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			result = true;
		} catch (RecordStoreNotOpenException rsnoe) {
			result = false;
		} catch (RecordStoreException rse) {
			result = false;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public final boolean isActive() {
		return active;
	}

	public static void setStatusText(String value) {
		appName = value;
	}

	/**
	 * A lastEventTime of 0 means no elapsed time is pending. After adding, it is cleared so the
	 * same interval is never counted twice. For example, lastEventTime 10000 and a current time of
	 * 12500 add 2500 ms.
	 */
	public final void accumulateElapsed() {
		if (MsnClient.lastEventTime == 0) {
			return;
		}
		startTime += System.currentTimeMillis() - MsnClient.lastEventTime;
		MsnClient.lastEventTime = 0;
	}

	private static void saveSysInfo() {
		RecordStore rs;
		try {
			byte[] data = new byte[4];
			try {
				rs = RecordStore.openRecordStore("sysinfo", true);
			} catch (RecordStoreNotFoundException rs_ex) {
				rs = RecordStore.openRecordStore("sysinfo", true);
				rs.addRecord(null, 0, 0);
			}

			// Adds an empty record when the store is empty, so that record 1 exists before
			// setRecord(1, ...).
			if (rs.getNumRecords() == 0) {
				rs.addRecord(null, 0, 0);
			}

			// the flag is kept as a 4-byte value in record 1
			MsnUtils.writeIntBigEndian(MsnUtils.statusCode, data, 0);
			rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
			new StringBuffer("stroed XHandset.exitWithoutSignOut=").append(MsnUtils.statusCode).toString();

		} catch (Exception e) {
			new StringBuffer("save info err=").append(e.toString()).toString();
		}

	}

	public final void saveStatistics() {
		RecordStore rsStat = null;
		// startTime is in milliseconds and is stored in whole seconds. For example, 125400 becomes
		// "125".
		MsnUtils.messageBuffer[9/*X_TimeStamp*/] = startTime > 0
				? String.valueOf(startTime / 1000)
				: "0";
		try {
			rsStat = RecordStore.openRecordStore("stat", true);
			System.out.println(("RecordStore stat open()."));
			saveRecord(rsStat, MsnUtils.writeUtfToBytes(MsnUtils.statusStrings[0/*AUTH_Txid*/]), 1);
			try {
				// A null status defaults to "3" so that record 2 always receives a value.
				if (MsnUtils.messageBuffer[6/*X_LStatus*/] == null) {
					MsnUtils.messageBuffer[6/*X_LStatus*/] = "3";
				}
			} catch (Exception e) {
			}
			saveRecord(rsStat, MsnUtils.writeUtfToBytes(MsnUtils.messageBuffer[6/*X_LStatus*/]), 2);

			saveRecord(rsStat, MsnUtils.writeUtfToBytes(MsnUtils.messageBuffer[7/*X_DStatus*/]), 3);
			saveRecord(rsStat, MsnUtils.writeUtfToBytes(MsnUtils.messageBuffer[8/*X_Account*/]), 4);
			// A zero timestamp leaves record 5 as it was rather than overwriting it.
			if (!MsnUtils.messageBuffer[9/*X_TimeStamp*/].equals("0")) {
				saveRecord(rsStat, MsnUtils.writeUtfToBytes(MsnUtils.messageBuffer[9/*X_TimeStamp*/]), 5);
			}
			saveRecord(rsStat, MsnUtils.writeUtfToBytes(String.valueOf(MsnUtils.lastVibrateTime)), 6);
			saveRecord(rsStat, MsnUtils.writeUtfToBytes(String.valueOf(MsnUtils.lastUpdateTime)), 7);
			saveRecord(rsStat, MsnUtils.writeUtfToBytes(String.valueOf(MsnUtils.screenWidth)), 8);
			saveRecord(rsStat, MsnUtils.writeUtfToBytes(String.valueOf(MsnUtils.screenHeight)), 9);

			saveRecord(rsStat, MsnUtils.writeUtfToBytes(String.valueOf(MsnUtils.retryCount)), 10);
			new StringBuffer("save getSubNoResult[AUTH_Txid]=").append(MsnUtils.statusStrings[0/*AUTH_Txid*/]).toString();
			new StringBuffer("save postSubNoResult[X_LStatus]=").append(MsnUtils.messageBuffer[6/*X_LStatus*/]).toString();
			new StringBuffer("save postSubNoResult[X_DStatus]=").append(MsnUtils.messageBuffer[7/*X_DStatus*/]).toString();
			new StringBuffer("save postSubNoResult[X_Account]=").append(MsnUtils.messageBuffer[8/*X_Account*/]).toString();
			new StringBuffer("save postSubNoResult[X_TimeStamp]=").append(MsnUtils.messageBuffer[9/*X_TimeStamp*/]).toString();
			new StringBuffer("save postSubNoResult[X_InMsgSize]=").append(MsnUtils.lastVibrateTime).toString();
			new StringBuffer("save postSubNoResult[X_OutMsgSize]=").append(MsnUtils.lastUpdateTime).toString();
			new StringBuffer("save postSubNoResult[.X_InMsgNum]=").append(MsnUtils.screenWidth).toString();
			new StringBuffer("save postSubNoResult[X_OutMsgNum]=").append(MsnUtils.screenHeight).toString();
			new StringBuffer("save postSubNoResult[X_Counter]=").append(MsnUtils.retryCount).toString();

			rsStat.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The counter is cleared even when saving failed.
		startTime = 0;
	}

	/**
	 * Elapsed time is accumulated before the system info is stored. The per-slot arrays are then
	 * cleared, which assumes slotUsed and counts are at least as long as contactArray.
	 */
	private void resetSession() {
		deleteAfterSave = false;
		accumulateElapsed();
		saveSysInfo();

		for (int i = 0; i < contactArray.length; i++) {
			slotUsed[i] = 0;
			contactArray[i] = null;
			counts[i] = 0;
		}
	}

	/**
	 * Records 1..n are read in order and trimmed. An empty store is seeded with ten placeholder
	 * entries and written back. The result is null if the store cannot be opened or read.
	 */
	private String[] loadCannedMessages() {
		String[] cannedMessages = null;
		RecordStore rs = null;
		try {

			rs = RecordStore.openRecordStore(cannedLogName, true/*create if necessary*/);
			if (rs.getNumRecords() != 0) {
				cannedMessages = new String[rs.getNumRecords()];
				for (int index = 0; index < rs.getNumRecords(); index++) {
					cannedMessages[index] = new String(rs.getRecord(index + 1), "UTF-8").trim();
				}
			} else {
				// Ten entries match the ten numbered rows built by buildList.
				cannedMessages = new String[]{
						"%#", "%#", "%#", "%#", "%#", "%#", "%#", "%#", "%#", "%#"
				};

				saveCannedMessages(rs, cannedMessages);
			}

		} catch (Exception rse) {
			new StringBuffer("read CannedMessages()=").append(rse.toString()).toString();
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException rsnoe) {
					new StringBuffer("Exception inside CannedMessages() :").append(rsnoe.toString()).toString();
				} catch (RecordStoreException rse) {
					new StringBuffer("Exception inside CannedMessages() :").append(rse.toString()).toString();
				}
			}
		}
		return cannedMessages;
	}

	/**
	 * Entry i goes to record i + 1. A null entry throws inside the try, which stops the remaining
	 * writes. A null or empty buffer writes nothing.
	 */
	private void saveCannedMessages(RecordStore rstore, String[] buffer) {

		try {
			if (buffer != null && buffer.length > 0) {

				for (int index = 0; index < buffer.length; index++) {
					byte[] data = buffer[index].getBytes("UTF-8");
					saveRecord(rstore, data, index + 1);
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	/**
	 * Only record 1 is read. The result is null when the store is empty or any error occurs.
	 */
	private String readTimeOutLog() {
		String timeoutNum = null;

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(timeOutLogName, true/*create if necessary*/);
			if (rs.getNumRecords() != 0) {

				timeoutNum = new String(rs.getRecord(1), "UTF-8");
			}

			new StringBuffer("read readTimeOutLog()=").append(timeoutNum).toString();
		} catch (Exception rse) {
			new StringBuffer("read readTimeOutLog()=").append(rse.toString()).toString();
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException rsnoe) {
					new StringBuffer("Exception inside readTimeOutLog() :").append(rsnoe.toString()).toString();
				} catch (RecordStoreException rse) {
					new StringBuffer("Exception inside readTimeOutLog() :").append(rse.toString()).toString();
				}
			}
		}
		return timeoutNum;
	}

	/**
	 * A null argument deletes record 1 if it exists. Otherwise record 1 is overwritten, or a first
	 * record is added to an empty store.
	 */
	public final void resetTimeOutLog(String netTimeOutStr) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(timeOutLogName, true/*create if necessary*/);
			if (rs.getNumRecords() != 0) {
				if (netTimeOutStr != null) {
					byte[] data = netTimeOutStr.getBytes("UTF-8");
					rs.setRecord(1, data, 0, data.length);
				} else {
					rs.deleteRecord(1);
				}
			} else {
				if (netTimeOutStr != null) {
					byte[] data = netTimeOutStr.getBytes("UTF-8");
					rs.addRecord(data, 0, data.length);
				}
			}

			new StringBuffer(" resetTimeOutLog()=").append(netTimeOutStr).toString();

		} catch (Exception rse) {
			new StringBuffer(" resetTimeOutLog()=").append(rse.toString()).toString();
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException rsnoe) {
					new StringBuffer("Exception inside resetTimeOutLog() :").append(rsnoe.toString()).toString();
				} catch (RecordStoreException rse) {
					new StringBuffer("Exception inside resetTimeOutLog() :").append(rse.toString()).toString();
				}
			}
		}
	}

	private void buildList(String saveContent[]) {
		ChatController controller = this;
		Font font = MsnUtils.defaultFont;
		controller.listTop = controller.canvas.measureRow(
				0/*offset*/, LocalizedStrings.uiLabels[250]);

		controller.canvas.setColumn('\u0016', (byte) 4);
		controller.canvas.setColumn('\u0017', (byte) 1);
		controller.canvas.setColumn('j', (byte) 2);

		int width = canvas.getWidth();
		int contentWidth = width - ProgressBar.trackHeight;
		// lineHeight is used only in full-height mode and only when it exceeds the canvas height.
		int contentHeight
				= canvas.fullHeight && lineHeight > canvas.getHeight() ?
				lineHeight : canvas.getHeight();
		contentHeight = canvas.fitHeight(contentHeight);
		session = new ScrollableList(0 + ScrollableList.padding,
									 controller.listTop,
									 contentWidth - ScrollableList.padding,
									 contentHeight);
		ScrollableList.margin = 0;

		controller.session.setListener(new CannedMessageStore(controller));
		int y = controller.listTop;

		controller.items = new TextItem[saveContent.length];
		for (int i = 0; i < saveContent.length; ++i) {
			StringBuffer label = new StringBuffer();
			// Items are labelled 1. to 9., and the tenth is labelled 0.
			label.append(i + 1 == 10
				?  "0" :
				String.valueOf(i + 1))
					.append(".");
			int number_width = font.stringWidth(label.toString());

			// the item starts right after its number label
			controller.items[i] = new TextItem(controller.session,
											   0 + ScrollableList.padding + number_width,
											   y,
											   controller.session.getWidth() - number_width,
											   24,
											   label.toString(),
											   MsnUtils.defaultFont,
											   (byte) 2,
											   true,
											   (byte) 1);
			controller.items[i].setSingleLine(true);
			controller.items[i].setTitle(LocalizedStrings.uiLabels[250]);
			controller.items[i].enableEditing(true);
			controller.items[i].clearFocus(false);
			controller.items[i].setHighlighted(true);
			controller.items[i].enableText(true);

			controller.items[i].appendText(saveContent[i],
										   -1,
										   MsnUtils.defaultFont,
										   0x3681FF,
										   false,
										   true);

			controller.items[i].setText(saveContent[i]);

			controller.items[i].setUnlimitedInput(128);

			controller.items[i].setImage( (MsnUtils.dialogImage));
			controller.session.addItem(controller.items[i]);

			// Items are stacked vertically, each starting where the previous one ended.
			y += controller.items[i].getItemHeight();
		}

		controller.canvas.placeList(controller.session, 0 +
									ScrollableList.padding,
									controller.listTop,
									4 /* anchor */);

		// The drag limit is set after all items are added, so it covers the full content height.
		int dragMaxY = controller.session.getContentHeight();
		controller.session.setDragY(dragMaxY);
	}

	private String getSelectedText() {
		// Assumes a row is selected and that the list and items were built together by buildList.
		return items[session.selectedIndex].getText();
	}

	public final QueuedSubscriber[] getMessages() {
		return contactArray;
	}


	/**
	 * The policy is stored first, because the preset-0 slot is written with the new value.
	 */
	public final void setReportMode(byte mode) {
		defaultPolicy = mode;
		connection.writeSlot(
				(byte) 1, -1, (byte) ContactStore.presets[0].slotId,
									  ContactStore.presets[0].slotName,
									  ContactStore.presets[0].slotMode,
									  (byte) ContactStore.presets[0].slotFlag,
									  defaultPolicy);
	}

	public final void showClearConfirm() {
		// canceled is cleared before the dialog opens. Case 886 clears it again on confirm.
		canceled = false;
		actionPanel.screen = canvas;
		actionPanel.removeSelected();
		int dialog = actionPanel.addItem((byte) 1,
							886, LocalizedStrings.uiLabels[255],
							LocalizedStrings.xmsnLabels[53],
							MsnUtils.combineCodePoint('\u0409', (byte) 1),
							MsnUtils.combineCodePoint('\u040a', (byte) 4), null);
		actionPanel.hideItem(dialog);

		updateScreen(screenState, null);
	}
}
