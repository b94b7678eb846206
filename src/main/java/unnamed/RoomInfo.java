package unnamed;

/**
 * 入座时的游戏桌信息.
 */
public final class RoomInfo {

    public int playerCount; // 大于3表示旁观
    public int roundNumber; // 大于0表示游戏正在进行
}
