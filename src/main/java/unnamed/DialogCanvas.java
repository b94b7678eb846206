/*
 * Shows modal messages on a 208x208 screen: a text dialog with OK, yes/no or custom buttons, an
 * animated waiting bar, and a fixed two-button prompt that replaces the bar when its countdown
 * ends. A show method saves the current displayable, lays out and wraps the text, sets the mode
 * and listener, then makes this canvas current. paint picks one view by checking showing, then
 * buttonsReady, then active. Key events go to keyReleased, which drives the prompt itself or
 * passes keys to handleKey; handleKey pages the text and calls performAction, which answers the
 * ActionListener2 or switches displayables. The static text-area fields are shared by every
 * instance and are rewritten on each show.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * startWaiting hands this canvas and task id 0 to an AnimationThread, and handleTask case 0 holds
 * the waiting loop that advances the bar.
 */
public final class DialogCanvas extends Canvas implements TaskHandler {

    /**
     * True while the waiting bar is on screen. paint checks it first, and the handleTask loop
     * keeps running only while it stays true.
     */
    public boolean showing;
    /**
     * Font height in the 4-pixel units that drawButtonDialog works in, set to fontHeight / 4 + 1,
     * so a 16-pixel font gives 5.
     */
    private int lineHeight;
    /**
     * Character offsets where each wrapped line of the prompt starts. Slot 0 stays 0, and a 0 in
     * any later slot marks it as unused.
     */
    private int[] lineStarts;
    /**
     * Text drawn above the waiting bar. drawWaiting calls message.length(), so it must be non-null
     * whenever showing is true.
     */
    public String message;
    public static Image iconImage = null;
    /**
     * Sprite sheet for the prompt buttons. drawButtonDialog crops two 30x16 regions from it, at x
     * 0 for the left button and x 30 for the right.
     */
    public static Image buttonSprite = null;
    /**
     * Which prompt button is highlighted: true is the left one, which leaves to the main screen
     * when fired; false is the right one, which restarts the wait.
     */
    private boolean confirmSelected;
    /**
     * Pixel width above which computeLines wraps the prompt onto more lines.
     */
    private int contentWidth;
    /**
     * Padding on each side of the prompt in 4-pixel units, so 3 means 12 pixels.
     */
    private int filletHeight;
    /**
     * Shared flag that startWaiting clears after it sends task 999 to the handler it is given.
     */
    public static boolean waiting = false;
    private ActionListener2 listener;
    /**
     * Passed back unchanged as the second argument of every onDialogResult call, so the listener
     * can tell which dialog answered.
     */
    private int resultCode;
    /**
     * Displayable that was current when a show method ran. A confirm restores it when there is
     * neither a listener nor a next display.
     */
    private Displayable previousDisplay;
    /**
     * Set only by showWithNext and cleared by saveCurrent; a confirm goes to it ahead of any
     * listener.
     */
    private Displayable nextDisplay;
    /**
     * Frames left before the prompt appears. One frame takes about 125 ms, so 160 frames come to
     * roughly 20 seconds.
     */
    public int countdown;
    /**
     * True while the timeout prompt is shown. paint checks it second, and keyReleased routes fire
     * and left/right keys to the prompt only while it is set.
     */
    public boolean buttonsReady;
    /**
     * Holds the left x, left y, right x and right y of the prompt buttons as last drawn. Each
     * entry is -1 until the first draw.
     */
    private int[] buttonBounds;
    /**
     * X at which the leading bar segment restarts: (208 - 150) / 2 - 8 + 1 = 22, one segment to
     * the left of the bar's left edge at 29.
     */
    private int scrollStart;
    /**
     * X of the leading bar segment. 0 means the animation has not started yet.
     */
    public int scrollX;
    private int barWidth;
    private int dotWidth;
    private int dotHeight;
    /**
     * Captions for mode 0. With optionIndex 2 it holds two captions joined by '_'; otherwise the
     * whole text labels the single button.
     */
    private StringBuffer buttonLabels;
    /**
     * For mode 0: 0 shows only the left button (code 30), 1 only the right (31), and any other
     * value shows both.
     */
    private int optionIndex;
    private String title;
    private String[] lines;
    /**
     * Button layout: 0 is custom buttons, 1 is yes/no, 2 is a single confirm and 3 is an exit
     * button. drawButtons and handleKey both branch on it.
     */
    private int mode;
    /**
     * Pixel height of all wrapped lines. The up and down keys page the text only when this exceeds
     * textAreaHeight.
     */
    private int textHeight;
    /**
     * Y of the first text line. It starts at textY and moves by textAreaHeight per page, so on
     * page p it is textY - p * textAreaHeight.
     */
    private int scrollOffset;
    private int selectedAction;
    /**
     * Height of the title strip: one font line plus 5 pixels. bottomMargin reserves the same
     * height for the button row.
     */
    public static final int topMargin = GameUtil.fontHeight + 5;
    public static final int bottomMargin = GameUtil.fontHeight + 5;
    /**
     * These text-area values are static, so every instance shares them. setFullScreen overwrites
     * them on each show, and the initializers hold only until the first show.
     */
    private static int textX = 9;
    private static int textY = 4 + topMargin;
    private static int textWidth = 185;
    private static int textAreaHeight = 200 - topMargin - bottomMargin;
    private int pageCount;
    private int pageIndex;
    private static int scrollbarWidth = 9;
    /**
     * Each public show method sets this to true. When it is false, drawing and layout use the
     * centred panel described by the panel* fields instead.
     */
    private boolean fullScreen;
    private static int panelX = 20;
    private static int panelY = 20;
    /**
     * Panel width is 208 - 40 = 168, which leaves a 20-pixel margin on each side.
     */
    private static int panelWidth = 208 - panelX * 2;
    private static int panelHeight = 138;
    /**
     * Scrollbar x is 208 - 9 - 2 = 197, so the bar sits 2 pixels in from the right edge.
     */
    private static int scrollbarX = 208 - scrollbarWidth - 2;
    /**
     * Set by saveCurrent. paint draws the text dialog only while it is true.
     */
    private boolean active;
    /**
     * Action codes shared by performAction, drawButton and the listener. The exit button (3) and
     * the custom left and right buttons (30, 31) are used as literals.
     */
    public static int ACTION_YES = 0;
    public static int ACTION_NO = 1;
    public static int ACTION_CONFIRM = 2;

    /**
     * Starts in mode 2 with a single confirm selected, and inactive, so paint draws nothing until
     * a show method or startWaiting runs.
     */
    public DialogCanvas() {
        showing = false;
        lineHeight = 0;
        lineStarts = null;
        message = null;
        contentWidth = 136;
        filletHeight = 3;
        listener = null;
        previousDisplay = null;
        nextDisplay = null;
        buttonBounds = new int[] { -1, -1, -1, -1 };
        buttonLabels = null;
        mode = 2;
        textHeight = 0;
        scrollOffset = DialogCanvas.textY;
        selectedAction = DialogCanvas.ACTION_CONFIRM;
        pageCount = 0;
        pageIndex = 0;
        fullScreen = true;
        active = false;
        GameUtil.setupCanvas(this, true);
        // lineStarts was set to null just above, so this block always runs here: it allocates four
        // break slots and derives lineHeight.
        if (lineStarts == null) {
            lineStarts = new int[4];
            lineHeight = GameUtil.fontHeight / 4 + 1;
        }
        initLayout();
        // active is reset after setup, so no dialog is drawn until saveCurrent sets it again.
        active = false;
    }

    /**
     * Fixes the bar at 150 pixels wide with 8x12 segments and works out scrollStart from those
     * sizes.
     */
    private final void initLayout() {
        try {
            barWidth = 150;
            dotWidth = 8;
            dotHeight = 12;
            scrollStart = (208 - barWidth) / 2 - dotWidth + 1;
        } catch (Exception ex) {
        }
    }

    /**
     * Paints a black screen with the message centred above a framed bar, inside which three
     * segments trail leftward from scrollX.
     */
    private final void drawWaiting(final Graphics graphics) {
        if (showing) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
            if (message.length() > 0) {
                graphics.setColor(16777215);
                // A message at least as wide as the screen is cut at half its character count.
                // Both halves are placed as if each were half the full width, so a 240-pixel
                // message starts at x (208 - 120) / 2 = 44.
                if (GameUtil.font.stringWidth(message) >= 208) {
                    final int n = message.length() / 2;
                    // The bar top is (208 - 12 - 10) / 2 = 93. The first half goes 6 pixels plus
                    // two font lines above it, and the second half 4 pixels plus one line above
                    // it.
                    graphics.drawString(message.substring(0, n), (208 - GameUtil.font.stringWidth(message) / 2) / 2, (208 - dotHeight - 10) / 2 - 6 - 2 * GameUtil.fontHeight, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(message.substring(n), (208 - GameUtil.font.stringWidth(message) / 2) / 2, (208 - dotHeight - 10) / 2 - 4 - GameUtil.fontHeight, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawString(message, (208 - GameUtil.font.stringWidth(message)) / 2, (208 - dotHeight - 10) / 2 - 4 - GameUtil.fontHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (showing) {
                graphics.setColor(12435133);
                // Two outlines, the outer one a pixel larger on each side, give the bar a 2-pixel
                // rim.
                graphics.drawRoundRect((208 - barWidth) / 2, (208 - dotHeight - 10) / 2, barWidth, dotHeight + 3, 6, 6);
                graphics.drawRoundRect((208 - barWidth) / 2 - 1, (208 - dotHeight - 10) / 2 - 1, barWidth + 2, dotHeight + 5, 6, 6);
                // Clips to the inside of the bar, so segments entering from the left or leaving on
                // the right are cut at the rim.
                graphics.setClip((208 - barWidth) / 2 + 2, (208 - dotHeight - 10) / 2 - 1, barWidth - 2, dotHeight + 4);
                // Three segments spaced dotWidth + 1 = 9 pixels apart, each one further left of
                // scrollX.
                for (int i = 0; i < 3; ++i) {
                    graphics.setColor(2702550);
                    graphics.fillRoundRect(scrollX - i * (dotWidth + 1), (208 - dotHeight - 10) / 2 + 1, dotWidth, dotHeight + 2, 3, 3);
                    graphics.setColor(5930495);
                    // Stripe offsets are chosen for dotHeight 8, 12 or larger. With 12, two
                    // 2-pixel stripes sit at +2 and +8 and a 4-pixel band sits at +4.
                    graphics.fillRect(scrollX - i * (dotWidth + 1), (208 - dotHeight - 10) / 2 + 1 + ((dotHeight == 8) ? 1 : ((dotHeight == 12) ? 2 : 3)), dotWidth, (dotHeight < 18) ? 2 : 4);
                    graphics.fillRect(scrollX - i * (dotWidth + 1), (208 - dotHeight - 10) / 2 + 1 + ((dotHeight == 8) ? 5 : ((dotHeight == 12) ? 8 : 13)), dotWidth, (dotHeight < 18) ? 2 : 4);
                    graphics.setColor(9217791);
                    graphics.fillRect(scrollX - i * (dotWidth + 1), (208 - dotHeight - 10) / 2 + 1 + ((dotHeight == 8) ? 3 : ((dotHeight == 12) ? 4 : 7)), dotWidth, (dotHeight == 8) ? 2 : ((dotHeight == 12) ? 4 : 6));
                }
                // Restores the full-screen clip so later drawing is not limited to the bar.
                graphics.setClip(0, 0, 208, 208);
            }
        }
    }

    /**
     * The waiting view wins over the prompt, and the prompt wins over the dialog. The scrollbar is
     * added only when the text spans more than one page.
     */
    @Override
    public final void paint(final Graphics graphics) {
        if (showing) {
            this.drawWaiting(graphics);
            return;
        }
        if (this.buttonsReady) {
            this.drawButtonDialog(graphics);
            return;
        }
        if (this.active) {
            this.drawDialog(graphics);
            this.drawButtons(graphics);
            this.drawText(graphics);
            if (this.pageCount > 1) {
                this.drawScrollbar(graphics);
            }
        }
    }

    /**
     * Draws a white track with a thumb of height textAreaHeight / pageCount at pageIndex. With a
     * 160-pixel area and 3 pages, the thumb is 53 pixels tall and sits at textY + 53 on page 1. It
     * then draws a 9x9 arrow box at each end on top of the track.
     */
    private final void drawScrollbar(final Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(DialogCanvas.scrollbarX, DialogCanvas.textY, DialogCanvas.scrollbarWidth, DialogCanvas.textAreaHeight);
        graphics.setColor(212, 208, 200);
        graphics.fillRect(DialogCanvas.scrollbarX, DialogCanvas.textY + this.pageIndex * DialogCanvas.textAreaHeight / this.pageCount, DialogCanvas.scrollbarWidth, DialogCanvas.textAreaHeight / this.pageCount);
        graphics.fillRect(DialogCanvas.scrollbarX, DialogCanvas.textY, DialogCanvas.scrollbarWidth, DialogCanvas.scrollbarWidth);
        graphics.setColor(0, 0, 0);
        graphics.fillTriangle(DialogCanvas.scrollbarX, DialogCanvas.textY + DialogCanvas.scrollbarWidth * 3 / 4, DialogCanvas.scrollbarX + DialogCanvas.scrollbarWidth / 2, DialogCanvas.textY + DialogCanvas.scrollbarWidth / 4, DialogCanvas.scrollbarX + DialogCanvas.scrollbarWidth, DialogCanvas.textY + DialogCanvas.scrollbarWidth * 3 / 4);
        graphics.setColor(212, 208, 200);
        graphics.fillRect(DialogCanvas.scrollbarX, DialogCanvas.textY + DialogCanvas.textAreaHeight - DialogCanvas.scrollbarWidth, DialogCanvas.scrollbarWidth, DialogCanvas.scrollbarWidth);
        graphics.setColor(0, 0, 0);
        graphics.fillTriangle(DialogCanvas.scrollbarX, DialogCanvas.textY + DialogCanvas.textAreaHeight - DialogCanvas.scrollbarWidth * 3 / 4, DialogCanvas.scrollbarX + DialogCanvas.scrollbarWidth / 2, DialogCanvas.textY + DialogCanvas.textAreaHeight - DialogCanvas.scrollbarWidth / 4, DialogCanvas.scrollbarX + DialogCanvas.scrollbarWidth, DialogCanvas.textY + DialogCanvas.textAreaHeight - DialogCanvas.scrollbarWidth * 3 / 4);
    }

    /**
     * When the shared waiting flag is set and a handler is given, it clears the flag and sends
     * that handler task 999 once before starting the animation thread with task 0. The first
     * argument is not read.
     */
    public final void startWaiting(final long n, final TaskHandler handler) {
        if (DialogCanvas.waiting && handler != null) {
            DialogCanvas.waiting = false;
            handler.handleTask(999, null);
        }
        new AnimationThread(this, 0, null).start();
    }

    @Override
    public final void keyReleased(final int n) {
        // Fire, as key code -5 or 5, always returns here. On the prompt, the left button stops any
        // game session and shows the main screen; the right one restarts the wait.
        if (n == -5 || n == KEY_NUM5) {
            if (this.buttonsReady) {
                this.buttonsReady = false;
                if (this.confirmSelected) {
                    this.showing = false;
                    this.dismissAlert();
                    ByteUtil.midlet.display.setCurrent(ByteUtil.midlet.getMainScreen());
                }
                else {
                    // Repaints at once so the waiting view appears before the new thread starts,
                    // with a fresh 160-frame countdown.
                    this.countdown = 160;
                    this.showing = true;
                    this.repaint();
                    this.serviceRepaints();
                    this.startWaiting(100L, null);
                }
            }
            return;
        }
        // Left and right only switch the highlighted prompt button, and only while the prompt is
        // shown.
        if ((n == Component.KEY_RIGHT || n == Component.KEY_LEFT) && this.buttonsReady) {
            this.confirmSelected = !this.confirmSelected;
            this.repaint();
            this.serviceRepaints();
            return;
        }
        // All other keys reach the dialog only when neither the waiting view nor the prompt is up,
        // after key feedback 1 has been given.
        if (!this.showing && !this.buttonsReady) {
            ByteUtil.keyFeedback(1);
            this.handleKey(n);
        }
    }

    /**
     * Stops the running game session if there is one.
     */
    private final void dismissAlert() {
        if (ByteUtil.midlet.gameSession != null) {
            ByteUtil.midlet.gameSession.setRunning(false);
        }
    }

    /**
     * saveCurrent must run before setCurrent(this), or previousDisplay would record this canvas.
     * setFullScreen must run before wrapMessage, because wrapping reads the textWidth and
     * textAreaHeight it rewrites.
     */
    public final void showMessage(final String title, final String s) {
        this.saveCurrent();
        this.setFullScreen(true);
        this.title = title;
        this.wrapMessage(s);
        this.mode = 2;
        this.selectedAction = DialogCanvas.ACTION_CONFIRM;
        this.listener = null;
        ByteUtil.midlet.display.setCurrent(this);
    }

    /**
     * Trims only the body text, which therefore must be non-null.
     */
    public final void showTrimmed(final String s, final String s2) {
        this.setFullScreen(true);
        this.presentOk(s, s2.trim());
    }

    /**
     * Does not call setFullScreen itself, so each caller does that first to fix the layout before
     * wrapping.
     */
    private final void presentOk(final String title, final String s) {
        this.saveCurrent();
        this.title = title;
        this.wrapMessage(s);
        this.mode = 2;
        this.selectedAction = DialogCanvas.ACTION_CONFIRM;
        this.listener = null;
        ByteUtil.midlet.display.setCurrent(this);
    }

    /**
     * nextDisplay is assigned after showMessage because saveCurrent, called inside it, clears it.
     */
    public final void showWithNext(final String s, final String s2, final Displayable nextDisplay) {
        this.showMessage(s, s2);
        this.nextDisplay = nextDisplay;
    }

    /**
     * The listener is stored after presentOk, which resets it to null.
     */
    public final void showWithListener(final String s, final String s2, final ActionListener2 actionListener2, final int resultCode) {
        this.setFullScreen(true);
        this.presentOk(s, s2);
        this.listener = actionListener2;
        this.resultCode = resultCode;
    }

    /**
     * Mode 1 maps key -6 to ACTION_YES and key -7 to ACTION_NO, and both go straight to the
     * listener, so it must be non-null.
     */
    public final void showYesNo(final String title, final String s, final ActionListener2 actionListener2, final int resultCode) {
        this.saveCurrent();
        this.setFullScreen(true);
        this.title = title;
        this.wrapMessage(s);
        this.mode = 1;
        this.selectedAction = DialogCanvas.ACTION_YES;
        this.listener = actionListener2;
        this.resultCode = resultCode;
        ByteUtil.midlet.display.setCurrent(this);
    }

    /**
     * Reuses one StringBuffer, emptying it before the new captions go in. selectedAction starts at
     * the left custom code 30.
     */
    public final void showCustomButtons(final String title, final String s, final ActionListener2 actionListener2, final int resultCode, final String s2, final int optionIndex) {
        this.saveCurrent();
        this.setFullScreen(true);
        this.title = title;
        this.wrapMessage(s);
        if (this.buttonLabels == null) {
            this.buttonLabels = new StringBuffer();
        }
        else if (this.buttonLabels.length() > 0) {
            this.buttonLabels.delete(0, this.buttonLabels.length());
        }
        this.buttonLabels.append(s2);
        this.mode = 0;
        this.selectedAction = 30;
        this.listener = actionListener2;
        this.resultCode = resultCode;
        this.optionIndex = optionIndex;
        ByteUtil.midlet.display.setCurrent(this);
    }

    /**
     * Also marks the dialog active, which is what lets paint draw it.
     */
    private final void saveCurrent() {
        this.previousDisplay = ByteUtil.midlet.display.getCurrent();
        this.nextDisplay = null;
        this.active = true;
    }

    /**
     * Sizes are worked out in 4-pixel units. For a prompt 100 pixels wide and lineHeight 5, the
     * box is (25 + 6) * 4 = 124 by (5 + 9) * 4 = 56 pixels, centred at (42, 76).
     */
    private final void drawButtonDialog(final Graphics graphics) {
        if ("连接超时。是否需要退出重连？".length() < 1) {
            return;
        }
        final int[] array = { 0, 0 };
        this.computeLines(GameUtil.font.stringWidth("连接超时。是否需要退出重连？"), array);
        final int n = (208 - (array[0] + this.filletHeight * 2) * 4) / 2;
        final int n2 = (208 - (array[1] + 4 + 5) * 4) / 2;
        graphics.setColor(13421772);
        graphics.fillRect(n, n2, (array[0] + this.filletHeight * 2) * 4, (array[1] + 4 + 5) * 4);
        graphics.setColor(14616614);
        // A height different from lineHeight means computeLines added lines, so each slice between
        // consecutive break offsets is drawn, 8 pixels below the top and 12 pixels in.
        if (this.lineHeight != array[1]) {
            for (int i = 1; i < this.lineStarts.length; ++i) {
                if (this.lineStarts[i] != 0) {
                    graphics.drawString("连接超时。是否需要退出重连？".substring(this.lineStarts[i - 1], this.lineStarts[i]), n + this.filletHeight * 4, n2 + 8 + (i - 1) * this.lineHeight * 4, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        else {
            graphics.drawString("连接超时。是否需要退出重连？", n + this.filletHeight * 4, n2 + 8, Graphics.TOP | Graphics.LEFT);
        }
        // Both buttons sit in one row below the text. The right button ends at the inner right
        // inset; in the example above it starts at 42 + 28 * 4 - 30 = 124.
        ByteUtil.drawRegion(n + this.filletHeight * 4, n2 + (array[1] + 4) * 4, 30, 16, DialogCanvas.buttonSprite, 0, 0, graphics, true);
        this.buttonBounds[0] = n + this.filletHeight * 4;
        this.buttonBounds[1] = n2 + (array[1] + 4) * 4;
        ByteUtil.drawRegion(n + (array[0] + this.filletHeight) * 4 - 30, n2 + (array[1] + 4) * 4, 30, 16, DialogCanvas.buttonSprite, 30, 0, graphics, true);
        this.buttonBounds[2] = n + (array[0] + this.filletHeight) * 4 - 30;
        this.buttonBounds[3] = n2 + (array[1] + 4) * 4;
        graphics.setColor(16645449);
        // A double frame in one colour marks the selected button, the left one when
        // confirmSelected is true.
        if (this.confirmSelected) {
            graphics.drawRect(n + this.filletHeight * 4 - 1, n2 + (array[1] + 4) * 4 - 1, 32, 18);
            graphics.drawRect(n + this.filletHeight * 4, n2 + (array[1] + 4) * 4, 30, 16);
        }
        else {
            graphics.drawRect(n + (array[0] + this.filletHeight) * 4 - 30 - 1, n2 + (array[1] + 4) * 4 - 1, 32, 18);
            graphics.drawRect(n + (array[0] + this.filletHeight) * 4 - 30, n2 + (array[1] + 4) * 4, 30, 16);
        }
    }

    // Measures the timeout message in 4-pixel units and records where its lines break.
    private final void computeLines(final int width, final int[] array) {
        // When the prompt is too wide, the box takes the full contentWidth / 4 units. Characters
        // are summed one at a time, and each time the run reaches contentWidth a line is added and
        // j is stored in the first free slot after 0.
        if (width > this.contentWidth) {
            for (int i = 0; i < this.lineStarts.length; ++i) {
                this.lineStarts[i] = 0;
            }
            array[0] = this.contentWidth / 4;
            array[1] = this.lineHeight;
            int width2 = 0;
            for (int j = 0; j < "连接超时。是否需要退出重连？".length(); ++j) {
                width2 += GameUtil.font.stringWidth("连接超时。是否需要退出重连？".substring(j, j + 1));
                if (width2 >= this.contentWidth) {
                    array[1] += this.lineHeight;
                    for (int k = 1; k < 20; ++k) {
                        if (this.lineStarts[k] == 0) {
                            this.lineStarts[k] = j;
                            break;
                        }
                    }
                    width2 = 0;
                }
            }
            // Closes the last slice with the string length, so drawing runs to the end of the
            // prompt.
            for (int l = 1; l < 20; ++l) {
                if (this.lineStarts[l] == 0) {
                    this.lineStarts[l] = "连接超时。是否需要退出重连？".length();
                    break;
                }
            }
        }
        else {
            // A prompt that fits is rounded up to whole 4-pixel units, so 101 pixels becomes 26.
            int n5 = width / 4;
            if (width % 4 != 0) {
                ++n5;
            }
            array[0] = n5;
            array[1] = this.lineHeight;
        }
    }

    @Override
    public final void pointerPressed(final int n, final int n2) {
    }

    @Override
    public final void pointerReleased(final int n, final int n2) {
    }

    /**
     * Wraps every line to textWidth rounded down to a multiple of fontHeight. pageCount is the
     * ceiling of lines per page, so with 10 lines per page, 23 lines give 3 pages.
     */
    private final void wrapMessage(final String s) {
        final int n = DialogCanvas.textWidth / GameUtil.fontHeight * GameUtil.fontHeight;
        this.lines = wrapText(s, GameUtil.font, n, n);
        this.textHeight = this.lines.length * GameUtil.fontHeight;
        if (this.lines.length % (DialogCanvas.textAreaHeight / GameUtil.font.getHeight()) == 0) {
            this.pageCount = this.lines.length / (DialogCanvas.textAreaHeight / GameUtil.font.getHeight());
        }
        else {
            this.pageCount = this.lines.length / (DialogCanvas.textAreaHeight / GameUtil.font.getHeight()) + 1;
        }
    }

    /**
     * Other codes are ignored. The dialog stays active after any action; only the displayable
     * switch, or the listener, changes what is shown.
     */
    public final void performAction(final int n) {
        if (n == DialogCanvas.ACTION_YES) {
            this.listener.onDialogResult(DialogCanvas.ACTION_YES, this.resultCode);
        }
        else if (n == DialogCanvas.ACTION_NO) {
            this.listener.onDialogResult(DialogCanvas.ACTION_NO, this.resultCode);
        }
        else if (n == DialogCanvas.ACTION_CONFIRM) {
            // A next display takes priority over a listener. With neither, confirm just returns to
            // the screen the dialog covered.
            if (this.listener == null && this.nextDisplay == null) {
                ByteUtil.midlet.display.setCurrent(this.previousDisplay);
            }
            else if (this.nextDisplay != null) {
                ByteUtil.midlet.display.setCurrent(this.nextDisplay);
            }
            else {
                this.listener.onDialogResult(DialogCanvas.ACTION_CONFIRM, this.resultCode);
            }
        }
        else if (n == 3) {
            ByteUtil.midlet.exit();
        }
        else if (n == 30) {
            this.listener.onDialogResult(30, this.resultCode);
        }
        else if (n == 31) {
            this.listener.onDialogResult(31, this.resultCode);
        }
    }

    /**
     * Outlines the dialog area with a rounded frame and writes the title 5 pixels below its top.
     */
    private final void drawTitleBox(final int x, final int y, final int n, final int n2, final int n3, String s, final Graphics graphics) {
        // A null title falls back to the default caption. The title is centred on the box with
        // TOP|HCENTER.
        if (s == null) {
            s = "提示";
        }
        graphics.setColor(7169368);
        graphics.drawRoundRect(x, y, n, n2, 10, 10);
        graphics.setColor(7940097);
        graphics.drawString(s, x + n / 2, y + 5, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Every button is 59 pixels wide and one font line plus 2 pixels tall. In full screen, left
     * buttons sit at x 2 and the others at x 147, which ends at 206.
     */
    private final void drawButton(final Graphics graphics, final int optionIndex) {
        final int n5 = GameUtil.fontHeight + 2;
        int x;
        int y;
        if (this.fullScreen) {
            x = 147;
            y = 208 - DialogCanvas.bottomMargin + 2;
        }
        else {
            // The panel layout centres a single button at 20 + (168 - 59) / 2 = 74 and puts the
            // right button at 127.
            x = DialogCanvas.panelX + (DialogCanvas.panelWidth - 59) / 2;
            y = DialogCanvas.panelY + DialogCanvas.panelHeight - DialogCanvas.bottomMargin + 12;
        }
        String s = "";
        if (optionIndex == DialogCanvas.ACTION_YES) {
            x = (this.fullScreen ? 2 : (DialogCanvas.panelX + 2));
            s = "是";
        }
        else if (optionIndex == DialogCanvas.ACTION_NO) {
            x = (this.fullScreen ? 147 : (DialogCanvas.panelX + DialogCanvas.panelWidth - 59 - 2));
            s = "否";
        }
        else if (optionIndex == DialogCanvas.ACTION_CONFIRM) {
            s = "确定";
        }
        else if (optionIndex == 3) {
            s = "退出";
        }
        else if (optionIndex == 30) {
            x = (this.fullScreen ? 2 : (DialogCanvas.panelX + 2));
            // optionIndex 0 or 1 uses the whole text as the caption. With 2, the left caption is
            // the part before the first '_' and the right is the rest.
            if (this.optionIndex < 2) {
                s = this.buttonLabels.toString();
            }
            else if (this.optionIndex == 2) {
                // With optionIndex 2 the text must contain '_', because indexOf gives -1 and
                // substring(0, -1) throws.
                s = this.buttonLabels.toString().substring(0, this.buttonLabels.toString().indexOf("_"));
            }
        }
        else if (optionIndex == 31) {
            x = (this.fullScreen ? 147 : (DialogCanvas.panelX + DialogCanvas.panelWidth - 59 - 2));
            if (this.optionIndex < 2) {
                s = this.buttonLabels.toString();
            }
            else if (this.optionIndex == 2) {
                s = this.buttonLabels.toString().substring(this.buttonLabels.toString().indexOf("_") + 1);
            }
        }
        // Fills the whole button grey, then refills only the top half in white, giving a two-tone
        // face before the outline is drawn.
        graphics.setColor(15987699);
        graphics.fillRoundRect(x, y, 59, n5, 8, 8);
        graphics.setClip(x, y, 59, n5 >> 1);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x, y, 59, n5, 8, 8);
        graphics.setClip(x, y, 208, 208);
        graphics.setColor(12895428);
        graphics.drawRoundRect(x, y, 59, n5, 8, 8);
        graphics.setColor(0);
        // The clip goes back to the whole screen before the caption, which is centred on x + 29
        // with TOP|HCENTER.
        graphics.setClip(0, 0, 208, 208);
        graphics.drawString(s, x + 29, y + (n5 - GameUtil.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Paging works only when the text is taller than the area. At the first or last page the
     * method returns early, skipping the repaint.
     */
    private final void handleKey(final int n) {
        if (this.textHeight > DialogCanvas.textAreaHeight) {
            if (Component.KEY_UP == n) {
                if (this.pageIndex == 0) {
                    return;
                }
                this.scrollOffset += DialogCanvas.textAreaHeight;
                --this.pageIndex;
            }
            if (Component.KEY_DOWN == n) {
                if (this.pageIndex == this.pageCount - 1) {
                    return;
                }
                this.scrollOffset -= DialogCanvas.textAreaHeight;
                ++this.pageIndex;
            }
        }
        // Key -6 answers with the left action in modes 1 and 0. Key -7 answers with the right
        // action, or with confirm in a full-screen mode 2.
        if (-6 == n) {
            if (this.mode == 1) {
                this.selectedAction = DialogCanvas.ACTION_YES;
                this.performAction(this.selectedAction);
            }
            else if (this.mode == 0) {
                this.selectedAction = 30;
                this.performAction(this.selectedAction);
            }
        }
        else if (-7 == n) {
            if (this.mode == 1) {
                this.selectedAction = DialogCanvas.ACTION_NO;
                this.performAction(this.selectedAction);
            }
            else if (this.mode == 2 && this.fullScreen) {
                this.selectedAction = DialogCanvas.ACTION_CONFIRM;
                this.performAction(this.selectedAction);
            }
            else if (this.mode == 0) {
                this.selectedAction = 31;
                this.performAction(this.selectedAction);
            }
        }
        else if (-5 == n) {
            if (this.mode == 2 && !this.fullScreen) {
                this.selectedAction = DialogCanvas.ACTION_CONFIRM;
                this.performAction(this.selectedAction);
            }
            else if (this.mode == 3) {
                this.selectedAction = 3;
                this.performAction(this.selectedAction);
            }
        }
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Fills a background 20 pixels taller than the area, then lays 19x19 cells at a 21-pixel
     * pitch, alternating outline and filled, capped at 20x20 cells. Each row ends once the next
     * cell would start past the right edge.
     */
    public final void drawCheckerboard(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.setColor(248, 248, 211);
        graphics.fillRect(n, n2, n3, n4 + 20);
        graphics.setColor(199, 233, 206);
        int n5 = n2;
        int n6 = 0;
        for (int i = 0; i < 20; ++i) {
            if (n5 > n2 + n4) {
                break;
            }
            int n7 = n;
            boolean b2 = i % 2 == 0;
            for (int j = 0; j < 20; ++j) {
                if (n7 > n + n3) {
                    break;
                }
                if (b2) {
                    graphics.drawRect(n7, n5, 19, 19);
                    n7 += 21;
                    if (n7 > n + n3) {
                        break;
                    }
                    b2 = false;
                }
                else {
                    graphics.fillRect(n7, n5, 19, 19);
                    n7 += 21;
                    b2 = true;
                }
            }
            n5 += 21;
        }
    }

    /**
     * Full screen draws the shared background and top bar, then frames the whole screen; otherwise
     * it draws the checkerboard panel and frames that.
     */
    private final void drawDialog(final Graphics graphics) {
        graphics.setFont(GameUtil.font);
        if (this.fullScreen) {
            ByteUtil.drawBackground(graphics);
            ByteUtil.drawTopBar(graphics, "");
            this.drawTitleBox(0, 0, 208, 208, 4, this.title, graphics);
        }
        else {
            this.drawCheckerboard(graphics, DialogCanvas.panelX, DialogCanvas.panelY, DialogCanvas.panelWidth, DialogCanvas.panelHeight);
            this.drawTitleBox(DialogCanvas.panelX, DialogCanvas.panelY, DialogCanvas.panelWidth, DialogCanvas.panelHeight, 4, this.title, graphics);
        }
    }

    /**
     * In mode 0, optionIndex 0 shows only the left custom button and 1 only the right; any other
     * value shows both.
     */
    private final void drawButtons(final Graphics graphics) {
        if (this.mode == 2) {
            this.drawButton(graphics, DialogCanvas.ACTION_CONFIRM);
        }
        else if (this.mode == 1) {
            this.drawButton(graphics, DialogCanvas.ACTION_YES);
            this.drawButton(graphics, DialogCanvas.ACTION_NO);
        }
        else if (this.mode == 3) {
            this.drawButton(graphics, 3);
        }
        else if (this.mode == 0) {
            switch (this.optionIndex) {
                case 0: {
                    this.drawButton(graphics, 30);
                    break;
                }
                case 1: {
                    this.drawButton(graphics, 31);
                    break;
                }
                default: {
                    this.drawButton(graphics, 30);
                    this.drawButton(graphics, 31);
                    break;
                }
            }
        }
    }

    /**
     * Draws every line from scrollOffset and lets the clip hide the rows that are off the page, so
     * paging only moves the offset. The clip is 20 pixels wider than textWidth.
     */
    private final void drawText(final Graphics graphics) {
        int n = DialogCanvas.textX;
        int scrollOffset = this.scrollOffset;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(DialogCanvas.textX, DialogCanvas.textY, DialogCanvas.textWidth + 20, DialogCanvas.textAreaHeight);
        if (this.lines == null) {
            return;
        }
        for (int i = 0; i < this.lines.length; ++i) {
            graphics.drawString(this.lines[i], n, scrollOffset, Graphics.TOP | Graphics.LEFT);
            scrollOffset += GameUtil.fontHeight;
        }
        // Restores the caller's clip so the scrollbar, drawn next, is not limited to the text
        // area.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private final void setFullScreen(final boolean fullScreen) {
        // The assignment stores the flag and picks the branch at once.
        if ((this.fullScreen = fullScreen)) {
            DialogCanvas.textX = 9;
            DialogCanvas.textY = 4 + DialogCanvas.topMargin;
            // With a 16-pixel font, 208 - 9 - 9 - 2 = 188 rounds down to 176 plus 3, giving 179.
            // The text then ends at 188, 9 pixels from the scrollbar at 197, so no further cut is
            // made.
            DialogCanvas.textWidth = 208 - DialogCanvas.textX - DialogCanvas.scrollbarWidth - 2;
            DialogCanvas.textWidth = DialogCanvas.textWidth / GameUtil.fontHeight * GameUtil.fontHeight + 3;
            if (Math.abs(DialogCanvas.textX + DialogCanvas.textWidth - DialogCanvas.scrollbarX) < 4) {
                DialogCanvas.textWidth = (DialogCanvas.textWidth / GameUtil.fontHeight - 1) * GameUtil.fontHeight + 3;
            }
            // The area is trimmed to whole lines: with topMargin 21, 208 - 42 = 166 becomes 160,
            // which is 10 lines.
            DialogCanvas.textAreaHeight = 208 - DialogCanvas.topMargin - DialogCanvas.bottomMargin;
            DialogCanvas.textAreaHeight = DialogCanvas.textAreaHeight / GameUtil.fontHeight * GameUtil.fontHeight;
            this.scrollOffset = DialogCanvas.textY;
        }
        else {
            // The panel layout insets the text by 15 pixels. A 16-pixel font gives a width of 128
            // + 3 = 131 and a height of 138 - 35 - 21 = 82, trimmed to 80.
            DialogCanvas.textX = DialogCanvas.panelX + 15;
            DialogCanvas.textY = DialogCanvas.panelY + 5 + DialogCanvas.topMargin;
            DialogCanvas.textWidth = DialogCanvas.panelWidth - 30;
            DialogCanvas.textWidth = DialogCanvas.textWidth / GameUtil.fontHeight * GameUtil.fontHeight + 3;
            DialogCanvas.textAreaHeight = DialogCanvas.panelHeight - 30 - 5 - DialogCanvas.topMargin;
            DialogCanvas.textAreaHeight = DialogCanvas.textAreaHeight / GameUtil.fontHeight * GameUtil.fontHeight;
            this.scrollOffset = DialogCanvas.textY;
        }
        // A new message starts on its first page, as scrollOffset does.
        this.pageIndex = 0;
    }

    /**
     * Splits on every occurrence of c and keeps empty pieces, so "a", c, c, "b" gives "a", "", "b"
     * and a trailing c gives a trailing "". With no c, the input comes back alone without a Vector
     * being allocated.
     */
    public static final String[] splitString(final String s, final char c) {
        final char[] charArray = s.toCharArray();
        int n = 0;
        Vector<String> vector = null;
        for (int i = 0; i < charArray.length; ++i) {
            if (charArray[i] == c) {
                if (vector == null) {
                    vector = new Vector<String>();
                }
                vector.addElement(new String(charArray, n, i - n));
                n = i + 1;
            }
        }
        if (vector == null) {
            return new String[] { s };
        }
        vector.addElement(new String(charArray, n, charArray.length - n));
        final String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    /**
     * n is the width for the first segment and n2 for later ones. When the whole text fits n, it
     * is split only at newlines and the pieces are not measured again.
     */
    public static final String[] wrapText(final String s, final Font font, int n, final int n2) {
        final boolean b = s.indexOf('\n') != -1;
        final int stringWidth;
        if ((stringWidth = font.stringWidth(s)) <= n) {
            if (b) {
                return splitString(s, '\n');
            }
            return new String[] { s };
        }
        else {
            final Vector<String> vector = new Vector<String>();
            if (b) {
                final char[] charArray = s.toCharArray();
                int n3 = 0;
                for (int i = 0; i < charArray.length; ++i) {
                    if (charArray[i] != '\n') {
                        if (i != charArray.length - 1) {
                            continue;
                        }
                    }
                    String s2 = null;
                    // At the last character the segment runs through it, so the final piece is not
                    // cut short when the text does not end in a newline.
                    if (i == charArray.length - 1) {
                        s2 = new String(charArray, n3, i + 1 - n3);
                    }
                    else {
                        s2 = new String(charArray, n3, i - n3);
                    }
                    final int stringWidth2;
                    if ((stringWidth2 = font.stringWidth(s2)) <= n) {
                        vector.addElement(s2);
                    }
                    else {
                        wrapLongLine(s2, font, stringWidth2, n, n2, vector);
                    }
                    n3 = i + 1;
                    // After the first segment, every later one is checked against n2.
                    n = n2;
                }
            }
            else {
                wrapLongLine(s, font, stringWidth, n, n2, vector);
            }
            final String[] array = new String[vector.size()];
            vector.copyInto(array);
            return array;
        }
    }

    /**
     * Extends a window one character at a time. Once it is wider than n3, the window minus its
     * last character is emitted and the next window starts at that character. With 10-pixel
     * characters and n3 30, "abcdefg" gives "abc", "def", "g". n appears only in the diagnostic
     * output.
     */
    public static final void wrapLongLine(final String s, final Font font, final int n, final int n2, final int n3, final Vector vector) {
        try {
            int n4 = 0;
            for (int i = 0; i <= s.length(); ++i) {
                if (font.stringWidth(s.substring(n4, i)) > n3) {
                    vector.addElement(s.substring(n4, i - 1));
                    n4 = i - 1;
                }
            }
            vector.addElement(s.substring(n4));
        }
        catch (ArithmeticException ex) {
            System.out.println("unable to split: " + ex);
            ex.printStackTrace();
            System.out.println("complete width=" + n + " number of chars=" + s.length());
        }
    }

    /**
     * Clearing showing also ends the handleTask loop at its next check. If active is still set,
     * paint then falls through to the dialog view.
     */
    public final void hide() {
        this.showing = false;
        this.buttonsReady = false;
    }

    @Override
    public final void pointerDragged(final int n, final int n2) {
        // A drag within 3 pixels of the scrollbar, above the thumb, goes up one page; below the
        // thumb, it goes down one page. Each event moves at most one page. This divides by
        // pageCount, which stays 0 until a show method runs wrapMessage.
        if (n > DialogCanvas.scrollbarX - 3 && n < DialogCanvas.scrollbarX + DialogCanvas.scrollbarWidth + 3 && n2 > DialogCanvas.textY - 3 && n2 < DialogCanvas.textY + this.pageIndex * DialogCanvas.textAreaHeight / this.pageCount) {
            if (this.pageIndex == 0) {
                return;
            }
            this.scrollOffset += DialogCanvas.textAreaHeight;
            --this.pageIndex;
            this.repaint();
            this.serviceRepaints();
        }
        else if (n > DialogCanvas.scrollbarX - 3 && n < DialogCanvas.scrollbarX + DialogCanvas.scrollbarWidth + 3 && n2 > DialogCanvas.textY + this.pageIndex * DialogCanvas.textAreaHeight / this.pageCount + DialogCanvas.textAreaHeight / this.pageCount && n2 < DialogCanvas.textY + DialogCanvas.textAreaHeight) {
            if (this.pageIndex == this.pageCount - 1) {
                return;
            }
            this.scrollOffset -= DialogCanvas.textAreaHeight;
            ++this.pageIndex;
            this.repaint();
            this.serviceRepaints();
        }
    }

    @Override
    public final void handleTask(final int n, final Object o) {
        switch (n) {
            case 0: {
                // Animates the waiting bar until the countdown runs out, then shows the timeout prompt.
                this.showing = true;
                long currentTimeMillis = 0L;
                while (this.showing) {
                    // The first frame moves from 0 to scrollStart. Each frame then adds 7, and the
                    // bar wraps once the lead passes 29 + 150 + 32 + 1 = 212, which lets the
                    // trailing segments leave the bar too.
                    this.scrollX = ((this.scrollX == 0) ? this.scrollStart : this.scrollX);
                    this.scrollX += this.dotWidth - 1;
                    if (this.scrollX > (208 - this.barWidth) / 2 + this.barWidth + this.dotWidth * 4 + 1) {
                        this.scrollX = this.scrollStart;
                    }
                    // At zero the prompt takes over once: the left button is selected, and
                    // clearing showing ends the loop after this frame's repaint.
                    if (this.countdown <= 0) {
                        if (!this.buttonsReady) {
                            this.buttonsReady = true;
                            this.confirmSelected = true;
                            this.showing = false;
                        }
                    }
                    else {
                        --this.countdown;
                    }
                    this.repaint();
                    this.serviceRepaints();
                    // Sleeps for 125 ms minus the time since the last wake-up. On the first frame
                    // the start time is 0, so the value is negative and the frame does not sleep.
                    final long n2 = 100L - (System.currentTimeMillis() - currentTimeMillis) + 25L;
                    try {
                        if (n2 > 0L) {
                            Thread.sleep(n2);
                        }
                    }
                    catch (InterruptedException ex) {}
                    // The time is taken after sleeping, so the next frame's delay also counts the
                    // repaint work.
                    currentTimeMillis = System.currentTimeMillis();
                }
                break;
            }
            // Any other task id does nothing.
            default: {}
        }
    }
}
