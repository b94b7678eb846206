/*
 * Lobby list and dispatcher for lobby messages. It opens the GameSession and turns table-list
 * messages into list entries. On a join message it fills players in relative seat order and hands
 * a RoomInfo to a single GameCanvas reused across joins. Choosing a list entry sends a join
 * request, or reconnects when there is no session. table is the seated game's handler, and
 * GameSession routes to it the messages that receive does not take.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * 游戏大厅: 列出服务器上的游戏桌, 选择一桌入座(坐满时旁观).
 * 大厅消息: 257 桌列表, 258 入座, 259 已入座, 260 离开, 261 聊天; 1 心跳.
 */
public final class RoomClient extends List implements CommandListener {

    public GameSession connection; // 服务器连接
    public Packet joinPacket; // 入座消息
    public Player[] players = new Player[4]; // 按相对座位排列, 1 为本方
    public MessageHandler table; // 所在的游戏桌
    public String room; // 房间名
    public String server; // 服务器名
    public int tableIndex = -1; // 桌号
    public boolean ended;
    public boolean kicked;
    private GameMIDlet midlet;
    private GameCanvas canvas;
    private boolean chatOn = true; // 接收聊天消息
    private Command exitCommand = new Command("退出", Command.EXIT, 1);

    public RoomClient(GameMIDlet midlet) {
        super("游戏大厅", List.IMPLICIT);
        this.midlet = midlet;
        for (int i = 0; i < 4; i++) {
            players[i] = new Player();
        }
        addCommand(exitCommand);
        setCommandListener(this);
    }

    /**
     * 连接服务器; 失败时列表中只有一项"连接服务器".
     */
    public final void connect() {
        deleteAll();
        try {
            // The URL comes from the JAD properties Server-Host and Server-Port. On success the
            // session is also recorded on the midlet, so commandAction knows it is connected.
            connection = new GameSession(this, "socket://" + midlet.getAppProperty("Server-Host") + ":"
                + midlet.getAppProperty("Server-Port"));
            midlet.gameSession = connection;
        } catch (IOException e) {
            append("连接服务器", null);
        }
    }

    /**
     * 连接中断: 离开游戏桌, 提示后返回大厅.
     */
    public final void disconnected() {
        deleteAll();
        // The single entry means the next selection reconnects, since the closed session has
        // cleared midlet.gameSession.
        append("连接服务器", null);
        if (table != null) {
            table.showMessage(0, "与服务器的连接已中断。");
        } else {
            new DialogCanvas().showWithNext("提示", "与服务器的连接已中断。", this);
        }
    }

    /**
     * 处理大厅和聊天消息.
     *
     * @return false: 游戏桌消息
     */
    public final boolean receive(int type, Packet packet) {
        switch (type) {
            case 257:
                showTables(packet);
                return true;
            case 259:
                join(packet);
                return true;
            case 261:
                if (chatOn && table != null && canvas.chatScreen != null) {
                    // The sender name is a fixed 20-byte field at 8, and the text runs from 28 to
                    // its zero byte. The message is consumed even when it is not shown.
                    canvas.chatScreen.addMessage(packet.getString(8, 20), packet.getText(28));
                }
                return true;
        }
        return false;
    }

    /**
     * 桌列表: 8 桌数, 12 服务器名, 32 房间名, 52 起每桌人数和是否在游戏中.
     */
    private void showTables(Packet packet) {
        int count = packet.getInt(8);
        server = packet.getString(12, 20);
        room = packet.getString(32, 20);
        setTitle(room);
        // The list is rebuilt only when the table count changes; otherwise entries are updated in
        // place and the selection stays.
        if (size() != count) {
            deleteAll();
        }
        for (int i = 0; i < count; i++) {
            // Each table takes 8 bytes: player count, then a nonzero in-game flag. For example,
            // table index 2 reads offsets 68 and 72 and may show "第3桌  2人  游戏中".
            String text = "第" + (i + 1) + "桌  " + packet.getInt(52 + i * 8) + "人"
                + (packet.getInt(56 + i * 8) != 0 ? "  游戏中" : "");
            if (i < size()) {
                set(i, text, null);
            } else {
                append(text, null);
            }
        }
    }

    /**
     * 入座: 8 桌号, 12 本方(或旁观的)座位, 16 桌上人数, 20 参数, 然后是比分数据、游戏是否在进行和四个玩家.
     */
    private void join(Packet packet) {
        joinPacket = packet;
        tableIndex = packet.getInt(8);
        int seat = packet.getInt(12);
        RoomInfo info = new RoomInfo();
        info.playerCount = packet.getInt(16);
        // Skips two variable blocks, each led by its length. For example, 16 at offset 20 puts the
        // second length at 40, and 12 there puts the round number at 56 and the player records
        // from 60.
        int offset = 24 + packet.getInt(20);
        offset += 4 + packet.getInt(offset);
        info.roundNumber = packet.getInt(offset);
        for (int j = 0; j < 4; j++) {
            Player player = players[j];
            // Relative seat j maps to absolute seat (seat + 3 + j) % 4, so j = 1 is the own seat;
            // seat 2 gives 1, 2, 3, 0.
            player.seatNo = (short) ((seat + 3 + j) % 4);
            player.seatIndex = (byte) player.seatNo;
            // Records are 32 bytes per absolute seat: a 20-byte name, then games, wins and losses.
            int record = offset + 4 + player.seatNo * 32;
            player.name = packet.getString(record, 20);
            player.gamesPlayed = packet.getInt(record + 20);
            player.winCount = packet.getInt(record + 24);
            player.lossCount = packet.getInt(record + 28);
        }
        if (canvas == null) {
            canvas = new GameCanvas(midlet, this);
        }
        if (canvas.joinTable(info)) {
            midlet.display.setCurrent(canvas);
        } else {
            // A refused join sends a leave at once.
            closeGame();
        }
    }

    public final Player findPlayer(byte[] name) {
        // Compares the name up to its zero byte with the four seats; the result is null when none
        // matches.
        String text = ByteUtil.fromBytes(name, 0);
        for (int j = 0; j < 4; j++) {
            if (text.equals(players[j].name)) {
                return players[j];
            }
        }
        return null;
    }

    /**
     * 离开游戏桌.
     */
    public final void closeGame() {
        table = null;
        // Table state is cleared before the leave request goes out, so later table messages are no
        // longer routed to a table.
        tableIndex = -1;
        send(260, 0);
    }

    /**
     * 托管退出已被接受: 结束等待画面, 返回大厅.
     */
    public final void reset() {
        if (ByteUtil.waitScreen != null) {
            // 等待线程尚未开始时也只运行一次
            ByteUtil.waitScreen.countdown = 0;
            ByteUtil.waitScreen.hide();
        }
        // canvas only exists after a first join, so this must follow one.
        canvas.leaveTable(true);
    }

    public final void setChatOn(boolean on) {
        chatOn = on;
    }

    private void send(int type, int value) {
        // 12-byte message: body length 4, holding one int at offset 8.
        Packet packet = new Packet(12);
        packet.putInt(0, type);
        packet.putInt(4, 4);
        packet.putInt(8, value);
        connection.send(packet, -1);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            midlet.exit();
        } else if (midlet.gameSession == null) {
            connect();
        } else {
            // The selected list index is sent as the table number, 0 for the first entry.
            send(258, getSelectedIndex());
        }
    }
}
