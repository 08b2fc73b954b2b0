/*
 * Shows TextItem widgets in a clipped box and scrolls them by moving every item's y by scrollStep
 * pixels, with the total shift kept in scrollOffset. handleKey moves selectedIndex, shifts the
 * items when content lies past an edge and forwards other keys to the selected item. paint draws
 * the items and, once dragY exceeds the height, a ProgressBar thumb that follows scrollOffset.
 * activate hands the list to a CannedMessageStore, which saves the selected text under record
 * selectedIndex + 1.
 */
package messaging;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollableList extends Widget
{
    public static int padding = 4;
    public static int margin = 5;
    int selectedIndex;
    private static int scrollStep = 16;
    private Vector items;
    private int scrollOffset = 0;
    private boolean needsScrollIndicator = true;
    private int dragY = 0;
    private int lastScrollStep = 0;
    private ProgressBar scrollIndicator;
    private int width;
    private int height;
    private CannedMessageStore listener;

    public ScrollableList(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.items = new Vector(3);
        this.selectedIndex = 0;
        this.focusable = true;
    }

    public final void addItem(Widget item)
    {
        items.addElement(item);
    }

    /**
     * The list must hold at least one item, or lastElement throws NoSuchElementException.
     */
    public final int getContentHeight()
    {
        return ((Widget) this.items.lastElement()).y + ((Widget) this.items.lastElement()).getHeight() - this.y;
    }

    public final void setDragY(int dragY)
    {
        this.dragY = dragY;
    }

    public final void paint(javax.microedition.lcdui.Graphics g)
    {
        saveClip(g);
        g.setClip(x, y, width + 1, height);
        int i = 0;
        while (i < items.size()) {
            TextItem t = (TextItem) items.elementAt(i);

            // Created once, the first time dragY exceeds the height while items exist; layout
            // re-enables this.
            if (this.needsScrollIndicator && this.dragY > height) {
                scrollIndicator = new ProgressBar();
                this.needsScrollIndicator = false;
            }

            if (this.selectedIndex == i) {
                t.setScrolling(true);
            }
            t.paint(g);
            i++;
        }

        restoreClip(g);
        if (scrollIndicator != null) {
            // thumb length and position follow the scrolled share of the content
            int variant = 14;
            // space is the height less both caps and the 14-pixel minimum thumb; cursor is how far
            // dragY exceeds the height. Below space the thumb grows by the difference and moves
            // one pixel per scrolled pixel: height 100 and dragY 140 give space 62, cursor 40,
            // thumb 36, and scrollOffset 16 puts its bottom edge at y + 64. Otherwise it stays 14
            // and moves one pixel per moveDiff pixels.
            int space = height - 24 - 14;
            int cursor = dragY - height;
            int remainder = 0;
            int moveDiff;
            if (cursor < space) {
                variant = 14 + (space - cursor);
                moveDiff = 1;
            } else {
                moveDiff = cursor / space;
                remainder = cursor % space;
            }
            int X;
            if ((scrollOffset != 0) && (moveDiff != 0)) {
                X = scrollOffset / moveDiff;
            } else {
                X = 0;
            }
            // Past the last in-range step the previous position is held until the remaining scroll
            // fits the remainder; then the thumb is placed from the distance still to scroll.
            if (X < space - remainder) {
                lastScrollStep = X;
            } else if ((X >= space - remainder) && (cursor - scrollOffset > remainder)) {
                X = lastScrollStep;
            } else if ((X > space - remainder) && (cursor - scrollOffset <= remainder)) {
                X = space - (cursor - scrollOffset);
            }
            // layoutY is the thumb's bottom edge, kept no lower than the top of the bottom cap.
            int layoutY = X + y + 12 + variant;
            if (layoutY > y + height - 12) {
                layoutY = y + height - 12;
            }

            scrollIndicator.drawTrack(g, x + width + 1, y, height, layoutY, variant);
        }
    }

    protected final void handleKey(int keyCode)
    {
        if (items.size() > 0) {
            int delta = 0;
            // -2 advances only if a next item exists and the current item passes intersectsSpan;
            // -1 goes back only if the previous item passes containsRect or fitsRange.
            if (keyCode == -2) {
                if (selectedIndex + 1 < items.size()) {
                    if (((TextItem) items.elementAt(selectedIndex)).intersectsSpan(y, height))
                        delta++;
                }
            } else if (keyCode == -1) {
                if (selectedIndex > 0) {
                    if (((TextItem) items.elementAt(selectedIndex - 1)).containsRect(x, y, width, height)) {
                        delta--;
                    } else if (((TextItem) items.elementAt(selectedIndex - 1)).fitsRange(y, margin + 2)) {
                        delta--;
                    }
                }

            }

            selectedIndex += delta;
            // Apart from selection, each -2 shifts all items up while the last item's bottom plus
            // margin lies below the box, and each -1 shifts them down while the first item starts
            // above it.
            if(-2 == keyCode)
            {
                int i = 0;
                if((((TextItem)items.lastElement()).y + ((TextItem)items.lastElement()).getHeight() + margin) > y + height)
                {
                    while(i < items.size()) 
                    {
                        TextItem txt = (TextItem)items.elementAt(i);
                        txt.setBounds(txt.x, txt.y - scrollStep, txt.getItemWidth(), txt.getHeight());
                        i++;
                    }
                    scrollOffset += scrollStep;
                }
                
            } else if(-1 == keyCode)
            {
                int k1 = 0;
                if(((TextItem)items.firstElement()).y < y)
                {
                    while(k1 < items.size()) 
                    {
                        TextItem txt1 = (TextItem)items.elementAt(k1);
                        txt1.setBounds(txt1.x, txt1.y + scrollStep, txt1.getItemWidth(), txt1.getHeight());
                        k1++;
                    }
                    scrollOffset -= scrollStep;
                }
            }
            for(int l = 0; l < items.size(); l++)
                ((TextItem)items.elementAt(l)).setScrolling(false);

            ((TextItem)items.elementAt(selectedIndex)).setScrolling(true);
        }
        // Codes -1 to -4 are only navigation and are not forwarded.
        if(-2 == keyCode || -1 == keyCode || -3 == keyCode || -4 == keyCode)
            return;
        // On screen 56 digit keys pick an item directly: '1' selects index 0 and '0' index 9, then
        // command 23 is sent.
        if(48 <= keyCode && 57 >= keyCode && canvas.controller.getScreenId() == 56)
        {
            selectedIndex = (keyCode - 48) - 1;
            if(-1 == selectedIndex)
                selectedIndex = 9;
            canvas.controller.processCommand(23, 0);
            return;
        }
        if(getSelectedItem() == null)
            return;
        ((Widget)items.elementAt(selectedIndex)).handleKey(keyCode);
    }

    public final void activate()
    {
        if (listener != null) listener.saveSelectedMessage(this);
    }

    public final void setListener(CannedMessageStore l)
    {
        this.listener = l;
    }


    /**
     * Empties the list and resets the scroll state so new items start at the top with no
     * indicator.
     */
    public final void layout()
    {
        items.removeAllElements();
        items = new Vector(3);
        scrollIndicator = null;
        scrollOffset = 0;
        selectedIndex = 0;
        needsScrollIndicator = true;
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    public final Widget getSelectedItem()
    {
        Widget result = null;
        if ((selectedIndex >= 0) && (selectedIndex < items.size()))
            result = (Widget) items.elementAt(selectedIndex);
        return result;
    }

    public final Vector getItems()
    {
        return items;
    }

    /**
     * A null or empty vector is ignored, keeping the current items.
     */
    public final void setItems(Vector items)
    {
        if ((items == null) || (items.size() == 0))
            return;
        this.items = items;
    }
}
