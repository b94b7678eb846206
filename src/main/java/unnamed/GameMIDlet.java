/*
 * Application lifecycle: on the first start it fills the ByteUtil statics, shows the room list and
 * connects. Later startApp calls after a pause do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * 应用程序入口: 显示游戏大厅并连接 JAD 中 Server-Host 和 Server-Port 指定的服务器.
 */
public final class GameMIDlet extends MIDlet {

    public Display display;
    public GameSession gameSession; // 当前连接, 未连接时为null
    private RoomClient client; // 游戏大厅

    protected final void startApp() {
        if (client != null) {
            return;
        }
        display = Display.getDisplay(this);
        // Set before the room client exists, since the connection's threads and the screens reach
        // the display through ByteUtil.midlet.
        ByteUtil.midlet = this;
        client = new RoomClient(this);
        ByteUtil.roomClient = client;
        display.setCurrent(client);
        client.connect();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        // gameSession is null when not connected; closing it also stops its timer.
        if (gameSession != null) {
            gameSession.setRunning(false);
        }
    }

    public final Displayable getMainScreen() {
        return client;
    }

    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
