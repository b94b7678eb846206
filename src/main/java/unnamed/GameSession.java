/*
 * Owns one socket to the server and two background activities: a reader thread that frames
 * incoming messages and a 250 ms timer. Both hand their work to the display's event thread through
 * callSerially. Messages, ticks and the final disconnect notice are therefore handled there one at
 * a time, in order. Sending may happen from any thread; write is synchronized so packets do not
 * interleave.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * 与服务器的连接. 读线程把大厅和聊天消息交给 RoomClient, 其它消息交给所在的游戏桌;
 * 入座时每250毫秒调用游戏桌的 tick. 消息和定时都依次在界面的事件线程中处理.
 */
public final class GameSession implements Runnable {

    private RoomClient client;
    private StreamConnection socket;
    private DataInputStream in;
    private OutputStream out;
    private boolean running = true;
    private Timer timer = new Timer();

    public GameSession(final RoomClient client, String url) throws IOException {
        this.client = client;
        socket = (StreamConnection) Connector.open(url);
        in = socket.openDataInputStream();
        out = socket.openOutputStream();
        new Thread(this).start();
        timer.schedule(new TimerTask() {
            public void run() {
                serially(-1, null);
            }
        }, 250, 250);
    }

    public final void run() {
        try {
            while (running) {
                Packet header = new Packet(8);
                in.readFully(header.data);
                // Body length comes from the header's second int; for example, body length 12
                // gives a 20-byte packet with the header copied in front.
                Packet packet = new Packet(8 + header.getInt(4));
                System.arraycopy(header.data, 0, packet.data, 0, 8);
                in.readFully(packet.data, 8, packet.data.length - 8);
                serially(header.getInt(0), packet);
            }
        } catch (IOException e) {
        }
        // However the loop ends, the session is closed and a type-0 notice is queued, so the room
        // client learns of the disconnect on the event thread.
        setRunning(false);
        serially(0, null);
    }

    /**
     * 在事件线程中处理消息(type -1: 定时, 0: 连接已断开).
     */
    private void serially(final int type, final Packet packet) {
        ByteUtil.midlet.display.callSerially(new Runnable() {
            public void run() {
                // The table is read when the task runs, not when it was queued, so a message goes
                // to whatever table is current by then.
                MessageHandler table = client.table;
                if (type == 0) {
                    client.disconnected();
                } else if (type == -1) {
                    if (table != null) {
                        table.tick(System.currentTimeMillis());
                    }
                } else if (!client.receive(type, packet) && table != null) {
                    table.dispatch(type, packet);
                }
            }
        });
    }

    /**
     * false: 断开连接.
     */
    public final void setRunning(boolean running) {
        this.running = running;
        if (!running) {
            timer.cancel();
            // Clears the application's session only if it still points to this one, so a newer
            // connection is left alone.
            if (ByteUtil.midlet.gameSession == this) {
                ByteUtil.midlet.gameSession = null;
            }
            try {
                socket.close();
                in.close();
                out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * @param length 发送的字节数, 小于0时按消息头的长度
     */
    public final boolean send(Packet packet, int length) {
        // A negative length sends the header plus the body length it declares.
        return write(packet.data, 0, length < 0 ? 8 + packet.getInt(4) : length);
    }

    public final synchronized boolean write(byte[] data, int offset, int length) {
        try {
            out.write(data, offset, length);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public final boolean sendHeartbeat() {
        Packet packet = new Packet(8);
        // Heartbeat: type 1 with an empty body, 8 bytes in all.
        packet.putInt(0, 1);
        return send(packet, -1);
    }
}
