/*
 * Holds the game screen's command bars and routes keys to whichever bar has focus. Bars set that
 * focus themselves through their board link when something in them is selected.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏主界面: 出牌命令栏、手牌和底部菜单栏, 按键交给拥有焦点的栏.
 */
public final class BoardView {

    public GameCanvas canvas;
    public CommandBar focus; // 拥有焦点的栏
    private Vector bars = new Vector();

    public BoardView(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void add(CommandBar bar) {
        // Gives the bar its board, through which it repaints the canvas and takes focus.
        bar.board = this;
        bars.addElement(bar);
    }

    public final void select(CommandBar bar) {
        // Re-selecting the bar's own selection moves board focus to it. With no active selection,
        // it picks the first active item.
        bar.select(bar.getSelected());
    }

    public final CommandBar getFocus() {
        return focus;
    }

    public final void handleKey(int keyCode) {
        if (focus != null) {
            focus.handleKey(keyCode);
        }
    }

    public final void paint(Graphics g) {
        for (int i = 0; i < bars.size(); i++) {
            ((CommandBar) bars.elementAt(i)).paint(g);
        }
    }

    /**
     * 手牌变化后重绘.
     */
    public final void update(CardPile pile) {
        pile.refresh();
    }
}
