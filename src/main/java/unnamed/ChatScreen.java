/*
 * Chat form with one 60-character input field. Sending packs the text into a type-261 message for
 * the server, and incoming messages are appended as items and signalled to the game canvas.
 * Leaving tells the canvas with event 2 before switching back to it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * 聊天室: 本桌的聊天消息和输入框. 发送的消息由服务器转给本桌所有人.
 */
public final class ChatScreen extends Form implements CommandListener {

    private GameCanvas canvas;
    private Display display;
    private RoomClient client;
    private TextField input = new TextField("消息", "", 60, TextField.ANY);
    private Command sendCommand = new Command("发送", Command.OK, 1);
    private Command backCommand = new Command("返回", Command.BACK, 2);

    public ChatScreen(GameCanvas canvas, Display display, RoomClient client) {
        super("聊天室");
        this.canvas = canvas;
        this.display = display;
        this.client = client;
        append(input);
        addCommand(sendCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * 进入(true)或退出(false)聊天室.
     */
    public final void setActive(boolean active) {
        if (active) {
            display.setCurrent(this);
        } else {
            canvas.onChatEvent(2);
            display.setCurrent(canvas);
        }
    }

    /**
     * 收到聊天消息. 聊天室未打开时游戏画面闪烁提示.
     */
    public final void addMessage(String name, String text) {
        append(new StringItem(name + "：", text));
        canvas.onChatEvent(1);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            setActive(false);
            return;
        }
        // Any command other than back sends.
        byte[] text = ByteUtil.toBytes(input.getString());
        if (text.length > 0) {
            // The extra byte beyond the text keeps a zero terminator at the end. The body length
            // of 1 plus the text bytes lets send(packet, -1) write the whole packet; for example,
            // 6 text bytes give body 7 and 15 bytes sent.
            Packet packet = new Packet(9 + text.length);
            packet.putInt(0, 261);
            packet.putInt(4, 1 + text.length);
            packet.putBytes(8, text, text.length);
            client.connection.send(packet, -1);
            // The field is cleared only after a non-empty send; empty input sends nothing and
            // keeps the field as it is.
            input.setString("");
        }
    }
}
