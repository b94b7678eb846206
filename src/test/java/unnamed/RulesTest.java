/*
 * Checks the game's rule methods on worked hands. Integer card values become Card arrays through
 * setValue, and CardGameTable's classification, comparison, hint, sorting and parsing are checked,
 * along with DialogCanvas's text splitting and wrapping. Tests that need a seated game call the
 * statically imported Phone helpers (sit, game, dealLedBy) and run table calls on the phone thread
 * through onPhone. They close any dialog they raise, so the next step sees the table screen again.
 * The other tests work on the shared TABLE with no screen.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules the jobs rest on: combinations and their order, the play dialogs, the hint, card
 * faces and sorting, the join's parameters, text wrapping and the countdown's clock.
 */
public class RulesTest {

    /**
     * Built with null and shared by kind, compare and the reflective parseToken calls; none of
     * them seats a player on it first.
     */
    static final CardGameTable TABLE = new CardGameTable(null);

    /** The value of a card of the first deck: suits 0-3 of 13 ranks, then jokers 52 and 53. */
    static int v(int rank, int suit) {
        // Example: v(7, 3) = 3 * 13 + 7 = 46. Adding 54 gives the same card of the second deck,
        // whose jokers are therefore 106 and 107.
        return suit * 13 + rank;
    }

    static Card[] cards(int... values) {
        // Fresh cards on every call, so raising or sorting in one assertion cannot carry into the
        // next; setValue fills in rank, suit and face from the value.
        Card[] cards = new Card[values.length];
        for (int i = 0; i < values.length; i++) {
            cards[i] = new Card();
            cards[i].setValue(values[i]);
        }
        return cards;
    }

    static int kind(int... values) {
        // The whole array is passed as the count. Codes seen below: 1 single, 2 pair or run of
        // three pairs, 3 triple or run of three triples, 6 five-card straight, 5 four or more of
        // one rank or the four jokers, 0 refused.
        return TABLE.classifyCombo(cards(values), values.length);
    }

    static int compare(int[] a, int[] b) {
        // Positive means a beats b; -999 means the two plays cannot be set against each other;
        // bombs give 1 or 2 when they win and -1 when they lose.
        return TABLE.comparePlays(cards(a), a.length, cards(b), b.length);
    }

    @Test
    public void combinationsAreClassified() {
        assertEquals(1, kind(v(3, 0)));
        assertEquals(2, kind(v(3, 0), v(3, 1)));
        assertEquals(3, kind(v(5, 0), v(5, 1), v(5, 2)));
        assertEquals(6, kind(v(3, 0), v(4, 1), v(5, 0), v(6, 2), v(7, 3)));
        assertEquals(2, kind(v(3, 0), v(3, 1), v(4, 0), v(4, 2), v(5, 0), v(5, 3)));
        assertEquals(3, kind(v(3, 0), v(3, 1), v(3, 2), v(4, 0), v(4, 1), v(4, 2), v(5, 0), v(5, 1), v(5, 2)));
        assertEquals(5, kind(v(7, 0), v(7, 1), v(7, 2), v(7, 3)));
        // A fifth seven from the second deck (54 plus its first-deck value) still makes kind 5.
        assertEquals(5, kind(v(7, 0), v(7, 1), v(7, 2), v(7, 3), 54 + v(7, 0)));
        // The four jokers of both decks, 52, 53, 106 and 107, also make kind 5.
        assertEquals(5, kind(52, 53, 106, 107));
    }

    @Test
    public void brokenCombinationsAndWrongLengthsAreRefused() {
        // Zero cards classify as 0, the same code as any broken combination.
        assertEquals(0, kind());
        assertEquals(0, kind(v(3, 0), v(4, 0)));
        assertEquals(0, kind(v(5, 0), v(5, 1), v(6, 2)));
        assertEquals(0, kind(v(3, 0), v(4, 1), v(5, 0), v(6, 2)));
        // a straight may hold no 2 (rank 12) and no joker, and has no gaps
        assertEquals(0, kind(v(8, 0), v(9, 1), v(10, 0), v(11, 2), v(12, 3)));
        assertEquals(0, kind(v(3, 0), v(4, 1), v(5, 0), v(6, 2), 52));
        assertEquals(0, kind(v(3, 0), v(4, 1), v(5, 0), v(6, 2), v(8, 3)));
        // Runs of pairs or triples need three steps with no gap: two pairs, pairs with a gap and
        // two triples are all refused.
        assertEquals(0, kind(v(3, 0), v(3, 1), v(4, 0), v(4, 2)));
        assertEquals(0, kind(v(3, 0), v(3, 1), v(5, 0), v(5, 2), v(6, 0), v(6, 3)));
        assertEquals(0, kind(v(3, 0), v(3, 1), v(3, 2), v(4, 0), v(4, 1), v(4, 2)));
        // Three jokers are not a bomb; only all four are.
        assertEquals(0, kind(52, 53, 106));
    }

    @Test
    public void playsCompareByKindLengthRankAndBombSize() {
        // Singles compare by rank: 9 over 5 is positive, 5 under 9 negative.
        assertTrue(compare(new int[] {v(9, 0)}, new int[] {v(5, 1)}) > 0);
        assertTrue(compare(new int[] {v(5, 0)}, new int[] {v(9, 1)}) < 0);
        // Different lengths never compare, even for runs: five cards against six give -999.
        assertEquals(-999, compare(new int[] {v(4, 0), v(5, 1), v(6, 0), v(7, 2), v(8, 3)},
            new int[] {v(3, 0), v(4, 1), v(5, 0), v(6, 2), v(7, 3), v(8, 1)}));
        assertEquals(-999, compare(new int[] {v(9, 0), v(9, 1)}, new int[] {v(5, 0)}));
        // A broken two-card play cannot answer a single either.
        assertEquals(-999, compare(new int[] {v(9, 0), v(5, 1)}, new int[] {v(5, 0)}));
        int[] fours = {v(7, 0), v(7, 1), v(7, 2), v(7, 3)};
        int[] nines = {v(9, 0), v(9, 1), v(9, 2), v(9, 3)};
        // A four-card bomb beats a non-bomb with 1, while the pair cannot answer the bomb at all.
        assertEquals(1, compare(fours, new int[] {v(11, 0), v(11, 1)}));
        assertEquals(-999, compare(new int[] {v(11, 0), v(11, 1)}, fours));
        // Between bombs of equal size rank decides, and the winner gives 2.
        assertEquals(2, compare(nines, fours));
        // Size counts before rank: five threes beat four nines.
        assertEquals(1, compare(new int[] {v(3, 0), v(3, 1), v(3, 2), v(3, 3), 54 + v(3, 0)}, nines));
        int[] jokers = {52, 53, 106, 107};
        // The four jokers beat a four-card bomb, and the reverse comparison is -1 rather than
        // -999.
        assertEquals(1, compare(jokers, nines));
        assertEquals(-1, compare(nines, jokers));
    }

    /** Raises the given cards of the hand (its first cards take these values). */
    static void hand(CardGameTable g, int raised, int... values) {
        // Clearing first keeps cards raised by an earlier call, beyond the new length, from
        // staying raised.
        g.clearSelection();
        for (int i = 0; i < values.length; i++) {
            g.tableCards[i].setValue(values[i]);
            g.tableCards[i].visible = true;
            g.tableCards[i].setRaised(i < raised);
        }
        // Seat 1 is the player's own seat, so its hand size must match the cards just set.
        g.seats[1].handSize = values.length;
    }

    static String validate(CardGameTable g) throws Exception {
        // A one-slot array lets the lambda run on the phone thread hand back validatePlay's
        // result.
        boolean[] valid = new boolean[1];
        onPhone(() -> valid[0] = g.validatePlay());
        String text = current() instanceof DialogCanvas ? dialogText() : null;
        if (text != null) {
            // -7, SOFT2 in the jobs test, closes the dialog so the next call starts from the table
            // screen.
            key(-7);
        }
        // A message must appear exactly when the play is refused.
        assertEquals(text == null, valid[0]);
        return text;
    }

    @Test
    public void validatePlayNamesWhatIsWrong() throws Exception {
        sit();
        CardGameTable g = game();
        // Only the first two of three cards are raised: 3 and 4 make no combination.
        g.currentSeat = 1;
        hand(g, 2, v(3, 0), v(4, 0), v(9, 0));
        assertEquals("牌型错误，请阅读出牌规则！", validate(g));
        // following a pair of fives
        g.currentSeat = 0;
        g.seats[0].cardCount = 2;
        g.lastPlayed = cards(v(5, 0), v(5, 1));
        g.lastPlayedCount = 2;
        // One card against the pair is the wrong kind; a pair of fours is the right kind but too
        // low; a pair of nines passes with no dialog.
        hand(g, 1, v(9, 0), v(4, 0), v(4, 1));
        assertEquals("牌型不对，请阅读出牌规则！", validate(g));
        hand(g, 2, v(4, 0), v(4, 1), v(9, 0));
        assertEquals("您必须出比上家更大的牌！", validate(g));
        hand(g, 2, v(9, 0), v(9, 1), v(4, 0));
        assertNull(validate(g));
    }

    @Test
    public void hintCyclesFromTheWeakestAndPassesWhenNothingBeats() throws Exception {
        GameCanvas c = dealLedBy(false);
        CardGameTable g = game();
        int[] ranks = new int[4];
        onPhone(() -> {
            // Hand 10, 7, 7, 3 and rank 1 against a single 2: rank 1 is below the lead and the
            // sevens are offered once, so the hint steps 3, 7, 10 and wraps back to 3.
            hand(g, 0, v(10, 0), v(7, 1), v(7, 2), v(3, 0), v(1, 3));
            g.lastPlayed = cards(v(2, 0));
            g.lastPlayedCount = 1;
            // needRecompute is set whenever lastPlayed is replaced, before nextCombo is asked
            // again.
            g.needRecompute = true;
            for (int i = 0; i < 4; i++) {
                assertTrue(g.nextCombo());
                int raised = 0;
                for (int j = 0; j < 5; j++) {
                    if (g.tableCards[j].raised) {
                        ranks[i] = g.tableCards[j].rank;
                        raised++;
                    }
                }
                assertEquals(1, raised);
            }
        });
        assertArrayEquals(new int[] {3, 7, 10, 3}, ranks);
        boolean[] played = new boolean[1];
        onPhone(() -> {
            // Card 53 is the top joker, rank 14, which no single here beats: nextCombo returns
            // false, marks the canvas busy and the seat passes.
            g.lastPlayed = cards(53);
            g.needRecompute = true;
            played[0] = g.nextCombo();
            assertTrue(c.busy);
        });
        assertFalse(played[0]);
        // Either the pass shows for seat 1 or the turn has already moved on.
        waitFor(() -> c.passed[1] || c.myTurn != 1);
    }

    static int frame(Card card) throws Exception {
        // frame is private, so it is read through the Phone field helper.
        return (Integer) field(card, "frame");
    }

    @Test
    public void cardValuesMapToFaceRankAndSuit() throws Exception {
        // Suits follow v(): 13 is rank 0 of suit 1, 38 rank 12 of suit 2. Jokers take ranks 13 and
        // 14 and keep their value as suit; 54 + 11 matches 11; -1 gives rank 0, suit 0 and a face
        // of its own.
        int[][] expected = {
            // value, frame, rank, suit
            {11, 33, 11, 0}, {0, 35, 0, 0}, {13, 51, 0, 1}, {38, 18, 12, 2}, {49, 13, 10, 3},
            {52, 30, 13, 52}, {53, 14, 14, 53}, {54 + 11, 33, 11, 0}, {-1, 46, 0, 0}};
        for (int[] e : expected) {
            Card card = cards(e[0])[0];
            assertEquals("frame of " + e[0], e[1], frame(card));
            assertEquals(e[2], card.rank);
            assertEquals(e[3], card.suit);
        }
        // The -1 card is stored as 108, one past the last value of both decks.
        assertEquals(108, cards(-1)[0].value);
    }

    @Test
    public void cardsSortByGroupByRankOrBySuit() {
        // Three fives, two nines, one 2. Mode 0 puts bigger groups first, mode 1 orders by rank
        // high to low, mode 2 by suit high to low; ties go to the higher suit, or within a suit to
        // the higher rank.
        int[] values = {v(5, 0), v(2, 3), v(9, 0), v(5, 2), v(9, 3), v(5, 1)};
        int[][] expected = {
            {v(5, 2), v(5, 1), v(5, 0), v(9, 3), v(9, 0), v(2, 3)},
            {v(9, 3), v(9, 0), v(5, 2), v(5, 1), v(5, 0), v(2, 3)},
            {v(9, 3), v(2, 3), v(5, 2), v(5, 1), v(9, 0), v(5, 0)}};
        for (int mode = 0; mode < 3; mode++) {
            Card[] cards = cards(values);
            Card.sortCards(cards, cards.length, mode);
            for (int i = 0; i < cards.length; i++) {
                assertEquals("mode " + mode + " card " + i, expected[mode][i], cards[i].value);
            }
        }
    }

    @Test
    public void joinParametersAreReadByPosition() throws Exception {
        // parseToken is private, so it is called by reflection; it returns the n-th token, counted
        // from 1, as an int.
        Method parse = CardGameTable.class.getDeclaredMethod("parseToken", byte[].class, int.class, int.class);
        parse.setAccessible(true);
        // Position 1 is 0, 3 is 45, 5 is 8, and 6, past the last token, gives -1.
        byte[] tokens = "0 1 45 7 8\0".getBytes(StandardCharsets.UTF_8);
        assertEquals(0, parse.invoke(TABLE, tokens, tokens.length, 1));
        assertEquals(45, parse.invoke(TABLE, tokens, tokens.length, 3));
        assertEquals(8, parse.invoke(TABLE, tokens, tokens.length, 5));
        assertEquals(-1, parse.invoke(TABLE, tokens, tokens.length, 6));
        // In Java "\0004" is a NUL followed by 4, so NUL separates tokens as a space does:
        // position 2 is 4.
        byte[] two = "3\0004\0".getBytes(StandardCharsets.UTF_8);
        assertEquals(4, parse.invoke(TABLE, two, two.length, 2));
    }

    @Test
    public void textSplitsAtNewlinesAndWrapsToTheWidth() throws Exception {
        // The MIDlet is started so that GameUtil.font exists.
        start();
        // splitString keeps empty pieces, including one after a trailing separator.
        assertArrayEquals(new String[] {"a", "", "b"}, DialogCanvas.splitString("a\n\nb", '\n'));
        assertArrayEquals(new String[] {"a", ""}, DialogCanvas.splitString("a\n", '\n'));
        assertArrayEquals(new String[] {"abc"}, DialogCanvas.splitString("abc", '\n'));
        javax.microedition.lcdui.Font font = GameUtil.font;
        // A newline breaks the line even when both lines would fit the width.
        assertArrayEquals(new String[] {"甲乙", "丙"}, DialogCanvas.wrapText("甲乙\n丙", font, 200, 200));
        String text = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
        int width = font.stringWidth("一二三四五");
        // Thirty characters at five per line give six lines after 短, seven in all; each fits the
        // width and together they rebuild the text.
        String[] lines = DialogCanvas.wrapText("短\n" + text, font, width, width);
        assertEquals("短", lines[0]);
        StringBuilder joined = new StringBuilder();
        for (int i = 1; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
            joined.append(lines[i]);
        }
        assertEquals(text, joined.toString());
        assertEquals(7, lines.length);
    }

    @Test
    public void countdownCarriesTheMillisecondsBetweenTicks() throws Exception {
        GameCanvas c = sit();
        assertFalse(c.timerRunning);
        // The first tick only sets the clock: 300 ms later the count is still 30. At 3800, 2800 ms
        // have passed, so two seconds come off and 800 ms carry; 200 ms more at 4000 takes off a
        // third.
        c.resetTimer(30);
        c.onTick(1000);
        c.onTick(1300);
        assertEquals(30, field(c, "countdown"));
        c.onTick(3800);
        assertEquals(28, field(c, "countdown"));
        c.onTick(4000);
        assertEquals(27, field(c, "countdown"));
    }
}
