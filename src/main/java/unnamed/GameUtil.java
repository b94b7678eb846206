/*
 * Shared medium system font. fontHeight and lineHeight both start as its height and are public
 * statics that other screens read for layout.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * 画面公用的字体和设置.
 */
public final class GameUtil {

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public static int fontHeight = font.getHeight();

    public static int lineHeight = font.getHeight();

    /**
     * 设置画板为全屏.
     */
    public static final void setupCanvas(Canvas canvas, boolean fullScreen) {
        canvas.setFullScreenMode(fullScreen);
    }
}
