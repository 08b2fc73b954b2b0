package messaging;

/**
 * What AppScreen.handleMessage receives. No screen in this program hands one over, so it carries
 * nothing.
 */
public final class Message {
}
