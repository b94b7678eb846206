/*
 * Runs whole player jobs against a live server. Each test reaches its starting point through Phone
 * helpers (toRoom, sit, deal, dealLedBy), presses keys or fires screen commands, and waits until
 * fields of the GameCanvas and its CardGameTable show the server's answer. Keys act on whichever
 * screen is current, so steps often assert the current screen before pressing on. Name order fixes
 * the run, so z_, which kills the server and starts another, comes last, and n3 pauses the server
 * and resumes it in a finally block.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job: the MIDlet, headless in MicroEmulator, against the stand-in server, driven by
 * the phone's keys and commands. The last one stops the server and starts it again; each server
 * the tests start is stopped when their JVM ends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableJobsTest {

    /**
     * Key codes for key(): arrows, fire and the two soft keys are negative; digit, star and hash
     * keys go in as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /** Paints the table screen off-screen; a fault in paint fails the test. */
    static void paint(GameCanvas c) {
        // Painting into a 208 by 208 image runs the whole paint path without a display.
        c.paint(Image.createImage(208, 208).getGraphics());
    }

    /** Opens the table menu and presses its n-th button. */
    static void menu(int n) {
        // SOFT1 opens the menu with its first button focused, each RIGHT moves one button on and
        // FIRE presses it, so menu(5) presses the sixth.
        key(SOFT1);
        for (int i = 0; i < n; i++) {
            key(RIGHT);
        }
        key(FIRE);
    }

    @Test
    public void a_roomListsTheServersTables() throws Exception {
        // Each row shows a table's number and how many sit there; the second table is empty.
        toRoom();
        assertSame(room(), current());
        assertEquals("练习房间", room().getTitle());
        assertEquals(4, room().size());
        assertEquals("第2桌  0人", room().getString(1));
    }

    @Test
    public void b_choosingATableSeatsThePlayerWithThreeComputers() throws Exception {
        GameCanvas c = sit();
        CardGameTable g = game();
        assertFalse(g.watching);
        // Seat 1 is this phone's player and the other three seats hold computers.
        assertTrue(g.seats[1].name.startsWith("玩家"));
        assertEquals("电脑4", g.seats[0].name);
        assertEquals("电脑2", g.seats[2].name);
        assertEquals("电脑3", g.seats[3].name);
        assertEquals(2, g.relativeSeat(1));
        assertTrue(c.handCards[0].visible);
        assertSame(c.handBar, c.board.getFocus());
        // The room list updates on its own once the server counts the new player.
        waitFor(() -> room().getString(0).equals("第1桌  1人"));
        paint(c);
    }

    @Test
    public void c_startDealsTwentySevenCardsToEachSeat() throws Exception {
        GameCanvas c = sit();
        // '0' starts the round; the deal arrives from the server, so the test waits for dealt.
        key('0');
        waitFor(() -> game().dealt);
        CardGameTable g = game();
        for (int i = 0; i < 4; i++) {
            // one seat may have led already
            assertTrue(g.seats[i].level >= 26);
            assertEquals(g.seats[i].handSize, g.seats[i].level);
        }
        // The hand strip holds all 27 cards, each a real value below 108.
        assertEquals(27, c.discard.count);
        for (int i = 0; i < 27; i++) {
            assertTrue(g.tableCards[i].visible);
            assertTrue(g.tableCards[i].value < 108);
        }
        // handCards[0], visible while seated, hides once the round has begun.
        assertFalse(c.handCards[0].visible);
        paint(c);
    }

    @Test
    public void d_arrowsMoveOverTheHandAndFiveRaisesACard() throws Exception {
        GameCanvas c = deal();
        // After the deal focus starts on the action bar; UP moves it into the hand at its first
        // card.
        assertSame(c.actionBar, c.board.getFocus());
        key(UP);
        assertSame(c.discard, c.board.getFocus());
        assertSame(c.discard.cards[0], c.discard.getFocused());
        key(RIGHT);
        Card card = c.discard.cards[1];
        assertSame(card, c.discard.getFocused());
        // '5' raises the focused card and makes handCards[2] focusable; FIRE lowers it again and
        // takes that away.
        key('5');
        assertTrue(card.raised);
        assertTrue(c.handCards[2].focusable);
        paint(c);
        key(FIRE);
        assertFalse(card.raised);
        assertFalse(c.handCards[2].focusable);
        key(DOWN);
        assertSame(c.actionBar, c.board.getFocus());
        // DOWN returns to the action bar with menuButtons[6] selected.
        assertSame(c.menuButtons[6], c.actionBar.getSelected());
        // 8 sorts the hand by rank instead of by group
        key('8');
        assertEquals(1, game().sortMode);
        for (int i = 1; i < c.discard.count; i++) {
            assertTrue(game().tableCards[i - 1].rank >= game().tableCards[i].rank);
        }
    }

    @Test
    public void e_playShowsTheRuleDialogAndSendsAValidPlay() throws Exception {
        GameCanvas c = deal();
        CardGameTable g = game();
        // Until this seat may lead freely, each turn is spent on hint ('3') and play ('2'), for at
        // most thirty turns.
        for (int i = 0; i < 30; i++) {
            waitFor(() -> c.myTurn == 1 && c.handCards[1].visible);
            if (g.isLeadingFree()) {
                break;
            }
            key('3');
            key('2');
        }
        int n = g.seats[1].handSize;
        // The first and last cards are raised together; the test expects them to make no
        // combination, so '2' brings up the rule dialog.
        c.board.select(c.discard);
        key('5');
        for (int i = 1; i < n; i++) {
            key(RIGHT);
        }
        key('5');
        key('2');
        assertTrue(current() instanceof DialogCanvas);
        assertEquals("牌型错误，请阅读出牌规则！", dialogText());
        key(SOFT2);
        assertSame(c, current());
        // '7' lowers every raised card.
        key('7');
        assertFalse(g.anySelected());
        // '2' took the focus to the hand buttons; down goes back to the hand
        key(DOWN);
        assertSame(c.discard, c.board.getFocus());
        // '5' raises the card under focus, so one card is ready for the play below.
        key('5');
        // up from the hand reaches 出牌 (过牌 cannot be chosen when leading), and fire plays
        key(UP);
        assertSame(c.handCards[2], c.handBar.getFocused());
        key(FIRE);
        // One card leaves the hand, and cardCount shows a play of one.
        waitFor(() -> g.seats[1].handSize == n - 1);
        assertEquals(n - 1, c.discard.count);
        assertEquals(1, g.seats[1].cardCount);
    }

    @Test
    public void f_passHandsTheTurnOn() throws Exception {
        GameCanvas c = dealLedBy(false);
        CardGameTable g = game();
        int leader = g.currentSeat;
        int left = g.seats[leader].handSize;
        key('1');
        // the leader leads again only once this seat has passed
        waitFor(() -> g.seats[leader].handSize == left - 1);
        // Passing sends no cards: this seat still holds all 27.
        assertEquals(27, g.seats[1].handSize);
    }

    @Test
    public void g_hintRaisesACardThatBeatsTheLead() throws Exception {
        GameCanvas c = dealLedBy(false);
        CardGameTable g = game();
        int lead = g.lastPlayed[0].rank;
        // '3' raises the hint; each raised card must beat the led rank unless the chosen
        // combination's type is 400 or more.
        key('3');
        assertTrue(g.anySelected());
        for (int i = 0; i < 27; i++) {
            if (g.tableCards[i].raised) {
                assertTrue(g.tableCards[i].rank > lead || g.comboCount > 0 && g.combos[g.comboIndex].type >= 400);
            }
        }
        // '2' plays the hint, and the hand drops below 27 once the server accepts it.
        key('2');
        waitFor(() -> g.seats[1].handSize < 27);
    }

    @Test
    public void h_countdownRunsOutIntoTrustee() throws Exception {
        GameCanvas c = dealLedBy(false);
        CardGameTable g = game();
        assertTrue(c.timerRunning);
        long now = System.currentTimeMillis();
        // A second tick 61 seconds after the first runs the countdown out without waiting in real
        // time.
        g.tick(now);
        g.tick(now + 61000);
        waitFor(() -> c.hosted);
        // State 32 is what seat 1 shows while hosted, here and in the next job.
        assertEquals(32, g.seats[1].state);
        // the server now plays for this seat
        waitFor(() -> c.myTurn != 1);
    }

    @Test
    public void i_trusteeIsAskedForAndReleased() throws Exception {
        GameCanvas c = deal();
        CardGameTable g = game();
        // Three RIGHTs select menuButtons[9], used both to ask for hosting and to release it.
        key(RIGHT, RIGHT, RIGHT);
        assertSame(c.menuButtons[9], c.actionBar.getSelected());
        for (int i = 0; i < 4; i++) {
            // FIRE asks and SOFT1 confirms; the answer sets hosted and state 32. FIRE and SOFT1
            // again ask for release, which the server grants three times, each time bringing the
            // state back to 1.
            key(FIRE);
            assertTrue(current() instanceof DialogCanvas);
            key(SOFT1);
            assertSame(c, current());
            waitFor(() -> c.hosted);
            assertEquals(32, g.seats[1].state);
            key(FIRE, SOFT1);
            if (i < 3) {
                waitFor(() -> !c.hosted);
                assertEquals(1, g.seats[1].state);
            }
        }
        // a fourth release is refused by the server
        waitFor(() -> current() instanceof DialogCanvas);
        assertEquals("解除托管失败, 您现在解除托管!", dialogText());
        key(SOFT2);
        assertSame(c, current());
        assertTrue(c.hosted);
    }

    @Test
    public void j_leftSoftKeyOpensAndClosesTheMenu() throws Exception {
        GameCanvas c = sit();
        key(SOFT1);
        // The menu's first button shows while menuButtons[7] stays hidden.
        assertTrue(c.menuButtons[0].visible);
        assertFalse(c.menuButtons[7].visible);
        assertSame(c.menuButtons[0], c.actionBar.getFocused());
        paint(c);
        key(SOFT1);
        assertFalse(c.menuButtons[0].visible);
        // Pressing a menu button also closes the menu and hands the selection back to
        // menuButtons[6].
        menu(0);
        assertFalse(c.menuButtons[0].visible);
        assertSame(c.menuButtons[6], c.actionBar.getSelected());
    }

    @Test
    public void k_chatSendsReceivesAndCanBeTurnedOff() throws Exception {
        GameCanvas c = sit();
        // The peer joins table 0, where this player sits, and is closed when the job ends.
        try (Peer peer = new Peer(0)) {
            menu(1);
            Form chat = (Form) current();
            assertSame(c.chatScreen, chat);
            ((TextField) chat.get(0)).setString("大家好");
            // command fires the form's sendCommand; the line comes back as a second item labelled
            // with the sender's name.
            command(chat, "sendCommand");
            waitFor(() -> chat.size() == 2);
            assertEquals("大家好", ((StringItem) chat.get(1)).getText());
            assertTrue(((StringItem) chat.get(1)).getLabel().startsWith("玩家"));
            // The player's own line leaves the blink off; a line from the peer turns it on.
            assertFalse(c.blinking);
            command(chat, "backCommand");
            assertSame(c, current());
            assertFalse(c.inChat);
            peer.chat("你好");
            waitFor(() -> c.blinking);
            assertEquals(peer.name + "：", ((StringItem) chat.get(2)).getLabel());
            // '#' clears the blink and, as the dialog after '6' shows, also blocks chat: the
            // peer's two later lines never reach the form.
            key('#');
            assertFalse(c.blinking);
            key('6');
            assertEquals("聊天功能已被屏蔽，请在游戏设置中开启聊天功能.", dialogText());
            key(SOFT2);
            peer.chat("再见");
            peer.chat("再见");
            Thread.sleep(300);
            assertEquals(3, chat.size());
            // '#' is pressed once more before the peer leaves.
            key('#');
        }
    }

    @Test
    public void l_settingsApplyWhenConfirmed() throws Exception {
        GameCanvas c = deal();
        CardGameTable g = game();
        menu(2);
        Form form = (Form) current();
        // Group 0 holds three toggles, group 1 the sort choice; the same form comes back on later
        // openings, so these groups are set again there.
        ChoiceGroup toggles = (ChoiceGroup) form.get(0);
        ChoiceGroup sort = (ChoiceGroup) form.get(1);
        assertEquals(3, toggles.size());
        toggles.setSelectedFlags(new boolean[] {true, true, false});
        sort.setSelectedIndex(0, true);
        // After okCommand the first toggle turned sound tips on, the checked second turned chat
        // off and the unchecked third refused watchers, making watchFlag 0; sort choice 0 is
        // sortMode 1, by rank high to low.
        command(c, "okCommand");
        assertSame(c, current());
        assertTrue(Prefs.soundTips);
        assertFalse(ByteUtil.settings.chatOn);
        assertFalse(ByteUtil.settings.allowWatch);
        assertEquals(0, g.seats[1].watchFlag);
        assertEquals(1, g.sortMode);
        for (int i = 1; i < 27; i++) {
            assertTrue(g.tableCards[i - 1].rank >= g.tableCards[i].rank);
        }
        menu(2);
        toggles.setSelectedFlags(new boolean[] {true, true, true});
        // cancelCommand keeps the applied settings, so watching stays refused.
        command(c, "cancelCommand");
        assertFalse(ByteUtil.settings.allowWatch);
        menu(2);
        toggles.setSelectedFlags(new boolean[] {false, false, true});
        // Flipping all three toggles gives the opposite of each setting.
        command(c, "okCommand");
        assertFalse(Prefs.soundTips);
        assertTrue(ByteUtil.settings.chatOn);
        assertTrue(ByteUtil.settings.allowWatch);
    }

    @Test
    public void m_userInfoAndHelpPageAndClose() throws Exception {
        GameCanvas c = sit();
        menu(3);
        String info = dialogText();
        // The info dialog names the server, room, table, partner and the player's round count.
        assertTrue(info, info.contains("服务器：本机服务器") && info.contains("房间：练习房间") && info.contains("桌号：1"));
        assertTrue(info, info.contains("对家：电脑3") && info.contains(game().seats[1].name + "局数：0"));
        key(SOFT2);
        assertSame(c, current());
        // '9' opens help, which runs to more than one page; DOWN and UP step through them.
        key('9');
        DialogCanvas help = (DialogCanvas) current();
        assertTrue((Integer) field(help, "pageCount") > 1);
        key(DOWN);
        assertEquals(1, field(help, "pageIndex"));
        key(UP);
        assertEquals(0, field(help, "pageIndex"));
        // a long message shown again on the same dialog starts on its first page
        String text = dialogText();
        key(DOWN);
        // showCustomButtons runs on the phone thread; the page index goes back to 0 though DOWN
        // had moved it on.
        onPhone(() -> help.showCustomButtons("帮助", text, c, 20060814, "返回", 1));
        assertEquals(0, field(help, "pageIndex"));
        key(SOFT2);
        assertSame(c, current());
    }

    @Test
    public void n1_exitBeforeTheDealReturnsToTheRoom() throws Exception {
        sit();
        // Before the deal, SOFT1 confirms the exit and the player goes straight back to the room,
        // whose first row then shows nobody.
        menu(5);
        assertTrue(dialogText().startsWith("游戏正在进行中，如果您现在退出"));
        key(SOFT1);
        assertSame(room(), current());
        assertNull(room().table);
        waitFor(() -> room().getString(0).equals("第1桌  0人"));
    }

    @Test
    public void n2_exitDuringTheRoundWaitsForTheServerThenReturnsToTheRoom() throws Exception {
        deal();
        menu(5);
        // During a round the client waits for the server before leaving; once the room is back the
        // wait screen is not showing.
        key(SOFT1);
        waitFor(() -> current() == room());
        assertNull(room().table);
        assertFalse(ByteUtil.waitScreen.showing);
    }

    @Test
    public void n3_withNoAnswerTheWaitEndsInTheTimeoutPrompt() throws Exception {
        deal();
        menu(5);
        // SIGSTOP freezes the server; the test polls /proc/<pid>/stat until the state field reads
        // T, stopped, so the exit request goes unanswered.
        new ProcessBuilder("kill", "-STOP", "" + server.pid()).start().waitFor();
        java.nio.file.Path stat = java.nio.file.Paths.get("/proc/" + server.pid() + "/stat");
        waitFor(() -> {
            try {
                return java.nio.file.Files.readString(stat).contains(") T ");
            } catch (java.io.IOException e) {
                return false;
            }
        });
        try {
            key(SOFT1);
            DialogCanvas wait = ByteUtil.waitScreen;
            assertSame(wait, current());
            waitFor(() -> wait.showing);
            // Setting countdown to 1 cuts the wait until the buttons are ready. RIGHT then FIRE
            // picks the second button, which keeps waiting; next time FIRE on the first gives up
            // and clears gameSession.
            wait.countdown = 1;
            waitFor(() -> wait.buttonsReady);
            key(RIGHT, FIRE);
            assertTrue(wait.showing);
            wait.countdown = 1;
            waitFor(() -> wait.buttonsReady);
            key(FIRE);
            assertNull(midlet.gameSession);
        } finally {
            // SIGCONT resumes the server whatever happened above, so later jobs still have one.
            new ProcessBuilder("kill", "-CONT", "" + server.pid()).start().waitFor();
        }
        // Once resumed, the ended session shows as a lost connection; choosing row 0 lists the
        // four tables again.
        waitFor(() -> current() instanceof DialogCanvas && room().table == null);
        assertEquals("与服务器的连接已中断。", dialogText());
        key(SOFT2);
        assertSame(room(), current());
        choose(0);
        waitFor(() -> room().size() == 4);
    }

    @Test
    public void n4_exitWhileWatchingAsksFirst() throws Exception {
        toRoom();
        try (Peer peer = new Peer(1)) {
            // The peer readies at table 1, and the room marks that table as playing.
            peer.ready();
            waitFor(() -> room().getString(1).endsWith("游戏中"));
            // Choosing a table in play makes this player a watcher of seat 1, the peer's seat.
            choose(1);
            waitFor(() -> room().table != null && game().seats[1].handSize == 27);
            GameCanvas c = (GameCanvas) current();
            CardGameTable g = game();
            assertTrue(g.watching);
            assertEquals(peer.name, g.seats[1].name);
            // the round so far was replayed: the watched hand shows, and what the others played
            assertTrue(g.dealt);
            assertEquals(27, c.discard.count);
            assertTrue(g.tableCards[26].visible);
            // The other three seats' levels plus the cards each has played come to 108 - 27 = 81,
            // every card outside the watched hand.
            assertEquals(108 - 27, g.seats[0].level + g.seats[2].level + g.seats[3].level + g.seats[0].cardCount + g.seats[2].cardCount + g.seats[3].cardCount);
            paint(c);
            menu(5);
            assertEquals("您真的要退出旁观吗?", dialogText());
            // SOFT2 declines and stays; FIRE then SOFT1 asks again and confirms.
            key(SOFT2);
            assertSame(c, current());
            key(FIRE, SOFT1);
            assertSame(room(), current());
        }
    }

    @Test
    public void o_lastRoundAndScoreAreShown() throws Exception {
        GameCanvas c = dealLedBy(false);
        key(RIGHT);
        assertSame(c.menuButtons[7], c.actionBar.getSelected());
        boolean[] shown = new boolean[1];
        // The press runs on its own thread because showingLastRound is set while it is handled and
        // cleared by the time it returns; shown latches the first true seen.
        Thread t = new Thread(() -> key(FIRE));
        t.start();
        waitFor(() -> shown[0] |= c.showingLastRound);
        t.join();
        assertFalse(c.showingLastRound);
        // The next button shows the scores, and LEFT closes them.
        key(RIGHT, FIRE);
        assertTrue(c.showingScores);
        paint(c);
        key(LEFT);
        assertFalse(c.showingScores);
    }

    @Test
    public void p_roundOverShowsTheResults() throws Exception {
        GameCanvas c = dealLedBy(true);
        CardGameTable g = game();
        Player me = g.seats[1].info;
        int wins = me.winCount;
        int losses = me.lossCount;
        // Asking for hosting with the keys of the hosting job lets the server play this seat out.
        key(RIGHT, RIGHT, RIGHT, FIRE, SOFT1);
        // this seat leads out first; the partner's hand then comes to it
        waitFor(() -> g.showingPartnerHand);
        assertEquals(0, g.seats[1].level);
        assertEquals(27, c.discard.count);
        waitFor(() -> c.showingScores);
        assertFalse(g.dealt);
        // Seats 1 and 3 score 2 and seat 0 scores -2; the player's wins rise by one and losses
        // stay.
        assertEquals(2, g.scores[1]);
        assertEquals(2, g.scores[3]);
        assertEquals(-2, g.scores[0]);
        assertEquals(2, g.seats[1].score);
        assertEquals(wins + 1, me.winCount);
        assertEquals(losses, me.lossCount);
        assertTrue(c.handCards[0].visible);
        assertFalse(c.handCards[1].visible || c.handCards[2].visible || c.handCards[3].visible);
        paint(c);
        // '0' starts the next round.
        key('0');
        waitFor(() -> g.dealt);
    }

    @Test
    public void q_serverMessagesReachTheTable() throws Exception {
        sit();
        CardGameTable g = game();
        // a play before the deal is out of turn
        g.sendPlay();
        waitFor(() -> current() instanceof DialogCanvas);
        assertEquals("当前出牌方不对。", dialogText());
        key(SOFT2);
        GameCanvas c = dealLedBy(true);
        // a card this seat does not hold
        Card card = g.tableCards[0];
        // j reaches 27 only when no card of the hand holds v, so the loop ends with tableCards[0]
        // set to the first such v; each earlier v is also written to it on the way.
        for (int v = 0, j = 0; j < 27; v++) {
            for (j = 0; j < 27 && g.tableCards[j].value != v; j++) {
            }
            card.setValue(v);
        }
        card.setRaised(true);
        key('2');
        waitFor(() -> current() instanceof DialogCanvas);
        assertEquals("您出的牌服务器端不存在！", dialogText());
        key(SOFT2);
        // console sends a command to the server; notice shows its text as a dialog.
        console("notice 1 今晚维护");
        waitFor(() -> current() instanceof DialogCanvas);
        assertEquals("今晚维护", dialogText());
        key(SOFT2);
        // mark sets seat 2's state: 554 gives 32, 553 gives 4; states resends them all, seat 2
        // showing 64 and seat 1 keeping 1.
        console("mark 1 2 554");
        waitFor(() -> g.seats[2].state == 32);
        console("mark 1 2 553");
        waitFor(() -> g.seats[2].state == 4);
        console("states 1");
        waitFor(() -> g.seats[2].state == 64);
        assertEquals(1, g.seats[1].state);
        // kick removes the player, shows the given text and leaves the room on screen.
        console("kick 1 请您离开");
        waitFor(() -> current() instanceof DialogCanvas && room().table == null);
        assertEquals("请您离开", dialogText());
        key(SOFT2);
        assertSame(room(), current());
    }

    @Test
    public void r_starTurnsSoundHintsOnAndOff() throws Exception {
        sit();
        // playSound returns true only while sound tips are on, and each '*' flips them.
        assertFalse(ByteUtil.playSound(7));
        key('*');
        assertTrue(Prefs.soundTips);
        assertTrue(ByteUtil.playSound(7));
        key('*');
        assertFalse(ByteUtil.playSound(7));
    }

    @Test
    public void z_aLostConnectionReturnsToTheRoom() throws Exception {
        sit();
        // The server is killed outright; the client shows the lost connection and clears the
        // table.
        server.destroy();
        server.waitFor();
        waitFor(() -> current() instanceof DialogCanvas);
        assertEquals("与服务器的连接已中断。", dialogText());
        assertNull(room().table);
        key(SOFT2);
        assertSame(room(), current());
        // Row 0 becomes the entry that connects again; a new server on the same port lets it
        // reload the four tables.
        assertEquals("连接服务器", room().getString(0));
        startServer(port);
        choose(0);
        waitFor(() -> room().size() == 4);
    }

    /** A second player at a table, over a plain socket. */
    static final class Peer implements AutoCloseable {
        final Socket socket;
        final OutputStream out;
        final String name;
        int seat;

        /**
         * Joins the given table on the server's port and reads until a message of type 259, taking
         * seat and name from it.
         */
        Peer(int table) throws Exception {
            socket = new Socket("127.0.0.1", port);
            out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            send(258, table);
            ByteBuffer joined;
            // Each message is an 8-byte little-endian header, type then payload length, then the
            // payload; the header is copied in so offsets count from the message start.
            do {
                byte[] head = new byte[8];
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                joined = ByteBuffer.allocate(8 + h.getInt(4)).order(ByteOrder.LITTLE_ENDIAN);
                joined.put(head);
                in.readFully(joined.array(), 8, joined.capacity() - 8);
            } while (joined.getInt(0) != 259);
            seat = joined.getInt(12);
            // The name follows a block whose length is the int at offset 20, then 48 more bytes
            // and 32 per seat; 20 bytes are read, trimmed and stripped of NULs.
            int at = 28 + joined.getInt(20) + 48 + seat * 32;
            name = new String(joined.array(), at, 20, StandardCharsets.UTF_8).trim().replace("\0", "");
            // Everything after the join is read and dropped so the receive buffer never fills and
            // holds up the server; the daemon thread ends when close makes the read fail.
            Thread drain = new Thread(() -> {
                try {
                    while (in.read() >= 0) {
                    }
                } catch (Exception e) {
                }
            });
            drain.setDaemon(true);
            drain.start();
        }

        void send(int type, int... ints) throws Exception {
            // The payload length is four bytes per int, written after the type in the header's
            // little-endian order.
            ByteBuffer b = ByteBuffer.allocate(8 + ints.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(type).putInt(ints.length * 4);
            for (int i : ints) {
                b.putInt(i);
            }
            out.write(b.array());
        }

        void ready() throws Exception {
            // Sends 1, the peer's seat and 27 under this type code.
            send(-2147483126, 1, seat, 27);
        }

        void chat(String text) throws Exception {
            // The text goes in UTF-8 with a closing NUL, and the length counts that NUL.
            byte[] t = (text + "\0").getBytes(StandardCharsets.UTF_8);
            ByteBuffer b = ByteBuffer.allocate(8 + t.length).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(261).putInt(t.length).put(t);
            out.write(b.array());
        }

        public void close() throws Exception {
            socket.close();
        }
    }
}
