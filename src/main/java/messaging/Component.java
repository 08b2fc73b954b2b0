/*
 * Base for parts of an AppScreen that keeps the owning screen and a visibility flag, false until
 * set.
 */
package messaging;

public abstract class Component {

    public AppScreen screen;
    private boolean visible;

    public Component(AppScreen screen) {
        this.screen = screen;
    }

    public final void setVisible(boolean visibility) {
        visible = visibility;
    }

    public final boolean isVisible() {
        return visible;
    }
}
