/*
 * Horizontal group of components with a single selection. Left and right walk through active
 * components, the selected one receives other keys, and directional keys are passed up to the
 * listener. Selecting also takes the board's focus, remembering the bar it came from in previous.
 * Repaints go through the board's canvas, so a bar not added to a BoardView never repaints.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 命令栏: 一组组件, 左右键在可用组件间移动选择, 其它键交给所选组件. 上下键离开本栏,
 * 方向键都以 KEY_UP..KEY_RIGHT (上、下、左、右) 报告给监听者.
 */
public class CommandBar extends Component {

    public boolean looping = true; // 到两端后循环
    public boolean focused; // 本栏拥有焦点
    public boolean childFocused; // 所选组件拥有焦点
    public CommandBar previous; // 上一个拥有焦点的栏
    public BoardView board; // 所在的游戏主界面
    protected Vector items = new Vector();
    private Component selected;

    public CommandBar(ActionInfo rect) {
        super(rect);
    }

    public final void add(Component c) {
        c.parent = this;
        // A component keeps its own listener; otherwise it takes the bar's listener as set at this
        // moment, so set the bar's listener before adding.
        if (c.listener == null) {
            c.listener = listener;
        }
        items.addElement(c);
    }

    public final Component getSelected() {
        return selected;
    }

    /**
     * @return 本栏拥有焦点时的所选组件, 否则null
     */
    public final Component getFocused() {
        return focused ? selected : null;
    }

    public final void clearSelection() {
        if (selected != null) {
            selected.selected = false;
            selected.setFocused(false);
            selected = null;
        }
        childFocused = false;
    }

    /**
     * 选择组件并使本栏获得焦点. 组件不可用时选择第一个可用组件.
     */
    public final void select(Component c) {
        if (c == null || !c.isActive()) {
            // A null or inactive choice falls back to the first active item from the start; if
            // there is none, c stays null.
            c = next(-1, 1);
        }
        if (board != null && board.focus != this) {
            previous = board.focus;
            board.focus = this;
        }
        if (selected != c) {
            clearSelection();
        }
        selected = c;
        if (c != null) {
            c.selected = true;
            c.setFocused(true);
        } else {
            focused = true;
            if (previous != null) {
                previous.focused = false;
            }
        }
        refresh();
    }

    /**
     * 从 from 开始沿 step 方向查找下一个可用组件.
     */
    protected final Component next(int from, int step) {
        int n = items.size();
        if (from < 0) {
            // A negative start, meaning nothing is selected or the selection was not found, begins
            // before the first item going right or after the last going left.
            from = step > 0 ? -1 : n;
        }
        for (int k = 0, i = from; k < n; k++) {
            i += step;
            if (i < 0 || i >= n) {
                if (!looping) {
                    return null;
                }
                // Wraps both ends; with 3 items, 3 becomes 0 and -1 becomes 2. The k counter
                // limits the search to one pass over all items.
                i = (i + n) % n;
            }
            Component c = (Component) items.elementAt(i);
            if (c.isActive()) {
                return c;
            }
        }
        return null;
    }

    public boolean handleKey(int keyCode) {
        if (keyCode == KEY_LEFT || keyCode == KEY_RIGHT) {
            Component c = next(items.indexOf(selected), keyCode == KEY_LEFT ? -1 : 1);
            if (c != null) {
                select(c);
            }
        }
        // Keys whose codes lie between KEY_RIGHT and KEY_UP are reported to the listener and
        // consumed, so the selected component never gets them.
        if (keyCode <= KEY_UP && keyCode >= KEY_RIGHT) {
            if (listener != null) {
                listener.handleAction(this, keyCode);
            }
            return true;
        }
        // Any other key goes to the selected component. The result is false when nothing is
        // selected or the component does not handle the key.
        return selected != null && selected.handleKey(keyCode);
    }

    public final void refresh() {
        if (board != null) {
            board.canvas.repaint();
        }
    }

    public final void repaint(int x, int y, int width, int height) {
        if (board != null) {
            board.canvas.repaint(x, y, width, height);
        }
    }

    public void paint(Graphics g) {
        for (int i = 0; i < items.size(); i++) {
            ((Component) items.elementAt(i)).paint(g);
        }
    }
}
