/*
 * Image button that draws one of four state images at the top-left corner of its bounds. setImages
 * supplies the images before painting; any missing state image falls back to normalImage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片按钮.
 */
public final class ActionButton extends Component {

    private Image normalImage; // 普通
    private Image focusImage; // 获得焦点
    private Image pressedImage; // 选中
    private Image disabledImage; // 不可用

    public ActionButton() {
    }

    public ActionButton(ActionInfo rect) {
        super(rect);
    }

    public final void setImages(Image normal, Image focus, Image pressed, Image disabled) {
        normalImage = normal;
        focusImage = focus;
        pressedImage = pressed;
        disabledImage = disabled;
    }

    /**
     * 可以按下.
     */
    public final void enableFocus() {
        focusable = true;
        repaint();
    }

    public final void refresh() {
        repaint();
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        Image image = normalImage;
        // Precedence: an inactive button shows the disabled image, else isFront shows the focus
        // image, else selected shows the pressed image, else the normal one. A null image for the
        // chosen state falls back to normalImage.
        if (!isActive()) {
            image = disabledImage;
        } else if (isFront()) {
            image = focusImage;
        } else if (selected) {
            image = pressedImage;
        }
        if (image == null) {
            image = normalImage;
        }
        g.drawImage(image, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
    }
}
