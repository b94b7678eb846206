/*
 * Models one playing card drawn from a shared card-sheet image and provides static sorting for a
 * hand of cards. setCard or setValue turns a numeric card id into rank, suit and a sheet frame
 * index. paint copies that frame through a static one-card buffer onto the screen. setRaised
 * shifts the card's bounds upward, repaints and reports the change to the listener. sortCards
 * stores the sort mode in a static field that compare reads, so each sort must finish before the
 * next begins.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Card extends Component {

    public int rank;        //rank
    
    public int suit;        //suit
    
    public int value;       //card id, 108 for a discarded card
    
    public boolean highlighted;
    
    /**
     * Set from the card id by frameOf. The row is (frame+16)/16 and the column is frame%16, so
     * frame 35 is column 3, row 3.
     */
    private int frame;      //frame index in the card sheet
    
    public int order;       //number of cards sharing this rank, used when sorting
    
    public boolean raised;
    
    /**
     * Stays 0 for cards built with the no-argument constructor.
     */
    private int raiseOffset; //raise distance
    
    /**
     * When set, repaint sends its requests here instead of to the parent bar.
     */
    private Canvas canvas;
    
    private boolean immediate = false;
    
    /**
     * Shared by all cards. sortCards sets it before quickSort runs, and compare reads it.
     */
    private static int sortMode;
    
    public static Image sheet = null;
    
    /**
     * One-card scratch image shared by every card. Each drawFrame call overwrites it before
     * copying it out.
     */
    private static Image buffer = null;
    
    private static Graphics bufferGraphics = null;
    
    private static int cardWidth;
    
    private static int cardHeight;
    
    public Card() {
        //public default constructor
    }
    
    public Card(Canvas in_canvas) {
        // Only the first card that succeeds in setting up the buffer fixes the static card size.
        // Later calls skip the block unless a field is still null.
        loadSheet("/cards.png", GameCanvas.cardStep, GameCanvas.rowStep);
        
        super.focusable = true;
        this.raiseOffset = 6;
        this.canvas = in_canvas;
    }

    /**
     * Creates the one-card buffer and fills it with the board colour. That colour stays selected
     * on bufferGraphics, and drawFrame relies on it to clear the buffer. On any exception, all
     * static images are nulled and false is returned.
     */
    public static final boolean loadSheet(String in_fileName, int in_cardWidth, int in_cardHeight) {
        
        if (null == Card.sheet || null == Card.bufferGraphics) {
            try {
                Card.cardWidth  = in_cardWidth;
                Card.cardHeight = in_cardHeight;
                Card.buffer     = Image.createImage(cardWidth, cardHeight);
                Card.bufferGraphics = Card.buffer.getGraphics();
                
                Card.bufferGraphics.setColor(GameCanvas.boardColor);
                Card.bufferGraphics.fillRect(0, 0, Card.cardWidth, Card.cardHeight);                
            } catch (Exception ex)
            {       
                Card.sheet = null;
                Card.buffer = null;
                Card.bufferGraphics = null;
                
                return false;
            }
        }
        
        return true;
    }    
    
    /**
     * Unlike setValue, this does not map -1 to 108. It also sets bounds and visibility along with
     * the id.
     */
    public final void setCard(int in_value, ActionInfo in_info, boolean in_visible) {
        this.bounds.set(in_info.x, in_info.y, in_info.width, in_info.height);
        this.visible    = in_visible;
        this.value      = in_value;
        this.frame      = frameOf(value);
        this.rank       = rankOf(value);
        this.suit       = suitOf(value);
    }
    
    /**
     * Set value and parse the value into Card Rank and Suit
     * @param in_value The card ID number or -1 for a discarded card
     */
    public final void setValue(int in_value) {
        if (-1 == in_value) {
            // 108 is the discarded-card id, and frameOf maps it straight to frame 46.
            this.value = 108;
        } else {
            this.value = in_value;
        }
        
        this.frame = frameOf(this.value);
        this.rank = rankOf(this.value);
        this.suit = suitOf(this.value);
    }
    

    /**
     * Does nothing if the state is unchanged, so the listener only hears real toggles: 2001 for
     * raise, 2002 for lower.
     */
    public final void setRaised(boolean in_raised) {
        
        if (this.raised == in_raised) {
            return;
        }
        
        if (this.immediate) {
            this.raised = in_raised;
        } else {            
            // Raising moves the card up by raiseOffset and resets its width to the full card
            // width. Lowering moves it back down by the same amount.
            int x = this.bounds.x;
            int y = this.bounds.y;
            int w = this.bounds.width;
            int h = this.bounds.height;

            if (this.raised) {
                y += this.raiseOffset;
                
                this.raised = false;
            } else {
                y -= this.raiseOffset;
                w = Card.cardWidth;
                
                this.raised = true;
            }
            
            this.bounds.set(x, y, w, h);
        }

        if (super.visible) {
            this.repaint();
        }
        
        if (null != super.listener) {
            super.listener.handleAction(this, in_raised ? 2001 : 2002);
        }
    }

    public final void paint(Graphics g) {
        if (!super.visible) {
            return;
        }
        
        drawFrame(g);
        
        // Two nested blue rectangles mark a raised card in immediate mode.
        if (this.raised && this.immediate) {
            g.setColor(0x0000ff);
            g.drawRect(this.bounds.x + 1, this.bounds.y + 1, this.bounds.width - 3, this.bounds.height - 3);
            g.setColor(0x0000ff);
            g.drawRect(this.bounds.x + 0, this.bounds.y + 0, this.bounds.width - 1, this.bounds.height - 1);
        }
        
        if (this.isFront()) {
            // The corner arc scales with height, so a 40-pixel card gets an arc of 8. A white
            // outline one pixel outside the blue one marks the focused card.
            int arc = this.bounds.height / 5;
            g.setColor(0x0000ff);
            g.drawRoundRect(this.bounds.x + 0, this.bounds.y + 0, this.bounds.width - 1, this.bounds.height - 1, arc, arc);
            
            g.setColor(0xffffff);
            g.drawRoundRect(this.bounds.x - 1, this.bounds.y - 1, this.bounds.width + 1, this.bounds.height + 1, arc, arc);
            
        }
    }
    
    /**
     * Returns -1 without drawing when the column is outside 1–14 or the row is outside 1–4.
     */
    private final int drawFrame(Graphics g) {
        int frameX = frame % 16;
        if (frameX < 1 || frameX > 14) {
            return -1;
        }
        int frameY = (frame + 16) / 16;
        if (frameY < 1 || frameY > 4) {
            return -1;
        }
        
        // Negative offsets shift the sheet so the wanted cell lands at the buffer's origin. The
        // buffer's size then clips away the rest of the sheet.
        int bufferX = -1 * Card.cardWidth * (frameX - 1);
        int bufferY = -1 * Card.cardHeight * (frameY - 1);
        
        Card.bufferGraphics.fillRect(0, 0, Card.cardWidth, Card.cardHeight);
        Card.bufferGraphics.drawImage(Card.sheet, bufferX, bufferY, Graphics.TOP | Graphics.LEFT);
                
        g.drawImage(Card.buffer, this.bounds.x, this.bounds.y, Graphics.TOP | Graphics.LEFT);
        
        return 0;
    }
    
    /**
     * Ids 52 and 53 map to frames 14 and 30. For other ids, the suit is permuted (0→2, 1→3, 2→1,
     * 3→0) and the rank is shifted up by 3, wrapping past 13. For example, id 0 gives suit 2 and
     * rank 3, so frame 35; id 11 gives rank 14−13 = 1.
     */
    private final int frameOf(int in_value) {
        if (108 == in_value) {
            return 46;
        }
        
        int _rank;
        
        if ((_rank = (in_value % 54)) >= 52) {
            if (53 == _rank) return 14;
            else if (52 == _rank) return 30;
        }        
        
        int _suit = _rank / 13;                
        if (0 == _suit) _suit = 2;
        else if (1 == _suit) _suit = 3;
        else if (2 == _suit) _suit = 1;
        else if (3 == _suit) _suit = 0;
        
        
        _rank = _rank % 13;        
        _rank += 3;
        if (_rank > 13) _rank -= 13;
        
        return _suit * 16 + _rank;
    }
    
    /**
     * Ids are taken modulo 54, so 6 and 60 share a rank. Residues 52 and 53 become ranks 13 and
     * 14, and all others get 0–12.
     */
    public static final int rankOf(int in_value) {
        int _rank;
        
        if ((_rank = (in_value % 54)) >= 52) {
            return 13 + _rank - 52;
        } else {
            return _rank % 13;
        }
    }
    
    /**
     * Residues 52 and 53 are returned unchanged as their own suit values. Others give suits 0–3,
     * for example 60 → 6 → suit 0.
     */
    public static final int suitOf(int in_value) {
        int _suit;
        
        if ((_suit = (in_value % 54)) >= 52) {
            return _suit;
        } else {
            return _suit / 13;
        }
    }
    
    public final void highlight() {
        this.highlighted = true;
    }
    
    public final void unhighlight() {
        this.highlighted = false;
    }
    
    /**
     * Select or 5 toggles the raised state and consumes the key. All other keys return false.
     */
    public final boolean handleKey(int in_keyCode) {
        
        switch (in_keyCode)
        {
            case -5:
            case Canvas.KEY_NUM5:
                this.setRaised(!this.raised);
                
                return true;
            
            default:
                return false;
        }

    }
    
    public final void repaint() {
        if (!super.visible) {
            return;
        }
        
        if (null != this.canvas) {
            // The area spans both the raised and the lowered position. When raised, it runs down
            // from bounds.y by raiseOffset extra. When lowered, it starts raiseOffset above, so
            // the old image is cleared either way.
            this.canvas.repaint(this.bounds.x - 2, 
                                this.raised ? this.bounds.y - 2 : this.bounds.y - 2 - this.raiseOffset, 
                                Card.cardWidth + 4, 
                                Card.cardHeight + this.raiseOffset + 4);
        } else if (null != super.parent) {
            super.parent.repaint(this.bounds.x - 2, 
                            this.raised ? this.bounds.y - 2 : this.bounds.y - 2 - this.raiseOffset, 
                            Card.cardWidth + 4, 
                            Card.cardHeight + this.raiseOffset + 4);
        }
    }
    
    
    
    
    // ## SORTING ############################################################## //
    
    public static final void sortCards(Card[] in_cards, int in_length, int in_mode) {
        int a,b;
        // Mode 0 first sets each card's order to how many cards in the hand share its rank. For
        // ranks [3,5,3], the orders are 2,1,2.
        if (0 == in_mode)
        {
            for (a = 0; a < in_length; a++) {
                in_cards[a].order = -1;
            }
            
            for (a = 0; a < in_length; a++) {
                // Cards already given an order belong to a rank group that has been counted.
                if (-1 != in_cards[a].order) {
                    continue;
                }
                
                int rank = in_cards[a].rank;
                int maxOrder = 0;
                
                for (b = 0; b < in_length; b++) {
                    if (in_cards[b].rank == rank) {
                        maxOrder++;
                    }
                }
                
                for (b = 0; b < in_length; b++) {
                    if (in_cards[b].rank == rank) {
                        in_cards[b].order = maxOrder;
                    }
                }
            }
            
        }
        
        Card.sortMode = in_mode;
        Card.quickSort(in_cards, 0, in_length - 1);
    }
    
    /**
     * Sorts by recursive partitioning with the middle element as pivot. The pivot is swapped to
     * in_offset, the range is partitioned, the pivot is placed at b, and each side is recursed
     * into. Ranges of two elements are handled by a single compare and swap.
     */
    private static final void quickSort(Card[] in_cards, int in_offset, int in_tail) {
        if (in_tail <= in_offset) {
            return;
        }
        
        int a = in_offset, b = in_tail;
        
        if (in_tail == in_offset + 1) {
            if (Card.compare(in_cards[a], in_cards[b]) > 0) {
                Card temp = in_cards[a];
                in_cards[a] = in_cards[b];
                in_cards[b] = temp;
            }
            return;
        }

        int middle = (in_offset + in_tail) >> 1;
        Card pivot = in_cards[middle];
        
        Card temp = in_cards[in_offset];
        in_cards[in_offset] = in_cards[middle];
        in_cards[middle] = temp;
        
        a++;
        
        done: do {
            while (true) {
                // The left index skips cards below the pivot, and the right index skips cards at
                // or above it. An out-of-place pair is swapped, and crossing ends the partition.
                while (a <= b && Card.compare(in_cards[a], pivot) < 0) {
                    a++;
                }

                while (a <= b && Card.compare(in_cards[b], pivot) >= 0) {
                    b--;
                }

                if (a < b) {
                    temp = in_cards[a];
                    in_cards[a] = in_cards[b];
                    in_cards[b] = temp;
                }

                if (a >= b) {
                    in_cards[in_offset] = in_cards[b];
                    in_cards[b] = pivot;

                    if (in_offset + 1 < b) {
                        quickSort(in_cards, in_offset, b - 1);
                    }

                    if (b + 1 < in_tail) {
                        quickSort(in_cards, b + 1, in_tail);
                    }
                    break done;
                }
            }
        } while (true);
    }
    
    /**
     * Every mode sorts in descending order, because it returns b minus a. Mode 0 sorts by group
     * size, then rank, then suit. Mode 1 sorts by rank, then suit. Mode 2 sorts by suit, then
     * rank. Any other mode treats all cards as equal.
     */
    private static final int compare(Card in_a, Card in_b) {
        int average, scores;
        
        average = scores = 0;
        
        int aRank   = in_a.rank;
        int bRank   = in_b.rank;
        int aSuit   = in_a.suit;
        int bSuit   = in_b.suit;
        int aOrder  = in_a.order;
        int bOrder  = in_b.order;
        
        switch (Card.sortMode)
        {
            case 0:
                if (aOrder != bOrder) {
                    return bOrder - aOrder;
                }
                if (aRank != bRank) {
                    return bRank - aRank;
                }
                return bSuit - aSuit;
            
            case 1:
                if (aRank != bRank) {
                    return bRank - aRank;
                }
                return bSuit - aSuit;
                
            case 2:
                if (aSuit != bSuit) {
                    return bSuit - aSuit;
                }
                return bRank - aRank;
        }
        return 0;
    }
}
