/*
 * Filled by RoomClient.join, which stores the same value in seatNo and seatIndex.
 */
package unnamed;

/**
 * 房间中的玩家.
 */
public final class Player {

    public short seatNo; // 绝对座位号
    public byte seatIndex; // 绝对座位号
    public String name;
    public int gamesPlayed;
    public int winCount;
    public int lossCount;
}
