/*
 * Holds one hint group of cards in a reusable array that only grows, and sorts groups so the
 * smallest type comes first.
 */
package unnamed;

/**
 * 提示出牌的一组牌. type: 单张、对子、三张和顺子为点数, 炸弹为张数*100+点数, 四王为1000.
 */
public final class CardGroup {

    public int count;

    public int type;

    private Card[] cards = new Card[0];

    public final void reserve(int n) {
        if (cards.length < n) {
            Card[] grown = new Card[n];
            System.arraycopy(cards, 0, grown, 0, cards.length);
            for (int i = cards.length; i < n; i++) {
                // New slots get fresh Card objects while existing ones are kept, so earlier values
                // survive a grow.
                grown[i] = new Card();
            }
            cards = grown;
        }
    }

    public final void set(int i, Card card) {
        // Copies the value into this group's own Card, so slot i must already exist through
        // reserve.
        cards[i].setValue(card.value);
    }

    public final Card getCard(int i) {
        return cards[i];
    }

    /**
     * 按 type 由小到大排列前 n 组, 提示时先出最小的牌.
     */
    public static final void sortGroups(CardGroup[] groups, int n) {
        // Stable insertion sort of only the first n groups. For example, types 405, 7, 1000 become
        // 7, 405, 1000, and equal types keep their order.
        for (int i = 1; i < n; i++) {
            CardGroup group = groups[i];
            int j = i - 1;
            while (j >= 0 && groups[j].type > group.type) {
                groups[j + 1] = groups[j];
                j--;
            }
            groups[j + 1] = group;
        }
    }
}
