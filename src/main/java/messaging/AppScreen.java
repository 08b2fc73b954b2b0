/*
 * Abstract base for screens that each run as their own thread; subclasses supply opening, state,
 * reading, sending, login, registration and message handling, and a controller is attached through
 * setCallback.
 */
package messaging;

/**
 * 抽象基类；构造时即在新线程中运行自身。
 */
public abstract class AppScreen implements Runnable {

    public String endpoint;
    protected String statusMessage;
    protected Object runLock = new Object();
    protected boolean connected;

    public ChatController callback;

    public abstract String getId();

    /**
     * 设置回调。
     */
    public final void setCallback(ChatController callback) {
        this.callback = callback;
    }

    public AppScreen(byte type, String name) {
        // The thread starts inside this constructor, so a subclass run() can execute before the
        // subclass constructors and field initializers finish, and must not depend on them.
        Thread t = new Thread(this);
        t.start();
    }

    public abstract boolean open();

    public abstract byte getState();

    public abstract String readMessage(int index);

    public abstract void send(String first,
                              String second);

    public abstract void setBlocking(boolean blocking);

    public abstract boolean login(String value);

    public abstract boolean register(String first,
                                     String second);

    public abstract boolean authenticate(
            String value);

    public abstract void handleMessage(Message message);


}
