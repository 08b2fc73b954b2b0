/*
 * Runs a chat client over a binary command protocol. User-facing methods turn actions into Task
 * commands, the sender thread in run delivers them, and handleResponse applies each decoded reply.
 * enqueue puts every command both in outQueue, which run sends head first, and in inboundQueue,
 * where handleResponse finds it again by transaction id. Login is a chain of replies: session,
 * login, authorization, presence, profile, contact list and session list each enqueue the next
 * query, until handleSessionList sets state 2 and replays deferred packets. Before the first
 * socket opens, login and exchangeXml run an HTTP exchange whose results live in static MsnUtils
 * fields, and settings persist in a record store between runs. run blocks on the inherited runLock
 * until a session is started, and paces itself on wakeLock with the wakeRequested flag.
 */
package messaging.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import app.wbxml.dom.WbxmlAttribute;
import app.wbxml.dom.WbxmlNode;
import messaging.AppScreen;
import messaging.ChatController;
import messaging.Component;
import messaging.HttpConnection2;
import messaging.HttpTransfer;
import messaging.LocalizedStrings;
import messaging.Message;
import messaging.MsnUtils;

/**
 * Inherits callback, runLock and the screen title from AppScreen. The AppScreen members that take
 * plain strings are left empty, and chats are driven through the QueuedSubscriber-based methods.
 */
public final class MsnClient extends AppScreen {
    /**
     * Set true only when a reply carries error code 4, and cleared by resetSession.
     * onNetworkChange re-enables auto-connect only while it is still false.
     */
    private boolean hasConnectedOnce = false;
    /**
     * Static, so it outlives the per-session state. It decides whether connection-loss errors
     * reach the user. run and reportConnectionError clear it after an error while auto-connect is
     * on, so repeated reconnect failures stay silent. ensureSession, onNetworkChange and
     * resetSession set it again.
     */
    private static boolean showMsgToUser = true;

    /**
     * -1 for an ordinary session, 5 once ensureSession asks to resume. In mode 5 with stored auth
     * data, run sends the command through exchangeXml. That skips the HTTP exchange and writes the
     * command straight to the new socket; run then sets the mode back to -1.
     */
    private byte sessionMode = -1;
    /**
     * Index into contactStore's groups, set by selectGroup. addContact puts new contacts into the
     * group at this index.
     */
    private int selectedGroup = 0;

    /**
     * True from the moment handleSessionList brings the session online until resetSession. Several
     * error paths treat it like state 2 when deciding whether to fall back to state 0.
     */
    private static volatile boolean loggedIn = false;
    /**
     * Set by a reply with error code 5 or a membership notification with child tag 18. Cleared
     * when a presence change is confirmed.
     */
    private static volatile boolean serviceBusy = false;
    protected static int carrierId;
    /**
     * Set to 5 only by exchangeXml, when the exit prompt is still confirmed after the wait. run
     * checks it after each send, then resets the session and closes the connection.
     */
    private int retryState = 0;
    /**
     * Result of parseAuthXml and authenticate. It becomes true when the authorization reply
     * reports result 0 and a server URL is known.
     */
    private boolean loginSuccess = false;
    private boolean authFailed = false;
    /**
     * Body of the last authorization exchange. buildPacket puts it in front of every HTTP packet
     * and uses a single space when it is null.
     */
    private byte[] authResponse = null;
    private static String gprsUrl = null;
    private String defaultHost = "services.mobile.msn.com";
    /**
     * Proxy entries split on '@' from the Proxy field of the HTTP reply. Entry i fills
     * hostNames[i] and hostPorts[i], so the five slots hold at most five entries.
     */
    private String[] serverEntries;
    private int defaultPort = 50000;
    private String[] hostNames = new String[5];
    private int[] hostPorts = new int[5];
    /**
     * When true, connect goes through the hostNames entries and tunnels to defaultHost:defaultPort
     * with a SOCKS5 handshake. exchangeXml decides its value from the Proxy field.
     */
    private boolean usingProxy = false;
    /**
     * Time at which a complete contact list (status 19) last arrived while the client was not yet
     * online.
     */
    public static long lastEventTime = 0;
    /**
     * Connection state. 4 is set by closeSession and by a kind-3 send, and makes most user actions
     * return early. 1 is used while a session starts, 5 while resuming, 2 once handleSessionList
     * goes online (what isOnline reports), and 0 after a connection error. 3 is only ever tested.
     */
    private byte state = 4;
    /**
     * Open chats as QueuedSubscriber objects. run walks this list under the outQueue lock on each
     * pass, and handleSessionList may replace the whole Vector during login.
     */
    private Vector conversations;
    /**
     * Counter appended to the status text shown for each presence update. handleContactList resets
     * it when the list completes before the client is online.
     */
    private int sequenceNo;
    /**
     * Local presence code: 2 at start and 1 from login on. toProtocolPresence converts it for
     * outgoing commands, and a confirmed presence reply sets it from the command's code.
     */
    private byte presence = 2;
    private boolean syncedFlag;

    /**
     * Ends run's outer loop. Nothing in this class sets it back to false, so once set, run's loop
     * cannot start again.
     */
    private volatile boolean stopped;
    /**
     * While false, run closes the connection as soon as fewer than two commands remain after a
     * pass. startSession and reconnect set it; closeConnection and closeSession clear it.
     */
    private volatile boolean waiting;
    /**
     * Auto-reconnect helper. disconnect, closeSession and reportConnectionError (codes 2012 and
     * 2013) turn auto-connect off; handleSessionList turns it on when the session goes online.
     */
    private AutoConnector keepAliveTimer;

    /**
     * A non-null socket is what isConnected and connect treat as connected.
     * releaseConnectionResources sets it and both streams to null together.
     */
    private SocketConnection socket;
    /**
     * Thread that reads replies from input. handleConnectionError ignores calls from any other
     * thread, and closeConnection halts this thread and drops it.
     */
    private ReaderThread readerThread;
    private DataInputStream input;
    private OutputStream output;

    /**
     * Idle time before run enqueues a ping, and the longest run waits on wakeLock. It is 29000
     * after resetSession. A session reply sets it to its timeout option times 1000 minus 3000, so
     * an option of 30 gives 27000.
     */
    private int timeoutMs;
    /**
     * Ping interval from the session options, in milliseconds. It is saved with the settings and
     * loaded back.
     */
    private int pingIntervalMs = -1;
    /**
     * Set on connect and after each send. run compares it with timeoutMs to decide when to ping.
     */
    private long lastResponseTime;
    /**
     * Retry interval from the session options, in milliseconds. It is persisted like
     * pingIntervalMs.
     */
    private int retryIntervalMs;
    /**
     * These limits and identifiers are fixed in the constructor. A session reply may replace
     * maxMessageSize, and loadSettings may replace charsetCode.
     */
    protected static int maxMessageSize;
    protected static int localeId;
    protected static String gatewayId;
    protected static String clientKey;
    protected static int charsetCode;
    protected static int maxContacts;
    protected static int maxRetries;

    /**
     * Devices that are known but not in the contact list, such as chat partners and deleted
     * contacts. Lookups try contactStore first and fall back to this store.
     */
    private DeviceCatalog pendingContacts;
    /**
     * The contact list with its groups and revision. loadSettings fills it from the record store,
     * and contact replies update it.
     */
    private DeviceCatalog contactStore;
    /**
     * Own profile and its revisions. saveSettings writes it only when the last and current
     * revisions differ.
     */
    private SubscriberHolder myProfile;
    /**
     * Links from chat sessions to their devices and conversations. handleSessionList rebuilds it,
     * and pendingContacts starts fresh whenever it becomes empty.
     */
    private LinkRegistry sessionMap;
    /**
     * Commands waiting to be sent. run removes the head only after the send returns, so a failed
     * send leaves the command first in line. enqueue, takeInboundCommand and run lock on this
     * object.
     */
    private Vector outQueue;
    /**
     * Commands parked by ensureSession while a resume session opens. flushHeldQueue puts them back
     * when the session goes online.
     */
    private Vector heldQueue;
    /**
     * Monitor for run's idle wait; wakeSender notifies it.
     */
    private Object wakeLock = new Object();
    // Set by wakeSender, so that a wake-up given while the sender is not yet waiting is not lost
    private boolean wakeRequested;
    /**
     * Every enqueued command also goes here, and stays until takeInboundCommand matches a reply to
     * its transaction id.
     */
    private Vector inboundQueue;
    /**
     * Packets that arrived before the session was online. handleSessionList replays them in order
     * and then drops the list.
     */
    private Vector deferredResponses;
    /**
     * True until the first reply is handled. While it is true, handleConnectionError treats a
     * dropped connection as a failed fresh login and starts over.
     */
    private boolean firstResponse;
    private RecordStore settingsStore = null;
    /**
     * Shared by the profile and contact-list handlers. A status-53 reply starts fresh storage and
     * sets this flag, so the next status-19 reply adds to that storage instead of starting over;
     * that reply then clears the flag.
     */
    private boolean statusReported = false;
    /**
     * Ensures that the retry after error code 5 or membership tag 18 happens once per login.
     * ensureSession and handleSessionList clear it.
     */
    private boolean awaitingLogin;
    /**
     * Set by blockContact. The add, update and delete replies read it to chain add, block and
     * delete, and the delete reply clears it.
     */
    private boolean blockPending = false;

    public short pollCounter = -1;
    /**
     * notice holds the server's MessageFromServer field. hasNewNotice is set when the same reply
     * also names a non-empty app name.
     */
    public boolean hasNewNotice = false;
    public String notice = null;

    /**
     * HTTP status of the last httpPost or proxyPost. login reads it after fetchAuthReply; any
     * value other than 200 there resets the carrier settings.
     */
    private static int lastHttpCode = 0;

    /**
     * Kept so that exchangeXml and handleConnectionError can call login again with the same
     * credentials after a failure.
     */
    private String loginName;
    private String password;
    private boolean pendingFlag;

    public MsnClient() {
        // The superclass takes type 1 and the localized title.
        super((byte) 1, LocalizedStrings.uiLabels[98]);
        // Index 4 is sent as the X-MSP-Server header by buildHeaders.
        MsnUtils.messageBuffer[4] = "production";

        int maxNick;
        try {
            // A missing or non-numeric NickNameLen makes parseInt throw, which leaves the limit at
            // 30.
            String maxNickStr = MsnUtils.getMidlet().getAppProperty("NickNameLen");
            maxNick = Integer.parseInt(maxNickStr);
        } catch (Throwable e) {
            maxNick = 30;
        }

        try {
            // The property's value is not used. carrierId comes from MsnUtils.msftCarrierId, and
            // is 215 only when the lookup throws.
            MsnUtils.getMidlet().getAppProperty("CID");
            carrierId = MsnUtils.msftCarrierId;
        } catch (Throwable e) {
            carrierId = 215;
        }

        try {
            // Same pattern as above: a missing or non-numeric MaxContact gives 300.
            String maxContact = MsnUtils.getMidlet().getAppProperty("MaxContact");
            maxContacts = Integer.parseInt(maxContact);
        } catch (Throwable e) {
            maxContacts = 300;
        }

        maxMessageSize = 10240;
        maxRetries = 10;
        charsetCode = 65001;
        localeId = 1033;
        gatewayId = "WVGateway_SampleGateway.IM_0200-0001T";
        clientKey = "0000000000";

        Device.setMaxNickLength(maxNick);
        // Must run before the AutoConnector is built, and before any method touches the queues,
        // stores and registry it creates.
        resetSession();
        keepAliveTimer = new AutoConnector(this);
    }

    /**
     * Only says that a socket is open; the session may still be starting or resuming.
     */
    public final boolean isConnected() {
        return (this.socket == null) ? false : true;
    }

    public final boolean addContactToGroup(String address, String groupName) {
        return addContact(address);
    }

    public final boolean addContact(String address) {
        if (state == 4) {
            return false;
        }
        // Without any group there is no group id to add the contact to. Only the group count is
        // checked here, not the chosen index.
        if (contactStore.getGroups().size() <= 0) {
            return false;
        }

        // The new contact goes into the group chosen by selectGroup. An index past the end makes
        // elementAt throw.
        int[] defaultGroup = new int[1];
        defaultGroup[0] = ((ContactGroup) contactStore.getGroups().elementAt(selectedGroup)).getId();

        // The Task carries the list revision, the address and the single group id. The add-contact
        // reply in handleResponse reads the address back with getMessage and the ids with getIds.
        Task cmd = Task.create(contactStore.getRevision(), address, defaultGroup);
        enqueue(cmd, true);
        // Set here and cleared by the handler for this command's reply in handleResponse.
        ReaderThread.setCheckPending();
        // When no connection is up, ensureSession moves the command just enqueued into heldQueue,
        // where it waits until the resumed session is online.
        ensureSession();
        return true;
    }

    // The group a contact added next goes into
    public final void selectGroup(byte index) {
        // Not range-checked. addContact reads the group with elementAt, which throws for an index
        // past the group list.
        selectedGroup = index;
    }

    /**
     * Starts a chain. The add reply sees blockPending and calls setContactBlocked; the update
     * reply then calls deleteContact; the delete reply reports event 7 and clears the flag.
     * Returns true even when addContact refused.
     */
    public final boolean blockContact(String address) {
        blockPending = true;
        addContact(address);
        return true;
    }

    public final boolean setContactBlocked(String address, boolean blocked) {
        if (state == 4) {
            return false;
        }

        Device device = contactStore.findDevice(address);
        if (device == null) {
            return false;
        }
        // Nothing is sent when the contact is already in the requested state.
        if (blocked == device.isBlocked()) {
            return false;
        }

        // The change is made on the copy returned by getSettings, and the Task keeps that copy
        // together with the stored device. The update reply copies the Task's device onto the
        // stored one with copyFrom.
        Device updated = device.getSettings();
        updated.setAllowed(!blocked);

        Task cmd = Task.create(contactStore.getRevision(), updated, device);
        enqueue(cmd, true);
        ReaderThread.setCheckPending();
        ensureSession();
        return true;
    }

    public final void closeChat(Component component) {
        if (state == 4) {
            return;
        }

        // A chat without a session link needs nothing sent.
        Link entry = sessionMap.findLink(component);
        if (entry == null) {
            return;
        }

        // The conversation is removed from the list first. A close command goes out for any link
        // whose device count is not exactly one. The link itself is not removed from sessionMap
        // here.
        conversations.removeElement(component);
        if (entry.size() != 1) {
            Task cmd = Task.forLink(entry);
            enqueue(cmd, true);
        }
        ensureSession();
    }

    /**
     * Zero for a null queue; otherwise the length of the array from getEndpoints.
     */
    public final int getEndpointCount(QueuedSubscriber queue) {
        Device[] endpoints = getEndpoints(queue);
        if (endpoints == null) {
            return 0;
        }
        return endpoints.length;
    }

    /**
     * A link with devices returns a copy of its device list. A link without devices, and a queue
     * without any link, return one entry looked up by address in contactStore and then
     * pendingContacts. Only the no-link case makes a new Device when both lookups miss, so the
     * link case can return a one-element array holding null.
     */
    public final Device[] getEndpoints(QueuedSubscriber queue) {
        if (queue == null) {
            return null;
        }

        Link link = sessionMap.findLink(queue);
        Device[] result;
        if (link != null) {
            Vector devices = link.getDevices();
            if (devices == null || devices.size() == 0) {
                result = new Device[1];
                result[0] = contactStore.findDevice(queue.address);
                if (result[0] == null) {
                    result[0] = pendingContacts.findDevice(queue.address);
                }
                return result;
            }
            result = new Device[devices.size()];
            devices.copyInto(result);
            return result;
        }

        result = new Device[1];
        result[0] = contactStore.findDevice(queue.address);
        if (result[0] == null) {
            result[0] = pendingContacts.findDevice(queue.address);
        }
        if (result[0] == null) {
            result[0] = new Device(queue.address);
        }
        return result;
    }

    /**
     * Asks for the changes since the stored revision; the reply goes through handleContactList.
     */
    public final boolean refreshContactList() {
        if (state == 4) {
            return false;
        }

        Task cmd = Task.createContactSync(contactStore.getRevision());
        enqueue(cmd, true);
        ReaderThread.setCheckPending();
        ensureSession();
        return true;
    }

    /**
     * index -1 takes every device; otherwise one group's devices, and an index past the last group
     * gives null. Devices with id -1 are skipped. filterMode 0 keeps only devices whose status is
     * not 2, -1 keeps only status-2 devices, and any other value keeps both with status 2 moved
     * last: statuses 1, 2, 4 come out as 1, 4, 2. An empty result is null, not an empty array.
     */
    public final Device[] getGroupMembers(int index, int filterMode) {
        Vector devices;
        if (index == -1) {
            devices = contactStore.getDevices();
        } else {
            if (index >= contactStore.getGroups().size()) {
                return null;
            }
            ContactGroup group = (ContactGroup) contactStore.getGroups().elementAt(index);
            devices = group.getDevices();
        }

        int total = devices.size();
        if (total == 0) {
            return null;
        }

        Vector filtered = new Vector(total, 10);
        Vector offline = new Vector(total, 10);
        for (int i = 0; i < total; i++) {
            Device device = (Device) devices.elementAt(i);
            if (device.getId() != -1) {
                if (device.getStatus() == 2 && filterMode != 0) {
                    offline.addElement(device);
                } else if (device.getStatus() != 2 && filterMode != -1) {
                    filtered.addElement(device);
                }
            }
        }

        for (int i = 0; i < offline.size(); i++) {
            filtered.addElement(offline.elementAt(i));
        }

        if (filtered.size() == 0) {
            return null;
        }

        Device[] result = new Device[filtered.size()];
        filtered.copyInto(result);
        return result;
    }

    /**
     * Returns an empty string for an index past the last group.
     */
    public final String getGroupName(int index) {
        Vector groups = contactStore.getGroups();
        if (groups.size() <= index) {
            return "";
        }
        ContactGroup group = (ContactGroup) groups.elementAt(index);
        return group.getName();
    }

    public final int getGroupCount() {
        return contactStore.getGroups().size();
    }

    public final String getMyName() {
        return myProfile.getSubscriber().getName();
    }

    /**
     * Uses the profile's last revision and own id. The profile reply stores the Task's name once
     * the server confirms it.
     */
    public final boolean setDisplayName(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        if (state == 4) {
            return false;
        }

        Task cmd = Task.create(myProfile.getLastRevision(), myProfile.getSubscriber().getId(), name);
        enqueue(cmd, true);
        ReaderThread.setCheckPending();
        ensureSession();
        MsnUtils.statusTicks++;
        return true;
    }

    /**
     * Gives the same result as isSessionActive, but walks conversations without holding its lock.
     */
    public final boolean hasActiveChat() {
        if (conversations.size() == 0) {
            return false;
        }
        for (int i = 0; i < conversations.size(); i++) {
            QueuedSubscriber current = (QueuedSubscriber) conversations.elementAt(i);
            if (current.hasPending()) {
                return true;
            }
        }
        return false;
    }

    public final boolean isOnline() {
        if (state == 2) {
            return true;
        }
        return false;
    }

    public final byte getState() {
        return state;
    }

    public final byte getPresence() {
        return presence;
    }

    // AppScreen's remaining members. Nothing calls them on this client, which is driven through the
    // methods above; they do nothing.
    public final String getId() {
        return loginName;
    }

    public final boolean open() {
        return isConnected();
    }

    public final String readMessage(int index) {
        return null;
    }

    public final void send(String first, String second) {
    }

    public final void setBlocking(boolean blocking) {
    }

    public final boolean login(String value) {
        return false;
    }

    public final boolean register(String first, String second) {
        return false;
    }

    public final boolean authenticate(String value) {
        return false;
    }

    public final void handleMessage(Message message) {
    }

    /**
     * Returns per-session state to its starting values and builds fresh queues, stores and link
     * registry. login calls it before loadSettings, which then fills the new stores, so the order
     * matters. state and settingsStore are left unchanged.
     */
    private final void resetSession() {
        showMsgToUser = true;
        hasConnectedOnce = false;
        firstResponse = true;
        heldQueue = null;
        conversations = new Vector(5, 5);
        // Default idle timeout until loadSettings or a session reply supplies one.
        timeoutMs = 29000;
        lastResponseTime = 0L;
        Task.resetServerKey();
        outQueue = new Vector(5, 5);
        inboundQueue = new Vector(5, 5);
        pendingFlag = false;
        syncedFlag = true;
        loggedIn = false;
        blockPending = false;
        createPendingStore();
        createContactStore();
        createProfile();
        sessionMap = new LinkRegistry();
    }

    public final void login(String userId, String password) {
        presence = 1;
        awaitingLogin = false;
        // Reset first; loadSettings then fills the fresh stores from the record store, but only
        // when the record was saved for the same login.
        resetSession();
        loginName = userId;
        this.password = password;

        new StringBuffer("loginname=").append(userId).toString();
        // load login information
        loadSettings(userId);

        // No server URL yet: run the HTTP authorization exchange. The parsed settings from that
        // exchange decide loginSuccess.
        if (MsnUtils.serverUrl == null || MsnUtils.serverUrl.length() == 0) {
            state = 1;
            // The failure paths below set canceled just before calling login again. With serverUrl
            // cleared, that call lands here and stops at the confirm prompt instead of looping.
            if (callback.canceled) {
                callback.showClearConfirm();
                return;
            }
            try {
                // IO errors leave through rethrowUnchecked as the original exception, unwrapped.
                authResponse = this.httpPost("http://billing.gateway.example/servlet/checkAuth", // url
                        "POST", // method
                        MsnClient.buildAuthHeaders(), // headers
                        null); // content
            } catch (IOException ex) {
                throw MsnClient.<RuntimeException>rethrowUnchecked(ex);
            }

            callback.setReportMode((byte) 1);
            parseAuthXml(authResponse);
            authFailed = false;
            new StringBuffer(String.valueOf(authFailed)).append("/").append(loginSuccess).append("/").append(MsnUtils.authResult).toString();
            // A failed result, or result 1 or -1, retries through every proxy listed in the
            // ProxyIpPort property. Event 8009 ends the login if none succeeds.
            if (!loginSuccess || 1 == MsnUtils.authResult || -1 == MsnUtils.authResult) {
                authenticate();
                if (!loginSuccess) {
                    callback.handleEvent((byte) 1, new Integer(8009));
                    return;
                }
                authFailed = !loginSuccess;
            }
            if (authFailed) {
                callback.handleEvent((byte) 1, new Integer(8008));
                return;
            }
            MsnUtils.saveSettings();
        } else if (MsnUtils.authProcessUri != null && MsnUtils.authProcessUri.length() != 0) {
            try {
                authResponse = this.fetchAuthReply();
            } catch (IOException ex) {
                throw MsnClient.<RuntimeException>rethrowUnchecked(ex);
            }
            if (200 != lastHttpCode) {
                authFailed = true;
                MsnUtils.proxyIp = null;
                MsnUtils.sessionId = null;
                MsnUtils.authProcessUri = null;
                MsnUtils.serverUrl = null;
                MsnUtils.gatewayUrl = null;
                MsnUtils.carrierName = null;
                MsnUtils.msftCarrierId = 0;
                MsnUtils.carrierLanguage = 0;
                MsnUtils.authResult = -1;
                callback.canceled = true;
                login(userId, password);
                return;
            }
        }
        new StringBuffer("msftCarrierId=[").append(MsnUtils.msftCarrierId).append("]").toString();

        // Both branches reach this point on success, and so does a known server URL without an
        // auth process URI.
        this.startSession();
    }

    private void startSession() {
        synchronized (this) {
            state = 1;
            waiting = true;
            // Start the MSP thread
            synchronized (runLock) {
                runLock.notifyAll();
            }

            Task cmd;
            // A fresh session is started unless stored auth data exists and either statusCode is 1
            // or a resume was asked for (sessionMode 5). A fresh start drops the stored session
            // and auth data; a resume begins with a profile sync from the last saved revision.
            if (MsnUtils.statusCode != 1 && sessionMode != 5 || Task.getAuthData() == null) {
                Task.setSessionData(null);
                Task.setAuthData((byte[]) null);
                cmd = Task.createSession();
            } else {
                cmd = Task.createProfileSync(myProfile.getLastRevision());
            }

            enqueue(cmd, true);
        }
    }

    /**
     * Both adds happen under the outQueue lock before run can take the command, so its reply
     * always finds it in inboundQueue. A null command is ignored, so callers can pass a factory
     * result unchecked. With notify false, the command waits for run's next wake-up or timed pass.
     */
    private void enqueue(Task cmd, boolean notify) {
        if (cmd == null) {
            return;
        }
        synchronized (outQueue) {
            outQueue.addElement(cmd);
            inboundQueue.addElement(cmd);
            if (notify) {
                wakeSender();
            }
        }
    }

    /**
     * Setting wakeRequested before notifying covers the case where run is not yet waiting: run
     * checks the flag and skips the wait.
     */
    private void wakeSender() {
        synchronized (wakeLock) {
            wakeRequested = true;
            wakeLock.notifyAll();
        }
    }

    /**
     * Sets the flags and wakes both monitors first, so run can see stopped. It then drops the
     * lists and the static identifiers; later calls to other methods will find these fields null.
     */
    public final void shutdown() {
        stopped = true;
        waiting = false;
        synchronized (runLock) {
            runLock.notifyAll();
        }
        wakeSender();
        if (keepAliveTimer != null) {
            keepAliveTimer.shutdown();
        }

        if (conversations != null) {
            conversations.removeAllElements();
            conversations = null;
        }
        if (outQueue != null) {
            outQueue = null;
        }
        if (heldQueue != null) {
            heldQueue.removeAllElements();
            heldQueue = null;
        }
        if (inboundQueue != null) {
            inboundQueue.removeAllElements();
            inboundQueue = null;
        }
        if (deferredResponses != null) {
            deferredResponses.removeAllElements();
            deferredResponses = null;
        }
        gatewayId = null;
        clientKey = null;
        hostNames = null;
        hostPorts = null;
        defaultHost = null;
        serverEntries = null;
    }

    public final void disconnect(boolean force, boolean notify) {
        keepAliveTimer.setAutoConnect(false);
        callback.accumulateElapsed();
        if (state == 2 && notify) {
            // Presence 2 is queued without a wake, and half a second passes before the sign-out
            // command. The sign-out's enqueue wakes run, which sends both in order.
            enqueue(Task.create(0, toProtocolPresence((byte) 2), false), false);
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
            Task cmd = Task.createSignOut();
            enqueue(cmd, true);
        }

        // Full settings are saved when online, or after a dropped connection (state 0) that had
        // already received a reply, when no sign-out was asked for. && binds tighter than ||, so
        // state 2 alone is enough.
        if (state == 2 || state == 0 && !firstResponse && !notify) {
            saveSettings(force);
        }

        closeSession(force);
    }

    public final void closeSession(boolean force) {
        callback.canvas.setReconnecting(false);
        callback.canvas.setBusy(true);

        keepAliveTimer.setAutoConnect(false);
        // A call after stopped is set only changes the canvas flags and auto-connect.
        if (stopped) {
            return;
        }
        // Forced while online: the socket stays open. run sees waiting false and keeps going while
        // two or more commands are queued; each pass sends its head first, so the presence and
        // sign-out queued by disconnect still go out. run then closes the connection and, with
        // stopped set, leaves its loop.
        if (force && state == 2) {
            if (force) {
                stopped = true;
            }
            waiting = false;
        } else {
            if (force) {
                closeConnection();
                stopped = true;
                synchronized (runLock) {
                    runLock.notifyAll();
                }
            }
            waiting = false;
            wakeSender();
        }
        state = 4;
    }

    public final boolean deleteContact(String address) {
        if (state == 4) {
            return false;
        }

        Device device = contactStore.findDevice(address);
        if (device == null) {
            return false;
        }

        // The Task keeps the device. The delete reply removes that device from contactStore and
        // moves it to pendingContacts.
        Task cmd = Task.create(contactStore.getRevision(), device);
        enqueue(cmd, true);
        ReaderThread.setCheckPending();
        ensureSession();
        return true;
    }

    /**
     * Sender thread body. Each pass of the outer loop waits on runLock until startSession,
     * reconnect, closeSession, shutdown or wakeWaiters notifies it. The inner loop then sends one
     * command per pass until the connection is dropped.
     */
    public final void run() {
        try {
            while (!stopped) {
                synchronized (runLock) {
                    try {
                        runLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }

                if (stopped) {
                    // stop MSP thread.
                    break;
                }

                // When waiting is false no session was requested, so any leftover connection is
                // closed before the inner loop starts.
                if (!waiting) {
                    closeConnection();
                }

                lastResponseTime = System.currentTimeMillis();

                while (true) {
                    boolean shouldWait = true;
                    int outCommands;
                    synchronized (outQueue) {
                        // Each pass calls dequeue on every paused conversation before looking at
                        // the command queue.
                        int size = conversations.size();
                        for (int i = 0; i < size; i++) {
                            QueuedSubscriber current = (QueuedSubscriber) conversations.elementAt(i);
                            if (current.isPaused()) {
                                current.dequeue();
                            }
                        }
                        outCommands = outQueue.size();

                        Task activeCommand = null;
                        if (outCommands > 0) {
                            // The head is sent but not yet removed. resetPacket is called on it
                            // before every send attempt, including a repeat after a failure.
                            activeCommand = (Task) outQueue.elementAt(0);
                            activeCommand.resetPacket();
                            outQueue.setElementAt(activeCommand, 0);
                        } else if (state == 2) {
                            activeCommand = sessionMap.pollNextTask();
                            if (activeCommand != null) {
                                enqueue(activeCommand, true);
                                outCommands = 1;
                            }
                        }

                        if (activeCommand != null) {
                            try {
                                Task cmd = activeCommand;
                                send: {
                                    byte[] bytes;
                                    // Commands with missing bytes, or fewer than four, are not
                                    // sent but are still removed below.
                                    if (cmd != null && (bytes = cmd.getBytes()) != null && bytes.length >= 4) {
                                        // Kind-1 commands, any command while statusCode is 1, and
                                        // a resume with stored auth data go through exchangeXml,
                                        // which opens the socket. Everything else is written to
                                        // the open socket, and is dropped unsent when there is no
                                        // output stream.
                                        if (cmd.getKind() != 1 && MsnUtils.statusCode != 1
                                                && (Task.getAuthData() == null || sessionMode != 5)) {
                                            if (output == null) {
                                                break send;
                                            }
                                            output.write(bytes);
                                            output.flush();
                                        } else {
                                            this.exchangeXml(bytes);
                                            // After one pass through exchangeXml, the following
                                            // commands take the socket path.
                                            MsnUtils.statusCode = 0;
                                            sessionMode = -1;
                                        }

                                        // A kind-3 command ends the session at once, with state 4
                                        // and event 27, without waiting for a reply.
                                        if (cmd.getKind() == 3) {
                                            state = 4;
                                            callback.handleEvent((byte) 27, null);
                                        } else {
                                            cmd.markSent();
                                            lastResponseTime = System.currentTimeMillis();
                                        }
                                    }
                                }

                                // Without a server URL the command stays at the head, and run
                                // leaves the inner loop to wait on runLock again.
                                if (MsnUtils.serverUrl == null || MsnUtils.serverUrl.length() == 0) {
                                    break;
                                }

                                // exchangeXml sets retryState to 5 when the user confirmed the
                                // exit prompt. The session is reset, and the queued commands are
                                // dropped with it.
                                if (5 == retryState) {
                                    resetSession();
                                    state = 4;
                                    closeConnection();
                                    break;
                                }

                                outQueue.removeElementAt(0);
                            } catch (Throwable ex) {
                                closeConnection();
                                if (2 != state && !loggedIn || showMsgToUser) {
                                    if (2 != state && !loggedIn) {
                                        callback.handleEvent((byte) 1, new Integer(3));
                                    } else {
                                        state = 0;
                                        int ret = MsnClient.checkGprsConnection();
                                        if (-1 == ret) {
                                            callback.handleEvent((byte) 18, new Integer(2001));
                                        } else {
                                            callback.handleEvent((byte) 18, new Integer(9000));
                                        }
                                    }

                                    if ((2 == state || loggedIn) && keepAliveTimer.isAutoConnect()) {
                                        showMsgToUser = false;
                                    }
                                } else {
                                    state = 0;
                                }

                                ex.printStackTrace();
                            }

                            // Something was handled in this pass, so the next pass starts without
                            // waiting.
                            shouldWait = false;
                        }
                    }

                    // No session was requested and at most one command was there at the start of
                    // the pass: close and return to the outer wait.
                    if (!waiting && outCommands < 2) {
                        closeConnection();
                        break;
                    }

                    // Idle: wait up to timeoutMs unless a wake-up already came. The flag is reset
                    // after the wait, so the next wake-up counts again.
                    if (shouldWait && timeoutMs > 0) {
                        synchronized (wakeLock) {
                            try {
                                if (!wakeRequested) {
                                    wakeLock.wait(timeoutMs);
                                }
                            } catch (InterruptedException ex) {
                            }
                            wakeRequested = false;
                        }
                        // Recounted after the wait, because enqueue may have added commands
                        // meanwhile.
                        outCommands = outQueue.size();
                    }

                    if (!waiting && outCommands < 2) {
                        closeConnection();
                        break;
                    }

                    // Pings only in states 2, 4 and 5, when nothing was sent for timeoutMs.
                    // lastResponseTime is moved forward, so one idle period gives one ping.
                    if (state != 0 && state != 3 && state != 1) {
                        long elapsed = System.currentTimeMillis() - lastResponseTime;
                        if (elapsed >= timeoutMs) {
                            Task ping = Task.createPing();
                            enqueue(ping, true);
                            lastResponseTime = System.currentTimeMillis();
                        }
                    }
                }
            }

            closeConnection();
        } catch (Throwable ex) {
            if (2 == state || loggedIn) {
                state = 0;
            }

        }
    }

    /**
     * False for null or for a blocked device; true otherwise.
     */
    public static boolean isAvailable(Device device) {
        if (device == null) {
            return false;
        }
        if (device.isBlocked()) {
            return false;
        }
        return true;
    }

    /**
     * Unknown addresses, and a null address, report status 2.
     */
    public final byte getContactStatus(String address) {
        if (address == null) {
            return 2;
        }
        Device device = contactStore.findDevice(address);
        return getStatusCode(device);
    }

    public static byte getStatusCode(Device device) {
        if (device == null) {
            return 2;
        }
        return device.getStatus();
    }

    private void ensureContactLinked(QueuedSubscriber queue, Device device) {
        // Not paused and no link: no call requested yet. The reply unpauses the queue only after its link is in
        // sessionMap, so a reply that comes in between the two looks does not make a second call.
        if (!queue.isPaused() && sessionMap.findLink(queue) == null) {
            // paused before the request goes: its reply, which unpauses the queue, can come back at once
            queue.setPaused(true);
            // The Task carries the queue, so the session-created reply (session service tag 10)
            // can find it through getConversation and attach it to the new link.
            Task cmd = Task.forDevice(device, contactStore.getRevision(), queue);
            enqueue(cmd, true);
        }
    }

    /**
     * Always makes a new QueuedSubscriber, even when one for the address is already open. An
     * unknown address becomes a new Device in pendingContacts, so later lookups by address find
     * it. Returns null in state 4.
     */
    public final QueuedSubscriber openChat(String address) {
        if (state == 4) {
            return null;
        }

        Device device = contactStore.findDevice(address);
        if (device == null) {
            device = pendingContacts.findDevice(address);
        }

        if (device == null) {
            device = new Device(address);
            pendingContacts.addDevice(device);
        }

        QueuedSubscriber queue = new QueuedSubscriber(this, address);
        conversations.addElement(queue);

        ensureContactLinked(queue, device);
        ensureSession();
        return queue;
    }

    /**
     * Same lookups as openChat, but keeps the given queue and does not add it to conversations
     * again.
     */
    public final QueuedSubscriber reopenChat(QueuedSubscriber queue) {
        if (state == 4) {
            return null;
        }

        Device device = contactStore.findDevice(queue.address);
        if (device == null) {
            device = pendingContacts.findDevice(queue.address);
        }

        if (device == null) {
            device = new Device(queue.address);
            pendingContacts.addDevice(device);
        }

        ensureContactLinked(queue, device);
        ensureSession();
        return queue;
    }

    /**
     * presence is not changed here. The presence-set reply updates it from the Task's code once
     * the server confirms.
     */
    public final boolean changePresence(byte status) {
        if (state == 4) {
            return false;
        }

        Task cmd = Task.create(240, toProtocolPresence(status), true);
        enqueue(cmd, true);
        ensureSession();
        return true;
    }

    /**
     * Returns 4 with event 25 in state 4, 2 for a null queue or empty text, and 0 otherwise. With
     * a link, the text is queued and the sender woken. Without one, a session is requested and the
     * text waits in the paused queue. The counters add each queued message and its length in the
     * platform's default encoding.
     */
    public final int sendMessage(QueuedSubscriber queue, String text) {
        if (state == 4) {
            Vector event = new Vector();
            event.addElement(queue);
            event.addElement("you");
            event.addElement(queue.address);
            callback.handleEvent((byte) 25, event);
            return 4;
        }

        if (queue != null && text != null && text.length() != 0) {
            Link link = sessionMap.findLink(queue);
            if (link != null) {
                queue.queueMessage(text);
                MsnUtils.sentCount++;
                MsnUtils.sentBytes += text.getBytes().length;
                wakeSender();
                ensureSession();
                return 0;
            }

            // A queue without an address returns 0 without queueing anything.
            String address = queue.address;
            if (address == null) {
                return 0;
            }

            Device device = contactStore.findDevice(address);
            if (device == null) {
                device = pendingContacts.findDevice(address);
            }
            if (device == null) {
                device = new Device(address);
                pendingContacts.addDevice(device);
            }

            ensureContactLinked(queue, device);
            queue.queueMessage(text);
            MsnUtils.sentCount++;
            MsnUtils.sentBytes += text.getBytes().length;
            wakeSender();
            ensureSession();
            return 0;
        }
        return 2;
    }

    /**
     * Invites into the existing session when the queue has a link; otherwise requests a session
     * that includes the invited device. Every path returns false.
     */
    public final boolean sendChatInvite(QueuedSubscriber queue, String address) {
        if (state == 4) {
            Vector event = new Vector();
            event.addElement(queue);
            event.addElement("you");
            event.addElement(queue.address);
            callback.handleEvent((byte) 25, event);
            return false;
        }

        if (queue == null || address == null) {
            return false;
        }

        Device device = contactStore.findDevice(address);
        if (device == null) {
            device = pendingContacts.findDevice(address);
            if (device == null) {
                device = new Device(address);
                pendingContacts.addDevice(device);
            }
        }

        Link link = sessionMap.findLink(queue);
        if (link != null) {
            Task cmd = Task.create(link, device, contactStore.getRevision());
            enqueue(cmd, true);
        } else {
            ensureContactLinked(queue, device);
        }

        ensureSession();
        return false;
    }

    /**
     * Same result as hasActiveChat, but holds the conversations lock while walking the list.
     */
    public final boolean isSessionActive() {
        synchronized (conversations) {
            for (int i = 0; i < conversations.size(); i++) {
                QueuedSubscriber queue = (QueuedSubscriber) conversations.elementAt(i);
                if (queue.hasPending()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Matched by id, not address, so a device with a listed address but another id counts as not
     * listed.
     */
    public final boolean isInContactList(Device device) {
        if (device == null) {
            return false;
        }
        if (contactStore.findDeviceById(device.getId()) != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns an empty string when the address is not in contactStore; pendingContacts is not
     * consulted.
     */
    public final String getContactName(String address) {
        Device device = contactStore.findDevice(address);
        if (device != null) {
            return device.getDisplayName();
        }
        return "";
    }

    /**
     * Replaces each comma-separated address with its display name from contactStore or
     * pendingContacts, keeping the address when neither store knows it: 'a,b' with only a known as
     * Ann gives 'Ann,b'. Any exception returns what was built so far. For a null list that is
     * empty; after more than 300 entries it ends with a comma.
     */
    public final String getContactNames(String addresses) {
        String displayParams = "";
        String[] token = new String[300];
        int i = 0;
        try {
            int end = addresses.indexOf(',');
            while (end != -1) {
                token[i] = addresses.substring(0, end);
                Device device = contactStore.findDevice(token[i]);
                if (device == null) {
                    device = pendingContacts.findDevice(token[i]);
                }
                displayParams = new StringBuffer(String.valueOf(displayParams))
                        .append(device != null ? new StringBuffer(String.valueOf(device.getDisplayName())).append(",").toString()
                                : new StringBuffer(String.valueOf(token[i])).append(",").toString())
                        .toString();
                addresses = addresses.substring(end + 1, addresses.length());
                end = addresses.indexOf(',');
                ++i;
            }

            token[i] = addresses;
            Device last = contactStore.findDevice(token[i]);
            if (last == null) {
                last = pendingContacts.findDevice(token[i]);
            }
            return new StringBuffer(String.valueOf(displayParams)).append(last != null ? last.getDisplayName() : token[i]).toString();
        } catch (Exception ex) {
            return displayParams;
        }
    }

    /**
     * Label for a local presence code. 5 and 7 share one label, and 2 or any unlisted code falls
     * to label 59.
     */
    public static String getPresenceText(byte code) {
        switch (code) {
            case 1:
                return LocalizedStrings.uiLabels[118];
            case 4:
                return LocalizedStrings.uiLabels[119];
            case 5:
            case 7:
                return LocalizedStrings.uiLabels[121];
            case 6:
                return LocalizedStrings.uiLabels[120];
            case 8:
                return LocalizedStrings.uiLabels[122];
            case 9:
                return LocalizedStrings.uiLabels[123];
            default:
                return LocalizedStrings.uiLabels[59];
        }
    }

    /**
     * An open socket counts as success. Through a proxy, each listed host is tried in order and
     * the first that opens is used. When currentState is 1 and an entry equals defaultHost
     * ignoring case, the attempt fails at that entry. If no host opens, socket stays null and
     * setSocketOption throws, which lands in the catch and returns false.
     */
    private synchronized boolean connect(boolean useProxy) {
        boolean ableToConnect = false;

        if (socket != null) {
            return true;
        }

        try {
            if (useProxy) {
                for (int i = 0; i < serverEntries.length; i++) {
                    if (1 == MsnUtils.currentState && hostNames[i].toUpperCase().equals(defaultHost.toUpperCase())) {
                        return false;
                    }

                    try {
                        socket = (SocketConnection) Connector.open("socket://" + hostNames[i] + ":" + String.valueOf(hostPorts[i]), Connector.READ_WRITE, true);
                        ++MsnUtils.frameCounter;
                    } catch (Exception ex) {
                    }

                    if (socket != null) {
                        break;
                    }
                }
            } else {
                socket = (SocketConnection) Connector.open("socket://" + defaultHost + ":" + String.valueOf(defaultPort), Connector.READ_WRITE, true);
                ++MsnUtils.frameCounter;
            }

            // 8 KB send and receive buffers, and TCP keep-alive, on the new socket.
            socket.setSocketOption(SocketConnection.SNDBUF, 8192);
            socket.setSocketOption(SocketConnection.RCVBUF, 8192);
            socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
            output = socket.openOutputStream();
            input = socket.openDataInputStream();
            if (useProxy) {
                // Runs before the ReaderThread is created, so the proxy's replies are read here
                // rather than by the reader.
                socks5Handshake();
            }
            readerThread = new ReaderThread(this, input);
            lastResponseTime = System.currentTimeMillis();
            ableToConnect = true;
        } catch (Exception ex) {
            // A failed attempt closes and drops the socket, so the next connect starts from
            // scratch.
            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (IOException ioe) {
            }
        }

        return ableToConnect;
    }

    /**
     * SOCKS5 greeting: version 5, one method offered, method 0 (no authentication). Any reply
     * bytes within five one-second polls count as acceptance; their content is not checked.
     */
    private void socks5Handshake() throws IOException, InterruptedException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(5);
        bos.write(1);
        bos.write(0);
        byte[] bytes = bos.toByteArray();
        output.write(bytes);
        output.flush();
        byte[] reply = null;
        for (int i = 0; i < 5; i++) {
            reply = readAvailable(input);
            if (reply != null)
                break;
            Thread.sleep(1000);
        }
        if (reply == null)
            throw new IllegalArgumentException("Socks5 get response error");
        int port = defaultPort;
        String host = defaultHost;

        // CONNECT request: version 5, command 1, reserved 0, address type 3 (domain name). Then
        // come the name's length byte, the name, and the port high byte first; port 50000 is sent
        // as 195, 80.
        bos = new ByteArrayOutputStream();
        bos.write(5);
        bos.write(1);
        bos.write(0);
        bos.write(3);
        bos.write((byte) host.getBytes().length);
        if (host != null) {
            bos.write(host.getBytes());
        }
        bos.write((byte) (port >> 8));
        bos.write((byte) port);
        bytes = bos.toByteArray();
        output.write(bytes);
        output.flush();

        reply = null;
        for (int i = 0; i < 5; i++) {
            reply = readAvailable(input);
            if (reply != null)
                break;
            Thread.sleep(1000);
        }
        if (reply == null)
            throw new IllegalArgumentException("Socks5 get response error");
        // The second byte of the reply is the SOCKS5 reply code; any value but 0 fails the
        // connection.
        if (reply[1] != 0) {
            throw new IllegalArgumentException("Socks5 response error: " + reply[1]);
        }
    }

    /**
     * Returns null when nothing is available yet. Otherwise it returns exactly as many bytes as
     * available() reported, looping on read until all have arrived and sleeping 200 ms after each
     * -1.
     */
    private static byte[] readAvailable(DataInputStream input) throws IOException {
        int len = input.available();
        if (len <= 0)
            return null;
        byte[] data = new byte[len];
        len = 0;
        while (data.length - len != 0) {
            int readlen = input.read(data, len, data.length - len);
            if (readlen != -1) {
                len += readlen;
            } else {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                }
            }
        }
        return data;
    }

    /**
     * Headers for the HTTP POST in exchangeXml. version and pid fall back to fixed test strings
     * when the app does not supply them.
     */
    private Hashtable buildHeaders(int authSize) {
        Hashtable headers = new Hashtable();
        String version = MsnUtils.getAppVersion();
        if (version == null) {
            version = "Test X-Version";
        }
        if (MsnUtils.logBuffer != null) {
            headers.put("X-TimeOutLog", MsnUtils.logBuffer);
        }
        if (MsnUtils.soundEnabled) {
            headers.put("X-TimeOut-Log", "");
        }
        String pid = MsnUtils.getMidlet().getAppProperty("PID");
        if (pid == null) {
            pid = "Test X-PID";
        }
        headers.put("X-Version", version);
        headers.put("X-Pid", pid);
        headers.put("X-Language", new StringBuffer().append(LocalizedStrings.getLanguage()).toString());
        headers.put("X-MSP-Server", MsnUtils.messageBuffer[4]);
        // Any null in messageBuffer from index 5 on turns vibrationEnabled off, which leaves out
        // the block of counter headers below.
        for (int i = 5; i < MsnUtils.messageBuffer.length; i++) {
            if (MsnUtils.messageBuffer[i] == null) {
                MsnUtils.vibrationEnabled = false;
                break;
            }
        }
        // Only exchangeXml calls this, and only outside resume mode, so in practice only
        // statusCode 1 takes this branch. Content-Length is then forced to 1, matching the
        // one-space body buildPacket returns for that status.
        if (MsnUtils.statusCode == 1
                || (Task.getAuthData() != null && this.sessionMode == 5)) {
            headers.put("X-SessionInit", "False");
            authSize = 1;
        } else {
            headers.put("Auth-Version", String.valueOf(2));
            headers.put("X-SessionInit", "True");
        }

        if (MsnUtils.vibrationEnabled) {
            headers.put("X-Txid", MsnUtils.messageBuffer[5]);
            headers.put("X-L-Status", MsnUtils.messageBuffer[6]);
            headers.put("X-D-Status", MsnUtils.messageBuffer[7]);
            headers.put("X-Account", MsnUtils.messageBuffer[8]);
            headers.put("X-Time-Stamp", MsnUtils.messageBuffer[9]);
            headers.put("X-Out-Msg-Size", MsnUtils.messageBuffer[10]);
            headers.put("X-Out-Msg-Num", MsnUtils.messageBuffer[12]);
            headers.put("X-In-Msg-Size", MsnUtils.messageBuffer[11]);
            headers.put("X-Out-Msg-Num", MsnUtils.messageBuffer[12]);
            headers.put("X-In-Msg-Num", MsnUtils.messageBuffer[13]);
            headers.put("X-Counter", MsnUtils.messageBuffer[14]);
        }
        headers.put("Accept", "*/*");
        headers.put("Cache-Control", "no-cache");
        headers.put("cachecontrol", "no-store");
        headers.put("Content-Length", String.valueOf(authSize));
        return headers;
    }

    /**
     * Empty string when the ProxyIpPort property is unset; callers test its length to decide
     * whether a proxy is configured.
     */
    private static String getProxyIpPort() {
        String proxyparam = MsnUtils.getMidlet().getAppProperty("ProxyIpPort");
        if (proxyparam == null) {
            proxyparam = "";
        }
        return proxyparam;
    }

    /**
     * These helpers give HttpConnection, HttpTransfer and HttpConnection2 one call shape. An
     * object of any other type is returned unchanged or yields null or 0, and an IOException is
     * swallowed the same way.
     */
    private static Object setMethod(Object connection, String method) {
        try {
            if (connection instanceof HttpConnection) {
                ((HttpConnection) connection).setRequestMethod(method);
            } else if (connection instanceof HttpTransfer) {
                ((HttpTransfer) connection).setMethod(method);
            } else if (connection instanceof HttpConnection2) {
                ((HttpConnection2) connection).setMethod(method);
            }
        } catch (IOException ex) {
        }
        return connection;
    }

    /**
     * Returns the connection so calls can be chained; a null or empty table sets nothing.
     */
    private static Object setHeaders(Object connection, Hashtable headers) {
        try {
            Enumeration keys;
            String key;
            String value;
            if (connection instanceof HttpConnection) {
                if (headers == null || headers.size() == 0) {
                    return connection;
                }
                keys = headers.keys();
                while (keys.hasMoreElements()) {
                    key = (String) keys.nextElement();
                    value = (String) headers.get(key);
                    ((HttpConnection) connection).setRequestProperty(key, value);
                }
                return connection;
            } else if (connection instanceof HttpTransfer) {
                if (headers == null || headers.size() == 0) {
                    return connection;
                }
                keys = headers.keys();
                while (keys.hasMoreElements()) {
                    key = (String) keys.nextElement();
                    value = (String) headers.get(key);
                    ((HttpTransfer) connection).setHeader(key, value);
                }
                return connection;
            } else if (connection instanceof HttpConnection2) {
                if (headers == null || headers.size() == 0) {
                    return connection;
                }
                keys = headers.keys();
                while (keys.hasMoreElements()) {
                    key = (String) keys.nextElement();
                    value = (String) headers.get(key);
                    ((HttpConnection2) connection).addHeader(key, value);
                }
                return connection;
            }
        } catch (IOException ex) {
        }
        return connection;
    }

    private static String getHeader(Object connection, String key) {
        String header = null;
        try {
            if (connection instanceof HttpConnection) {
                header = ((HttpConnection) connection).getHeaderField(key);
            } else if (connection instanceof HttpTransfer) {
                header = ((HttpTransfer) connection).getHeader(key);
            } else if (connection instanceof HttpConnection2) {
                header = ((HttpConnection2) connection).getHeader(key);
            }
        } catch (IOException ex) {
            header = null;
        }
        return header;
    }

    private static DataOutputStream openOutput(Object connection) {
        try {
            if (connection instanceof HttpConnection) {
                return ((HttpConnection) connection).openDataOutputStream();
            } else if (connection instanceof HttpTransfer) {
                return ((HttpTransfer) connection).openOutput();
            } else {
                return connection instanceof HttpConnection2 ? ((HttpConnection2) connection).getDataOutputStream() : null;
            }
        } catch (IOException ex) {
            return null;
        }
    }

    private static DataInputStream openInput(Object connection) {
        try {
            if (connection instanceof HttpConnection) {
                return ((HttpConnection) connection).openDataInputStream();
            } else if (connection instanceof HttpTransfer) {
                return ((HttpTransfer) connection).openInput();
            } else {
                return connection instanceof HttpConnection2 ? ((HttpConnection2) connection).getDataInputStream() : null;
            }
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * 0 stands for no code, both for unknown connection types and for IO failures, and fails the
     * 200 check in exchangeXml.
     */
    private static int getHttpCode(Object connection) {
        try {
            if (connection instanceof HttpConnection) {
                return ((HttpConnection) connection).getResponseCode();
            } else if (connection instanceof HttpTransfer) {
                return ((HttpTransfer) connection).readResponse();
            } else {
                return connection instanceof HttpConnection2 ? ((HttpConnection2) connection).getResponseCode() : 0;
            }
        } catch (IOException ex) {
            return 0;
        }
    }

    /**
     * HttpConnection reports -1 for an unknown length, which exchangeXml rejects as less than 4.
     */
    private static long getContentLength(Object connection) {
        try {
            if (connection instanceof HttpConnection) {
                return ((HttpConnection) connection).getLength();
            } else if (connection instanceof HttpTransfer) {
                return ((HttpTransfer) connection).getContentLength();
            } else {
                return connection instanceof HttpConnection2 ? ((HttpConnection2) connection).getContentLength() : 0;
            }
        } catch (IOException ex) {
            return 0;
        }
    }

    /**
     * Opens the socket for the first command of a session. Outside resume mode it first POSTs
     * buildPacket(authData) to the server URL. The reply holds a profile block and a tagged text
     * part, from which status fields and proxy entries are taken. It then connects and, when
     * statusCode is 1 or in resume mode, writes authData straight to the socket. Called from run,
     * so its waits on runLock hold up sending until wakeWaiters is called.
     */
    private void exchangeXml(byte[] authData) {
        byte[] profile = null;
        // Account and a fixed N flag for the statistics headers; index 6 defaults to 3 only when
        // it is empty.
        MsnUtils.messageBuffer[8] = loginName;
        MsnUtils.messageBuffer[7] = "N";
        try {
            if (MsnUtils.messageBuffer[6] == null) {
                MsnUtils.messageBuffer[6] = "3";
            }
        } catch (Exception ex) {
        }

        if (sessionMode != 5) {
            // Tags looked up in the reply text. A tag's position in this array is its index in
            // MsnUtils.statusStrings: Status is 3, Proxy 4, MessageFromServer 8, XCome_Result 9
            // and BuyPage 11.
            String[] destStr = new String[]{"<Txid>", "<No>", "<LogStatus>",
                    "<Status>", "<Proxy>", "<DueDate>", "<Code>", "<Msg>",
                    "<MessageFromServer>", "<XCome_Result>",
                    "<CheckUpdate_Priority>", "<BuyPage>"};
            String[] deststrend = new String[]{"</Txid>",
                    "</No>",
                    "</LogStatus>",
                    "</Status>",
                    "</Proxy>",
                    "</DueDate>", "</Code>", "</Msg>",
                    "</MessageFromServer>",
                    "</XCome_Result>",
                    "</CheckUpdate_Priority>", "</BuyPage>"};

            // A stat record store, when present, supplies ten saved counters from records 1 to 10
            // for the statistics headers, and is then deleted, so each set is sent once. A missing
            // store turns those headers off.
            RecordStore statStore = null;
            try {
                statStore = RecordStore.openRecordStore("stat", false);
            } catch (Exception ex) {
                MsnUtils.vibrationEnabled = false;
            }

            if (statStore != null) {
                try {
                    RecordEnumeration re;
                    if ((re = statStore.enumerateRecords(null, null, false)) != null && re.numRecords() != 0) {
                        MsnUtils.messageBuffer[5] = MsnUtils.readUtfFromBytes(statStore.getRecord(1));
                        MsnUtils.messageBuffer[6] = MsnUtils.readUtfFromBytes(statStore.getRecord(2));
                        MsnUtils.messageBuffer[7] = MsnUtils.readUtfFromBytes(statStore.getRecord(3));
                        MsnUtils.messageBuffer[8] = MsnUtils.readUtfFromBytes(statStore.getRecord(4));
                        MsnUtils.messageBuffer[9] = MsnUtils.readUtfFromBytes(statStore.getRecord(5));
                        MsnUtils.messageBuffer[11] = MsnUtils.readUtfFromBytes(statStore.getRecord(6));
                        MsnUtils.messageBuffer[10] = MsnUtils.readUtfFromBytes(statStore.getRecord(7));
                        MsnUtils.messageBuffer[13] = MsnUtils.readUtfFromBytes(statStore.getRecord(8));
                        MsnUtils.messageBuffer[12] = MsnUtils.readUtfFromBytes(statStore.getRecord(9));
                        MsnUtils.messageBuffer[14] = MsnUtils.readUtfFromBytes(statStore.getRecord(10));
                        MsnUtils.vibrationEnabled = true;
                    }

                    new StringBuffer("XHandset.postSubNoResult[XHandset.X_Txid]=").append(MsnUtils.messageBuffer[5]).toString();
                    new StringBuffer("XHandset.postSubNoResult[XHandset.X_LStatus]=").append(MsnUtils.messageBuffer[6]).toString();
                    new StringBuffer("XHandset.postSubNoResult[XHandset.X_DStatus]=").append(MsnUtils.messageBuffer[7]).toString();
                    new StringBuffer("XHandset.postSubNoResult[XHandset.X_Account]=").append(MsnUtils.messageBuffer[8]).toString();
                    new StringBuffer("XHandset.postSubNoResult[XHandset.X_TimeStamp]=").append(MsnUtils.messageBuffer[9]).toString();
                    new StringBuffer("XHandset.postSubNoResult[XHandset.X_InMsgSize]=").append(MsnUtils.messageBuffer[11]).toString();
                    new StringBuffer("XHandset.postSubNoResult[XHandset.X_OutMsgSize ]=").append(MsnUtils.messageBuffer[10]).toString();
                    new StringBuffer("XHandset.postSubNoResult[XHandset.X_InMsgNum ]=").append(MsnUtils.messageBuffer[13]).toString();
                    new StringBuffer("XHandset.postSubNoResult[XHandset.X_OutMsgNum]=").append(MsnUtils.messageBuffer[12]).toString();
                    new StringBuffer("XHandset.postSubNoResult[XHandset.X_Counter]=").append(MsnUtils.messageBuffer[14]).toString();
                    MsnUtils.vibrationEnabled = true;

                    re.destroy();
                    statStore.closeRecordStore();
                    RecordStore.deleteRecordStore("stat");
                } catch (RecordStoreException ex) {
                    MsnUtils.vibrationEnabled = false;
                } catch (Exception ex) {
                    MsnUtils.vibrationEnabled = false;
                }
            }

            // Clears every field except index 0, so a tag missing from this reply reads as empty
            // rather than as the previous reply's value.
            for (int temp = 1; temp < MsnUtils.statusStrings.length; ++temp) {
                MsnUtils.statusStrings[temp] = "";
            }

            gprsUrl = MsnUtils.serverUrl;
            String url = gprsUrl;

            Object http = null;
            DataOutputStream out = null;
            DataInputStream in = null;
            try {
                byte[] msg = this.buildPacket(authData);
                Hashtable headers = this.buildHeaders(msg.length);
                new StringBuffer("proxyIp=").append(MsnUtils.proxyIp).toString();
                new StringBuffer(String.valueOf(++MsnUtils.frameCounter)).append(":url=").append(url).toString();
                String proxy = MsnUtils.proxyIp;
                Object connection;
                // Uses HttpConnection2 through the proxy only when both the ProxyIpPort property
                // and a proxy IP from the auth exchange exist; otherwise a plain Connector
                // connection.
                if (MsnClient.getProxyIpPort().length() != 0 && proxy != null && proxy.length() != 0) {
                    connection = new HttpConnection2(url, proxy, false);
                } else {
                    connection = (HttpConnection) Connector.open(url);
                }

                connection = MsnClient.setMethod(connection, "POST");
                http = MsnClient.setHeaders(connection, headers);
                out = MsnClient.openOutput(http);
                out.write(msg);
                out.flush();
                int respCode = MsnClient.getHttpCode(http);
                // An X-Flatrate header, parsed as a decimal byte, sets MsnUtils.currentState,
                // which connect checks before using a proxy host equal to defaultHost.
                String flatrate = MsnClient.getHeader(http, "X-Flatrate");
                if (flatrate != null && flatrate.length() != 0) {
                    MsnUtils.currentState = Byte.parseByte(flatrate, 10);
                }

                // A non-200 reply clears every carrier field and restarts login, which, with
                // canceled set, stops at the confirm prompt.
                if (respCode != 200) {
                    new StringBuffer("Init Error: ").append(respCode).toString();
                    MsnUtils.proxyIp = null;
                    MsnUtils.sessionId = null;
                    MsnUtils.authProcessUri = null;
                    MsnUtils.serverUrl = null;
                    MsnUtils.gatewayUrl = null;
                    MsnUtils.carrierName = null;
                    MsnUtils.msftCarrierId = 0;
                    MsnUtils.carrierLanguage = 0;
                    MsnUtils.authResult = -1;
                    callback.canceled = true;
                    this.login(loginName, password);
                    return;
                }

                if (MsnUtils.logBuffer != null) {
                    MsnUtils.logBuffer = null;
                    callback.resetTimeOutLog(null);
                }

                in = MsnClient.openInput(http);
                long contentLength = MsnClient.getContentLength(http);
                // The body must hold at least the four-digit prefix; an unknown length of -1 fails
                // here too.
                if (contentLength < 4 || contentLength > Integer.MAX_VALUE) {
                    throw new IOException("Invalid content length: " + contentLength);
                }
                byte[] b = new byte[(int) contentLength];
                in.readFully(b);

                // With defaultPolicy 1, the user is asked first and run blocks on runLock until
                // woken. If the policy is still 1 afterwards, retryState 5 makes run reset the
                // session.
                if (1 == callback.defaultPolicy) {
                    callback.showExitPrompt();

                    synchronized (runLock) {
                        try {
                            runLock.wait();
                        } catch (InterruptedException ex) {
                        }
                    }

                    if (1 == callback.defaultPolicy) {
                        this.retryState = 5;
                        return;
                    }
                }

                // Four-digit length prefix of the profile block, followed by the profile and the reply text.
                int len2 = (b[0] - 48 << 12) + (b[1] - 48 << 8) + (b[2] - 48 << 4) + (b[3] - 48);
                // The digits are read as four-bit fields: '0012' gives 0 + 0 + 1*16 + 2 = 18, so
                // the profile is bytes 4 to 21 and the reply text starts at byte 22. A length that
                // runs past the body is rejected.
                if (len2 < 0 || len2 > b.length - 4) {
                    throw new IOException("Invalid profile length: " + len2);
                }
                byte[] tmpP = new byte[b.length - len2 - 4];
                System.arraycopy(b, len2 + 4, tmpP, 0, tmpP.length);
                String tst = MsnUtils.decodeUtf8(tmpP, 0, tmpP.length);
                new StringBuffer("AUTH=").append(tst).toString();
                profile = new byte[len2];
                System.arraycopy(b, 4, profile, 0, len2);

                // Takes the text between the first opening tag and the first closing tag of each
                // name. A tag absent from the reply keeps the cleared value.
                for (int i = 0; i < destStr.length; ++i) {
                    int n = tst.indexOf(destStr[i]);
                    if (n != -1) {
                        int ne = tst.indexOf(deststrend[i]);
                        MsnUtils.statusStrings[i] = tst.substring(n + destStr[i].length(), ne);
                        new StringBuffer("getSubNoResult[").append(i).append("]=").append(MsnUtils.statusStrings[i]).toString();
                    }
                }

                // Only on a first fresh connect. MessageFromServer becomes the notice. A non-empty
                // XCome_Result other than the text 'null' becomes ChatController.appName, raises
                // event 14 when the screen is active, and holds the sender on runLock until woken.
                if (this.state == 1 && this.sessionMode == -1) {
                    this.notice = MsnUtils.statusStrings[8];

                    if ((ChatController.appName = MsnUtils.statusStrings[9]) != null
                            && (ChatController.appName == null || !ChatController.appName.equals("null"))
                            && !ChatController.appName.equals("")
                            && ChatController.appName.length() != 0) {
                        hasNewNotice = true;
                        if (callback.isActive()) {
                            MsnUtils.messageBuffer[8] = loginName;
                            MsnUtils.messageBuffer[7] = "N";
                            callback.handleEvent((byte) 14, (Object) null);
                        }
                        synchronized (runLock) {
                            try {
                                runLock.wait();
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                }

                // Proxy field entries split on '@': 'hostA:80@hostB:443' gives hostNames hostA,
                // hostB and ports 80, 443. Any entry with a colon turns usingProxy on and sets
                // currentState to 1.
                this.serverEntries = MsnUtils.splitString(MsnUtils.statusStrings[4], "@");
                if (this.serverEntries != null) {
                    for (int i = 0; i < this.serverEntries.length; ++i) {
                        int ne = this.serverEntries[i].indexOf(":");
                        if (ne != -1) {
                            this.hostNames[i] = this.serverEntries[i].substring(0, ne);
                            this.hostPorts[i] = Integer.parseInt(this.serverEntries[i]
                                    .substring(ne + 1, this.serverEntries[i].length()));
                            this.usingProxy = true;
                            MsnUtils.currentState = 1;
                        }
                    }
                }

                MsnUtils.messageBuffer[8] = loginName;
                MsnUtils.messageBuffer[7] = "N";
            } catch (IOException ex) {
                new StringBuffer("Init Error: ").append(ex.getMessage()).toString();
                MsnUtils.proxyIp = null;
                MsnUtils.sessionId = null;
                MsnUtils.authProcessUri = null;
                MsnUtils.serverUrl = null;
                MsnUtils.gatewayUrl = null;
                MsnUtils.carrierName = null;
                MsnUtils.msftCarrierId = 0;
                MsnUtils.carrierLanguage = 0;
                MsnUtils.authResult = -1;
                callback.canceled = true;
                this.login(loginName, password);
                return;
            }

            // A pause of up to three seconds on this object's monitor before the HTTP streams are
            // closed.
            synchronized (this) {
                try {
                    this.wait(3000L);
                } catch (InterruptedException ex) {
                }
            }

            try {
                if (out != null) {
                    out.close();
                }

                if (in != null) {
                    in.close();
                }

                Object objHttp = http;
                if (http != null) {
                    try {
                        if (objHttp instanceof HttpConnection) {
                            ((HttpConnection) objHttp).close();
                        } else if (objHttp instanceof HttpTransfer) {
                            ((HttpTransfer) objHttp).close();
                        } else if (objHttp instanceof HttpConnection2) {
                            ((HttpConnection2) objHttp).close();
                        }
                    } catch (IOException ex) {
                    }
                }
            } catch (IOException ex) {
            }

            // A BuyPage value becomes the status URL; otherwise carrier ids 229 and 215 each get a
            // fixed page.
            if (MsnUtils.statusStrings[11] != null && MsnUtils.statusStrings[11].length() != 0) {
                ChatController.setStatusText("http://" + MsnUtils.statusStrings[11]);
            } else if (MsnClient.carrierId == 229) {
                ChatController.setStatusText("http://portal-a.example/catch/");
            } else if (MsnClient.carrierId == 215) {
                ChatController.setStatusText("http://portal-b.example/index.jsp");
            }

            // Status field codes are acted on only while the callback is active. 1 and 4 report
            // and then hold on runLock before connecting. 2, 3 and 5 report and return without
            // connecting. 6 clears the carrier settings and restarts login. Any other value except
            // 0 reports event 1 with code 3006 and returns.
            if (callback.isActive() && !MsnUtils.statusStrings[3].equals("0")) {
                if (MsnUtils.statusStrings[3].equals("1")) {
                    callback.handleEvent((byte) 59, new Integer(3001));
                } else {
                    if (MsnUtils.statusStrings[3].equals("2")) {
                        callback.handleEvent((byte) 59, new Integer(3002));
                        return;
                    }

                    if (MsnUtils.statusStrings[3].equals("3")) {
                        callback.handleEvent((byte) 59, new Integer(3003));
                        return;
                    }

                    if (MsnUtils.statusStrings[3].equals("4")) {
                        callback.handleEvent((byte) 59, new Integer(3004));
                    } else if (MsnUtils.statusStrings[3].equals("5")) {
                        callback.handleEvent((byte) 59, new Integer(7000));
                        return;
                    } else if (MsnUtils.statusStrings[3].equals("6")) {
                        MsnUtils.proxyIp = null;
                        MsnUtils.sessionId = null;
                        MsnUtils.authProcessUri = null;
                        MsnUtils.serverUrl = null;
                        MsnUtils.gatewayUrl = null;
                        MsnUtils.carrierName = null;
                        MsnUtils.msftCarrierId = 0;
                        MsnUtils.carrierLanguage = 0;
                        MsnUtils.authResult = -1;
                        callback.canceled = true;
                        this.login(loginName, password);
                        return;
                    } else {
                        callback.handleEvent((byte) 1, new Integer(3006));
                        return;
                    }
                }

                synchronized (runLock) {
                    try {
                        runLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }

            // Proxy use stays on unless the Proxy field reads X.X.X.X, in any case, and no host
            // entry was parsed above.
            if (MsnUtils.statusStrings[4].toUpperCase().equals("X.X.X.X") && !this.usingProxy) {
                this.usingProxy = false;
            } else {
                this.usingProxy = true;
            }
        }

        // A failed connect reports 3007 and empties all queues when state is 5; otherwise it
        // reports 2014 outside resume mode and 3009 in it. An online session then drops to state
        // 0.
        if (!this.connect(this.usingProxy)) {
            if (state == 5) {
                synchronized (outQueue) {
                    outQueue = new Vector(5, 5);
                    heldQueue = null;
                    inboundQueue = new Vector(5, 5);
                }
                callback.handleEvent((byte) 1, new Integer(3007));
            } else if (5 != this.sessionMode) {
                callback.handleEvent((byte) 1, new Integer(2014));
            } else {
                callback.handleEvent((byte) 1, new Integer(3009));
            }

            if (2 == state || loggedIn) {
                state = 0;
            }

            closeConnection();
        }

        // When statusCode is 1 or in resume mode, the command's own bytes are written straight to
        // the new socket, and any profile block from the HTTP reply is discarded.
        if (MsnUtils.statusCode == 1
                || Task.getAuthData() != null && this.sessionMode == 5) {
            profile = null;
            try {
                if (this.output != null) {
                    this.output.write(authData);
                    this.output.flush();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        PacketDecoder packet;
        // A profile block that parses as a packet is handled as the first reply, which also clears
        // firstResponse.
        if (profile != null && (packet = new PacketDecoder(profile)).parse()) {
            handleResponse(packet);
        }
    }

    /**
     * Acts only for the current reader thread, so a reader already replaced or dropped by
     * closeConnection cannot tear down a newer connection. Before any reply has been handled, the
     * stored settings, session data and auth data are discarded and login starts again on a new
     * connection. After that, the loss is reported as 2011.
     */
    protected final void handleConnectionError() {
        if (Thread.currentThread() != readerThread) {
            return;
        }

        if (firstResponse) {
            state = 0;
            callback.hideProgress();
            closeConnection();
            deleteSettingsStore();
            Task.setSessionData(null);
            Task.setAuthData(null);
            if (!this.connect(usingProxy)) {
                closeConnection();
                callback.handleEvent((byte) 1, new Integer(3009));
                return;
            }
            login(loginName, password);
            return;
        }
        reportConnectionError(2011);
    }

    /**
     * The reader is halted and the streams are closed under this object's lock. wakeSender runs
     * after the lock is released, so run wakes, sees waiting false and leaves its inner loop.
     */
    public final void closeConnection() {
        synchronized (this) {
            if (readerThread == null) {
                waiting = false;
                releaseConnectionResources();
                return;
            }
            readerThread.halt();
            readerThread = null;
            waiting = false;
            releaseConnectionResources();
        }

        wakeSender();
    }

    /**
     * Each close is tried on its own, so one failure does not leave the others open. The finally
     * block sets all three fields to null either way.
     */
    private void releaseConnectionResources() {
        try {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException ex) {
            }

            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
            }

            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ex) {
            }
        } catch (Exception ex) {
        } finally {
            output = null;
            input = null;
            socket = null;
        }
    }

    /**
     * Linear search by transaction id. The first match is removed and returned, so each reply
     * claims one command. It locks outQueue because enqueue adds to inboundQueue under that lock.
     * After shutdown the null queue throws, which is caught and yields null.
     */
    private Task takeInboundCommand(int transactionId) {
        try {
            synchronized (outQueue) {
                int size = inboundQueue.size();
                for (int i = 0; i < size; i++) {
                    Task command = (Task) inboundQueue.elementAt(i);
                    if (command.getTransactionId() == transactionId) {
                        inboundQueue.removeElementAt(i);
                        return command;
                    }
                }
                return null;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * A null argument leaves the current queue in place.
     */
    public final void setInboundQueue(Vector inboundQueue) {
        if (inboundQueue == null) {
            return;
        }
        this.inboundQueue = inboundQueue;
    }

    public final Vector getInboundQueue() {
        return inboundQueue;
    }

    /**
     * Applies one decoded reply. The command it answers is claimed from inboundQueue by
     * transaction id, with -1 meaning none. Error replies are handled first. Otherwise dispatch is
     * by service id 8, 10, 11, 12 or 13 and then by body tag, and the successful steps of the
     * login chain enqueue the next query.
     */
    public final void handleResponse(PacketDecoder packet) {
        firstResponse = false;
        Task command = null;
        packet.resolve(contactStore, pendingContacts);
        WbxmlNode errorNode = packet.getErrorNode();

        int transactionId;
        if ((transactionId = packet.getTransactionId()) != -1) {
            command = takeInboundCommand(transactionId);
        }

        if (errorNode != null) {
            // Any error except on a kind-18 command hides progress and, once logged in, drops
            // state to 0.
            switch (command == null ? -1 : command.getKind()) {
                case 18:
                    break;
                default:
                    if (loggedIn) {
                        state = 0;
                    }
                    callback.hideProgress();
                    break;
            }
            ReaderThread.clearCheckPending();
            System.gc();
            // An error on a kind-7 command that asked for presence 2 is ignored while screen 31 is
            // shown. All other errors are decoded from the code of the error node's child.
            if (callback.getScreenId() != 31 || command == null || command.getKind() != 7
                    || fromProtocolPresence(command.getPresenceCode()) != 2) {
                Vector event = new Vector();
                WbxmlNode faultNode;
                if ((faultNode = WbxmlNode.findChild(packet.getErrorNode(), 0, 12)) != null) {
                    switch (faultNode.getInt()) {
                        case 1:
                            callback.handleEvent((byte) 18, new Integer(2008));
                            return;
                        case 2:
                            if (command != null) {
                                switch (command.getKind()) {
                                    case 18:
                                        event.addElement(new Integer(12));
                                        event.addElement(command.getMessage());
                                        callback.handleEvent((byte) 5, event);
                                        return;
                                    default:
                                        callback.handleEvent((byte) 18, new Integer(34));
                                        return;
                                }
                            }
                            break;
                        case 3:
                            callback.handleEvent((byte) 18, new Integer(2009));
                            return;
                        // Error code 4 saves the settings without auth data, marks
                        // hasConnectedOnce, and reports 2012, which also turns auto-connect off.
                        case 4:
                            saveSettings(false);
                            hasConnectedOnce = true;
                            reportConnectionError(2012);
                            return;
                        // The first error code 5 per login switches to state 5 and sends the
                        // current presence again, followed by the failed command itself. A second
                        // code 5 falls through.
                        case 5:
                            serviceBusy = true;
                            if (!awaitingLogin) {
                                awaitingLogin = true;
                                state = 5;
                                Task online = Task.create(240, toProtocolPresence(presence), false);
                                enqueue(online, true);
                                enqueue(command, true);
                                return;
                            }
                            break;
                        // Error code 6 fetches the whole list again for the service that failed:
                        // contact list for 11, profile for 12, sessions for 13. For any other
                        // service the null Task is ignored by enqueue.
                        case 6: {
                            Task wakeup = null;
                            switch (packet.getServiceId()) {
                                case 11:
                                    wakeup = Task.createContactListQuery();
                                    break;
                                case 12:
                                    wakeup = Task.createProfileQuery();
                                    break;
                                case 13:
                                    wakeup = Task.createSipQuery();
                                    break;
                                default:
                                    break;
                            }
                            enqueue(wakeup, true);
                            break;
                        }
                        default:
                            break;
                    }
                }
                return;
            }
            return;
        }

        WbxmlNode bodyNode = packet.getBody();
        switch (packet.getServiceId()) {
            // Status 19 accepts: event 0 with 35, presence 1, and a go-online presence command
            // that continues the chain. Other statuses map 20 to 1, 40 and 41 to themselves, 45 to
            // 42 and anything else to 31; the code is reported as event 1, the connection closed
            // and state set to 4. Without a status attribute nothing happens.
            case 8: { // AuthorizationService
                if (!packet.isSuccess()) {
                    return;
                }
                int code = 31;
                WbxmlNode authNode = packet.getBody();
                WbxmlAttribute statusAttr;
                if ((statusAttr = authNode.getAttribute("c:status")) != null) {
                    int status;
                    switch (status = statusAttr.getCode()) {
                        case 20:
                            code = 1;
                            break;
                        case 40:
                            code = 40;
                            break;
                        case 41:
                            code = 41;
                            break;
                        case 45:
                            code = 42;
                            break;
                        default:
                            break;
                    }
                    if (status != 19) {
                        callback.handleEvent((byte) 1, new Integer(code));
                        closeConnection();
                        state = 4;
                        break;
                    }
                    WbxmlNode policyNode;
                    if ((policyNode = PacketDecoder.findChild(authNode, 0, 62)) != null) {
                        policyNode.getInt();
                    }
                    callback.handleEvent((byte) 0, new Integer(35));
                    presence = 1;
                    Task online = Task.create(240, toProtocolPresence(presence), true);
                    enqueue(online, true);
                }
                return;
            }
            // Session reply: 19 accepts. 20 maps to 1, 41 to 27 and any other status to 2004, each
            // reported before the connection is closed. On success the auth data and session
            // options are stored, with seconds converted to milliseconds.
            case 10: { // UserService
                if (!packet.isSuccess()) {
                    return;
                }
                switch (bodyNode.tagId) {
                    case 34: {
                        int code = 31;
                        WbxmlNode sessionBody = packet.getBody();
                        int status;
                        switch (status = sessionBody.getAttribute("c:status").getCode()) {
                            case 19:
                                break;
                            case 20:
                                code = 1;
                                break;
                            case 41:
                                code = 27;
                                break;
                            default:
                                code = 2004;
                                break;
                        }
                        if (status != 19) {
                            callback.handleEvent((byte) 1, new Integer(code));
                            closeConnection();
                            break;
                        }
                        callback.handleEvent((byte) 21, LocalizedStrings.uiLabels[76]);
                        callback.handleEvent((byte) 0, new Integer(20));
                        WbxmlNode authNode;
                        if ((authNode = PacketDecoder.findChild(sessionBody, 0, 38)) != null) {
                            Task.setAuthData(authNode.getBytes());
                        }
                        WbxmlNode optionsNode;
                        if ((optionsNode = PacketDecoder.findChild(sessionBody, 4, 5)) != null) {
                            pingIntervalMs = PacketDecoder.findChild(optionsNode, 4, 17).getInt() * 1000;

                            WbxmlNode timeoutNode;
                            if ((timeoutNode = PacketDecoder.findChild(optionsNode, 4, 18)) != null) {
                                timeoutMs = timeoutNode.getInt() * 1000 - 3000;
                            }

                            WbxmlNode retryNode;
                            if ((retryNode = PacketDecoder.findChild(optionsNode, 4, 19)) != null) {
                                retryIntervalMs = retryNode.getInt() * 1000;
                            }

                            WbxmlNode extraNode;
                            if ((extraNode = PacketDecoder.findChild(optionsNode, 4, 20)) != null) {
                                extraNode.getInt();
                            }

                            WbxmlNode msgSizeNode;
                            if ((msgSizeNode = PacketDecoder.findChild(optionsNode, 4, 15)) != null) {
                                maxMessageSize = msgSizeNode.getInt();
                            }

                            WbxmlNode flagNode;
                            if ((flagNode = PacketDecoder.findChild(optionsNode, 4, 16)) != null) {
                                flagNode.getText().compareTo("True");
                            }
                        }

                        // Login with the saved name and password is the next step of the chain;
                        // its reply arrives under service 8.
                        Task loginTask = Task.create(loginName, password, true, false);
                        enqueue(loginTask, true);
                        return;
                    }
                    // Any other user-service body ends the session: state 4, close, and event 27.
                    default:
                        state = 4;
                        closeConnection();
                        callback.handleEvent((byte) 27, null);
                        return;
                }
                break;
            }
            // Notifications (body tag 30) are handled first; replies to contact commands are
            // handled only when the packet reports success.
            case 11: { // contact service
                int tag = bodyNode.tagId;
                if (tag == 30) {
                    WbxmlNode groupNode;
                    WbxmlNode itemNode;
                    WbxmlNode dataNode;
                    // Notifications nest three levels deep, and a shorter tree is ignored.
                    if ((groupNode = bodyNode.firstChild()) == null || (itemNode = groupNode.firstChild()) == null
                            || (dataNode = itemNode.firstChild()) == null) {
                        break;
                    }

                    switch (dataNode.tagId) {
                        // Contact change for a known device: updates the revision, change number,
                        // flag attributes and display name. While online with a presence other
                        // than 2, hasPendingChange is checked before the rename, and commitDevice
                        // is called afterwards when it was true. Event 9 refreshes the list when
                        // online.
                        case 7: { // ContactNotification
                            WbxmlAttribute idAttr;
                            if ((idAttr = dataNode.getAttribute(5)) != null) {
                                int id = idAttr.getNumber();
                                Device device;
                                if ((device = contactStore.findDeviceById(id)) == null) {
                                    device = pendingContacts.findDeviceById(id);
                                }
                                WbxmlAttribute changeAttr;
                                if (device != null && (changeAttr = packet.getResult().getAttribute(6)) != null) {
                                    contactStore.setRevision(changeAttr.getNumber());
                                    WbxmlAttribute codeAttr;
                                    if ((codeAttr = dataNode.getAttribute(6)) != null) {
                                        device.setChangeNumber(codeAttr.getNumber());
                                        WbxmlAttribute attr;
                                        if ((attr = dataNode.getAttribute("mc:propertyupdates")) != null) {
                                            device.setPropertyUpdates(attr.asBoolean());
                                        }
                                        if ((attr = dataNode.getAttribute("mc:presenceupdates")) != null) {
                                            device.setPresenceEnabled(attr.asBoolean());
                                        }
                                        if ((attr = dataNode.getAttribute("mc:mobileenabled")) != null) {
                                            device.setMobileEnabled(attr.asBoolean());
                                        }
                                        WbxmlNode nameNode;
                                        if ((nameNode = dataNode.firstChild()) != null && nameNode.tagId == 6) {
                                            boolean changed = false;
                                            if (state == 2 && presence != 2) {
                                                changed = contactStore.hasPendingChange(device);
                                                System.gc();
                                            }
                                            device.setDisplayName(nameNode.getText());
                                            if (state == 2 && presence != 2) {
                                                if (changed) {
                                                    contactStore.commitDevice(device);
                                                }
                                                System.gc();
                                            }
                                        }
                                        if (state == 2) {
                                            callback.handleEvent((byte) 9, null);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 13: // PresenceNotification
                            applyPresence(dataNode);
                            break;
                        // Messages that arrive before going online are deferred. Once online, the
                        // non-empty text of child 1/5 is raised as event 43.
                        case 17: { // Message
                            if (state != 2) {
                                deferResponse(packet);
                                break;
                            }
                            WbxmlNode urlNode;
                            String alert;
                            if (dataNode != null && (urlNode = WbxmlNode.findChild(dataNode, 1, 5)) != null
                                    && (alert = urlNode.getText()) != null && alert.length() != 0) {
                                callback.handleEvent((byte) 43, alert);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }

                if (packet.isSuccess()) {
                    switch (tag) {
                        // Status 19 stores the revision and, when at least one node was selected
                        // and the first child has tag 27, adds a Device with the reply's id and
                        // change number and the command's address. The device leaves
                        // pendingContacts and joins the command's groups; then the block chain
                        // continues, or event 5 is raised and a list refresh requested. 20 reports
                        // code 27 and 30 code 13; 27 with no or zero count reports 47 and fetches
                        // the list again.
                        case 16: { // AddContact
                            ReaderThread.clearCheckPending();
                            Vector event = new Vector(3);
                            WbxmlNode body = packet.getBody();
                            int status = body.getAttribute("c:status").getCode();
                            WbxmlAttribute countAttr = body.getAttribute("c:selectednodecount");
                            int count = -1;
                            if (countAttr != null) {
                                count = countAttr.getNumber();
                            }
                            if (command != null) {
                                String address = command.getMessage();
                                int id = -1;
                                int change = 0;
                                switch (status) {
                                    case 19: {
                                        WbxmlAttribute changeAttr;
                                        if ((changeAttr = packet.getResult().getAttribute("c:changenumber")) != null) {
                                            change = changeAttr.getNumber();
                                            contactStore.setRevision(change);
                                        }
                                        WbxmlNode contactNode;
                                        if ((contactNode = body.firstChild()) != null && count >= 1) {
                                            if (contactNode.tagId != 27) {
                                                break;
                                            }
                                            WbxmlAttribute attr;
                                            if ((attr = contactNode.getAttribute("c:id")) != null) {
                                                id = attr.getNumber();
                                            }
                                            if ((attr = contactNode.getAttribute("c:changenumber")) != null) {
                                                change = attr.getNumber();
                                            }
                                            Device device = new Device(id, address, change);
                                            contactStore.addDevice(device);
                                            Device pending;
                                            if ((pending = pendingContacts.findDevice(address)) != null) {
                                                pendingContacts.removeDevice(pending);
                                            }
                                            int[] ids;
                                            if (command != null && (ids = command.getIds()) != null) {
                                                contactStore.linkDevice(device, ids, false);
                                            }
                                            if (blockPending) {
                                                setContactBlocked(address, true);
                                            } else {
                                                event.addElement(new Integer(0));
                                                event.addElement(address);
                                                callback.handleEvent((byte) 5, event);
                                                refreshContactList();
                                            }
                                        }
                                        break;
                                    }
                                    case 20:
                                    case 30: {
                                        int code = 20 == status ? 27 : 13;
                                        event.addElement(new Integer(code));
                                        event.addElement(address);
                                        callback.handleEvent((byte) 5, event);
                                        break;
                                    }
                                    case 27: {
                                        if (count != 0 && count != -1) {
                                            break;
                                        }
                                        callback.handleEvent((byte) 18, new Integer(47));
                                        Task query = Task.createContactListQuery();
                                        enqueue(query, true);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            return;
                        }
                        // Status 19, or 20 with zero nodes selected, counts as deleted. The device
                        // leaves its groups and contactStore and moves to pendingContacts, so open
                        // chats still find it, and event 6 is raised, or event 7 at the end of a
                        // block chain. Status 20 with one node selected reports 46.
                        case 22: { // DeleteContact
                            ReaderThread.clearCheckPending();
                            WbxmlNode body = packet.getBody();
                            int status = body.getAttribute("c:status").getCode();
                            WbxmlAttribute countAttr = body.getAttribute("c:selectednodecount");
                            int count = -1;
                            if (countAttr != null) {
                                count = countAttr.getNumber();
                            }
                            if (command != null) {
                                switch (status) {
                                    case 19:
                                    case 20: {
                                        if (status != 19 && (status != 20 || count != 0)) {
                                            if (count == 1) {
                                                callback.handleEvent((byte) 18, new Integer(46));
                                                return;
                                            }
                                            break;
                                        }
                                        WbxmlAttribute changeAttr;
                                        if ((changeAttr = packet.getResult().getAttribute("c:changenumber")) != null) {
                                            contactStore.setRevision(changeAttr.getNumber());
                                        }
                                        Device device = command.getDevice();
                                        contactStore.detachDevice(device);
                                        contactStore.removeDevice(device);
                                        int event = blockPending ? 7 : 6;
                                        blockPending = false;
                                        if (pendingContacts.findDeviceById(device.getId()) == null) {
                                            pendingContacts.addDevice(device);
                                        }
                                        Vector eventData = new Vector();
                                        eventData.addElement(new Integer(0));
                                        eventData.addElement(device.getAddress());
                                        callback.handleEvent((byte) event, eventData);
                                        return;
                                    }
                                    case 27: {
                                        if (count != 0 && count != -1) {
                                            break;
                                        }
                                        callback.handleEvent((byte) 18, new Integer(47));
                                        Task query = Task.createContactListQuery();
                                        enqueue(query, true);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            return;
                        }
                        // Status 19 copies the command's device onto the stored device found by
                        // the reply's c:id. During a block chain the contact is then deleted;
                        // otherwise event 7 or 39 reports whether it is now blocked. 20 with count
                        // 0 gives 32 and with count 1 gives 46; 27 fetches the list again.
                        case 24: { // UpdateContact
                            ReaderThread.clearCheckPending();
                            WbxmlNode body = packet.getBody();
                            int status = body.getAttribute("c:status").getCode();
                            WbxmlAttribute countAttr = body.getAttribute("c:selectednodecount");
                            int count = -1;
                            if (countAttr != null) {
                                count = countAttr.getNumber();
                            }
                            switch (status) {
                                case 19:
                                    if (command != null) {
                                        WbxmlAttribute changeAttr;
                                        if ((changeAttr = packet.getResult().getAttribute("c:changenumber")) != null) {
                                            contactStore.setRevision(changeAttr.getNumber());
                                        }
                                        Device updated = command.getDevice();
                                        WbxmlNode contactNode;
                                        if ((contactNode = body.firstChild()) != null) {
                                            WbxmlAttribute idAttr;
                                            Device device;
                                            if (contactNode.tagId == 28 && (idAttr = contactNode.getAttribute("c:id")) != null
                                                    && (device = contactStore.findDeviceById(idAttr.getNumber())) != null
                                                    && updated != null) {
                                                device.copyFrom(updated);
                                                if (blockPending) {
                                                    deleteContact(device.getAddress());
                                                    break;
                                                }
                                                int event = device.isBlocked() ? 7 : 39;
                                                Vector eventData = new Vector();
                                                eventData.addElement(new Integer(0));
                                                eventData.addElement(device.getAddress());
                                                callback.handleEvent((byte) event, eventData);
                                            }
                                        }
                                        return;
                                    }
                                    break;
                                case 20:
                                    if (count == 0) {
                                        callback.handleEvent((byte) 18, new Integer(32));
                                        return;
                                    }
                                    if (count == 1) {
                                        callback.handleEvent((byte) 18, new Integer(46));
                                        return;
                                    }
                                    break;
                                case 27: {
                                    if (count != 0 && count != -1) {
                                        break;
                                    }
                                    callback.handleEvent((byte) 18, new Integer(47));
                                    Task query = Task.createContactListQuery();
                                    enqueue(query, true);
                                    break;
                                }
                                default:
                                    break;
                            }
                            return;
                        }
                        case 25: // ContactList
                            handleContactList(packet, command);
                            return;
                        default:
                            return;
                    }
                }
                break;
            }
            // Body tags 19, 20 and 25 carry the profile, tag 25 one level down, and any status
            // except 20 applies it. Tag 24 answers a name change.
            case 12: { // profile service
                if (packet.isSuccess()) {
                    switch (bodyNode.tagId) {
                        case 19:
                        case 20:
                        case 25: {
                            WbxmlNode body = packet.getBody();
                            WbxmlNode statusNode = body;
                            int tag;
                            // Body tags 19 and 20 hold the status themselves. For tag 25 the
                            // status sits on the first child, whose tag then decides.
                            if ((tag = body.tagId) != 19 && tag != 20) {
                                statusNode = packet.getBody().firstChild();
                                tag = statusNode.tagId;
                            }
                            WbxmlAttribute statusAttr;
                            int status;
                            if ((statusAttr = statusNode.getAttribute("c:status")) != null
                                    && (status = statusAttr.getCode()) != 20) {
                                callback.handleEvent((byte) 21, LocalizedStrings.uiLabels[75]);
                                callback.handleEvent((byte) 0, new Integer(70));
                                // Only a status node with tag 19 or 20 goes on to be applied.
                                if (tag != 19 && tag != 20) {
                                    return;
                                }
                                WbxmlNode profileNode = WbxmlNode.findChild(statusNode, 1, 16);
                                if (profileNode != null && status == 19) {
                                    if (!statusReported) {
                                        createProfile();
                                    }
                                    statusReported = false;
                                }
                                if (status == 53 && !statusReported) {
                                    createProfile();
                                    statusReported = true;
                                }
                                WbxmlAttribute changeAttr;
                                if ((changeAttr = packet.getResult().getAttribute("c:changenumber")) != null) {
                                    myProfile.setCurrentRevision(changeAttr.getNumber());
                                }
                                myProfile.getSubscriber().setFromNode(profileNode);
                                // Before going online, a complete profile moves the chain on: a
                                // full contact-list query when no revision is stored, otherwise a
                                // sync from the stored revision.
                                if (state != 2 && status == 19) {
                                    Task next;
                                    if (contactStore.getRevision() == 0) {
                                        next = Task.createContactListQuery();
                                    } else {
                                        next = Task.createContactSync(contactStore.getRevision());
                                    }
                                    enqueue(next, true);
                                }
                            }
                            return;
                        }
                        // Name-change reply. 19 stores the revision, the own id from a tag-28
                        // child, and the name the Task carried, and reports event 58 when online.
                        // 20 with count 0 or 1 reports 32 or 46. 27 with no or zero count fetches
                        // the profile again.
                        case 24: {
                            WbxmlNode body = packet.getBody();
                            int status = body.getAttribute("c:status").getCode();
                            WbxmlAttribute countAttr = body.getAttribute("c:selectednodecount");
                            int count = -1;
                            if (countAttr != null) {
                                count = countAttr.getNumber();
                            }
                            switch (status) {
                                case 19: {
                                    WbxmlAttribute changeAttr;
                                    if ((changeAttr = packet.getResult().getAttribute("c:changenumber")) != null) {
                                        myProfile.setCurrentRevision(changeAttr.getNumber());
                                    }
                                    WbxmlNode contactNode;
                                    if ((contactNode = body.firstChild()) != null) {
                                        WbxmlAttribute idAttr;
                                        if (contactNode.tagId == 28 && (idAttr = contactNode.getAttribute("c:id")) != null) {
                                            myProfile.getSubscriber().setId(idAttr.getNumber());
                                        }
                                    }
                                    if (command != null) {
                                        myProfile.getSubscriber().setName(command.getName());
                                    }
                                    if (state == 2) {
                                        ReaderThread.clearCheckPending();
                                        callback.handleEvent((byte) 58, new Integer(0));
                                    }
                                    break;
                                }
                                case 20:
                                    if (count == 0) {
                                        callback.handleEvent((byte) 18, new Integer(32));
                                        break;
                                    }
                                    if (count == 1) {
                                        callback.handleEvent((byte) 18, new Integer(46));
                                        break;
                                    }
                                    return;
                                case 27: {
                                    if (count != 0 && count != -1) {
                                        return;
                                    }
                                    Task query = Task.createProfileQuery();
                                    enqueue(query, true);
                                    return;
                                }
                                default:
                                    return;
                            }
                            return;
                        }
                        default:
                            break;
                    }
                    return;
                }
                break;
            }
            // Successful replies answer this client's commands: presence, session create, invite,
            // leave and session list. The other tags are server-initiated events, handled after
            // the success switch.
            case 13: { // sip service
                int tag = bodyNode.tagId;
                if (packet.isSuccess()) {
                    switch (tag) {
                        // A missing status counts as 20, a failure reported as event 56 with 2006.
                        // On success, presence is taken from the command. Online, event 55 shows
                        // the new text, using label 117 for presence 2. Otherwise, unless state is
                        // 3, the chain goes on to the profile query or sync.
                        case 8: { // presence set
                            ReaderThread.clearCheckPending();
                            WbxmlAttribute statusAttr = packet.getBody().getAttribute("sip:status");
                            int status = 20;
                            if (statusAttr != null) {
                                status = statusAttr.getCode();
                            }
                            if (status != 19) {
                                callback.handleEvent((byte) 56, new Integer(2006));
                                break;
                            }
                            serviceBusy = false;
                            if (command != null) {
                                presence = fromProtocolPresence(command.getPresenceCode());
                            }
                            if (state == 2) {
                                Vector event = new Vector();
                                event.addElement(new Integer(0));
                                String text;
                                if (presence == 2) {
                                    text = LocalizedStrings.uiLabels[117];
                                } else {
                                    text = getPresenceText(presence);
                                }
                                event.addElement(text);
                                callback.handleEvent((byte) 55, event);
                                break;
                            }
                            if (state != 3) {
                                callback.handleEvent((byte) 0, new Integer(50));
                                callback.handleEvent((byte) 21, LocalizedStrings.uiLabels[77]);
                                Task next;
                                if (myProfile.getLastRevision() == 0) {
                                    next = Task.createProfileQuery();
                                } else {
                                    next = Task.createProfileSync(myProfile.getLastRevision());
                                }
                                enqueue(next, true);
                            }
                            return;
                        }
                        // The new link gets the reply's session id and the command's conversation.
                        // On 19, a device still without an id takes the sender id and status 1.
                        // The link is registered before the queue is unpaused, and the sender is
                        // woken to deliver queued text. On failure, the queue is unpaused and
                        // marked failed, a close is sent for the link, and event 57 names the
                        // contact.
                        case 10: { // session created
                            if (command != null) {
                                WbxmlAttribute statusAttr = packet.getBody().getAttribute("sip:status");
                                int status = 20;
                                if (statusAttr != null) {
                                    status = statusAttr.getCode();
                                }
                                Link link = new Link(packet.getSessionId());
                                QueuedSubscriber queue = command.getConversation();
                                link.setEndpoint(queue);
                                Vector event = new Vector();
                                if (status == 19) {
                                    Device device;
                                    if ((device = command.getDevice()).getId() == -1) {
                                        device.setId(packet.getSenderId());
                                        device.setStatus((byte) 1);
                                    }
                                    link.addDevice(command.getDevice());
                                    sessionMap.addLink(link);
                                    // unpaused once its link is found: ensureContactLinked sees one or the other
                                    queue.setPaused(false);
                                    wakeSender();
                                    event.addElement(queue);
                                    callback.handleEvent((byte) 61, event);
                                    break;
                                }
                                queue.setPaused(false);
                                queue.markFailed();
                                Task close = Task.forLink(link);
                                enqueue(close, true);
                                event.addElement(queue);
                                event.addElement(command.getDevice().getDisplayName());
                                callback.handleEvent((byte) 57, event);
                            }
                            return;
                        }
                        // On 19 the device joins the link once, with event 17; any other status
                        // reports event 52. A missing link, endpoint or device ends the handling.
                        case 13: { // invite
                            WbxmlAttribute statusAttr = packet.getBody().getAttribute("sip:status");
                            int status = 20;
                            if (statusAttr != null) {
                                status = statusAttr.getCode();
                            }
                            if (command != null) {
                                Link link = command.getLink();
                                Device device = command.getDevice();
                                if (link == null || link.getEndpoint() == null || device == null) {
                                    break;
                                }
                                Vector event = new Vector();
                                event.addElement(link.getEndpoint());
                                event.addElement(device.getDisplayName());
                                if (status != 19) {
                                    callback.handleEvent((byte) 52, event);
                                    break;
                                }
                                if (!link.hasDevice(device.getId())) {
                                    link.addDevice(device);
                                    event.addElement(device.getAddress());
                                    callback.handleEvent((byte) 17, event);
                                }
                            }
                            return;
                        }
                        // Only a failure is reported, as event 48, for the link found by session
                        // id or, failing that, for the command's link.
                        case 15: { // leave
                            WbxmlAttribute statusAttr = packet.getBody().getAttribute("sip:status");
                            int status = 20;
                            if (statusAttr != null) {
                                status = statusAttr.getCode();
                            }
                            if (status != 19) {
                                byte sessionId = packet.getSessionId();
                                Link link;
                                if (((link = sessionMap.findLinkById(sessionId)) == null || link.getEndpoint() == null)
                                        && command != null) {
                                    link = command.getLink();
                                }
                                Vector event = new Vector();
                                event.addElement(link.getEndpoint());
                                event.addElement("");
                                callback.handleEvent((byte) 48, event);
                            }
                            return;
                        }
                        // On code page 0 the body is a session list. Otherwise it answers a close,
                        // and the command's link is removed.
                        case 25: {
                            if (bodyNode.codePage == 0) {
                                handleSessionList(packet);
                                return;
                            }
                            if (command != null) {
                                removeSessionEntry(command.getLink());
                            }
                            return;
                        }
                        default:
                            return;
                    }
                    break;
                }

                // Server-initiated session events, reached only when the packet is not marked
                // successful.
                switch (tag) {
                    case 9:
                        handleContactAdded(packet);
                        return;
                    case 12:
                        handleGroupSession(packet);
                        return;
                    // Deferred until online. The message needs a session node with an id, a
                    // sender, and a link already known for that id.
                    case 14: { // incoming message
                        if (state != 2) {
                            deferResponse(packet);
                            break;
                        }
                        WbxmlNode sessionNode;
                        WbxmlNode idNode;
                        Device sender;
                        Link senderLink;
                        if ((sessionNode = packet.getSessionNode()) != null
                                && (idNode = PacketDecoder.findChild(sessionNode, 0, 11)) != null
                                && (sender = packet.getSender()) != null
                                && (senderLink = sessionMap.findLinkById(idNode.getInt())) != null) {
                            // Senders in the contact list are dropped when blocked. Senders not in
                            // the list must at least be in pendingContacts.
                            if (contactStore.findDeviceById(sender.getId()) != null) {
                                if (sender.isBlocked()) {
                                    break;
                                }
                            } else if (pendingContacts.findDeviceById(sender.getId()) == null) {
                                return;
                            }
                            WbxmlNode messageNode;
                            WbxmlNode textNode;
                            if ((messageNode = packet.getMessageNode()) != null
                                    && (textNode = messageNode.firstChild().firstChild()) != null) {
                                String text;
                                if ((text = textNode.getText()) == null || text.length() == 0) {
                                    break;
                                }
                                MsnUtils.receivedCount++;
                                MsnUtils.receivedBytes += text.getBytes().length;
                                QueuedSubscriber queue;
                                // A link without a conversation gets one here, so a message in a
                                // new session opens a chat.
                                if ((queue = senderLink.getEndpoint()) == null) {
                                    queue = new QueuedSubscriber(this, sender.getAddress());
                                    senderLink.setEndpoint(queue);
                                    conversations.addElement(queue);
                                }
                                Vector event = new Vector();
                                event.addElement(queue);
                                event.addElement(sender.getDisplayName());
                                event.addElement(text);
                                callback.handleEvent((byte) 10, event);
                            }
                        }
                        return;
                    }
                    // Someone left a known session, or the session itself ended.
                    case 16: { // participant left
                        WbxmlAttribute changeAttr;
                        if ((changeAttr = packet.getResult().getAttribute("c:changenumber")) != null) {
                            changeAttr.getNumber();
                        }
                        WbxmlNode sessionNode;
                        WbxmlNode idNode;
                        if ((sessionNode = packet.getSessionNode()) != null
                                && (idNode = PacketDecoder.findChild(sessionNode, 0, 11)) != null) {
                            Device sender = packet.getSender();
                            int senderId = packet.getSenderId();
                            Link link;
                            if ((link = sessionMap.findLinkById(idNode.getInt())) != null) {
                                // Sender id -1 means the whole session ended. The conversation is
                                // pointed at the first remaining device and the link is removed.
                                if (senderId == -1) {
                                    if (link.size() >= 1) {
                                        link.getEndpoint().address = ((Device) link.getDevices().elementAt(0)).getAddress();
                                    }
                                    removeSessionEntry(link);
                                    break;
                                }
                                if (sender != null) {
                                    link.removeDevice(sender);
                                    // When one device remains, the conversation's address becomes
                                    // that device's address. An empty link is removed without an
                                    // event.
                                    if (link.size() == 1) {
                                        QueuedSubscriber queue;
                                        if ((queue = link.getEndpoint()) == null) {
                                            queue = new QueuedSubscriber(this, sender.getAddress());
                                            link.setEndpoint(queue);
                                            conversations.addElement(queue);
                                        }
                                        queue.address = ((Device) link.getDevices().elementAt(0)).getAddress();
                                    }
                                    if (link.size() == 0) {
                                        removeSessionEntry(link);
                                        break;
                                    }
                                    QueuedSubscriber queue;
                                    if ((queue = link.getEndpoint()) == null) {
                                        queue = new QueuedSubscriber(this, sender.getAddress());
                                        link.setEndpoint(queue);
                                        conversations.addElement(queue);
                                    }
                                    Vector event = new Vector();
                                    event.addElement(queue);
                                    event.addElement(sender.getDisplayName());
                                    event.addElement(sender.getAddress());
                                    callback.handleEvent((byte) 19, event);
                                }
                            }
                        }
                        return;
                    }
                    // Child tag 19 is a participant joining; child tag 18 is handled as the
                    // service-busy case.
                    case 30: { // MembershipNotification
                        WbxmlNode groupNode;
                        WbxmlNode itemNode;
                        WbxmlNode dataNode;
                        if ((groupNode = bodyNode.firstChild()) != null && (itemNode = groupNode.firstChild()) != null
                                && (dataNode = itemNode.firstChild()) != null) {
                            int childTag;
                            if ((childTag = dataNode.tagId) == 19) {
                                handleContactListEntry(packet, dataNode);
                            }
                            if (childTag == 18) {
                                // Outside login states 1 and 5 this is reported as error 2013.
                                // During login, the first occurrence switches to state 5 and sends
                                // the current presence again.
                                if (state != 1 && state != 5) {
                                    serviceBusy = true;
                                    reportConnectionError(2013);
                                } else if (!awaitingLogin) {
                                    awaitingLogin = true;
                                    state = 5;
                                    Task online = Task.create(240, toProtocolPresence(presence), false);
                                    enqueue(online, true);
                                    return;
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Holds packets until handleSessionList replays them after going online.
     */
    private void deferResponse(PacketDecoder packet) {
        if (deferredResponses == null) {
            deferredResponses = new Vector(5, 5);
        }
        deferredResponses.addElement(packet);
    }

    /**
     * Each service child lists device ids under its first child and carries one mc:status. Codes
     * 21 to 27 map to local 2, 1, 4, 6, 7, 8 and 9, and a missing or unknown status counts as 2.
     * Only ids found in contactStore are updated, each with a status-text event numbered by
     * sequenceNo. At the end comes event 9 when online, else progress 80.
     */
    private void applyPresence(WbxmlNode node) {
        WbxmlNode svcNode = node.firstChild();
        while (svcNode != null) {
            WbxmlNode detailNode;
            int[] ids;
            if ((detailNode = svcNode.firstChild()) != null && (ids = detailNode.getIntArray()) != null && ids.length != 0) {
                int status = 2;
                WbxmlAttribute statusAttr;
                if ((statusAttr = svcNode.getAttribute("mc:status")) != null) {
                    switch (statusAttr.getCode()) {
                        case 21:
                            status = 2;
                            break;
                        case 22:
                            status = 1;
                            break;
                        case 23:
                            status = 4;
                            break;
                        case 24:
                            status = 6;
                            break;
                        case 25:
                            status = 7;
                            break;
                        case 26:
                            status = 8;
                            break;
                        case 27:
                            status = 9;
                            break;
                        default:
                            status = 2;
                            break;
                    }
                }

                boolean presenceEnabled = false;
                WbxmlAttribute attr;
                if ((attr = svcNode.getAttribute("mc:presenceupdates")) != null && attr.asBoolean()) {
                    presenceEnabled = true;
                }

                boolean mobileLogin = false;
                if ((attr = svcNode.getAttribute("mc:mobilelogin")) != null && attr.asBoolean()) {
                    mobileLogin = true;
                }

                int length = ids.length;
                for (int i = 0; i < length; i++) {
                    Device device = contactStore.findDeviceById(ids[i]);
                    if (device != null) {
                        device.setStatus((byte) status);
                        device.setPresenceEnabled(presenceEnabled);
                        device.setMobileLogin(mobileLogin);
                        callback.handleEvent((byte) 21, new StringBuffer(String.valueOf(LocalizedStrings.xmsnLabels[47])).append(++sequenceNo).toString());
                    }
                }
            }

            svcNode = svcNode.next();
        }

        if (state == 2) {
            callback.handleEvent((byte) 9, null);
            return;
        }
        callback.handleEvent((byte) 0, new Integer(80));
    }

    /**
     * The contact comes from a contact node parsed into contactStore or pendingContacts, or else
     * from the sender. A conversation with the same address and no link is reused. If one with
     * that address has a link of at most one device, that link only takes the new session id and
     * nothing else is created. Otherwise a new conversation is added, and the new link joins
     * sessionMap.
     */
    private void handleContactAdded(PacketDecoder packet) {
        WbxmlAttribute changeAttr;
        if ((changeAttr = packet.getResult().getAttribute("c:changenumber")) != null) {
            changeAttr.getNumber();
        }

        WbxmlNode sessionNode;
        if ((sessionNode = packet.getSessionNode()) == null) {
            return;
        }

        WbxmlNode idNode;
        if ((idNode = PacketDecoder.findChild(sessionNode, 0, 11)) == null) {
            return;
        }

        WbxmlNode contactNode;
        Device device;
        if ((contactNode = PacketDecoder.findChild(packet.getBody(), 2, 19)) != null) {
            if ((device = contactStore.parseDevice(contactNode, true, false)) == null) {
                device = pendingContacts.parseDevice(contactNode, false, false);
            }
        } else {
            device = packet.getSender();
        }

        if (device == null) {
            return;
        }

        QueuedSubscriber queue = null;
        for (int i = 0; i < conversations.size(); i++) {
            QueuedSubscriber current = (QueuedSubscriber) conversations.elementAt(i);
            // Both tests look at the same element. The second reaches link.size() only when the
            // address matches and the first test failed, so the link is not null there.
            if (current.address.compareTo(device.getAddress()) == 0 && sessionMap.findLink(current) == null) {
                queue = current;
                break;
            }

            QueuedSubscriber other = (QueuedSubscriber) conversations.elementAt(i);
            Link link = sessionMap.findLink(other);
            if (other.address.compareTo(device.getAddress()) == 0 && link.size() <= 1) {
                link.setId(idNode.getInt());
                return;
            }
        }

        if (queue == null) {
            queue = new QueuedSubscriber(this, device.getAddress());
            conversations.addElement(queue);
        }

        Link link = new Link(idNode.getInt());
        link.addDevice(device);
        link.setEndpoint(queue);
        sessionMap.addLink(link);
    }

    /**
     * Every contact node becomes a device of a new link, parsed into contactStore or
     * pendingContacts. One conversation is made over the whole device list.
     */
    private void handleGroupSession(PacketDecoder packet) {
        WbxmlAttribute changeAttr;
        if ((changeAttr = packet.getResult().getAttribute("c:changenumber")) != null) {
            changeAttr.getNumber();
        }

        WbxmlNode sessionNode;
        if ((sessionNode = packet.getSessionNode()) == null) {
            return;
        }

        WbxmlNode idNode;
        if ((idNode = PacketDecoder.findChild(sessionNode, 0, 11)) == null) {
            return;
        }

        Link link = new Link(idNode.getInt());
        for (WbxmlNode contactNode = PacketDecoder.findChild(packet.getBody(), 2, 19); contactNode != null; contactNode = contactNode.next()) {
            Device device;
            if ((device = contactStore.parseDevice(contactNode, true, false)) == null) {
                device = pendingContacts.parseDevice(contactNode, false, false);
            }
            link.addDevice(device);
        }

        int senderId = packet.getSenderId();
        if (contactStore.findDeviceById(senderId) == null) {
            pendingContacts.findDeviceById(senderId);
        }

        if (link.getEndpoint() == null) {
            QueuedSubscriber queue = new QueuedSubscriber(this, link.getDevices());
            link.setEndpoint(queue);
            conversations.addElement(queue);
        }

        sessionMap.addLink(link);
    }

    /**
     * An unknown id becomes a pending Device built from child tags 5 (address) and 6 (name). A
     * device not yet in the link is added, the link gets a conversation if it had none, and event
     * 17 reports the join.
     */
    private void handleContactListEntry(PacketDecoder packet, WbxmlNode listNode) {
        Link link;
        if ((link = sessionMap.findLinkById(packet.getSessionId())) == null) {
            return;
        }

        WbxmlAttribute idAttr;
        if ((idAttr = listNode.getAttribute(5)) == null) {
            return;
        }

        int id = idAttr.getNumber();
        Device device;
        if ((device = contactStore.findDeviceById(id)) == null) {
            device = pendingContacts.findDeviceById(id);
        }

        if (device == null) {
            String address = null;
            String name = null;
            for (WbxmlNode child = listNode.firstChild(); child != null; child = child.next()) {
                switch (child.tagId) {
                    case 5:
                        address = child.getText();
                        break;
                    case 6:
                        name = child.getText();
                        break;
                    default:
                        break;
                }
            }
            device = new Device(id, address);
            device.setDisplayName(name);
            pendingContacts.addDevice(device);
        }

        if (!link.hasDevice(device.getId())) {
            link.addDevice(device);
            QueuedSubscriber queue;
            if ((queue = link.getEndpoint()) == null) {
                queue = new QueuedSubscriber(this, device.getAddress());
                link.setEndpoint(queue);
                conversations.addElement(queue);
            }
            Vector event = new Vector();
            event.addElement(queue);
            event.addElement(device.getDisplayName());
            event.addElement(device.getAddress());
            callback.handleEvent((byte) 17, event);
        }
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static boolean isServiceBusy() {
        return serviceBusy;
    }

    /**
     * Final step of login, and also a refresh while online. Status 20 aborts. A new registry is
     * built from the listed sessions; a session whose id is already known reuses that link and
     * keeps its conversation. Before going online, each session also gets a conversation for its
     * first device.
     */
    private void handleSessionList(PacketDecoder packet) {
        WbxmlNode listNode;
        if ((listNode = packet.getBody()) != null) {
            listNode = listNode.firstChild();
        }
        if (listNode == null) {
            return;
        }

        if (listNode.getAttribute("c:status").getCode() == 20) {
            return;
        }

        callback.handleEvent((byte) 21, LocalizedStrings.xmsnLabels[27]);
        callback.handleEvent((byte) 0, new Integer(100));
        LinkRegistry registry = new LinkRegistry();
        WbxmlAttribute changeAttr;
        if ((changeAttr = packet.getResult().getAttribute("c:changenumber")) != null) {
            changeAttr.getNumber();
        }

        // Before going online, queues is the conversations list itself, so added conversations go
        // straight into it; online, it is a separate list that is never used afterwards.
        Vector queues = new Vector(5, 5);
        if (state != 2) {
            queues = conversations;
        }

        for (WbxmlNode sessionNode = listNode.firstChild(); sessionNode != null; sessionNode = sessionNode.next()) {
            WbxmlAttribute idAttr;
            if ((idAttr = sessionNode.getAttribute("sip:id")) != null) {
                int id = idAttr.getNumber();
                Link link;
                if ((link = sessionMap.findLinkById(id)) == null) {
                    link = new Link(id);
                    registry.addLink(link);
                }

                Device first = null;
                for (WbxmlNode contactNode = sessionNode.firstChild(); contactNode != null; contactNode = contactNode.next()) {
                    Device device;
                    if ((device = contactStore.parseDevice(contactNode, true, false)) == null) {
                        device = pendingContacts.parseDevice(contactNode, false, false);
                    }
                    if (first == null) {
                        first = device;
                    }
                    link.addDevice(device);
                }

                if (state == 2) {
                    Link previous;
                    if ((previous = sessionMap.findLinkById(id)) != null && previous.getEndpoint() != null) {
                        link.setEndpoint(previous.getEndpoint());
                    }
                } else if (link.getEndpoint() == null) {
                    QueuedSubscriber queue = new QueuedSubscriber(this, first.getAddress());
                    if (queues.size() != 0) {
                        boolean found = false;
                        for (int j = 0; j < queues.size(); j++) {
                            QueuedSubscriber existing = (QueuedSubscriber) queues.elementAt(j);
                            if (existing.address.equals(queue.address)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            queues.addElement(queue);
                        }
                    } else {
                        queues.addElement(queue);
                    }
                    link.setEndpoint(queue);
                }

                Link previous;
                if ((previous = sessionMap.findLinkById(id)) != null && previous.getEndpoint() != null) {
                    link.setEndpoint(previous.getEndpoint());
                }
                registry.addLink(link);
            }
        }

        // The new registry replaces the old one whole, so sessions that were not listed are gone.
        sessionMap = registry;
        if (sessionMap.getLinks().size() == 0) {
            createPendingStore();
        }

        if (state != 2) {
            conversations = queues;
            callback.handleEvent((byte) 53, conversations);
        }

        // Going online: a resume first flushes the parked commands. Then come state 2,
        // auto-connect, the online events and loggedIn. The deferred packets are replayed oldest
        // first, and with state now 2 none of them is deferred again.
        if (state != 2) {
            if (state == 5) {
                flushHeldQueue();
                callback.handleEvent((byte) 46, new Integer(0));
            }
            state = 2;
            if (keepAliveTimer != null) {
                keepAliveTimer.setAutoConnect(true);
            }
            awaitingLogin = false;
            callback.handleEvent((byte) 2, new Integer(0));
            loggedIn = true;
            callback.handleEvent((byte) 62, null);
            if (deferredResponses != null) {
                int pending = deferredResponses.size();
                for (int i = 0; i < pending; i++) {
                    handleResponse((PacketDecoder) deferredResponses.elementAt(0));
                    deferredResponses.removeElementAt(0);
                }
                deferredResponses = null;
            }
            wakeSender();
        }
    }

    /**
     * Status 20 fails the login with 2003 in resume mode, else 2005, and closes the connection.
     * Body tag 19 is a full list and resets contactStore; other tags carry a delta and only clear
     * pending entries. A status-53 reply resets the same way and sets statusReported, so the
     * following status-19 reply adds to it.
     */
    private void handleContactList(PacketDecoder packet, Task command) {
        ReaderThread.clearCheckPending();
        WbxmlNode body = packet.getBody();
        int bodyTag;
        WbxmlNode listNode = (bodyTag = body.tagId) != 19 && bodyTag != 20 ? body.firstChild() : body;
        int listTag = listNode.tagId;
        WbxmlNode resultNode = packet.getResult();

        WbxmlAttribute statusAttr;
        if ((statusAttr = listNode.getAttribute("c:status")) == null) {
            return;
        }

        int status;
        if ((status = statusAttr.getCode()) == 20) {
            if (this.sessionMode == 5) {
                callback.handleEvent((byte) 1, new Integer(2003));
            } else {
                callback.handleEvent((byte) 1, new Integer(2005));
            }
            closeConnection();
            return;
        }

        if (status == 19) {
            if (listTag == 19) {
                if (!statusReported) {
                    createContactStore();
                }
            } else if (!statusReported) {
                contactStore.clearPending();
            }
            statusReported = false;
            if (1 == state || 4 == state || state == 0 || 5 == state) {
                lastEventTime = System.currentTimeMillis();
            }
        }

        WbxmlAttribute changeAttr;
        if ((changeAttr = resultNode.getAttribute("c:changenumber")) != null) {
            contactStore.setRevision(changeAttr.getNumber());
        }

        if (status == 53) {
            if (listTag == 19) {
                if (!statusReported) {
                    createContactStore();
                }
            } else if (!statusReported) {
                contactStore.clearPending();
            }
            statusReported = true;
        }

        for (WbxmlNode item = listNode.firstChild(); item != null; item = item.next()) {
            int itemTag = item.tagId;
            int page = item.codePage;
            // Full list: code-page-1 items are contacts (tag 7), or other entries applied with
            // updateFromNode once groups exist.
            if (19 == bodyTag) {
                if (1 == page) {
                    if (itemTag == 7) {
                        contactStore.parseDevice(item, false, true);
                    } else if (getGroupCount() > 0) {
                        contactStore.updateFromNode(item);
                    }
                }
            } else if (page == 0) {
                boolean handled = true;
                int id = item.getAttribute("c:id").getNumber();
                switch (itemTag) {
                    case 29: {
                        Device device = contactStore.findDeviceById(id);
                        ContactGroup group = contactStore.findGroupById(id);
                        if (device != null && group != null) {
                            handled = false;
                            break;
                        }
                        if (device != null) {
                            contactStore.detachDevice(device);
                            contactStore.removeDevice(device);
                            break;
                        }
                        if (group != null) {
                            contactStore.removeGroup(group);
                            break;
                        }
                        handled = false;
                        break;
                    }
                    default:
                        handled = false;
                        break;
                }
                if (!handled) {
                    Task query = Task.createContactListQuery();
                    enqueue(query, true);
                    return;
                }
            } else if (1 == page) {
                if (7 == itemTag) {
                    contactStore.parseDevice(item, false, true);
                } else {
                    contactStore.updateFromNode(item);
                }
            }
        }

        // A reply to a kind -2 command stops here, without the events and follow-up queries below.
        if (command != null && command.getKind() == -2) {
            return;
        }

        // Complete list: online, event 54 after a one-second pause. Before going online, the list
        // is queried again while contactStore still reports pending entries; then come progress 80
        // and the session-list query that ends the login chain.
        if (status == 19) {
            if (this.state == 2) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception ex) {
                }
                callback.handleEvent((byte) 54, new Integer(0));
                return;
            }
            sequenceNo = 0;
            if (contactStore.getPendingCount() > 0) {
                Task query = Task.createContactListQuery();
                enqueue(query, true);
                return;
            }
            callback.handleEvent((byte) 0, new Integer(80));
            Task sipQuery = Task.createSipQuery();
            enqueue(sipQuery, true);
        }
    }

    private void createContactStore() {
        contactStore = new DeviceCatalog();
    }

    private void createPendingStore() {
        pendingContacts = new DeviceCatalog();
    }

    private void createProfile() {
        myProfile = new SubscriberHolder();
    }

    /**
     * Emptying sessionMap also replaces pendingContacts, dropping devices that only the chats
     * needed.
     */
    private void removeSessionEntry(Link link) {
        sessionMap.removeLink(link);
        if (sessionMap.getLinks().size() == 0) {
            createPendingStore();
        }
    }

    /**
     * Local presence to protocol code: 1 to 22, 2 to 21, 4 to 23, 6 to 24, 7 to 25, 8 to 26, 9 to
     * 27. Any other value, 5 included, becomes 21.
     */
    private static final byte toProtocolPresence(byte localState) {
        int protocolState = 21;
        switch (localState) {
            case 1:
                protocolState = 22;
                break;
            case 2:
                protocolState = 21;
                break;
            case 4:
                protocolState = 23;
                break;
            case 6:
                protocolState = 24;
                break;
            case 7:
                protocolState = 25;
                break;
            case 8:
                protocolState = 26;
                break;
            case 9:
                protocolState = 27;
                break;
            default:
                break;
        }
        return (byte) protocolState;
    }

    /**
     * Reverse of toProtocolPresence, except that unknown codes become 1. Local 5 therefore comes
     * back as 2.
     */
    private static byte fromProtocolPresence(int protocolState) {
        int localState = 1;
        switch (protocolState) {
            case 21:
                localState = 2;
                break;
            case 22:
                localState = 1;
                break;
            case 23:
                localState = 4;
                break;
            case 24:
                localState = 6;
                break;
            case 25:
                localState = 7;
                break;
            case 26:
                localState = 8;
                break;
            case 27:
                localState = 9;
                break;
            default:
                break;
        }
        return (byte) localState;
    }

    /**
     * Replaces the mspsetting store with one holding four empty records. In a new store these get
     * ids 1 to 4, so setRecord on ids 1 to 3 has targets.
     */
    private RecordStore createSettingsStore() throws RecordStoreException {
        closeSettingsStore();
        deleteSettingsStore();
        settingsStore = RecordStore.openRecordStore("mspsetting", true);

        for (int i = 0; i < 4; ++i) {
            settingsStore.addRecord(null, 0, 0);
        }

        return settingsStore;
    }

    private void closeSettingsStore() {
        try {
            if (settingsStore == null) {
                return;
            }
            settingsStore.closeRecordStore();
            settingsStore = null;
        } catch (RecordStoreNotOpenException ex) {
        } catch (RecordStoreException ex) {
        }
    }

    private static void deleteSettingsStore() {
        try {
            RecordStore.deleteRecordStore("mspsetting");
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Record 1 must start with format 6 and this login name, or the store is recreated empty. It
     * then holds auth data (length and bytes), the ping, timeout and retry intervals, the charset,
     * session data (length and bytes), retry count and limit, presence and syncedFlag. Record 2
     * holds the contact revision, the devices, then the groups with member ids; record 3 holds the
     * profile. An empty record ends the load at that point.
     */
    private void loadSettings(String loginName) {
        if (loginName == null || loginName.length() == 0) {
            return;
        }
        try {
            settingsStore = RecordStore.openRecordStore("mspsetting", false);
        } catch (RecordStoreException ex) {
        }

        try {
            if (settingsStore == null) {
                createSettingsStore();
                closeSettingsStore();
                return;
            }

            byte[] settingsData;
            if ((settingsData = settingsStore.getRecord(1)) == null) {
                closeSettingsStore();
                return;
            }

            ByteArrayInputStream reader = new ByteArrayInputStream(settingsData);
            DataInputStream dataIn = new DataInputStream(reader);
            // A different format number means a different layout, so everything stored is
            // discarded.
            if (dataIn.readInt() != 6) {
                createSettingsStore();
                closeSettingsStore();
                return;
            }

            if (loginName.compareTo(dataIn.readUTF()) != 0) {
                createSettingsStore();
                closeSettingsStore();
                return;
            }

            int size;
            byte[] data;
            if ((size = dataIn.readInt()) != 0) {
                data = new byte[size];
                dataIn.read(data, 0, size);
                Task.setAuthData(data);
            }

            pingIntervalMs = dataIn.readInt();
            timeoutMs = dataIn.readInt();
            retryIntervalMs = dataIn.readInt();
            charsetCode = dataIn.readInt();
            if ((size = dataIn.readInt()) != 0) {
                data = new byte[size];
                dataIn.read(data, 0, size);
                Task.setSessionData(data);
            }

            Task.setRetryCount(dataIn.readInt());
            Task.setRetryLimit(dataIn.readInt());
            presence = dataIn.readByte();
            syncedFlag = dataIn.readBoolean();
            if ((settingsData = settingsStore.getRecord(2)) == null) {
                closeSettingsStore();
                return;
            }

            reader = new ByteArrayInputStream(settingsData);
            dataIn = new DataInputStream(reader);
            int revision = dataIn.readInt();
            contactStore.setRevision(revision);
            contactStore.setSavedRevision(revision);

            int deviceCount = dataIn.readInt();
            for (int a = 0; a < deviceCount; ++a) {
                Device device = new Device();
                device.setId(dataIn.readInt());
                device.setChangeNumber(dataIn.readInt());
                device.setFlags(dataIn.readByte());
                device.setAddress(dataIn.readUTF());
                device.setDisplayName(dataIn.readUTF());
                contactStore.addDevice(device);
            }

            int groupCount = dataIn.readInt();
            for (int a = 0; a < groupCount; ++a) {
                int groupId = dataIn.readInt();
                ContactGroup group = new ContactGroup(groupId);
                group.setChangeNumber(dataIn.readInt());
                group.setKind(dataIn.readByte());
                group.setName(dataIn.readUTF());

                int memberCount = dataIn.readInt();
                for (int i = 0; i < memberCount; ++i) {
                    int id = dataIn.readInt();
                    // Member ids are resolved against the devices loaded above; an id that is not
                    // found passes null to addDevice.
                    group.addDevice(contactStore.findDeviceById(id));
                }
                contactStore.addGroup(group);
            }

            if ((settingsData = settingsStore.getRecord(3)) == null) {
                closeSettingsStore();
                return;
            }

            reader = new ByteArrayInputStream(settingsData);
            dataIn = new DataInputStream(reader);
            int profileRevision = dataIn.readInt();
            myProfile.setLastRevision(profileRevision);
            myProfile.setCurrentRevision(profileRevision);
            myProfile.getSubscriber().setPriority(dataIn.readInt());
            myProfile.getSubscriber().setId(dataIn.readInt());
            myProfile.getSubscriber().setMobileEnabled(dataIn.readBoolean());
            myProfile.getSubscriber().setName(dataIn.readUTF());
            reader.close();
            closeSettingsStore();
        } catch (IOException ex) {
        } catch (RecordStoreException ex) {
            // A record store error blanks records 1 to 3. An IO error, such as reading past the
            // end of a record, is ignored and keeps what was already loaded.
            try {
                for (int i = 1; i <= 3; i++) {
                    settingsStore.setRecord(i, null, 0, 0);
                }
            } catch (Exception ee) {
            }
        }

        closeSettingsStore();
    }

    /**
     * Writes the layout that loadSettings reads. With full set it saves the auth and session data
     * and retry counters; otherwise it writes zero lengths and counters, so the next load starts a
     * fresh session. A zero-length auth or session array clears record 1 instead; a null one
     * throws, and the store is recreated empty. Records 2 and 3 are written only when their
     * revision differs from the saved one.
     */
    private void saveSettings(boolean full) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1024);
        DataOutputStream dataOut = new DataOutputStream(byteStream);

        try {
            try {
                settingsStore = RecordStore.openRecordStore("mspsetting", false);
            } catch (RecordStoreException ex) {
                settingsStore = createSettingsStore();
            }

            dataOut.writeInt(6);
            dataOut.writeUTF(loginName == null ? "" : loginName);
            if (full) {
                byte[] data;
                int length;
                if ((length = (data = Task.getAuthData()).length) == 0) {
                    settingsStore.setRecord(1, null, 0, 0);
                    closeSettingsStore();
                    return;
                }

                dataOut.writeInt(length);
                dataOut.write(data, 0, length);
                dataOut.writeInt(pingIntervalMs);
                dataOut.writeInt(timeoutMs);
                dataOut.writeInt(retryIntervalMs);
                dataOut.writeInt(charsetCode);
                if ((length = (data = Task.getSessionData()).length) == 0) {
                    settingsStore.setRecord(1, null, 0, 0);
                    closeSettingsStore();
                    return;
                }

                dataOut.writeInt(length);
                dataOut.write(data, 0, length);
                dataOut.writeInt(Task.getRetryCount());
                dataOut.writeInt(Task.getRetryLimit());
            } else {
                dataOut.writeInt(0);
                dataOut.writeInt(pingIntervalMs);
                dataOut.writeInt(timeoutMs);
                dataOut.writeInt(retryIntervalMs);
                dataOut.writeInt(charsetCode);
                dataOut.writeInt(0);
                dataOut.writeInt(0);
                dataOut.writeInt(0);
            }

            dataOut.writeByte(presence);
            dataOut.writeBoolean(syncedFlag);
            settingsStore.setRecord(1, byteStream.toByteArray(), 0, byteStream.toByteArray().length);
            byteStream.reset();

            int revision;
            if ((revision = contactStore.getRevision()) != contactStore.getSavedRevision()) {
                dataOut.writeInt(revision);
                Vector devices = contactStore.getDevices();
                Vector groups = contactStore.getGroups();
                int deviceCount = devices.size();
                dataOut.writeInt(deviceCount);

                String value;
                for (int i = 0; i < deviceCount; ++i) {
                    Device device = (Device) devices.elementAt(i);
                    dataOut.writeInt(device.getId());
                    dataOut.writeInt(device.getChangeNumber());
                    dataOut.writeByte(device.getFlags());
                    if ((value = device.getAddress()) == null) {
                        value = "";
                    }

                    dataOut.writeUTF(value);
                    if ((value = device.getDisplayName()) == null) {
                        value = "";
                    }

                    dataOut.writeUTF(value);
                }

                int groupCount = groups.size();
                dataOut.writeInt(groupCount);

                for (int i = 0; i < groupCount; ++i) {
                    ContactGroup group = (ContactGroup) groups.elementAt(i);
                    dataOut.writeInt(group.getId());
                    dataOut.writeInt(group.getChangeNumber());
                    dataOut.writeByte(group.getKind());
                    if ((value = group.getName()) == null) {
                        value = "";
                    }

                    dataOut.writeUTF(value);
                    dataOut.writeInt(group.getMemberCount());
                    Vector members = group.getDevices();
                    int memberCount = members.size();

                    for (int j = 0; j < memberCount; ++j) {
                        dataOut.writeInt(((Device) members.elementAt(j)).getId());
                    }
                }

                settingsStore.setRecord(2, byteStream.toByteArray(), 0, byteStream.toByteArray().length);
            }

            byteStream.reset();
            if ((revision = myProfile.getLastRevision()) != myProfile.getCurrentRevision()) {
                dataOut.writeInt(revision);
                dataOut.writeInt(myProfile.getSubscriber().getPriority());
                dataOut.writeInt(myProfile.getSubscriber().getId());
                dataOut.writeBoolean(myProfile.getSubscriber().isMobileEnabled());
                String name;
                if ((name = myProfile.getSubscriber().getName()) == null) {
                    name = "";
                }

                dataOut.writeUTF(name);
                settingsStore.setRecord(3, byteStream.toByteArray(), 0, byteStream.toByteArray().length);
            }
        } catch (Exception ex) {
            try {
                createSettingsStore();
            } catch (Exception ee) {
            }
        } finally {
            try {
                byteStream.close();
            } catch (IOException ex) {
            }
        }

        closeSettingsStore();
    }

    /**
     * Appends the parked commands after outQueue's current content, skipping kind-0 commands, and
     * wakes the sender if any were moved.
     */
    private void flushHeldQueue() {
        if (heldQueue == null) {
            return;
        }
        boolean signal = false;
        synchronized (outQueue) {
            for (int i = 0; i < heldQueue.size(); i++) {
                Task command = (Task) heldQueue.elementAt(i);
                if (command.getKind() != 0) {
                    outQueue.addElement(command);
                    signal = true;
                }
            }
            heldQueue = null;
        }
        if (signal) {
            wakeSender();
        }
    }

    /**
     * Returns -1 and does nothing else while a reader exists. Otherwise everything queued so far
     * is parked in heldQueue and a resume session is started, beginning with a profile sync when
     * auth data exists. state becomes 5 after startSession set it to 1; handleSessionList later
     * flushes the parked commands.
     */
    private int ensureSession() {
        showMsgToUser = true;
        if (readerThread != null) {
            return -1;
        }
        awaitingLogin = false;
        synchronized (outQueue) {
            heldQueue = outQueue;
            outQueue = new Vector(5, 5);
        }

        sessionMode = 5;
        startSession();
        state = 5;
        return 0;
    }

    /**
     * Sent only when auth data is stored; the refresh is based on the profile's last revision.
     */
    protected final void sendStatusQuery() {
        if (Task.getAuthData() != null) {
            Task query = Task.createProfileRefresh(myProfile.getLastRevision());
            enqueue(query, true);
        }
    }

    /**
     * Ignored in state 4. Code 2011 is shown only when messages are allowed: as 2001 when a HEAD
     * probe fails, otherwise as event 45. 2012 and 2013 also turn auto-connect off. A session that
     * was online falls to state 0, with later messages suppressed while auto-connect stays on, and
     * the connection is then closed.
     */
    private void reportConnectionError(int code) {
        if (state != 4) {
            if (2011 == code) {
                if (showMsgToUser) {
                    int response = MsnClient.checkGprsConnection();
                    if (-1 == response) {
                        callback.handleEvent((byte) 18, new Integer(2001));
                    } else {
                        callback.handleEvent((byte) 45, new Integer(code));
                    }
                }
            } else {
                if (2012 == code || 2013 == code) {
                    keepAliveTimer.setAutoConnect(false);
                }
                callback.handleEvent((byte) 45, new Integer(code));
            }

            if (2 == state || loggedIn) {
                if (keepAliveTimer.isAutoConnect()) {
                    showMsgToUser = false;
                }
                state = 0;
            }

            callback.hideProgress();
            closeConnection();
        }
    }

    /**
     * Releases run, including the waits inside exchangeXml, from runLock.
     */
    public final void wakeWaiters() {
        synchronized (runLock) {
            runLock.notifyAll();
        }
    }

    public final Link getSessionFor(QueuedSubscriber peer) {
        return sessionMap.findLink(peer);
    }

    /**
     * Same two commands as disconnect, with a one-second pause, but with no settings save and no
     * close.
     */
    public final void signOut() {
        Task cmd = Task.create(0, toProtocolPresence((byte) 2), false);
        enqueue(cmd, true);

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ex) {
        }

        cmd = Task.createSignOut();
        enqueue(cmd, true);
    }

    public static void setShowMsgToUser(boolean showMsg) {
        showMsgToUser = showMsg;
    }

    public static boolean getShowMsgToUser() {
        return showMsgToUser;
    }

    /**
     * HEAD request to the server URL. Returns the status code, or -1 when opening or querying the
     * connection throws.
     */
    public static int checkGprsConnection() {
        int resp = -1;

        gprsUrl = MsnUtils.serverUrl;
        String url = gprsUrl;
        HttpConnection conn = null;

        try {
            conn = (HttpConnection) Connector.open(url);
            ++MsnUtils.frameCounter;
            conn.setRequestMethod("HEAD");
            resp = conn.getResponseCode();
        } catch (Exception ex) {
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException ex) {
            }
        }
        return resp;
    }

    /**
     * Drops the old connection and opens a new socket directly, without the HTTP exchange. On
     * success: state 5, waiting on, and a profile sync from the saved revision that wakes run. On
     * failure state becomes 0 and, when messages are allowed, a HEAD probe selects 2001 or 9001;
     * after 2001, a forced and notifying call also suppresses further messages.
     */
    public final void reconnect(boolean force, boolean notify) {
        callback.canvas.setReconnecting(true);
        callback.canvas.setBusy(true);

        try {
            closeConnection();
            if (!this.connect(usingProxy)) {
                if (showMsgToUser) {
                    int response = MsnClient.checkGprsConnection();
                    if (-1 == response) {
                        callback.handleEvent((byte) 18, new Integer(2001));
                        if (force && notify) {
                            showMsgToUser = false;
                        }
                    } else {
                        callback.handleEvent((byte) 18, new Integer(9001));
                    }
                }
                state = 0;
                return;
            }

            synchronized (this) {
                state = 5;
                waiting = true;
                Task cmd = Task.createProfileSync(myProfile.getLastRevision());
                enqueue(cmd, true);
                synchronized (runLock) {
                    runLock.notifyAll();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            state = 0;
        }
    }

    public static void setKeepAliveEnabled(boolean enabled) {
        AutoConnector.setAutoReconnect(enabled);
    }

    /**
     * Re-allows messages and asks the auto-connector to reconnect. Auto-connect itself is
     * re-enabled only if error code 4 has not been seen and auto-reconnect is on globally.
     */
    public final void onNetworkChange(boolean flag) {
        showMsgToUser = true;
        if (keepAliveTimer != null) {
            if (!hasConnectedOnce && AutoConnector.isAutoReconnect()) {
                keepAliveTimer.setAutoConnect(true);
            }

            keepAliveTimer.setReconnectRequested(true);
        }
    }

    public final boolean hasConnectedOnce() {
        return hasConnectedOnce;
    }

    /**
     * Returns the body only for status 200 with a positive length, otherwise null. authFailed ends
     * up true when a body was read, false for any other status, and unchanged for a 200 without a
     * body. A non-empty ProxyIP header replaces MsnUtils.proxyIp. The streams and the connection
     * are closed in finally, even when an IOException leaves the method.
     */
    private byte[] httpPost(String url, String method, Hashtable extraHeaders, byte[] body) throws IOException {
        byte[] response = null;
        HttpConnection connection = null;
        DataOutputStream outStream = null;
        DataInputStream inStream = null;

        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(method);
            if (extraHeaders != null && extraHeaders.size() != 0) {
                Enumeration keys = extraHeaders.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    connection.setRequestProperty(key, (String) extraHeaders.get(key));
                }
            }

            if (body != null && body.length != 0) {
                connection.setRequestProperty("Content-Length", String.valueOf(body.length));
                outStream = connection.openDataOutputStream();
                outStream.write(body);
                outStream.flush();
            }

            lastHttpCode = connection.getResponseCode();
            if (200 == lastHttpCode) {
                String proxyIp;
                if ((proxyIp = connection.getHeaderField("ProxyIP")) != null && proxyIp.length() != 0) {
                    MsnUtils.proxyIp = proxyIp;
                }

                inStream = connection.openDataInputStream();
                int length;
                if ((length = (int) connection.getLength()) > 0) {
                    response = new byte[length];
                    inStream.readFully(response);
                    authFailed = true;
                }
            } else {
                authFailed = false;
            }
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ex) {
            }

            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException ex) {
            }

            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException ex) {
            }
        }
        return response;
    }

    /**
     * Same as httpPost, but through HttpConnection2 with the given proxy host, and without sending
     * the body parameter.
     */
    private byte[] proxyPost(String url, String method, String proxyHost,
                             Hashtable extraHeaders, byte[] body) throws IOException {
        byte[] response = null;
        HttpConnection2 connection = null;
        DataInputStream inStream = null;
        try {
            new StringBuffer("url=[").append(url).append("]").toString();
            new StringBuffer("proxy=[").append(proxyHost).append("]").toString();
            connection = new HttpConnection2(url, proxyHost, false);
            connection.setMethod(method);
            if (extraHeaders != null && extraHeaders.size() != 0) {
                Enumeration keys = extraHeaders.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    connection.addHeader(key, (String) extraHeaders.get(key));
                }
            }
            lastHttpCode = connection.getResponseCode();
            new StringBuffer("XResponseCode=[").append(lastHttpCode).append("]").toString();
            if (200 == lastHttpCode) {
                String proxyIp;
                if ((proxyIp = connection.getHeader("ProxyIP")) != null && proxyIp.length() != 0) {
                    MsnUtils.proxyIp = proxyIp;
                }

                inStream = connection.getDataInputStream();
                int length;
                if ((length = connection.getContentLength()) > 0) {
                    response = new byte[length];
                    inStream.readFully(response);
                    authFailed = true;
                }
            } else {
                authFailed = false;
            }
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException ex) {
            }

            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException ex) {
            }
        }
        return response;
    }

    /**
     * Tries each proxy from the ProxyIpPort property, split on '/', and stops at the first whose
     * reply gives result 0 with a server URL. IO failures and null replies move on to the next
     * proxy. Results other than 0, 1 and 2 leave loginSuccess as it was.
     */
    private void authenticate() {
        Hashtable headers = MsnClient.buildAuthHeaders();
        String proxyIpPort = MsnUtils.getMidlet().getAppProperty("ProxyIpPort");
        new StringBuffer("proxy=").append(proxyIpPort).append("]").toString();
        String[] proxies = MsnUtils.splitString(proxyIpPort, "/");

        for (int i = 0; i < proxies.length; ++i) {
            try {
                this.authResponse = this.proxyPost("http://billing.gateway.example/servlet/checkAuth", // url
                        "POST", proxies[i], headers, null);
                if (this.authResponse == null) {
                    continue;
                }
                callback.setReportMode((byte) 1);
                MsnClient.parseAuthNode(this.authResponse);
                switch (MsnUtils.authResult) {
                    case 0:
                        if (MsnUtils.serverUrl != null && MsnUtils.serverUrl.length() != 0) {
                            this.loginSuccess = true;
                        }
                        MsnClient.carrierId = MsnUtils.msftCarrierId;
                        break;
                    case 1:
                    case 2:
                        this.loginSuccess = false;
                        break;
                    default:
                        break;
                }

                if (!this.loginSuccess) {
                    continue;
                }
                return;
            } catch (IOException ex) {
                this.authResponse = null;
            }
        }
    }

    /**
     * PacketID AR plus a locale from the language: 1 gives zh-TW, anything else en. The switch
     * also stores the language in MsnUtils.carrierLanguage.
     */
    private static Hashtable buildAuthHeaders() {
        Hashtable headers = new Hashtable();
        headers.put("PacketID", "AR");
        String locale;
        switch (MsnUtils.carrierLanguage = LocalizedStrings.getLanguage()) {
            case 0:
                locale = "en";
                break;
            case 1:
                locale = "zh-TW";
                break;
            default:
                locale = "en";
                break;
        }
        headers.put("Locale", locale);
        return headers;
    }

    /**
     * Result 0 succeeds when a server URL is set, and takes the carrier id. Result 1 fails. Result
     * 2 fetches the reply at the auth process URI, posts it back with PacketID APR and the session
     * id, and parses the answer the same way, so each further 2 repeats the round trip.
     */
    private void parseAuthXml(byte[] authData) {
        MsnClient.parseAuthNode(authData);
        switch (MsnUtils.authResult) {
            case 0:
                if (MsnUtils.serverUrl != null && MsnUtils.serverUrl.length() != 0) {
                    this.loginSuccess = true;
                }
                MsnClient.carrierId = MsnUtils.msftCarrierId;
                break;
            case 1:
                this.loginSuccess = false;
                return;
            case 2:
                try {
                    this.authResponse = this.fetchAuthReply();
                } catch (IOException ex) {
                }

                try {
                    byte[] reply = this.authResponse;
                    Hashtable headers = new Hashtable();
                    headers.put("PacketID", "APR");
                    headers.put("SessionID", MsnUtils.sessionId);
                    authData = this.httpPost("http://billing.gateway.example/servlet/checkAuth", // url
                            "POST", headers, reply);
                } catch (IOException ex) {
                }

                this.parseAuthXml(authData);
                return;
            default:
                break;
        }
    }

    /**
     * Goes through HttpConnection2 when a proxy is configured and a gateway URL exists; otherwise
     * a direct GET.
     */
    private byte[] fetchAuthReply() throws IOException {
        if (MsnClient.getProxyIpPort().length() != 0 && MsnUtils.gatewayUrl != null && MsnUtils.gatewayUrl.length() != 0) {
            return this.proxyPost(MsnUtils.authProcessUri, "GET", MsnUtils.gatewayUrl, null, null);
        }
        return this.httpPost(MsnUtils.authProcessUri, "GET", null, null);
    }

    /**
     * The first tag names the root, and each child element is passed on as a name/value pair.
     * '<r><a>1</a><b>x</b></r>' gives applySetting("a", "1") and then ("b", "x"). After each
     * child, the remainder starts past its closing tag: 4 + 1 + 3 = 8 characters into
     * '<a>1</a><b>x</b>'. The loop ends when nothing is left.
     */
    private static void parseAuthNode(byte[] authXml) {
        if (authXml != null && authXml.length != 0) {
            String szApnAuthUrlTmp = MsnUtils.bytesToUtf8(authXml);
            int beginIndex = szApnAuthUrlTmp.indexOf("<");
            int endIndex = szApnAuthUrlTmp.indexOf(">");
            String name = szApnAuthUrlTmp.substring(beginIndex + 1, endIndex);
            String sub = szApnAuthUrlTmp.substring(endIndex + 1, szApnAuthUrlTmp.indexOf("</" + name + ">"));
            boolean more = true;

            // Each child element of the root is handed over as a name/value setting.
            while (more) {
                beginIndex = sub.indexOf("<");
                endIndex = sub.indexOf(">");
                name = sub.substring(beginIndex + 1, endIndex).trim();
                int valueStart = endIndex + 1;
                int valueEnd = sub.indexOf("</" + name + ">");
                MsnUtils.applySetting(name, sub.substring(valueStart, valueEnd).trim());
                sub = sub.substring(valueEnd + name.length() + 3);
                if (sub.length() == 0) {
                    more = false;
                }
            }
        }
    }

    /**
     * With statusCode 1 the body is a single space. Otherwise the packet is a total-length int, an
     * auth-length int, the auth reply, then the payload. A 10-byte auth reply and a 20-byte
     * payload give 38, 10 and 30 bytes of data, 38 bytes in all.
     */
    private byte[] buildPacket(byte[] payload) {
        if (1 == MsnUtils.statusCode)
            return " ".getBytes();

        byte[] b = null;
        this.authResponse = this.authResponse == null ? " ".getBytes() : this.authResponse;

        // The total counts both 4-byte length fields, so it equals the full packet length.
        int tmplen = this.authResponse.length + payload.length + 8;
        int authlen = this.authResponse.length;

        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(tmplen);
            dos.writeInt(authlen);
            dos.write(this.authResponse);
            dos.write(payload);
            dos.flush();
            b = baos.toByteArray();
        } catch (Exception ex) {
            b = payload;
        } finally {
            try {
                if (dos != null)
                    dos.close();
            } catch (IOException ex) {
            }
            try {
                if (baos != null)
                    baos.close();
            } catch (IOException ex) {
            }
        }

        return b;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased and not checked, so the original exception object, checked or
        // not, is thrown unchanged. The RuntimeException return type only lets callers write throw
        // in front of the call.
        throw (T) thrown;
    }
}
