/*
 * The player's own hand, shown as a command bar whose items are a fixed set of Card objects
 * created once. Callers set count through reset, and layout rebuilds the item list after the cards
 * are rearranged.
 */
package unnamed;

/**
 * 本方手牌: 一个由牌组成的命令栏. 上键离开时报告1050, 下键离开时报告1051.
 */
public final class CardPile extends CommandBar {

    public Card[] cards; // 手牌对象
    public int capacity; // 最多张数
    public int count; // 手中牌数

    public CardPile(ActionInfo rect, int size) {
        super(rect);
        capacity = size;
        cards = new Card[size];
        for (int i = 0; i < size; i++) {
            cards[i] = new Card(null);
        }
    }

    public final void reset(int n) {
        count = n;
        clearSelection();
    }

    /**
     * 隐藏所有牌.
     */
    public final void clear() {
        for (int i = 0; i < cards.length; i++) {
            cards[i].visible = false;
        }
        reset(0);
    }

    /**
     * 牌重新排列后调用: 按牌的新顺序移动选择; 所选的牌已出掉时选择第一张可用的牌.
     */
    public final void layout() {
        // All cards are listed in array order; selection only lands on active ones through next().
        items.removeAllElements();
        for (int i = 0; i < cards.length; i++) {
            items.addElement(cards[i]);
        }
        Component c = getSelected();
        // Only a focused pile re-selects, and only when its selection is gone or no longer active;
        // select(null) then picks the first active card.
        if (board != null && board.focus == this && (c == null || !c.isActive())) {
            select(null);
        }
        refresh();
    }

    public final boolean handleKey(int keyCode) {
        if (keyCode == KEY_UP || keyCode == KEY_DOWN) {
            if (listener != null) {
                // Up and down leave the hand as actions 1050 and 1051 and are consumed here, so
                // the base class never reports them as raw keys.
                listener.handleAction(this, keyCode == KEY_UP ? 1050 : 1051);
            }
            return true;
        }
        return super.handleKey(keyCode);
    }
}
