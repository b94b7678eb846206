/*
 * Mutable rectangle whose public position and size fields serve as a component's bounds. setBounds
 * and the four-argument constructor both go through set, and the two-argument constructor gives a
 * zero-size rectangle.
 */
package unnamed;

/**
 * 矩形区域: 组件的位置和大小.
 */
public final class ActionInfo {

    public int x;

    public int y;

    public int width;

    public int height;

    public ActionInfo(int x, int y) {
        this(x, y, 0, 0);
    }

    public ActionInfo(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setBounds(int x, int y, int width, int height) {
        set(x, y, width, height);
    }
}
