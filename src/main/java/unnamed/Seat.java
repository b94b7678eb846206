package unnamed;

/**
 * 游戏桌上的一个座位(相对位置: 0 右, 1 本方, 2 左, 3 上).
 */
public final class Seat {

    public short seatNo; // 绝对座位号
    public String name; // 玩家名
    public Player info; // 座位上的玩家
    public int score; // 累计比分
    public int games; // 玩家局数
    public int handSize; // 手中牌数
    public int cardCount; // 本轮出牌数
    public int level; // 显示的剩余牌数
    public int state; // 座位状态
    public int watchFlag; // 允许旁观
    public int index; // 座位图块

    /**
     * 清空本局数据, 比分保留.
     */
    public final void clear() {
        handSize = 0;
        cardCount = 0;
        level = 0;
        state = 0;
    }

    /**
     * 剩余牌数与手中牌数同步.
     */
    public final void initHand() {
        level = handSize;
    }
}
