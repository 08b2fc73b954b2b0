package messaging;

/**
 * Layout constants shared by the text widgets.
 */
final class Constants {

    // Emoticon sheet (MsnUtils.emoticonImage): 20x20 cells, 64 icons in 8 columns
    static final int columns = 8;
    // Marquee steps a scrolling label holds still before it moves
    static final int scrollGap = 3;
}
