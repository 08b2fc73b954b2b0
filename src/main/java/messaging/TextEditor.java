package messaging;

import javax.microedition.lcdui.TextBox;

public final class TextEditor extends TextBox implements Runnable {
    private TextItem listener;
    private boolean stopped = false;
    private boolean fired = false;

    public TextEditor(TextItem textItem, String title, String text,
                      int maxSize, int constraints) {
        super(title, text, maxSize, constraints);
        this.listener = textItem;
        setCommandListener(listener);
        addCommand(listener.getBackCommand());
        addCommand(listener.getOkCommand());
        Thread t = new Thread(this);
        t.start();
    }

    public final void release() {
        stopped = true;
    }

    /**
     * Polls without sleeping until the box is first shown, then exits; release() ends the loop
     * earlier. On that first showing, fired is still false, so the listener is not called.
     */
    public final void run() {
        while (!stopped) {
            if (isShown()) {
                if (fired) listener.commandAction(
                        listener.getOkCommand(), this);
                fired = true;
                break;
            }
        }
    }
}
