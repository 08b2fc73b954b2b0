package messaging;

/**
 * The emoticon sheet as EditSession cuts it.
 */
final class Smileys {

    static final int columns = Constants.columns;
}
