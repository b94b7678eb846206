/*
 * Draws a four-seat card table on a fixed 208 by 208 area and turns key presses, pointer releases,
 * widget events, dialog answers and form commands into calls on the CardGameTable it creates and
 * on the RoomClient it is given. joinTable starts a round and runs initLayout. On its first call
 * initLayout loads the image sheet and builds the board view, bars, buttons and card objects, and
 * on every call it resets the per-round flags. The input handlers use those objects, so they
 * expect initLayout to have run. onTick turns elapsed time into one-second ticks that count down
 * the selected seat's timer, blink the chat icon and expire the hint banner, with timerLock
 * guarding the timer state. paint layers seat tiles, card counts, the countdown, played cards, the
 * board view and overlays in a fixed order, and repaintRegion limits updates to small boxes.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Receives widget events through handleAction and onToggle, dialog answers through onDialogResult
 * and form commands through commandAction, and feeds each into the CardGameTable built in the
 * constructor or into the RoomClient passed in.
 */
public final class GameCanvas extends Canvas implements ActionListener, ActionListener2, CommandListener {

    /**
     * 上层Client对象
     */
    public RoomClient client;

    // 游戏状态
    public boolean showingLastRound; // 显示上轮出牌
    /**
     * While set, keyReleased ignores every key and paint skips card counts and the countdown, then
     * stops after drawing the history tip, so no blink icon, warning, banner or score panel
     * appears; joinTable clears it.
     */
    public boolean receivingHistory; // 在历史数据中
    public boolean waitingOthers; // 在等待其它玩家开始
    public boolean hosted; // 已托管标记
    /**
     * Reset to zero by initLayout each time a table is joined.
     */
    public int trusteeCount;
    public ChatScreen chatScreen; // 聊天界面.
    public boolean timerRunning; // 显示倒计时开关
    /**
     * Indexed by seat 0 to 3; paintCards style 1 reads it to draw the pass icon at seatX/seatY,
     * and enablePlayButtons clears entry 1 when the local seat may act again.
     */
    public boolean[] passed = {false, false, false, false}; // 过牌标识
    public boolean[] passedBefore = {false, false, false, false}; // 上轮过牌标识
    /**
     * Filled by initLayout from the seat tiles and the pass icon width, and used by paintCards to
     * place each seat's pass icon.
     */
    public int[] seatX = new int[4]; // 过牌图标X坐标
    public int[] seatY = new int[4]; // 过牌图标Y坐标
    public BoardView board; // 游戏主界面
    public CommandBar actionBar; // 功能菜单
    public CommandBar handBar; // 出牌命令栏
    /**
     * Indices 0 to 5 form the system menu and are visible only while it is open; 6 to 9 are
     * visible while it is closed. setMenuEnabled swaps the two groups, and keyPressed and
     * setMenuEnabled read menuButtons[0].visible as the menu-open test.
     */
    public ActionButton[] menuButtons; // 底部菜单按扭集合，顺序为：返回、聊天、设置、用户、帮助、退出、主菜单、上轮、比分、托管
    /**
     * The hot keys 0 to 3 check both visible and focusable, so hiding a button also disables its
     * key.
     */
    public ActionButton[] handCards; // 出牌命令按钮，顺序为：开始、过牌、出牌、提示
    public CardPile discard; // 手牌堆
    /**
     * Set when a ready or play request goes out, and cleared again if the send fails; paint shows
     * the warning icon while it is set, except during waitingOthers.
     */
    public boolean busy = false; // 等待操作忙标记
    public boolean inChat; // 在聊天标识
    /**
     * Counts seconds only while blinking; paint draws the blink icon on even counts, so the icon
     * shows every other second.
     */
    public int tickCount;
    public boolean blinking; // 闪烁标识
    /**
     * The value 1 marks the local seat's turn: pass, play and hint, by key or by button, return
     * early otherwise, and tick sounds the last-ten-seconds warning only then.
     */
    public int myTurn;
    /**
     * Allocated with four empty slots in the constructor and filled by initLayout; paintCountdown
     * uses only the local seat's entry, for its two digits.
     */
    public ActionInfo[] countdownBoxes;

    private MIDlet midlet;
    private Display display;
    private CardGameTable game;
    // 启动装载标志
    private static boolean resourcesLoaded = false;
    /**
     * A strip of five equal tiles; paint takes the first or second tile for each seat according to
     * the parity of its index.
     */
    private Image seatTiles;
    /**
     * Top-left corner of each seat tile as built in initLayout: seat 1 bottom centre, seat 3 top
     * centre, seat 0 at the right edge and seat 2 at the left edge.
     */
    private ActionInfo[] seatRects;
    private ActionInfo[] seatIcons;
    /**
     * Position of each seat's two-digit remaining-card count.
     */
    private ActionInfo[] countBoxes;
    /**
     * Where a non-local seat whose timer is selected shows its animated hint icon instead of
     * digits.
     */
    private ActionInfo[] hintBoxes;
    private Image[][] buttonImages;
    private Image[][] handImages;
    private Image[][] actionImages;
    private Image[] turnIcons;
    private Image[] menuIcons;
    private Image warningIcon;
    private Image passIcon; 
    private Image blinkIcon; 
    /**
     * Set by pauseTimer and cleared by resetTimer; while set, tick still blinks and expires the
     * banner but leaves countdown unchanged.
     */
    private boolean timerPaused;
    /**
     * Seconds left for the selected seat. The value 60 means hidden: paintCountdown draws nothing
     * for it, and tick reloads 60 when the count runs out.
     */
    private int countdown;
    private Image[] countdownDigits;
    private Image[] countDigits;
    private Image[] hintIcons;
    // 其它 
    public static Image[] images; // 加载图标集合 
    /**
     * lastTime and accumulatedMs let onTick turn uneven call intervals into whole seconds; a
     * lastTime of 0 means the next call only seeds it.
     */
    private long lastTime = 0L;
    private long accumulatedMs = 0L;
    /**
     * Guards countdown, timerPaused, the tick bookkeeping and selectedSeat across onTick,
     * resetTimer, pauseTimer and setSelectedSeat.
     */
    private Object timerLock;
    /**
     * Seat whose countdown or hint icon is drawn; values outside 0 to 3 make paintCountdown and
     * repaintRegion(1) do nothing.
     */
    private int selectedSeat;
    private String banner = null; // 操作提示
    /**
     * Seconds the banner stays. drawBanner draws only while it is above zero, and tick repaints
     * the banner box once when it reaches zero, then parks it at -1.
     */
    private int bannerTicks = 0; // 计时
    // 设置画面指令
    private Form settingsForm;
    /**
     * Toggle 0 is sound tips, toggle 1 blocks chat, and toggle 2, present only for players, allows
     * watchers.
     */
    private ChoiceGroup settingsToggles;
    private ChoiceGroup sortChoice;
    /**
     * Both commands are created in initLayout, so showSettings needs initLayout to have run first.
     */
    private Command okCommand = null;
    private Command cancelCommand = null;
    // 指示是否显示计分板
    public boolean showingScores = false;
    // logo图像
    private static Image logo;
    /**
     * Background colour that paint fills before anything else is drawn.
     */
    public static int boardColor = 0x66C473; 
    // 图像参数
    private static int handButtonW = 0;
    /**
     * Cell sizes here are set in loadImages by dividing each sheet by its grid; every position in
     * initLayout, paint, paintCards and repositionHand is computed from them.
     */
    private static int handButtonH = 0;
    private static int tileWidth = 0;
    private static int tileHeight = 0;
    private static int menuButtonW = 0;
    private static int menuButtonH = 0;
    private static int actionW = 0;
    private static int actionH = 0;
    private static int menuItemW = 0;
    private static int menuBarH = 0;
    private static int digitW = 0;
    private static int digitH = 0;
    private static int countDigitW = 0;
    private static int countDigitH = 0;
    private static int hintW = 0;
    private static int hintH = 0;
    /**
     * Width of one card cell, the card sheet width divided by its 14 columns; cards overlap at a
     * pitch of cardStep - 3 in the hand and cardStep - 4 on the table.
     */
    public static int cardStep = 0;
    /**
     * Height of one of the card sheet's 4 rows; the hand wraps by a full rowStep and played cards
     * by half of it.
     */
    public static int rowStep = 0;
    /**
     * Set to 0 in loadImages and added to the vertical position of the side seats.
     */
    public static int extraSpace = 0;
    /**
     * Set to 29 in loadImages; lifts the local played cards, the hand buttons and the local pass
     * icon above the hand.
     */
    public static int offsetY = 0;

    /**
     * Constructor
     *
     * @param midlet The application MIDlet object
     * @param client Client
     */
    public GameCanvas(MIDlet midlet, RoomClient client) {
        this.midlet = midlet;
        // Used to switch between this canvas and the settings form; dialog answers switch back
        // through ByteUtil.midlet.display instead.
        display = Display.getDisplay(this.midlet);
        this.client = client;
        // The table is built with this canvas; its seats, cards and flags are read directly
        // throughout this class.
        game = new CardGameTable(this);
        // timerLock must exist before the first onTick, resetTimer, pauseTimer or setSelectedSeat
        // call.
        timerLock = new Object();
        countdownBoxes = new ActionInfo[4];
        // 设置工具的游戏画板指针
        GameUtil.setupCanvas(this, true);
    }

    /**
     * Pointer input only dismisses the score panel; nothing else is handled by touch.
     */
    public final void pointerReleased(int x, int y) {
        if (showingScores) {
            showingScores = false;
            repaint();
        }
    }

    /**
     * 按键按下事件处理.
     *
     * @param keyCode 键盘码
     */
    public final void keyPressed(int keyCode) {
        // The raw key is mapped to a game code first; the score panel closes before the -8 check,
        // so even a key that is then ignored dismisses it.
        int gameKey = ByteUtil.mapKey(keyCode);

        // 有键盘按下时隐藏计分板
        if (showingScores) {
            showingScores = false;
            repaint();
        }

        if (gameKey == -8) {
            return;
        }

        // 游戏主界面事件处理.
        board.handleKey(gameKey);

        // 左软键.
        if (gameKey == -6) {
            // board.handleKey has already seen the left soft key. If the system menu is open, its
            // first button is triggered, which closes the menu; otherwise the main-menu button 6
            // is triggered, which opens it.
            if (menuButtons[0].visible) {
                handleAction(menuButtons[0], 1001);
            } else {
                handleAction(menuButtons[6], 1001);
            }
        }
    }

    /**
     * 按键抬键事件处理.
     *
     * @param keyCode 键盘码
     */
    public final void keyReleased(int keyCode) {
        int gameKey = ByteUtil.mapKey(keyCode);
        // During history playback every released key is ignored, including the chat and sound
        // toggles.
        if (receivingHistory) {
            return;
        }

        // This first switch runs for players and watchers alike; only key 0 checks the watching
        // flag itself.
        switch (gameKey) {
            // 开关聊天
            case KEY_POUND:
                // chatOn is the flag the chat button checks. Turning it off also stops the blink
                // icon.
                ByteUtil.settings.chatOn = !ByteUtil.settings.chatOn;
                if (!ByteUtil.settings.chatOn) {
                    blinking = false;
                }
                // The client is told the new chat state on every toggle.
                client.setChatOn(ByteUtil.settings.chatOn);
                break;
            // 开关声音提示
            case KEY_STAR:
                // applySettings also writes Prefs.soundTips from the settings form.
                Prefs.soundTips = !Prefs.soundTips;
                break;

            // 开始
            case KEY_NUM0:
                // Start needs the button shown and focusable and the user to be a player; bar
                // focus is moved to the button before it is triggered.
                if (handCards[0].focusable && handCards[0].visible && !game.watching) {
                    handBar.clearSelection();
                    handBar.select(handCards[0]);
                    handleAction(handCards[0], 1001);
                }
                break;

            // 聊天
            case KEY_NUM6:
                // The system menu is opened first so the chat button is visible and can take focus
                // before it is triggered.
                setMenuEnabled(true);
                actionBar.select(menuButtons[1]);
                handleAction(menuButtons[1], 1001);
                break;
            // 帮助
            case KEY_NUM9:
                setMenuEnabled(true);
                actionBar.select(menuButtons[4]);
                handleAction(menuButtons[4], 1001);
                break;

            // 取消选择手牌
            case KEY_NUM7:
                // Only while the local seat is in the playing state is the selection cleared and
                // the screen repainted.
                if (game.seats[1].state == CardGameTable.STATE_PLAYING) {
                    game.clearSelection();
                    repaintRegion(0);
                }
                break;
            // 排序手牌
            case KEY_NUM8:
                if (game.seats[1].state != CardGameTable.STATE_PLAYING) {
                    return;
                }
                // Flips between the two sort orders: 1 becomes 0, and 0 or any other value becomes
                // 1. The settings form maps its sort choice onto the same two values.
                game.sortMode = (game.sortMode == 1) ? 0 : 1;
                // seats[1].level serves as the local hand size: the table sorts that many cards
                // and repositionHand lays out the same number.
                game.sortTable(game.seats[1].level);
                repositionHand(game.seats[1].level);
                repaintRegion(0);
                break;
        }
        // 旁观状态, 不需要处理后面的键盘事件
        if (game.watching) {
            return;
        }
        // 如果不是当前轮流, 不能进行出牌操作
        if (myTurn != 1) {
            return;
        }
        // Each action key mirrors the button it names and works only while that button is visible
        // and focusable.
        switch (gameKey) {
            // 过牌
            case KEY_NUM1:
                if (handCards[1].focusable && handCards[1].visible) {
                    handBar.clearSelection();
                    handBar.select(handCards[1]);
                    handleAction(handCards[1], 1001);
                }
                break;
            // 出牌
            case KEY_NUM2:
                if (handCards[2].focusable && handCards[2].visible) {
                    handBar.clearSelection();
                    handBar.select(handCards[2]);
                    handleAction(handCards[2], 1001);
                }
                break;
            // 提示
            case KEY_NUM3:
                if (handCards[3].focusable && handCards[3].visible) {
                    handBar.clearSelection();
                    handBar.select(handCards[3]);
                    handleAction(handCards[3], 1001);
                }
                break;
        }
    }

    /**
     * 绘图事件处理.
     *
     * @param graphics Graphic Object
     */
    public final void paint(Graphics graphics) {
        // 设置缺省字体
        graphics.setFont(GameUtil.font);

        // 绘制背景板
        graphics.setColor(boardColor);
        // The whole layout assumes a 208 by 208 area; positions everywhere in this class are fixed
        // against that size.
        graphics.fillRect(0, 0, 208, 208);
        graphics.drawImage(logo, 77, 67, Graphics.TOP | Graphics.LEFT);
        int i;
        // 绘制用户方块
        for (i = 0; i < 4; i++) {
            // Each seat tile is cut from the tile strip at column index % 2, so even and odd seat
            // indices get different backgrounds.
            ByteUtil.drawRegion(seatRects[i].x, seatRects[i].y, tileWidth, tileHeight, seatTiles, (game.seats[i].index % 2) * tileWidth, 0, graphics, true);
            // 绘制用户图标
            if (game.seats[i].state == CardGameTable.STATE_PASSED) {
                // Seat states map to the four turn icons in order: passed, bidding, managed, AI;
                // any other state shows no icon.
                graphics.drawImage(turnIcons[0], seatIcons[i].x, seatIcons[i].y, Graphics.TOP | Graphics.LEFT);
            } else if (game.seats[i].state == CardGameTable.STATE_BIDDING) {
                graphics.drawImage(turnIcons[1], seatIcons[i].x, seatIcons[i].y, Graphics.TOP | Graphics.LEFT);
            } else if (game.seats[i].state == CardGameTable.STATE_MANAGED) {
                graphics.drawImage(turnIcons[2], seatIcons[i].x, seatIcons[i].y, Graphics.TOP | Graphics.LEFT);
            } else if (game.seats[i].state == CardGameTable.STATE_AI) {
                graphics.drawImage(turnIcons[3], seatIcons[i].x, seatIcons[i].y, Graphics.TOP | Graphics.LEFT);
            }
        }

        // 显示剩余牌数
        if (game.dealt && !receivingHistory) {
            for (i = 0; i < 4; i++) {
                // While seatsWatch is set, the local seat's count shows as two zero digits instead
                // of its level.
                if (game.seatsWatch && i == 1) {
                    // 如果观看,显示"00"
                    graphics.drawImage(countDigits[0], countBoxes[i].x, countBoxes[i].y, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(countDigits[0], countBoxes[i].x + countDigitW, countBoxes[i].y, Graphics.TOP | Graphics.LEFT);
                } else {
                    // The count is drawn as two digits from level: 27 shows 2 then 7, and 5 shows
                    // 0 then 5.
                    graphics.drawImage(countDigits[game.seats[i].level / 10], countBoxes[i].x, countBoxes[i].y, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(countDigits[game.seats[i].level % 10], countBoxes[i].x + countDigitW, countBoxes[i].y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // 绘制倒计时
        if (timerRunning && !receivingHistory) {
            // Drawn only while timerRunning is set; setSelectedSeat clears that flag whenever the
            // seat changes.
            paintCountdown(graphics);
        }

        // 绘制上轮出牌或当前出牌
        if (showingLastRound) {
            // Style 2 draws the previous round from cardSlots and passedBefore; style 1 draws the
            // current round from seatCards and passed.
            paintCards(graphics, 2);
        } else {
            paintCards(graphics, 1);
        }

        // 绘制游戏主界面
        if (null != board) {
            // The board view, which holds the hand bar, table pile and menu bar, is drawn over the
            // played cards.
            board.paint(graphics);
        }

        // 绘制状态信息
        if (waitingOthers) {
            drawTip(graphics, "等待其他玩家开始");
        }
        // History mode ends painting here, so the overlays below never cover the history tip.
        if (receivingHistory) {
            drawTip(graphics, "正在接收历史数据");
            return;
        }

        // 绘制闪烁图标
        if (blinking && tickCount % 2 == 0) {
            // Right-anchored at x 206, inside the 168 to 208 corner that repaintRegion(2)
            // refreshes.
            graphics.drawImage(blinkIcon, 206, 4, Graphics.TOP | Graphics.RIGHT);
        }

        // 显示出牌警告
        if (busy && (null != warningIcon) && !waitingOthers) {
            // The warning icon marks a request in flight; it is not drawn while the waiting tip is
            // showing.
            graphics.drawImage(warningIcon, 97, 97, Graphics.TOP | Graphics.LEFT);
        }

        // 绘制操作提示
        drawBanner(graphics);

        // 绘制计分板
        if (showingScores) {
            // Drawn last, over everything; any key press or pointer release clears showingScores.
            drawPanel(graphics);
        }
    }

    /**
     * 鼠标事件及按键事件处理.
     *
     * @param source GUI对象
     * @param state GUI对象状态
     */
    public final void handleAction(Object source, int state) {
        // 其它状态直接返回
        if (1002 == state) {
            // State 1002 is dropped before any source is examined.
            return;
        }
        if (source instanceof ActionButton) {
            // Sources are tested by identity: the four hand buttons, the ten menu buttons, then
            // the table pile, the two bars and any Card.
            if (source == handCards[0]) { // 开始按钮
                // isHostedBlocked comes first because it also shows a dialog and plays a sound.
                // Watchers (game.watching) can never start, pass, play or ask for a hint.
                if (isHostedBlocked()) {
                    return;
                }
                if (game.watching) {
                    return;
                }
                // sendReady reports whether the request went out. Only then is the start button
                // hidden, the waiting tip raised, the timer stopped and the current allow-watch
                // setting sent after it.
                if (game.sendReady()) {
                    busy = true;
                    setPlayButtonEnabled(false);
                    waitingOthers = true;
                    game.setTimer(false);
                    refreshActions();
                    game.sendWatchFlag(ByteUtil.settings.allowWatch);
                }
            } else if (source == handCards[1]) { // 过牌按钮
                if (isHostedBlocked()) {
                    return;
                }
                if (game.watching) {
                    return;
                }
                if (myTurn != 1) {
                    return;
                }
                // Pass clears any card selection and then uses the same sendPlay call as the play
                // button, so sendPlay runs with no cards selected.
                game.needRecompute = true;
                game.clearSelection();
                handCards[2].focusable = false;
                // With the buttons hidden, keys 1 to 3 stop working until the buttons are shown
                // again.
                disablePlayButtons();
                board.select(discard);
                busy = true;
                game.setTimer(false);
                // If sendPlay fails, every step above is undone: play focus, the three buttons,
                // busy and the timer.
                if (!game.sendPlay()) {
                    handCards[2].focusable = true;
                    enablePlayButtons();
                    busy = false;
                    game.setTimer(true);
                }
            } else if (source == handCards[2]) { // 出牌按钮
                if (isHostedBlocked()) {
                    return;
                }
                if (game.watching) {
                    return;
                }
                if (myTurn != 1) {
                    return;
                }
                // needRecompute is set even if the play is then rejected for having no selection
                // or an invalid combination; those cases return silently with nothing sent.
                game.needRecompute = true;
                if (!game.anySelected()) {
                    return;
                }
                if (!game.validatePlay()) {
                    return;
                }
                handCards[2].focusable = false;
                disablePlayButtons();
                board.select(discard);
                busy = true;
                game.setTimer(false);
                if (!game.sendPlay()) {
                    handCards[2].focusable = true;
                    enablePlayButtons();
                    busy = false;
                    game.setTimer(true);
                }
                // The selection is cleared after the send whether it succeeded or not.
                game.clearSelection();
            } else if (source == handCards[3]) { // 提示按钮
                if (isHostedBlocked()) {
                    return;
                }
                if (game.watching) {
                    return;
                }
                if (myTurn != 1) {
                    return;
                }
                game.nextCombo();
            } else if (source == menuButtons[0]) { // 返回
                setMenuEnabled(false);
            } else if (source == menuButtons[1]) { // 聊天
                if (ByteUtil.settings.chatOn) {
                    // Entering chat clears the blink and its counter; the chat screen is created
                    // once and reused afterwards.
                    inChat = true;
                    blinking = false;
                    repaintRegion(2);
                    if (null == chatScreen) {
                        chatScreen = new ChatScreen(this, ByteUtil.midlet.display, client);
                    }
                    tickCount = 0;
                    chatScreen.setActive(true);
                } else {
                    // With chat switched off, a message dialog and effect 7 take the place of the
                    // chat screen.
                    DialogCanvas dialog = new DialogCanvas();
                    dialog.showMessage("聊天提示", "聊天功能已被屏蔽，请在游戏设置中开启聊天功能.");
                    playEffect(7);
                }
            } else if (source == menuButtons[2]) { // 游戏设置
                showSettings();
            } else if (source == menuButtons[3]) { // 用户信息
                // Seats 0, 2, 3 and 1 are listed in that order; formatPlayer's second argument is
                // true only for the local seat when not watching.
                String text = "上家：\n" + ByteUtil.formatPlayer(game.seats[0].info, false)
                        + "\n下家：\n" + ByteUtil.formatPlayer(game.seats[2].info, false)
                        + "\n对家：\n" + ByteUtil.formatPlayer(game.seats[3].info, false)
                        + "\n本方：\n" + ByteUtil.formatPlayer(game.seats[1].info, ! game.watching) + "\n ";
                // Server, room and table lines are prefixed only when all three are known; the
                // table number is shown one-based, so index 0 prints as 1.
                if (null != client.room
                    && null != client.server
                    && -1 != client.tableIndex) {
                    text = "\n服务器：" + client.server
                        + "\n房间：" + client.room
                        + "\n桌号：" + (client.tableIndex + 1)
                        + "\n\n" + text;
                }
                DialogCanvas dialog = new DialogCanvas();
                // onDialogResult returns to this canvas when this dialog id comes back with option
                // 31; the help dialog below uses the same id and button.
                dialog.showCustomButtons("用户信息", text + " ", this, 20060814, "返回", 
                    1);
            } else if (source == menuButtons[4]) { // 帮助
                DialogCanvas dialog = new DialogCanvas();
                dialog.showCustomButtons("帮助", "打法规则：\n１、第一盘或双扣成功以后由服务器随机指定首家出牌方。其它由上一盘的第一名首先出牌，他可以出一张牌，也可以出几张牌，只要是正确的牌型就可以了。\n２、游戏者依次轮流出牌，后一家打出的牌必须比前一家打出的牌大，如没有可以弃权(Pass)。\n３、如果其他游戏者都Pass，则最后出牌的一方可以出新的牌型。\n４、重复２、３，直到某个游戏者手中牌全部出完。\n\n功能选项:\n\n返回：关闭系统菜单，返回游戏界面。 \n聊天室：可以同参与游戏的玩家聊天。\n设置： 游戏的功能设置。\n用户：查看玩家详细信息。\n帮助：游戏的使用方法。\n退出：退出到游戏大厅，游戏将会退出。\n\n星游客服电话：\n000-00000000。\n\n星游手机游戏主页：\nhttp://mgame.example。\n\n星游客服信箱：\nwireless@mgame.example。\n快捷键：\n　0：开始\n　1：过牌\n　2：出牌\n　3：提示\n　6：进入聊天室\n　7：取消所有牌的选定\n　8：切换手中牌排序方式\n　9：游戏帮助\n　*：声音开关\n　#：聊天开关\n 左软键：唤醒／隐藏功能菜单。" + " ", this, 20060814, "返回", 1);
            } else if (source == menuButtons[5]) { // 退出
                // Exit picks one of three Yes/No dialogs: id 10 for watchers, 2 when game.dealt is
                // false and 7 when it is true; onDialogResult acts on the answer.
                if (game.watching) {
                    DialogCanvas dialog = new DialogCanvas();
                    dialog.showYesNo("提示", "您真的要退出旁观吗?", this, 10);
                    return;
                }
                if (!game.dealt) {
                    DialogCanvas dialog = new DialogCanvas();
                    dialog.showYesNo("提示", "游戏正在进行中，如果您现在退出，其他游戏者将无法继续进行游戏。您一定要退出本游戏吗?", this, 2);
                } else { // 明确提示是否需要退出?
                    DialogCanvas dialog = new DialogCanvas();
                    dialog.showYesNo("提示", "游戏正在进行中，为了不影响其他人游戏请玩完这局再退出，如果你确实有急事要离开请按“是”托管退出。", this, 7);
                }
                // refreshActions resets the menu focus while the dialog is up.
                refreshActions();
                return;
            } else if (source == menuButtons[6]) { // 主菜单
                setMenuEnabled(true);
            } else if (source == menuButtons[7]) { // 上轮
                // 显示上轮出牌
                showingLastRound = true;
                // The previous round is shown for 1.5 seconds: serviceRepaints forces each repaint
                // through before the calling thread sleeps, and the second pair restores the
                // current round.
                repaintRegion(0);
                serviceRepaints();
                try {
                    Thread.sleep(1500);
                } catch (Exception xx) {
                }
                showingLastRound = false;
                repaintRegion(0);
                serviceRepaints();
                return;
            } else if (source == menuButtons[8]) { // 显示比分
                // Only a flag and a repaint; paint draws the panel, and the next key press or
                // pointer release hides it.
                showingScores = true;
                repaint();
                return;
            } else if (source == menuButtons[9]) { // 托管游戏
                // Requests the opposite of the current hosted state; hosted itself is not changed
                // here.
                game.askTrustee(!hosted, false);
                return;
            }
        } else if (source == discard) {
            // On 1050 focus moves to the first active hand button, or the menu focus is reset if
            // none is active; on 1051 the menu focus is reset directly.
            if (1050 == state) {
                if (!selectFirstPlayable()) {
                    refreshActions();
                }
            } else if (1051 == state) {
                refreshActions();
                return;
            }
        } else if (source == actionBar) {
            // 旁观不处理
            if (game.watching) {
                return;
            }
            int i;
            // Navigation out of the menu bar depends on what the other bars can focus: any active
            // table card, and any active hand button.
            boolean tableUsed = false;
            for (i = 0; i < game.tableCards.length; i++) {
                if (game.tableCards[i].isActive()) {
                    tableUsed = true;
                    break;
                }
            }
            boolean handUsed = false;
            for (i = 0; i < handCards.length; i++) {
                if (handCards[i].isActive()) {
                    handUsed = true;
                    break;
                }
            }
            if (state == Component.KEY_UP) {
                // Up goes to the table cards if any is active, otherwise to the hand buttons.
                if (tableUsed) {
                    setMenuEnabled(false);
                    board.select(discard);
                } else {
                    selectFirstPlayable();
                }
            } else if (Component.KEY_DOWN == state) {
                // Down prefers the hand buttons and falls back to the table cards.
                if (handUsed) {
                    selectFirstPlayable();
                } else if (tableUsed) {
                    setMenuEnabled(false);
                    board.select(discard);
                }
            }
            // 处理文本提示
            if (board.getFocus() == actionBar &&
                (state == Component.KEY_UP ||
                state == Component.KEY_DOWN ||
                state == Component.KEY_LEFT ||
                state == Component.KEY_RIGHT)) {
                // While arrow keys move focus within the menu bar, a banner lasting two ticks
                // names the chosen quick action, and the host button's text follows the hosted
                // flag; any other case clears the banner.
                if (actionBar.getSelected() == menuButtons[7]) {
                    banner = "查看上轮";
                    bannerTicks = 2;
                } else if (actionBar.getSelected() == menuButtons[8]) {
                    banner = "查看比分";
                    bannerTicks = 2;
                } else if (actionBar.getSelected() == menuButtons[9]) {
                    if (hosted) {
                        banner = "解除托管";
                    } else {
                        banner = "托管游戏";
                    }
                    bannerTicks = 2;
                } else {
                    banner = null;
                }
            } else {
                banner = null;
            }
            repaintRegion(0);
        } else if (source == handBar) {
            int i;
            // 桌面有牌，则切换回去
            boolean tableUsed = false;
            // Moving down from the hand buttons goes to the table cards when any is active;
            // otherwise, as for up, the menu focus is reset.
            for (i = 0; i < game.tableCards.length; i++) {
                if (game.tableCards[i].isActive()) {
                    tableUsed = true;
                    break;
                }
            }
            if (state == Component.KEY_DOWN) {
                if (tableUsed) {
                    board.select(discard);
                    return;
                } else {
                    refreshActions();
                }
            } else if (Component.KEY_UP == state) {
                refreshActions();
            }
            return;
        } else if (source instanceof Card) {
            if (!game.watching) {
                // Any card event makes the play button focusable exactly when at least one card is
                // selected; watchers are left unchanged.
                handCards[2].focusable = game.anySelected();
                repaintRegion(0);
            }
        }
    }

    /**
     * 选择状态变化事件处理.
     *
     * @param source 事件对象
     * @param selectedState 是否选中
     */
    public final void onToggle(Object source, boolean selectedState) {
    }

    /**
     * 对话框结果处理.
     *
     * @param option 选择的按钮
     * @param action 对话框标识
     */
    public final void onDialogResult(int option, int action) {
        // Dialog ids match those passed to showYesNo and showCustomButtons: 2 leave, 7 trustee
        // exit, 8 and 9 trustee requests, 10 stop watching.
        if (action == 2) { // 退出
            if (option == DialogCanvas.ACTION_YES) {
                leaveTable(true);
            } else {
                ByteUtil.midlet.display.setCurrent(this);
            }
        } else if (action == 7) {  // 托管退出
            if (option == DialogCanvas.ACTION_YES) {
                // Yes sends the trustee exit and shows a waiting screen instead of returning to
                // this canvas.
                game.sendTrusteeExit();
                ByteUtil.showWaiting("正在等待服务器处理退出请求，请稍候...");
            } else {
                ByteUtil.midlet.display.setCurrent(this);
            }
        } else if (action == 8) {
            // Dialogs 8 and 9 send trustee request 1 or 0 on Yes. Both always return to this canvas.
            if (option == DialogCanvas.ACTION_YES) {
                game.sendTrusteeRequest(1);
            }
            ByteUtil.midlet.display.setCurrent(this);
        } else if (action == 9) {
            if (option == DialogCanvas.ACTION_YES) {
                game.sendTrusteeRequest(0);
            }
            ByteUtil.midlet.display.setCurrent(this);
        } else if (action == 10) { // 退出旁观
            if (option == DialogCanvas.ACTION_YES) {
                // Only Yes and No are acted on; any other option leaves the current screen as it
                // is.
                leaveTable(true);
            } else if (option == DialogCanvas.ACTION_NO) {
                ByteUtil.midlet.display.setCurrent(this);
            }
        } else if (action == 20060814 && option == 31) {
            ByteUtil.midlet.display.setCurrent(this);
        }
    }

    /**
     * 判断托管状态是否被屏蔽
     *
     * @return 托管状态
     */
    public final boolean isHostedBlocked() {
        // The check shows its own dialog and effect 7 when blocked, so callers only need to return
        // on true.
        boolean blocked = game.seats[1].state == CardGameTable.STATE_MANAGED;
        if (blocked) {
            DialogCanvas dialog = new DialogCanvas();
            dialog.showMessage("提示", "您正处于服务器托管状态中，请先解除托管再进行操作！");
            playEffect(7);
        }
        return blocked;
    }

    /**
     * 对象事件处理.
     *
     * @param c Command object
     * @param d Displayable object
     */
    public final void commandAction(Command c, Displayable d) {
        // OK applies settings only when it comes from the settings form; Cancel returns to this
        // canvas from any screen it is attached to.
        if (c == okCommand) {
            if (d == settingsForm) { // Settings
                applySettings();
                display.setCurrent(this);
                return;
            }
        } else if (c == cancelCommand) {
            display.setCurrent(this);
        }
    }

    /**
     * 消息提示.
     *
     * @param message 消息
     */
    public final void showMessage(String message) {
        // The table is left first, then a dialog shows the message and hands over to the client
        // screen.
        leaveTable(true);
        DialogCanvas dialog = new DialogCanvas();
        dialog.showWithNext("提示", message, client);
    }

    /**
     * 更新托管/解托管图像
     *
     * @param hosted boolean
     */
    public final void updateHostButton(boolean hosted) {
        // Row 3 of the action images is the hosted look and row 2 the normal look; rows 0 and 1
        // belong to buttons 7 and 8.
        int i = hosted ? 3 : 2;
        menuButtons[9].setImages(actionImages[i][0], actionImages[i][1], null, actionImages[i][2]);
        menuButtons[9].refresh();
    }

    /**
     * 配置到某桌.
     *
     * @param info RoomInfo 桌信息.
     */
    public final boolean joinTable(RoomInfo info) {
        
        // The lock on game is held while the round starts and the layout is reset, so other code
        // synchronized on game cannot see a half-built table.
        synchronized (game) {
            receivingHistory = false;
            int my;
            // onRoundStart must return a value from 1 to 4; zero, negative or larger values abort
            // the join before any layout work.
            if ((my = game.onRoundStart(info)) <= 0 || my > 4) {
                return(false);
            }
            // initLayout returns false only when loading the image sheet threw.
            if (!initLayout()) {
                return(false);
            }
            // 清空座位比分
            for (int i = 0; i < 4; i++) {
                // Both score stores are cleared for all four seats at each join: the per-seat
                // score and the table's scores array.
                game.seats[i].score = 0;
                game.scores[i] = 0;
            }
        }
        // The client is handed the table only after a successful join.
        client.table = game; // 回传

        // Init chat screen
        if (ByteUtil.settings.chatOn && null == chatScreen) {
            // With chat enabled the chat screen is created here; otherwise the chat button creates
            // it on first use.
            chatScreen = new ChatScreen(this, ByteUtil.midlet.display, client);
        }
        
        return(true);
    }

    /**
     * 重新调整菜单.
     */
    public final void refreshActions() {
        // Focus goes to the main-menu button when the menu is closed and to the back button when
        // it is open; if neither is visible nothing changes.
        if (menuButtons[6].visible) {
            actionBar.select(menuButtons[6]);
        } else if (menuButtons[0].visible) {
            actionBar.select(menuButtons[0]);
        }
    }

    /**
     * This method will layout the form by creating card buttons and layout
     * manager.
     *
     * @return true:成功；false:失败.
     */
    public final boolean initLayout() {
        // 装载资源成功标识
        boolean success = true;
        // 初始化界面UI
        if (!resourcesLoaded) {
            // 装载数据
            try {
                // Objects are built only on the first call; resourcesLoaded then stays set and
                // later calls skip to the per-round reset below. A load failure is only recorded
                // in success, and building continues.
                loadImages();
            } catch (Exception e) {
                success = false;
            }
            // 创建临时对象供布置
            final ActionInfo d = new ActionInfo(0, 0);
            // 创建游戏主界面
            board = new BoardView(this);
            // d is a scratch bounds object, reset before each component is constructed or
            // positioned; it starts as the full 208 by 208 board.
            d.setBounds(0, 0, 208, 208);

            // 创建手牌堆
            discard = new CardPile(d, 27);
            // The pile holds 27 cards, and game.tableCards is the pile's own array, so both names
            // reach the same Card objects.
            discard.capacity = 27;
            discard.looping = false;
            discard.setListener(this);
            game.tableCards = discard.cards;

            // 创建手牌
            int xPos = 0;
            // Cards start hidden and side by side, cardStep apart; repositionHand later moves them
            // into the hand rows.
            for (int i = 0; i < game.tableCards.length; i++) {
                d.setBounds(xPos, 0, cardStep, rowStep);
                game.tableCards[i].setCard(108, d, true);
                game.tableCards[i].visible = false;
                game.tableCards[i].setListener(this);
                discard.add(game.tableCards[i]);
                xPos += cardStep;
            }
            // 创建玩家牌
            game.seatCards = new Card[4][27];
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 27; j++) {
                    game.seatCards[i][j] = new Card(this);
                }
            }
            // 创建临时牌
            game.cardSlots = new Card[4][27];
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 27; j++) {
                    game.cardSlots[i][j] = new Card(this);
                }
            }

            // The menu bar spans the bottom of the screen at the height of one menu cell.
            d.setBounds(0, 208 - menuBarH, 208, menuBarH);
            // 创建底部菜单栏
            actionBar = new CommandBar(d);
            actionBar.looping = false;
            actionBar.setListener(this);

            // 创建按扭数组
            menuButtons = new ActionButton[10];
            int i;
            // 菜单按扭，顺序为：返回、聊天、设置、用户、帮助、退出
            for (i = 0; i < 6; i++) {
                d.x = i * 34;
                d.y = 208 - menuBarH;
                d.width = 34;
                d.height = menuBarH;
                menuButtons[i] = new ActionButton(d);
                menuButtons[i].setImages(
                        buttonImages[i][0], buttonImages[i][1], null, null);
                menuButtons[i].visible = false;
                actionBar.add(menuButtons[i]);
            }
            // 主界面按扭.
            d.setBounds(2, 208 - menuButtonH - 2, menuButtonW, menuButtonH);
            // The main-menu button sits 2 px in from the bottom-left corner and is the visible,
            // focusable entry while the menu is closed.
            menuButtons[6] = new ActionButton(d);
            menuButtons[6].setImages(menuIcons[1], menuIcons[0], menuIcons[1], null);
            menuButtons[6].visible = true;
            menuButtons[6].focusable = true;
            actionBar.add(menuButtons[6]);
            // 底部菜单
            for (i = 0; i < 3; i++) {
                // Three quick-action buttons are right-aligned with 2 px gaps; with actionW 30
                // their x values are 112, 144 and 176.
                d.setBounds(208 - (actionW + 2) * 3 + i * (actionW + 2),
                        208 - actionH - 2, actionW, actionH);
                menuButtons[7 + i] = new ActionButton(d);
                menuButtons[7 + i].setImages(
                        actionImages[i][0], actionImages[i][1], null, actionImages[i][2]);
                menuButtons[7 + i].focusable = false;
                menuButtons[7 + i].visible = true;
                actionBar.add(menuButtons[7 + i]);
            }

            // 创建出牌命令栏
            handBar = new CommandBar(d);
            // The hand bar is built with the bounds d holds at this point; its buttons get their
            // own bounds further down.
            handBar.looping = false;
            handBar.setListener(this);

            // 创建出牌命令按钮
            handCards = new ActionButton[4];
            // Hand buttons are made without bounds and placed at the end of this block, once the
            // seat positions are known.
            for (i = 0; i < handCards.length; i++) {
                handCards[i] = new ActionButton();
                handCards[i].setImages(
                        handImages[i][0], handImages[i][1], null, handImages[i][2]);
                handCards[i].visible = false;
                handBar.add(handCards[i]);
            }
            seatRects = new ActionInfo[4];
            // Seats 0 and 2 share one y: below the top tile by a card row, a hint icon height and
            // extraSpace.
            seatRects[3] = new ActionInfo((208 - tileWidth) / 2, 5);
            seatRects[1] = new ActionInfo((208 - tileWidth) / 2, 208 - tileHeight); 
            seatRects[0] = new ActionInfo(208 - tileWidth, seatRects[3].y + tileHeight + rowStep + hintH + extraSpace);
            seatRects[2] = new ActionInfo(0, seatRects[3].y + tileHeight + rowStep + hintH + extraSpace);
            countBoxes = new ActionInfo[4];
            // Count boxes are two digits wide: right-aligned above seat 0, above seat 2, and to
            // the right of the tiles of seats 1 and 3.
            countBoxes[0] = new ActionInfo(208 - countDigitW * 2 - 2, seatRects[0].y - countDigitH - 2, countDigitW * 2, countDigitH); 
            countBoxes[2] = new ActionInfo(seatRects[2].x, seatRects[2].y - countDigitH - 2, countDigitW * 2, countDigitH);
            countBoxes[1] = new ActionInfo(seatRects[1].x + tileWidth + 2, 208 - countDigitH - 2, countDigitW * 2, countDigitH);
            countBoxes[3] = new ActionInfo(seatRects[3].x + tileWidth + 2, seatRects[3].y + 2, countDigitW * 2, countDigitH);
            seatIcons = new ActionInfo[4];
            // Seat icons sit 8 px up from a tile's bottom edge; because seats 0 and 2 share a y,
            // taking one's y for the other changes nothing.
            seatIcons[2] = new ActionInfo(seatRects[2].x + tileWidth - 8, seatRects[0].y + tileHeight - 8);
            seatIcons[1] = new ActionInfo(seatRects[1].x - 2, seatRects[1].y + tileHeight - 8);
            seatIcons[0] = new ActionInfo(seatRects[0].x - 2, seatRects[2].y + tileHeight - 8);
            seatIcons[3] = new ActionInfo(seatRects[3].x - 2, seatRects[3].y + tileHeight - 8);
            // Countdown boxes hang below the side tiles and to the left of the top and bottom
            // tiles.
            countdownBoxes[2] = new ActionInfo(seatRects[2].x + 2, seatRects[2].y + tileHeight + 2, digitW * 2, digitH);
            countdownBoxes[0] = new ActionInfo(seatRects[0].x - 2, seatRects[0].y + tileHeight + 2, digitW * 2, digitH);
            countdownBoxes[1] = new ActionInfo(seatRects[1].x - digitW * 2 - 2, 208 - digitH - 2, digitW * 2, digitH);
            countdownBoxes[3] = new ActionInfo(seatRects[3].x - digitW * 2 - 2, seatRects[3].y + 2, digitW * 2, digitH);
            // Hint boxes hold the icon paintCountdown draws for seats other than the local one.
            hintBoxes = new ActionInfo[4];
            hintBoxes[2] = new ActionInfo(seatRects[2].x + 2, seatRects[0].y + tileHeight + 2, hintW, hintH);
            hintBoxes[0] = new ActionInfo(seatRects[0].x - 6, seatRects[2].y + tileHeight + 2, hintW, hintH);
            hintBoxes[3] = new ActionInfo(seatRects[3].x - hintW - 2, seatRects[3].y - 5, hintW, hintH);
            hintBoxes[1] = new ActionInfo(seatRects[1].x - hintW - 2, seatRects[1].y, hintW, hintH);
            // 初始化过牌标识位置
            int passW = passIcon.getWidth();
            // Pass icons are centred in the space each seat's played cards use: seat 0 in the
            // right half left of its tile, e.g. tileWidth 40 and passW 30 give 104 + 17 = 121.
            seatX[0] = 104 + (104 - tileWidth - passW) / 2;
            seatY[0] = seatRects[0].y - 3;
            seatX[1] = (208 - passW) / 2;
            // Seat 1's pass icon shares its y with the hand buttons and with the local played
            // cards.
            seatY[1] = seatRects[1].y - rowStep * 3 - offsetY;
            seatX[2] = seatRects[2].x + tileWidth + (104 - seatRects[2].x - tileWidth - passW) / 2;
            seatY[2] = seatRects[2].y - 3;
            seatX[3] = (208 - passW) / 2;
            seatY[3] = seatRects[3].y + tileHeight + 3;
            // 初始化按扭位置( 依次为: "开始"、"过牌"、"出牌"、"提示" )
            int w = handButtonW;
            int h = handButtonH;
            // The button row sits three card rows plus offsetY above the local tile.
            int y = seatRects[1].y - rowStep * 3 - offsetY;
            // Start is centred alone; pass, play and hint are centred as a group, e.g. width 50
            // gives x 29, 79 and 129.
            d.setBounds((208 - w) / 2, y, w, h);
            handCards[0].setBounds(d);
            int x = (208 - 3 * w) / 2;
            d.setBounds(x, y, w, h);
            for (i = 1; i <= 3; i++) {
                d.setBounds(x, y, w, h);
                handCards[i].setBounds(d);
                x += w;
            }

            // 主菜单
            board.add(handBar);
            // After these adds the board view, which paint and keyPressed call into, holds the
            // hand bar, table pile and menu bar.
            board.add(discard);
            board.add(actionBar);
            // 创建主界面指令
            okCommand = new Command("确定", Command.OK, 1);
            // Both commands are created here and attached to the settings form when it is first
            // shown.
            cancelCommand = new Command("取消", Command.CANCEL, 2);
            // 标记数据装载成功
            resourcesLoaded = true;
        }
        // 数据重建
        // 清空并隐藏手牌
        game.seats[1].watchFlag = ByteUtil.settings.allowWatch ? 1 : 0;
        // Everything from here runs on every join: the local watch flag follows the settings, all
        // 27 table cards are hidden and lowered, and each seat's played-card count is zeroed.
        int i;
        for (i = 0; i < 27; i++) {
            game.tableCards[i].visible = false;
            game.tableCards[i].setRaised(false);
        }
        for (i = 0; i < 4; i++) {
            game.seats[i].cardCount = 0;
        }
        // With dealt false, paint hides the remaining-card counts and the exit button offers
        // dialog 2.
        game.dealt = false;
        banner = null;
        bannerTicks = 0;
        disablePlayButtons();
        // The menu is reset to closed: system buttons hidden, main-menu and quick buttons shown,
        // with the host button not focusable.
        for (i = 0; i < 6; i++) {
            menuButtons[i].visible = false;
            menuButtons[i].focusable = false;
        }
        menuButtons[6].visible = true;
        menuButtons[6].focusable = true;
        for (i = 0; i < 3; i++) {
            menuButtons[7 + i].focusable = true;
            menuButtons[7 + i].visible = true;
        }
        menuButtons[9].focusable = false;// 不可托管
        // 如果不旁观, 启用开始按扭
        if (!game.watching) {
            // Players get the start button with focus; play stays unfocusable until a card is
            // selected.
            setPlayButtonEnabled(true);
            handCards[2].focusable = false;
            handBar.select(handCards[0]);
        }
        // 如果不旁观，则设置为自己的轮流
        if (!game.watching && !game.dirty) {
            // A player whose table is not marked dirty starts at phase 1 holding the turn;
            // watchers get the menu focus and no start button.
            game.setPhase(1);
            myTurn = 1;
        } else if (game.watching) { // 调用refreshActions菜单
            refreshActions();
            setPlayButtonEnabled(false); // 禁用开始按扭
        }

        // 初始化过牌标识
        clearPassed();
        // Current and previous pass marks are cleared, then round, waiting, hosting, blink and
        // busy flags and the host button image go back to their start values.
        clearPassedBefore();

        game.roundEnded = false;
        game.passCount = 0;
        showingLastRound = false;
        game.resetCardSlots();
        // 等待开始标识 
        waitingOthers = false;
        hosted = false;
        trusteeCount = 0;
        // 初始化闪烁标识
        blinking = false;
        // 初始化等待标识
        busy = false;
        tickCount = 0;
        game.seatsWatch = false;
        updateHostButton(false);
        game.playStarted = false;
        // 初始化比分界面标识
        showingScores = false;
        return(success);
    }

    /**
     * 清空过牌标识.
     */
    public final void clearPassed() {
        for (int i = 0; i < 4; i++) {
            passed[i] = false;
        }
    }

    /**
     * 清空上轮过牌标识.
     */
    public final void clearPassedBefore() {
        for (int i = 0; i < 4; i++) {
            passedBefore[i] = false;
        }
    }

    /**
     * 聊天事件处理.
     *
     * @param eventCode Integer
     */
    public final void onChatEvent(int eventCode) {
        // Event 1 is a new message: outside chat it starts the blink, repaints the icon corner and
        // plays effect 1. Event 2 marks chat as closed; other codes are ignored.
        switch (eventCode) {
            // 收到聊天消息
            case 1:
                if (!inChat) {
                    blinking = true;
                    repaintRegion(2);
                    playEffect(1);
                }
                break;
            // 退出聊天
            case 2:
                inChat = false;
                break;
        }
    }

    /**
     * 重设整理手牌对象的坐标.
     */
    public final void repositionHand(int count) {
        // 只整理自己的手牌
        int startY = 208 - tileHeight - rowStep - 2;
        int i;
        int x, y = startY;
        // The bottom row is centred for min(count, 14) cards at a pitch of cardStep - 3, laid
        // right to left; with cardStep 20 and 10 cards the rightmost x is 208 - 19 - 20 = 169 and
        // the leftmost 16.
        x = 208 - (208 - 14 * (cardStep - 3)) / 2 - cardStep;
        if (count < 14) {
            x = 208 - (208 - count * (cardStep - 3)) / 2 - cardStep;
        }
        for (i = count - 1; i > -1; i--) {
            // Raised cards sit 6 px above their row.
            if (game.tableCards[i].raised) {
                game.tableCards[i].setPosition(x, y - 6);
            } else {
                game.tableCards[i].setPosition(x, y);
            }
            x -= cardStep - 3;
            // After the 14th card from the end, x is re-centred for the i remaining cards and y
            // moves up one row. With 27 cards that makes a bottom row of 14 and a top row of 13.
            // count must not exceed the 27 table cards.
            if (i == count - 14) {
                // For example, with 20 cards the bottom row takes cards 19 down to 6 and the top
                // row, centred for 6, takes cards 5 to 0.
                x = 208 - (208 - i * (cardStep - 3)) / 2 - cardStep;
                y -= rowStep;
            }
        }
        discard.layout();
    }

    /**
     * 定时器事件处理.
     *
     * @param now Timer Value
     */
    public final void onTick(long now) {
        synchronized (timerLock) {
            // The first call after startup or resetTimer only seeds lastTime, so its delta is just
            // the carried remainder.
            if (0 == lastTime) {
                lastTime = now;
            }
            // Elapsed time plus the carry is split into whole seconds: calls at 0, 600, 1300 and
            // 2700 ms give no tick, then no tick with 600 carried, one tick with 300 carried, and
            // one tick with 700 carried.
            long delta = (now - lastTime) + accumulatedMs;
            lastTime = now;
            if (delta < 1000L) {
                accumulatedMs = delta;
                return;
            }
            int seconds = (int) (delta / 1000L);
            accumulatedMs = delta % 1000L;
            for (int i = 0; i < seconds; i++) {
                // Ticks run while timerLock is held, so after a long gap several ticks finish
                // before another thread can reset or pause the timer.
                tick();
            }
        }
    }

    /**
     * 每秒定时处理.
     */
    private final void tick() {
        // Blink and banner handling run every second, even while the countdown is paused.
        if (blinking) {
            tickCount++;
            repaintRegion(2);
        }
        // A banner set to 2 falls to 1, then 0, on the next two ticks; on the third its box is
        // repainted to erase it and the count parks at -1.
        if (bannerTicks == 0) {
            repaintRegion(3);
            bannerTicks = -1;
        }
        if (bannerTicks > 0) {
            bannerTicks = bannerTicks - 1;
        }
        if (timerPaused) {
            return;
        }
        countdown--;
        if (timerRunning) {
            repaintRegion(1);
        }
        // Effect 7 sounds every second as the count goes from 10 down to 1 during the local turn.
        if (countdown <= 10 && countdown > 0 && myTurn == 1) {
            playEffect(7);
        }
        // When the countdown expires it restarts at 60 and the table runs its trustee check.
        // paintCountdown treats 60 as "draw nothing", so the digits stay hidden until the next tick.
        if (countdown <= 0) {
            countdown = 60;
            game.checkTrustee();
        }
    }

    /**
     * 重设置定时器时间.
     *
     * @param seconds seconds
     */
    public final void resetTimer(int seconds) {
        synchronized (timerLock) {
            // Clearing lastTime and the carry makes the next onTick start fresh, so time spent
            // before the reset is not counted.
            lastTime = 0;
            accumulatedMs = 0;
            countdown = seconds;
            timerPaused = false;
        }
    }

    /**
     * 中止倒计时
     *
     * @param seconds seconds
     */
    public final void pauseTimer(int seconds) {
        // Pausing fixes the shown value without ticking; passing 60 hides the digits.
        synchronized (timerLock) {
            timerPaused = true;
            countdown = seconds;
        }
    }

    /**
     * 绘制倒计时.
     *
     * @param graphics 画笔
     */
    public final void paintCountdown(Graphics graphics) {
        // 60 is the hidden value; a negative count is drawn as 0.
        if (60 == countdown) {
            return;
        }
        if (selectedSeat < 0 || selectedSeat > 3) {
            return;
        }
        int xPos = countdownBoxes[selectedSeat].x;
        int seconds = countdown;
        if (seconds < 0) {
            seconds = 0;
        }
        // The local seat shows two digits, e.g. 37 as 3 then 7; other seats show one of five hint
        // frames chosen by seconds % 5, so the frame changes each second.
        if (selectedSeat == 1) {
            graphics.drawImage(countdownDigits[seconds / 10], xPos, countdownBoxes[selectedSeat].y, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(countdownDigits[seconds % 10], xPos + digitW, countdownBoxes[selectedSeat].y, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(hintIcons[seconds % 5], hintBoxes[selectedSeat].x, hintBoxes[selectedSeat].y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 加载图片资源
     *
     * @throws IOException
     */
    private final void loadImages() throws IOException {
        // 纵向和横向间隔长度
        extraSpace = 0;
        offsetY = 29;
        // The sheet's grids fix every layout size below: cards 14 by 4, seat tiles 5 across, menu
        // buttons 6 by 2, hand and action buttons 4 by 3, turn icons 4, menu keys 2, digits 10 and
        // hint frames 5.
        images = ByteUtil.loadImage(getClass().getResourceAsStream("/gameres.png"));
        // 超时提示的两个按钮
        DialogCanvas.buttonSprite = images[11];
        // Load card images
        Card.sheet = images[0];
        // Card.sheet is a static field, so every Card draws from this one image.
        rowStep = Card.sheet.getHeight() / 4;
        cardStep = Card.sheet.getWidth() / 14;
        // Load seat state background images
        seatTiles = images[7];
        tileWidth = seatTiles.getWidth() / 5;
        tileHeight = seatTiles.getHeight();
        // Load menu button images
        Image img = images[4];
        menuItemW = img.getWidth() / 6;
        menuBarH = img.getHeight() / 2;
        buttonImages = ByteUtil.splitGrid(img, menuItemW, menuBarH, 6, 2);
        // Load play button images
        img = images[3];
        handButtonW = img.getWidth() / 4;
        handButtonH = img.getHeight() / 3;
        handImages = ByteUtil.splitGrid(img, handButtonW, handButtonH, 4, 3);
        // Load stat marks
        img = images[9];
        turnIcons = ByteUtil.splitRow(img, img.getWidth() / 4, img.getHeight(), 4, 0);
        // Load blink image
        blinkIcon = images[1];
        // Load warning mark
        warningIcon = images[13];
        // Load menu key images
        img = images[8];
        menuButtonW = img.getWidth() / 2;
        menuButtonH = img.getHeight();
        menuIcons = ByteUtil.splitRow(img, menuButtonW, menuButtonH, 2, 0);
        // Load action button images
        img = images[10];
        actionW = img.getWidth() / 4;
        actionH = img.getHeight() / 3;
        actionImages = ByteUtil.splitGrid(img, actionW, actionH, 4, 3);
        // Load countdown digits
        img = images[12];
        digitW = img.getWidth() / 10;
        digitH = img.getHeight();
        countdownDigits = ByteUtil.splitRow(img, digitW, digitH, 10, 0);
        img = images[14];
        hintW = img.getWidth() / 5;
        hintH = img.getHeight();
        hintIcons = ByteUtil.splitRow(img, hintW, hintH, 5, 0);
        // Load card count digits
        img = images[5];
        countDigitW = img.getWidth() / 10;
        countDigitH = img.getHeight();
        countDigits = ByteUtil.splitRow(img, countDigitW, countDigitH, 10, 0);
        // Load pass icon
        passIcon = images[6];
        // Load logo
        logo = images[2];
        // 强制垃圾回收
        System.gc();
    }

    /**
     * 播放声音.
     *
     * @param effectId Integer 声音标识
     */
    public final void playEffect(int effectId) {
        // Watchers hear nothing while a round is under way and get effects once roundEnded is set;
        // players get every effect.
        if (game.watching && !game.roundEnded) {
            return;
        }
        ByteUtil.playSound(effectId);
    }

    /**
     * 绘制计分板.
     *
     * @param graphics Graphics对象
     */
    private final void drawPanel(Graphics graphics) {
        int xPos = 0;
        // The panel is five text lines high and centred vertically across almost the full width.
        int yPos = (208 - GameUtil.lineHeight * 5) / 2;
        int seatWidth = 0;
        int seatHeight = GameUtil.lineHeight * 5;
        drawTitleBox(1, yPos, 206, seatHeight, 4, "计分", graphics);

        graphics.setColor(0x0000FF);
        graphics.drawString("本轮", 6, yPos + GameUtil.lineHeight + 5 + 5, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("累计", 6, yPos + 2 * (GameUtil.lineHeight + 5) + 5, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("右", 47, yPos + 5, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("下", 88, yPos + 5, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("左", 129, yPos + 5, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("上", 170, yPos + 5, Graphics.TOP | Graphics.LEFT);
        // 绘制分隔线
        graphics.setStrokeStyle(Graphics.DOTTED);
        graphics.setColor(0xFF0000);
        // A dotted line under the header row and one after the label column at x 42 split the
        // grid; the stroke is set back to solid before the numbers.
        graphics.drawLine(6, yPos + GameUtil.lineHeight + 7, 197, yPos + GameUtil.lineHeight + 7);
        graphics.drawLine(42, yPos + 5, 42, yPos + seatHeight - 5);
        // 显示玩家分数
        graphics.setStrokeStyle(Graphics.SOLID);
        graphics.setColor(0xFF0000);
        for (int i = 0; i < 4; i++) {
            // Column x is 47 + i * 206 / 5 in integer order: 47, 88, 129 and 170, matching the
            // right, lower, left and upper labels for seats 0 to 3. The first row shows
            // game.scores, the second each seat's score.
            graphics.drawString(game.scores[i] + "", 47 + i * 206 / 5, yPos + GameUtil.lineHeight + 5 + 5, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(game.seats[i].score + "", 47 + i * 206 / 5, yPos + 2 * (GameUtil.lineHeight + 5 + 5), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 画一个标题
     *
     * @param x 坐标
     * @param y 坐标
     * @param width 显示的矩形的宽度
     * @param height 显示的矩形的高度
     * @param strokeWidth 边线线宽
     * @param text 绘制的文本
     */
    private final void drawTitleBox(int x, int y, int width, int height, int strokeWidth, String text, Graphics graphics) {
        // An outer rounded frame and fill, then an inner frame inset by strokeWidth on each side,
        // leave a coloured band strokeWidth wide; the title is written 5 px in from the outer
        // corner.
        int p = strokeWidth;
        final int arc = 10;
        // 外面的框
        graphics.setColor(0x6D6558);
        graphics.drawRoundRect(x, y, width, height, arc, arc);
        graphics.setColor(0x6699FF);
        graphics.fillRoundRect(x + 1, y + 1, width - 1, height - 1, arc, arc);
        // 内框
        graphics.setColor(0x524A40);
        graphics.drawRoundRect(x + p, y + p, width - 2 * p, height - 2 * p, arc, arc);
        graphics.setColor(0xF8F1DB);
        graphics.fillRoundRect(x + 1 + p, y + 1 + p, width - 2 * p - 1, height - 2 * p - 1, arc, arc);
        // 文字
        graphics.setColor(0x0000FF);
        graphics.drawString(text, x + 5, y + 5, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 绘制当前出牌或上轮出牌情况
     *
     * @param graphics Graphics
     * @param paintStyle Integer 绘制类型
     */
    public final void paintCards(Graphics graphics, int paintStyle) {
        int i = 0, xPos = 0, yPos = 0;
        int j = -1, l = -1;
        // Style 1 takes each seat's cardCount and the passed marks; style 2 takes the saved
        // playCounts and passedBefore.
        boolean[] passes = {false, false, false, false};
        for (i = 0; i < 4; i++) {
            if (paintStyle == 1) {
                // 当前出牌数
                l = game.seats[i].cardCount;
                passes = passed;
            } else if (paintStyle == 2) {
                l = game.playCounts[i];
                passes = passedBefore;
            }
            // 显示玩家已经过牌图像
            if (passes[i] && (!game.seatsWatch || i != 1) && game.seats[i].level != 0) {
                // A pass icon is drawn only for a seat that still holds cards, and not for the
                // local seat while seatsWatch is set.
                graphics.drawImage(passIcon, seatX[i], seatY[i], Graphics.TOP | Graphics.LEFT);
            }
            // 绘制玩家打出的牌
            if (l != 0) {
                switch (i) {
                    case 0:
                        // 右侧玩家的牌
                        xPos = 104 + (104 - tileWidth - (cardStep - 4) * l) / 2;
                        // Seat 0's cards are centred in the right half left of its tile at a pitch
                        // of cardStep - 4, but never start left of the middle; with cardStep 20,
                        // tileWidth 40 and 3 cards, x is 104 + 8 = 112.
                        yPos = seatRects[0].y - 3;
                        if (xPos < 104) {
                            xPos = 104;
                        }
                        break;
                    case 1:
                        // User card, center
                        xPos = (208 - (cardStep - 4) * l) / 2;
                        // The local seat's cards are centred across the whole width, clamped at 0,
                        // on the same row as the hand buttons.
                        if (xPos < 0) {
                            xPos = 0;
                        }
                        yPos = seatRects[1].y - rowStep * 3 - offsetY;
                        break;
                    case 2:
                        // 左侧玩家的牌
                        xPos = seatRects[2].x + tileWidth + (104 - seatRects[2].x - tileWidth - (cardStep - 4) * l) / 2;
                        // Seat 2's cards are centred between its tile and the middle, clamped to
                        // start at the tile's right edge.
                        if (xPos < seatRects[2].x + tileWidth) {
                            xPos = seatRects[2].x + tileWidth;
                        }
                        yPos = seatRects[2].y - 3;
                        break;
                    default:
                        // Seat 3's cards are centred across the width just below the top tile.
                        xPos = (208 - (cardStep - 4) * l) / 2;
                        if (xPos < 0) {
                            xPos = 0;
                        }
                        yPos = seatRects[3].y + tileHeight + 3;
                        break;
                }
                final int startX = xPos;
                for (j = 0; j < l; j++) {
                    if (i == 2) {
                        // A row that would cross the middle (seat 2) or reach the right-hand tiles
                        // (other seats) wraps back to the start x, half a card row lower.
                        if (xPos + cardStep > 104) {
                            xPos = startX; // Wrap
                            yPos += rowStep / 2;
                        }
                    } else if (xPos + cardStep > 208 - tileWidth) {
                        xPos = startX; // Wrap
                        yPos += rowStep / 2;
                    }
                    // 如果是出的牌
                    if (paintStyle == 1) {
                        // Positions are recomputed on every paint, so a change of counts needs no
                        // separate layout step.
                        game.seatCards[i][j].setPosition(xPos, yPos);
                        game.seatCards[i][j].visible = true;
                        game.seatCards[i][j].paint(graphics);
                    } else if (paintStyle == 2) {
                        // 显示上轮的牌
                        game.cardSlots[i][j].setPosition(xPos, yPos);
                        game.cardSlots[i][j].visible = true;
                        game.cardSlots[i][j].paint(graphics);
                    }
                    xPos = xPos + cardStep - 4;
                }
            }
        }
    }

    /**
     * Select the first active hand card.
     *
     * @return True iff hand selected
     */
    private final boolean selectFirstPlayable() {
        // The menu closes first whatever the result; focus then goes to the first active hand
        // button, and false means none is active, leaving the menu closed.
        setMenuEnabled(false);
        int i;
        boolean handUsed = false;
        for (i = 0; i < handCards.length; i++) {
            if (handCards[i].isActive()) {
                handUsed = true;
                break;
            }
        }
        if (!handUsed) {
            return(false);
        }
        handBar.select(handCards[i]);
        return(true);
    }

    /**
     * Set menu enabled or disabled.
     *
     * @param enabled True iff enabled
     */
    public final void setMenuEnabled(boolean enabled) {
        banner = null;
        // The two groups swap only when the menu state actually changes; the banner and the bar
        // focus are reset on every call.
        if (menuButtons[0].visible != enabled) {
            for (int i = 0; i < 6; i++) {
                menuButtons[i].visible = enabled;
                menuButtons[i].focusable = enabled;
            }
            for (int i = 6; i < 10; i++) {
                menuButtons[i].visible = !enabled;
                // Watchers keep the host button unfocusable.
                if (game.watching && i == 9) {
                    menuButtons[9].focusable = false; // Can't do write operation
                }
            }
        }
        actionBar.clearSelection();
        if (!enabled) {
            actionBar.select(menuButtons[6]);
        } else {
            actionBar.select(menuButtons[0]);
        }
        // Button 6 ends up hidden while the menu is open and shown while it is closed, even when
        // no swap happened.
        menuButtons[6].visible = !enabled;
        repaintRegion(0);
    }

    /**
     * 显示设置菜单.
     */
    private final void showSettings() {

        String[] items = {
            "开启声音提示",
            "屏蔽聊天消息",
            "允许旁观"
        };
        String[] items2 = {
            "按牌大小排序",
            "按牌类型排序"
        };

        // If no settings are created yet, create it:
        if (null == settingsForm) {
            // The form and both choice groups are built once and reused on later visits.
            settingsForm = new Form("游戏设置");
            settingsToggles = new ChoiceGroup(null,
                    Choice.MULTIPLE, items, null);
            settingsForm.append(settingsToggles);
            sortChoice = new ChoiceGroup(null,
                    Choice.EXCLUSIVE, items2, null);
            settingsForm.append(sortChoice);
            settingsForm.addCommand(cancelCommand);
            settingsForm.addCommand(okCommand);
            settingsForm.setCommandListener(this);
        }

        // Set the settings to the toggles:
        // Crude way: remove last item then append it again (if needed)
        if (settingsToggles.size() > items.length - 1) {
            // The third toggle is removed and, for players only, appended again, so watchers see
            // two toggles; applySettings reads toggle 2 only when there are more than two.
            settingsToggles.delete(items.length - 1);
        }
        if (!game.watching) {
            settingsToggles.append("允许旁观", null);
            settingsToggles.setSelectedIndex(items.length - 1, ByteUtil.settings.allowWatch);
        }
        settingsToggles.setSelectedIndex(0, Prefs.soundTips);
        // Toggle 1 means chat is blocked, so it holds the inverse of chatOn.
        settingsToggles.setSelectedIndex(1, !ByteUtil.settings.chatOn);
        // Choice index 0 corresponds to sort mode 1 and index 1 to mode 0; any other mode leaves
        // the exclusive choice as it was.
        if (game.sortMode == 0) {
            sortChoice.setSelectedIndex(1, true);
        } else if (game.sortMode == 1) {
            sortChoice.setSelectedIndex(0, true);
        }

        // Switch display to the options screen
        display.setCurrent(settingsForm);
    }

    /**
     * 设置已改变,应用.
     */
    private final void applySettings() {
        Prefs.soundTips = settingsToggles.isSelected(0);
        // Toggle 1 means block chat, so its inverse is the chat flag; the client and the blink
        // state change only on a real change.
        boolean chatOn = !settingsToggles.isSelected(1);
        if (ByteUtil.settings.chatOn != chatOn) {
            ByteUtil.settings.chatOn = chatOn;
            if (!chatOn) {
                blinking = false;
            }
            client.setChatOn(chatOn);
        }

        int sortMode;
        switch (sortChoice.getSelectedIndex()) {
            case 0:
                sortMode = 1;
                break;
            case 1:
                sortMode = 0;
                break;
            // No selection (index -1) also falls back to mode 0.
            default:
                sortMode = 0;
                break;
        }
        // The hand is re-sorted and laid out again only when the mode changed.
        if (sortMode != game.sortMode) {
            game.sortMode = sortMode;
            game.sortTable(game.seats[1].level);
            repositionHand(game.seats[1].level);
            repaintRegion(0);
        }
        // The allow-watch flag is stored, copied to the local seat and sent through the table only
        // for players, and only when it changed.
        if (!game.watching
                && settingsToggles.size() > 2) {
            boolean allowWatch = settingsToggles.isSelected(2);
            if (ByteUtil.settings.allowWatch != allowWatch) {
                ByteUtil.settings.allowWatch = allowWatch;
                if (!game.watching) {
                    game.seats[1].watchFlag = ByteUtil.settings.allowWatch ? 1 : 0;
                    game.sendWatchFlag(allowWatch);
                }
            }
        }
    }

    /**
     * 绘制制定区域.
     *
     * @param region 区域索引
     */
    public final void repaintRegion(int region) {
        int xPos = 0, yPos = 0, width = 0, height = 0;
        switch (region) {
            // Region 2 is the top-right 40 by 40 corner with the blink icon, 1 a 40 by 40 box at
            // the selected seat's countdown or hint, 3 the banner box with drawBanner's geometry,
            // and any other value the whole screen.
            case 2:
                xPos = 168;
                yPos = 4;
                width = 40;
                height = 40;
                break;
            case 1:
                if (selectedSeat < 0 || selectedSeat >= 4) {
                    return;
                }
                if (selectedSeat == 1) {
                    xPos = countdownBoxes[selectedSeat].x;
                    yPos = countdownBoxes[selectedSeat].y;
                    width = 40;
                    height = 40;
                } else {
                    xPos = hintBoxes[selectedSeat].x;
                    yPos = hintBoxes[selectedSeat].y;
                    width = 40;
                    height = 40;
                }
                break;
            case 3:
                width = GameUtil.font.stringWidth("一二三四") + 5;
                height = GameUtil.lineHeight + 4;
                yPos = 208 - height - actionH;
                xPos = 208 - width - 10;
                break;
            default:
                width = 208;
                height = 208;
                break;
        }
        repaint(xPos, yPos, width, height);
    }

    /**
     * Enable/Disable start button.
     *
     * @param enabled True iff enabled
     */
    public final void setPlayButtonEnabled(boolean enabled) {
        // Only the start button's switch repaints; disablePlayButtons and enablePlayButtons below
        // leave repainting to the caller.
        handCards[0].visible = enabled;
        repaintRegion(0);
    }

    /**
     * Disables the play buttons[1..3].
     */
    public final void disablePlayButtons() {
        handCards[1].visible = false;
        handCards[2].visible = false;
        handCards[3].visible = false;
    }

    /**
     * Enables the play buttons[1..3] and clears seat[1] pass flag.
     */
    public final void enablePlayButtons() {
        handCards[1].visible = true;
        handCards[2].visible = true;
        handCards[3].visible = true;
        // Showing the buttons again means the local seat is acting, so its current pass mark is
        // removed.
        passed[1] = false;
    }

    /**
     * 设置倒计时显示的座位.
     *
     * @param seat Index of seat
     */
    public final void setSelectedSeat(int seat) {
        // The old seat's area is repainted before switching so its digits are erased, then the new
        // seat's area is repainted. timerRunning stays false afterwards, so paint skips the
        // countdown until it is set again.
        final boolean repaint = timerRunning;
        synchronized (timerLock) {
            if (repaint) {
                // 隐藏倒计时
                timerRunning = false;
                repaintRegion(1);
            }
            selectedSeat = seat;
            if (repaint) {
                repaintRegion(1);
            }
        }
    }

    /**
     * Draws a message centred on the screen in a rounded box padded 6 px sideways and 4 px
     * vertically; a 100 px message with 16 px lines gives a 112 by 24 box at 48, 92.
     */
    private final void drawTip(Graphics g, String message) {
        final int radius = 8;
        final int WIDTH = GameUtil.font.stringWidth(message);
        g.setColor(0xE0E0F0);
        g.fillRoundRect((208 - WIDTH - 12) / 2, (208 - GameUtil.lineHeight - 8) / 2,
                WIDTH + 12, GameUtil.lineHeight + 8, radius, radius);
        g.setColor(0x000000);
        g.drawRoundRect((208 - WIDTH - 12) / 2, (208 - GameUtil.lineHeight - 8) / 2,
                WIDTH + 12, GameUtil.lineHeight + 8, radius, radius);
        g.drawString(message, (208 - WIDTH - 12) / 2 + 6, (208 - GameUtil.lineHeight - 8) / 2 + 4,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the command display box in the corner.
     *
     * @param graphics Graphics
     */
    private final void drawBanner(Graphics graphics) {
        // The box is sized for four characters of the default font and sits 10 px from the right
        // edge, just above the quick-action row; repaintRegion(3) uses the same rectangle.
        final int WIDTH = GameUtil.font.stringWidth("一二三四") + 5;
        final int HEIGHT = GameUtil.lineHeight + 4;
        final int y = 208 - HEIGHT - actionH;
        final int x = 208 - WIDTH - 10;
        // Nothing is drawn without text or once its seconds have run out.
        if (banner == null) {
            return;
        }
        if (bannerTicks <= 0) {
            return;
        }
        graphics.setColor(0x000000);
        graphics.fillRoundRect(x, y, WIDTH, HEIGHT, 5, 20);
        graphics.setColor(0x0069EA);
        graphics.fillRoundRect(x + 1, y + 1, WIDTH - 2, HEIGHT - 2, 5, 20);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(banner, x + 3, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 离开游戏桌
     *
     * @param isWhiteUser Boolean
     */
    public final void leaveTable(boolean isWhiteUser) {
        // Leaving marks the table not dealt, closes the game on the client, resets the seats,
        // stops the timer, switches to the client screen and clears the dirty flag, in that order.
        game.dealt = false;
        client.closeGame();
        // 重设游戏参数
        game.resetSeats(isWhiteUser);
        game.setTimer(false);
        // 返回房间
        display.setCurrent(client);
        game.dirty = false;
        System.gc();
    }
}
