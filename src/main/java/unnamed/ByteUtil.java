/*
 * Static helpers shared by the screens: image loading and slicing, drawing of the fixed 208-pixel
 * background and title bar, tones and vibration, the wait screen, and UTF-8 conversion of
 * zero-terminated text. The static fields are shared state. GameMIDlet.startApp must set midlet
 * before keyFeedback, showWaiting or anything else that reaches the display. waitScreen holds the
 * latest wait screen so RoomClient.reset can end it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * 公用工具: 图像、声音、按键、文本编码和等待画面.
 */
public final class ByteUtil {

    public static GameMIDlet midlet; // 应用程序
    public static Prefs settings = new Prefs(); // 游戏设置
    public static RoomClient roomClient; // 托管退出后返回的房间
    public static DialogCanvas waitScreen; // 等待画面

    /**
     * 手机按键码转为画面使用的键码(上-1 下-2 左-3 右-4 确认-5 左软键-6 右软键-7 数字键48-57).
     */
    public static final int mapKey(int keyCode) {
        return keyCode;
    }

    /**
     * 按键振动反馈.
     */
    public static final void keyFeedback(int strength) {
        // Vibration lasts 20 ms per strength step; for example, strength 5 gives 100 ms.
        midlet.display.vibrate(strength * 20);
    }

    /**
     * 播放提示音: 1 聊天, 4 出牌, 5 胜, 6 负, 7 警告. 只在开启声音提示时播放.
     *
     * @return 是否播放
     */
    public static final boolean playSound(int id) {
        if (!Prefs.soundTips) {
            return false;
        }
        int[] notes = {72, 72, 60, 60, 64, 76, 55, 84};
        try {
            // The tone is picked by id modulo the table size, so id 9 plays the same tone as id 1.
            // Ids 5 and 6 last 400 ms and the rest 150 ms, all at volume 60.
            Manager.playTone(notes[id % notes.length], id == 5 || id == 6 ? 400 : 150, 60);
        } catch (Exception e) {
            // A device that cannot play the tone reports false instead of failing.
            return false;
        }
        return true;
    }

    /**
     * 读取图像包: 图像数, 然后每个图像的字节数和PNG数据(大端序整数).
     */
    public static final Image[] loadImage(InputStream in) throws IOException {
        // Counts and lengths here are big-endian DataInputStream ints, unlike the little-endian
        // server messages read through Packet.
        DataInputStream data = new DataInputStream(in);
        Image[] images = new Image[data.readInt()];
        for (int i = 0; i < images.length; i++) {
            byte[] bytes = new byte[data.readInt()];
            data.readFully(bytes);
            images[i] = Image.createImage(bytes, 0, bytes.length);
        }
        data.close();
        return images;
    }

    /**
     * 把图像切成 cols 列 rows 行, 返回 [列][行].
     */
    public static final Image[][] splitGrid(Image img, int w, int h, int cols, int rows) {
        Image[][] cells = new Image[cols][rows];
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                // Cell [i][j] is cut from (i*w, j*h); for example, w=20 and h=30 put cell [1][2]
                // at (20, 60).
                cells[i][j] = Image.createImage(img, i * w, j * h, w, h, 0);
            }
        }
        return cells;
    }

    /**
     * 从第 y 像素行起切出一行 n 个图像.
     */
    public static final Image[] splitRow(Image img, int w, int h, int n, int y) {
        Image[] cells = new Image[n];
        for (int i = 0; i < n; i++) {
            cells[i] = Image.createImage(img, i * w, y, w, h, 0);
        }
        return cells;
    }

    /**
     * 把图像中 (srcX, srcY) 起 w x h 的区域画到 (x, y).
     */
    public static final void drawRegion(int x, int y, int w, int h, Image img, int srcX, int srcY, Graphics g, boolean topLeft) {
        if (img != null) {
            // A null image draws nothing.
            g.drawRegion(img, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static final void drawBackground(Graphics g) {
        g.setColor(0xF8F1DB);
        g.fillRect(0, 0, 208, 208);
    }

    public static final void drawTopBar(Graphics g, String title) {
        g.setColor(0x6699FF);
        g.fillRect(0, 0, 208, GameUtil.fontHeight + 5);
        g.setColor(0xFFFFFF);
        // 104 is half of the 208-pixel width, so the title is centred.
        g.drawString(title, 104, 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * 用户信息中的一个玩家; detail 时加上战绩.
     */
    public static final String formatPlayer(Player player, boolean detail) {
        // A missing player, or a seat whose player has no name, shows as the empty-seat text.
        if (player == null || player.name == null) {
            return "（空）";
        }
        String text = player.name;
        if (detail) {
            text += "\n局数：" + player.gamesPlayed + "  胜：" + player.winCount + "  负：" + player.lossCount;
        }
        return text;
    }

    /**
     * 显示等待画面, 约20秒无应答后显示超时提示.
     */
    public static final void showWaiting(String message) {
        // Each call makes a new wait screen and replaces the one that RoomClient.reset would end.
        waitScreen = new DialogCanvas();
        waitScreen.message = message;
        waitScreen.countdown = 160;
        midlet.display.setCurrent(waitScreen);
        waitScreen.startWaiting(100L, null);
    }

    public static final byte[] toBytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform encoding if UTF-8 is unavailable.
            return text.getBytes();
        }
    }

    /**
     * 从 offset 到第一个0字节的UTF-8文本.
     */
    public static final String fromBytes(byte[] bytes, int offset) {
        // Stops at the first zero byte or the array end. For example, five bytes with a zero at
        // index 3, read from offset 1, decode just the bytes at 1 and 2.
        int end = offset;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        try {
            return new String(bytes, offset, end - offset, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes, offset, end - offset);
        }
    }
}
