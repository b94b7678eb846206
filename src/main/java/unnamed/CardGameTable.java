/*
 * Keeps the client-side state of a four-seat card game table and turns server messages into that
 * state. dispatch routes each incoming message id to an on... handler. The handler reads fields at
 * fixed offsets of the Packet, maps server seat numbers to table positions with relativeSeat, and
 * updates seats, the shown hand in tableCards and the GameCanvas. Outgoing requests (play, ready,
 * watch flag, trustee) are built as packets of int fields and sent through the room's connection.
 * Local rule code classifies the selected cards and compares them with the last play, and
 * nextCombo builds and cycles a list of hand combos that can beat it. Several handlers are
 * synchronized on the table, so one message is applied as a whole.
 */
package unnamed;

/**
 * Implements MessageHandler so the client can hand it every message through dispatch, plus the
 * tick and showMessage callbacks.
 */
public final class CardGameTable implements MessageHandler {
	/**
	 * Byte offset of the first of four per-seat ints in the score block read by onRoundStart; the
	 * entry for server seat s is at 0x0c + 4*s, so seat 2 reads offset 20.
	 */
	private static final int CARD_IDS_OFF_LEVEL = 0x0c;
	/**
	 * Offset of the per-seat score ints in the same block: seat s is at 0x1c + 4*s. Seat 3
	 * therefore ends at 0x1c + 12 + 4 = 44.
	 */
	private static final int SCORE_OFF_SCORE = 0x1c;

	/**
	 * Values that sendWatchFlag writes into its second data field.
	 */
	static final byte TRUSTEE_ON = 1;
	static final byte TRUSTEE_OFF = 0;

	static final int MAX_PLAYERS = 4;
	/**
	 * Number of cards in a full hand at deal time; it also sizes playBuffer, the combo pool and
	 * each seat's slot row.
	 */
	private static final int PLAYED_CARDS = 27;

	/**
	 * Seat states. The numeric values equal the codes onSeatStates reads from the server, so code
	 * 32 maps to STATE_MANAGED and code 64 to STATE_AI.
	 */
	public static final int STATE_WAITING = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PASSED = 2;
	static final int STATE_BIDDING = 4;
	static final int STATE_MANAGED = 32;
	static final int STATE_AI = 64;
	/**
	 * Table positions produced by relativeSeat; they index seats, playCounts, seatCards and
	 * cardSlots. TEAM_OUR is the local seat and TEAM_PARTNER the seat whose hand onPartnerHand may
	 * reveal.
	 */
	public static final int TEAM_ENEMY_1 = 0;
	public static final int TEAM_OUR = 1;
	public static final int TEAM_ENEMY_2 = 2;
	public static final int TEAM_PARTNER = 3;

	/**
	 * Combo kinds returned by classifyCombo, where 0 means an illegal shape; COMBO_PAIR and
	 * COMBO_TRIPLE also cover runs of pairs or triples.
	 */
	private static final byte COMBO_SINGLE = 0x1;
	private static final byte COMBO_PAIR = 0x2;
	private static final byte COMBO_TRIPLE = 0x3;

	private static final byte COMBO_STRAIGHT = 0x6;
	/**
	 * A bomb beats any other kind in comparePlays.
	 */
	public static final int COMBO_BOMB = 0x5;
	
	/**
	 * Last value given to setPhase. nextCombo only works when it is 7, the value onDeal and
	 * onPlayed set. For a player who is not watching, setPhase turns 8 straight into 1.
	 */
	public int phase;

	/**
	 * Indexed by table position (the TEAM_* constants), not by server seat number; each Seat keeps
	 * its own seatNo.
	 */
	public Seat[] seats;
	/**
	 * clearSelection and onDeal walk 27 entries, so this array must hold at least PLAYED_CARDS
	 * cards; only the first seats[TEAM_OUR].handSize entries are live.
	 */
	public Card[] tableCards;

	
	/**
	 * Set by onDeal and cleared by onResults.
	 */
	public boolean dealt = false;
	/**
	 * True when the room reports more than three players, so the local user is a spectator; most
	 * send and UI paths return early in that case.
	 */
	public boolean watching;
	/**
	 * Set by onRoundStart when joining a round already in progress (roundNumber > 0). While it is
	 * set, onPlayed skips its repaint and sound. It is cleared by onResults, onRoundOver and
	 * showMessage.
	 */
	public boolean dirty;
	public boolean seatsWatch;
	/**
	 * Set by onRoundOver; once it is true, onPlayed repaints and plays its sound even while dirty
	 * or watching.
	 */
	public boolean roundEnded;
	/**
	 * Sort mode passed to Card.sortCards for the shown hand; all other sorting here uses mode 0.
	 */
	public int sortMode;
	/**
	 * Points into the seatCards row of the seat that made the most recent non-empty play;
	 * validatePlay and nextCombo compare against its first lastPlayedCount cards.
	 */
	public Card[] lastPlayed;
	/**
	 * One row per position holding the cards that seat put on the table in its latest turn;
	 * Seat.cardCount says how many are valid.
	 */
	public Card[][] seatCards;
	/**
	 * How many cardSlots entries of each seat hold the play that onPlayed moved there; it is zero
	 * after a pass or a reset.
	 */
	public int[] playCounts;
	/**
	 * One row per position that receives a seat's previous play once its turn comes round again;
	 * resetCardSlots fills every entry with value 108.
	 */
	public Card[][] cardSlots;
	/**
	 * Scratch array for the selected cards; collectSelected fills it and it is classified in
	 * place.
	 */
	private Card[] playBuffer;
	/**
	 * Per-position values read from the score block in onRoundStart.
	 */
	private int[] seatLevels;
	private GameCanvas room;
	/**
	 * Time of the last heartbeat; tick sends another once more than 59 000 ms have passed.
	 */
	private long lastTick;
	public int comboCount;
	/**
	 * Entry of combos currently raised by nextCombo; it is -1 right after a rebuild, so the first
	 * call shows entry 0.
	 */
	public int comboIndex;
	/**
	 * Pool of 27 groups allocated once in the constructor and refilled by addCombo; comboCount
	 * says how many are in use.
	 */
	public CardGroup[] combos;
	/**
	 * True while tableCards shows the partner's cards instead of our own. In that state the play
	 * buttons stay off and our handSize holds the partner's count.
	 */
	public boolean showingPartnerHand;
	/**
	 * Set by the first onPlayed of a hand and cleared by onResults; while it is set, setTimer
	 * takes 20 off the turn time.
	 */
	public boolean playStarted;
	/**
	 * Set by every onPlayed so the next nextCombo call rebuilds its list against the new
	 * lastPlayed.
	 */
	public boolean needRecompute;
	public int lastPlayedCount;
	/**
	 * Score change of the last hand for each position, filled by onResults.
	 */
	public int[] scores;
	/**
	 * Position that leads, taken from the deal message.
	 */
	public int currentSeat;
	/**
	 * Turn length. Token 3 of the join parameters replaces the default 60, and setTimer derives
	 * the actual count from it.
	 */
	public int turnTimeout = 60;
	/**
	 * Counts play messages since the table was last empty of cards. Once it passes 4, a seat that
	 * had nothing on the table is marked in passedBefore. It returns to 0 when all four seats have
	 * no cards on the table.
	 */
	public int passCount;

	/**
	 * Preallocates the seats, the play buffer and the CardGroup pool so the rule code reuses
	 * objects. needRecompute starts true so the first nextCombo call builds its list.
	 */
	public CardGameTable(GameCanvas screen) {
		this.sortMode = 0;
		this.scores = new int[] { 0, 0, 0, 0 };
		this.room = screen;
		this.seatLevels = new int[4];
		this.seats = new Seat[4];
		for (int i = 0; i < this.seats.length; ++i) {
			this.seats[i] = new Seat();
		}
		this.playBuffer = new Card[PLAYED_CARDS];
		this.needRecompute = true;
		this.combos = new CardGroup[PLAYED_CARDS];
		for (int i = 0; i < PLAYED_CARDS; ++i) {
			this.combos[i] = new CardGroup();
		}
		this.playCounts = new int[4];
	}

	/**
	 * Routes a message id to its handler and returns the handler's result. Ids 553 and 554 share
	 * markSeatState with a different flag, and an unknown id returns true without doing anything.
	 * Handlers return false when a count in the packet is out of range.
	 */
	public final boolean dispatch(final int n, final Packet packet) {
		boolean b = true;
		switch (n) {
		case -2147483126: {
			b = this.onSeatReady(packet);
			break;
		}
		case 523: {
			b = this.onPlayed(packet);
			break;
		}
		case 524: {
			b = this.onDeal(packet);
			break;
		}
		case 69633: {
			b = this.onPartnerHand(packet);
			break;
		}
		case 533: {
			b = this.onResults(packet);
			break;
		}
		case -2147483118: {
			b = this.onPlayError(packet);
			break;
		}
		case -2147483093: {
			b = this.onSeatStates(packet);
			break;
		}
		case -2147483117: {
			b = this.onRoundOver(packet);
			break;
		}
		case 532: {
			b = this.onWatchedHand(packet);
			break;
		}
		case -2147483110: {
			b = this.onTrusteeLeave(packet);
			break;
		}
		case -2147483109: {
			b = this.onTrusteeChanged(packet);
			break;
		}
		case 549: {
			b = this.onNotice(packet);
			break;
		}
		case 553: {
			b = this.markSeatState(packet, false);
			break;
		}
		case 554: {
			b = this.markSeatState(packet, true);
			break;
		}
		}
		return b;
	}

	/**
	 * Shows the text through the room and clears dirty; the id argument is not used.
	 */
	public final void showMessage(final int n, final String message) {
		this.room.showMessage(message);
		this.dirty = false;
	}

	public final void onIdle() {
	}

	/**
	 * Sends a heartbeat when more than 59 000 ms have passed since the last one, but only if a
	 * connection exists, and forwards the time to the room while its turn timer runs. lastTick
	 * moves on even without a connection, so the next attempt waits another 59 s.
	 */
	public final void tick(final long now) {
		if (now - this.lastTick > 59000L) {
			if (this.room.client.connection != null) {
				this.room.client.connection.sendHeartbeat();
			}
			this.lastTick = now;
		}
		if (this.room.timerRunning) {
			this.room.onTick(now);
		}
	}

	public final void onStamp(final int n, final long n2) {
	}

	/**
	 * When it is the local player's turn and the room is not replaying history, stops the turn
	 * timer. Unless handCards[0] is showing, it then sends a trustee request without asking first,
	 * through askTrustee(true, true).
	 */
	public final void checkTrustee() {
		if (this.watching) {
			return;
		}
		if (this.room.myTurn != TEAM_OUR) {
			return;
		}
		if (this.room.receivingHistory) {
			return;
		}
		this.setTimer(false);
		if (this.room.handCards[0x0].visible) {
			return;
		}
		this.askTrustee(true, true);
	}

	/**
	 * Converts a server seat number to a table position by counting from the seat stored at
	 * TEAM_ENEMY_1, wrapping modulo 4. Example: if seats[0].seatNo is 2, server seat 1 gives (4 +
	 * 1 - 2) % 4 = 3 and seat 2 gives 0. The added 4 keeps the result non-negative for inputs 0 to
	 * 3.
	 */
	public final int relativeSeat(final int n) {
		return (0x4 + n - this.seats[TEAM_ENEMY_1].seatNo) % 0x4;
	}

	/**
	 * Lowers every raised card in all 27 entries, not only in the live hand.
	 */
	public final void clearSelection() {
		for (int i = 0; i < PLAYED_CARDS; ++i) {
			if (this.tableCards[i].raised) {
				this.tableCards[i].setRaised(false);
			}
		}
	}

	/**
	 * Only the live part of the hand (the first handSize entries) is checked.
	 */
	public final boolean anySelected() {
		for (int i = 0; i < this.seats[TEAM_OUR].handSize; ++i) {
			if (this.tableCards[i].raised) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears each seat's cardCount so no seat counts as having cards on the table, which makes
	 * isLeadingFree report a free lead.
	 */
	public final void resetPlayCounts() {
		for (int i = TEAM_ENEMY_1; i < MAX_PLAYERS; ++i) {
			this.seats[i].cardCount = 0;
		}
	}

	/**
	 * Returns each seat to STATE_WAITING and zeroes both the running score and the per-hand score.
	 */
	public final void resetSeats(final boolean b) {
		for (int i = 0; i < this.seats.length; ++i) {
			this.seats[i].state = STATE_WAITING;
			this.seats[i].score = 0;
			this.scores[i] = 0;
		}
	}

	/**
	 * Sorts the first n shown cards in the player's chosen sortMode.
	 */
	public final void sortTable(final int n) {
		Card.sortCards(this.tableCards, n, this.sortMode);
	}

	/**
	 * Sorts in mode 0, the order that classifyCombo and the run checks depend on.
	 */
	public final void sortCards(final Card[] array, final int n) {
		Card.sortCards(array, n, 0);
	}

	/**
	 * Sends the raised cards of the live hand as a play. The fields are id 523, a length of 12 +
	 * 4n (the size after the first 8 bytes), our seat number, -1, the count n, then each card
	 * value cut to a byte in its own 4-byte slot. Example: 3 raised cards give a 32-byte packet
	 * with length 24.
	 */
	public final boolean sendPlay() {
		final short seatNo = this.seats[TEAM_OUR].seatNo;
		int n2 = 0x0;
		final int[] array = new int[PLAYED_CARDS];
		for (int i = 0; i < this.seats[TEAM_OUR].handSize; ++i) {
			if (this.tableCards[i].raised) {
				array[n2] = this.tableCards[i].value;
				++n2;
			}
		}
		int n3 = 0x0;
		final Packet packet = new Packet(20 + n2 * 4);
		packet.putInt(0x0, 523);
		n3 += 4;
		packet.putInt(0x4, 12 + n2 * 4);
		n3 += 4;
		packet.putInt(0x8, seatNo);
		n3 += 4;
		packet.putInt(0xc, -0x1);
		n3 += 4;
		packet.putInt(0x10, n2);
		n3 += 4;
		for (int j = 0; j < n2; ++j) {
			packet.putInt(n3, (byte) array[j]);
			n3 += 4;
		}
		return this.room.client.connection.send(packet, -1);
	}

	/**
	 * Sends message 532 with our seat and TRUSTEE_ON or TRUSTEE_OFF in a 20-byte packet; a
	 * spectator sends nothing and gets false.
	 */
	public final boolean sendWatchFlag(final boolean b) {
		if (this.watching) {
			return false;
		}
		final int n = b ? TRUSTEE_ON : TRUSTEE_OFF;
		final short seatNo = this.seats[TEAM_OUR].seatNo;
		final Packet packet = new Packet(20);
		packet.putInt(0x0, 532);
		packet.putInt(0x4, 12);
		packet.putInt(0x8, seatNo);
		packet.putInt(0xc, n);
		packet.putInt(0x10, 0x0);
		return this.room.client.connection.send(packet, -1);
	}

	/**
	 * Sends the ready message: the id, 52, the value 1, our seat number and level, then eleven
	 * zero ints. That is 5 + 11 = 16 ints, exactly filling the 64-byte packet.
	 */
	public final boolean sendReady() {
		final short seatNo = this.seats[TEAM_OUR].seatNo;
		final int level = this.seats[TEAM_OUR].level;
		int n = 0x0;
		final Packet packet = new Packet(64);
		packet.putInt(0x0, -2147483126);
		n += 4;
		packet.putInt(0x4, 52);
		n += 4;
		packet.putInt(0x8, 1);
		n += 4;
		packet.putInt(0xc, seatNo);
		n += 4;
		packet.putInt(0x10, level);
		n += 4;
		for (int i = 0; i < 11; ++i) {
			packet.putInt(n, 0x0);
			n += 4;
		}
		return this.room.client.connection.send(packet, -1);
	}

	/**
	 * Writes message 538 with our name in the 20 bytes after the 8-byte header. It uses write
	 * rather than send, so it returns no result.
	 */
	public final void sendTrusteeExit() {
		final Packet packet = new Packet(28);
		packet.putInt(0, 538);
		packet.putInt(4, 20);
		final byte[] v5 = ByteUtil.toBytes(this.seats[TEAM_OUR].name);
		packet.putBytes(8, v5, v5.length);
		this.room.client.connection.write(packet.data, 0, 28);
	}

	/**
	 * Writes message 539 with the request code at offset 8 and our name in the 20 bytes after it;
	 * askTrustee sends code 2 to enter trusteeship.
	 */
	public final void sendTrusteeRequest(final int request) {
		final Packet packet = new Packet(32);
		packet.putInt(0, 539);
		packet.putInt(4, 24);
		packet.putInt(8, request);
		final byte[] v5 = ByteUtil.toBytes(this.seats[TEAM_OUR].name);
		packet.putBytes(12, v5, v5.length);
		this.room.client.connection.write(packet.data, 0, 32);
	}

	/**
	 * Puts value 108 into every history slot of all four positions and zeroes their play counts.
	 * 108 is also the blank value onPartnerHand uses, one past the range that dealt values are
	 * reduced to with % 108.
	 */
	public final void resetCardSlots() {
		for (int i = 0; i < MAX_PLAYERS; ++i) {
			for (int j = 0; j < PLAYED_CARDS; ++j) {
				this.cardSlots[i][j].setCard(108, new ActionInfo(0x0, 0x0, GameCanvas.cardStep, GameCanvas.rowStep), false);
			}
			this.playCounts[i] = 0;
			this.room.busy = false;
		}
	}

	/**
	 * With b true, asks the player to confirm entering trusteeship (dialog 8), or sends request 2
	 * at once when b2 is true. With b false, it refuses when this hand's trusteeCount is above 4
	 * and otherwise asks to confirm leaving (dialog 9). Spectators are ignored.
	 */
	public final void askTrustee(final boolean b, final boolean b2) {
		if (this.watching) {
			return;
		}
		if (b) {
			if (!b2) {
				new DialogCanvas().showYesNo("提示", "您将进入服务器托管状态,继续吗?", this.room, 8);
			} else {
				this.sendTrusteeRequest(2);
			}
		} else if (this.room.trusteeCount > 4) {
			final DialogCanvas dialogCanvas = new DialogCanvas();
			dialogCanvas.showMessage("提示", "您在这局游戏的托管次数超过3，不能再解除托管。");
			this.room.playEffect(7);
		} else {
			new DialogCanvas().showYesNo("提示", "您将解除服务器托管状态,继续吗?", this.room, 9);
		}
	}

	/**
	 * Fills the seats from the room client's player list and decodes the join packet. The int at 4
	 * is the packet length and the int at 20 is the length of a text block at 24, whose third
	 * token sets turnTimeout. Then come an int with the score-block length and the block itself.
	 * Returns 0 when a length is out of range and 4 otherwise.
	 */
	public final synchronized int onRoundStart(final RoomInfo roomInfo) {
		this.lastTick = System.currentTimeMillis();
		final Packet reader = this.room.client.joinPacket;
		final int playerCount = roomInfo.playerCount;
		// More than three players in the room means this client watches rather than plays.
		if (playerCount > 3) {
			this.watching = true;
		} else {
			this.watching = false;
		}
		final int length = reader.getInt(4);
		final boolean[] seated = new boolean[MAX_PLAYERS];
		for (int i = 0; i < 4; ++i) {
			seated[i] = false;
		}
		for (int j = 0; j < 4; ++j) {
			this.seats[j].seatNo = this.room.client.players[j].seatNo;
			this.seats[j].name = this.room.client.players[j].name;
			this.seats[j].info = this.room.client.players[j];
			this.seats[j].score = 0;
			this.seats[j].clear();
			seated[j] = true;
			this.seats[j].games = this.room.client.players[j].gamesPlayed;
		}
		for (int k = 0; k < 4; ++k) {
			if (false == seated[k]) {
				return 0;
			}
		}
		final int paramsLength;
		if ((paramsLength = reader.getInt(20)) != 0) {
			// Rejects a block length that would read past the data; 24 is where the block starts.
			if (paramsLength < 0 || paramsLength > reader.data.length - 24) {
				return 0;
			}
			final byte[] params = new byte[paramsLength];
			reader.getBytes(24, params, paramsLength);
			this.parseToken(params, paramsLength, 1);
			this.parseToken(params, paramsLength, 2);
			// Token 3 is the turn time; -1, meaning the token is missing, keeps the current value.
			final int timeout = this.parseToken(params, paramsLength, 3);
			if (timeout != -1) {
				this.turnTimeout = timeout;
			}
			this.parseToken(params, paramsLength, 4);
			this.parseToken(params, paramsLength, 5);
		}
		if (roomInfo.roundNumber > 0) {
			this.dirty = true;
		}
		if (this.room.client.ended || this.room.client.kicked) {
			this.room.receivingHistory = true;
		}
		// There is no room after the text block for a score length, so there is nothing more to
		// read; this still counts as success.
		if (length <= 0x18 + paramsLength) {
			return 0x4;
		}
		final int scoresLength = reader.getInt(0x18 + paramsLength);
		if (scoresLength == 0x0) {
			return 0x4;
		}
		// The block starts at 0x1c + paramsLength, so its length must fit in the bytes after that
		// point.
		if (scoresLength < 0 || scoresLength > reader.data.length - (0x1c + paramsLength)) {
			return 0x0;
		}
		final byte[] scoreData = new byte[scoresLength];
		reader.getBytes(0x18 + paramsLength + 4, scoreData, scoresLength);
		final Packet packet = new Packet(scoresLength);
		packet.putBytes(0, scoreData, scoresLength);
		// Levels and scores are taken from the block only for spectators or for a round already in
		// progress.
		if (this.watching || this.dirty) {
			// A smaller block cannot hold seat 3's score at bytes 40 to 43.
			if (scoresLength < 44) {
				return 0x0;
			}
			for (int l = 0; l < 4; ++l) {
				final short seatNo = this.seats[l].seatNo;
				// The block is indexed by server seat number, and each value is stored at that
				// seat's table position.
				this.seatLevels[l] = packet.getInt(CARD_IDS_OFF_LEVEL + seatNo * 4);
				this.seats[l].score = packet.getInt(SCORE_OFF_SCORE + seatNo * 4);
				this.seats[l].clear();
			}
			return 0x4;
		}
		return 0x4;
	}

	/**
	 * Takes n played cards out of the shown hand while keeping the live range contiguous. Each
	 * matching slot gets the value from the current tail (handSize - j - 1), and that tail slot is
	 * set to -1 and hidden. handSize must still be the count before the play. Example: with 27
	 * cards, removing 2 uses tails 26 and 25. A spectator with level 0 only hides the last n
	 * cards.
	 */
	public final void removeCards(final Card[] array, final int n) {
		if (this.watching && this.seats[TEAM_OUR].level == 0) {
			for (int i = 0; i < n; ++i) {
				this.tableCards[this.seats[TEAM_OUR].handSize - i - 1].visible = false;
			}
			return;
		}
		for (int j = 0; j < n; ++j) {
			for (int k = 0; k < PLAYED_CARDS; ++k) {
				if (this.tableCards[k].value == array[j].value) {
					final int value = this.tableCards[this.seats[TEAM_OUR].handSize - j - 1].value;
					this.tableCards[k].setValue(value);
					this.tableCards[this.seats[TEAM_OUR].handSize - j - 1].setValue(-0x1);
					this.tableCards[this.seats[TEAM_OUR].handSize - j - 1].visible = false;
				}
			}
		}
	}

	/**
	 * Does nothing if the timer is already in the requested state. Otherwise it resets or pauses
	 * the timer with turnTimeout - 1, or turnTimeout - 21 once playStarted is set. With the
	 * default 60 that gives 59 for the first turn and 39 for later turns.
	 */
	public final void setTimer(final boolean b) {
		if (this.room.timerRunning == b) {
			return;
		}
		int n = this.turnTimeout;
		if (this.playStarted) {
			n = this.turnTimeout - 20;
		}
		--n;
		if (b) {
			this.room.resetTimer(n);
			this.room.timerRunning = true;
		} else {
			this.room.pauseTimer(n);
			this.room.timerRunning = false;
		}
		this.room.repaintRegion(0x1);
	}

	/**
	 * Stores the phase. For a player who is not watching, it also stops the timer, selects seat 1
	 * on phase 1, and turns phase 8 into phase 1 by calling itself. Callers that want the timer
	 * running must call setTimer(true) afterwards, as onDeal and onPlayed do.
	 */
	public final void setPhase(final int phase) {
		this.phase = phase;
		if (this.watching) {
			return;
		}
		this.setTimer(false);
		switch (phase) {
		case 1: {
			this.room.setSelectedSeat(1);
			return;
		}
		case 7: {
			return;
		}
		case 8: {
			this.setPhase(0x1);
			break;
		}
		}
	}

	// Returns the n2-th integer of a space or NUL separated list, or -1 if there are fewer tokens.
	private int parseToken(final byte[] bytes, final int n, final int n2) {
		// n5 counts the separators seen, n3 is the latest separator and n4 the start of the token
		// ending there, so a token counts only once a separator follows it. Example: for "5 10 60"
		// plus a NUL and n2 = 3, the NUL at index 7 stops the scan with n4 = 5 and n3 = 7, giving
		// 60. Without the NUL, -1 is returned.
		int i = 0x0;
		int n3 = 0x0;
		int n4 = 0x0;
		int n5 = 0x0;
		while (i < n) {
			if (bytes[i] == 0x20 || bytes[i] == 0x0) {
				n4 = n3;
				if (n5 != 0) {
					++n4;
				}
				n3 = i;
				++n5;
			}
			if (n5 == n2) {
				break;
			}
			++i;
		}
		// The scan ran off the end, so the token is treated as ending at n.
		if (i >= n) {
			n3 = n;
		}
		if (n2 > n5) {
			return -1;
		}
		// Integer.parseInt throws NumberFormatException if the token is not a number.
		return Integer.parseInt(new String(bytes, n4, n3 - n4));
	}

	/**
	 * Marks the seat at the server seat in the int at 0xc as STATE_PASSED and hides handCards[0]
	 * when it is our seat. It also clears both pass markers on the canvas.
	 */
	private synchronized boolean onSeatReady(final Packet packet) {
		final int relativeSeat = this.relativeSeat(packet.getInt(0xc));
		this.seats[relativeSeat].state = STATE_PASSED;
		if (relativeSeat == TEAM_OUR) {
			this.room.handCards[0x0].visible = false;
		}
		if (this.watching) {
			this.room.refreshActions();
		}
		this.room.clearPassed();
		this.room.clearPassedBefore();
		this.showingPartnerHand = false;
		this.room.repaintRegion(0x0);
		return true;
	}

	/**
	 * Starts a hand: every seat gets 27 cards and STATE_PLAYING, and the leading seat is read from
	 * the int at offset 44. Our 27 card values come from single bytes at offsets 52 to 78, each
	 * reduced modulo 108.
	 */
	private synchronized boolean onDeal(final Packet packet) {
		this.dealt = true;
		this.room.waitingOthers = false;
		this.room.busy = false;
		int offset = 0x8;
		for (int i = 0; i < 4; ++i) {
			final int relativeSeat = this.relativeSeat(i);
			this.seats[relativeSeat].handSize = PLAYED_CARDS;
			this.seats[relativeSeat].cardCount = 0;
			// The level for server seat i is at 8 + 4i and is stored at that seat's table
			// position.
			this.seats[relativeSeat].level = packet.getInt(offset);
			this.seats[relativeSeat].initHand();
			this.seats[relativeSeat].state = STATE_PLAYING;
			offset += 4;
		}
		// Skips 20 bytes from offset 24 to reach the leading seat at offset 44.
		offset += 16;
		offset += 4;
		this.currentSeat = this.relativeSeat(packet.getInt(offset));
		// setPhase(7) stops the timer first, so setTimer(true) has to come after it.
		this.setPhase(7);
		this.room.setSelectedSeat(this.currentSeat);
		this.setTimer(true);
		this.room.myTurn = this.currentSeat;
		if (TEAM_OUR == this.currentSeat && !this.watching) {
			this.room.enablePlayButtons();
			this.room.handCards[0x1].focusable = false;
			this.room.handCards[0x2].focusable = false;
			this.room.handCards[0x3].focusable = false;
		}
		if (!this.watching) {
			this.room.board.update(this.room.discard);
			this.room.discard.reset(0);
		}
		// Skips 8 more bytes, so the card bytes start at offset 52.
		offset += 4;
		offset += 4;
		for (int j = 0; j < PLAYED_CARDS; ++j) {
			this.tableCards[j].setValue(packet.getByte(offset) % 108);
			++offset;
		}
		this.room.discard.clear();
		this.sortTable(PLAYED_CARDS);
		this.room.repositionHand(PLAYED_CARDS);
		this.room.discard.count = PLAYED_CARDS;
		for (int k = 0; k < PLAYED_CARDS; ++k) {
			this.tableCards[k].visible = true;
		}
		if (!this.watching) {
			this.room.menuButtons[9].focusable = true;
		}
		this.room.clearPassed();
		this.room.clearPassedBefore();
		this.room.repaintRegion(0x0);
		// Clears the history slots and every cardCount so the first play is a free lead, as
		// isLeadingFree tests.
		this.resetCardSlots();
		this.resetPlayCounts();
		this.showingPartnerHand = false;
		return true;
	}

	/**
	 * Shows the partner's cards in our hand area, only for a player and only when the message is
	 * for TEAM_PARTNER. The seat is at 8, the count at 0xc and the card bytes start at 16. All 27
	 * slots are blanked to 108 first, the count must be 1 to tableCards.length, and our handSize
	 * is replaced by the partner's count.
	 */
	private synchronized boolean onPartnerHand(final Packet packet) {
		int offset = 0x8;
		final int relativeSeat = this.relativeSeat(packet.getInt(0x8));
		if (this.watching || relativeSeat != TEAM_PARTNER) {
			return false;
		}
		offset += 4;
		final int int1 = packet.getInt(0xc);
		offset += 4;
		if (int1 <= 0x0 || int1 > this.tableCards.length) {
			return false;
		}
		for (int i = 0; i < PLAYED_CARDS; ++i) {
			this.tableCards[i].setValue(108);
		}
		for (int j = 0; j < int1; ++j) {
			this.tableCards[j].setValue(packet.getByte(offset) % 108);
			this.tableCards[j].visible = false;
			++offset;
		}
		this.room.discard.clear();
		this.sortTable(int1);
		this.room.repositionHand(int1);
		this.room.discard.count = int1;
		for (int k = 0; k < int1; ++k) {
			this.tableCards[k].visible = true;
		}
		this.showingPartnerHand = true;
		this.seats[TEAM_OUR].handSize = int1;
		return true;
	}

	/**
	 * Applies one turn. The ints at 8, 0xc and 0x10 give the seat that played, the seat to act
	 * next and the card count. Card values are the first byte of each 4-byte slot from 0x14. The
	 * next seat's old play moves to its history, the new play goes into seatCards and lastPlayed,
	 * hands shrink, and buttons and timer follow the new turn.
	 */
	private synchronized boolean onPlayed(final Packet packet) {
		if (!this.playStarted) {
			this.playStarted = true;
		}
		this.setTimer(false);
		this.room.waitingOthers = false;
		this.needRecompute = true;
		// Counted for every play message, passes included.
		++this.passCount;
		int offset = 0x8;
		final int relativeSeat = this.relativeSeat(packet.getInt(0x8));
		offset += 4;
		final int relativeSeat2 = this.relativeSeat(packet.getInt(0xc));
		this.room.passed[relativeSeat2] = false;
		// The next seat's previous play becomes history. If it had nothing on the table, it is
		// marked as passed before only once more than four messages have passed since the table
		// was empty.
		if (this.seats[relativeSeat2].cardCount > 0) {
			this.playCounts[relativeSeat2] = this.seats[relativeSeat2].cardCount;
			this.room.passedBefore[relativeSeat2] = false;
			for (int i = 0; i < this.seats[relativeSeat2].cardCount; ++i) {
				this.cardSlots[relativeSeat2][i].setValue(this.seatCards[relativeSeat2][i].value);
			}
		} else {
			this.playCounts[relativeSeat2] = 0;
			if (this.passCount > 0x4) {
				this.room.passedBefore[relativeSeat2] = true;
			} else {
				this.room.passedBefore[relativeSeat2] = false;
			}
		}
		this.seats[relativeSeat2].cardCount = 0;
		offset += 4;
		final int count = packet.getInt(0x10);
		// Rejects a count that does not fit in the seat's row.
		if (count < 0 || count > this.seatCards[relativeSeat].length) {
			return false;
		}
		this.seats[relativeSeat].cardCount = count;
		offset += 4;
		for (int j = 0; j < count; ++j) {
			this.seatCards[relativeSeat][j].setValue(packet.getByte(offset));
			offset += 4;
		}
		// An empty play is a pass, and lastPlayed keeps the last real play so the next player
		// still has to beat it.
		if (count > 0) {
			this.sortCards(this.seatCards[relativeSeat], count);
			this.lastPlayedCount = count;
			this.lastPlayed = this.seatCards[relativeSeat];
			this.room.passed[relativeSeat] = false;
		} else {
			this.room.passed[relativeSeat] = true;
		}
		if (relativeSeat == TEAM_OUR) {
			if (!this.watching) {
				this.room.board.update(this.room.discard);
				this.room.disablePlayButtons();
				this.room.busy = false;
			}
			// removeCards needs handSize from before this play, so the seat's handSize is lowered
			// only further down.
			this.removeCards(this.seatCards[TEAM_OUR], count);
			this.sortTable(this.seats[TEAM_OUR].handSize - count);
			this.room.discard.count -= count;
			this.room.repositionHand(this.seats[TEAM_OUR].handSize - count);
			this.clearSelection();
		}
		// While the partner's hand is shown it occupies our slots, so our handSize shrinks with
		// the partner's play as well as the partner's own count below.
		if (!this.watching && this.showingPartnerHand && relativeSeat == TEAM_PARTNER) {
			this.removeCards(this.seatCards[TEAM_PARTNER], count);
			this.sortTable(this.seats[TEAM_OUR].handSize - count);
			this.room.discard.count -= count;
			this.room.repositionHand(this.seats[TEAM_OUR].handSize - count);
			this.clearSelection();
			this.seats[TEAM_OUR].handSize -= count;
		}
		this.seats[relativeSeat].handSize -= count;
		this.seats[relativeSeat].initHand();
		this.room.myTurn = relativeSeat2;
		if (this.showingPartnerHand) {
			this.room.disablePlayButtons();
		}
		if (TEAM_OUR == relativeSeat2 && !this.watching && !this.showingPartnerHand) {
			if (this.seats[TEAM_OUR].state != STATE_MANAGED) {
				this.room.enablePlayButtons();
			}
			// handCards 1 and 3 become focusable only when some other seat has cards on the table,
			// and handCards 2 only when a card is already raised.
			if (this.seats[TEAM_ENEMY_1].cardCount + this.seats[TEAM_PARTNER].cardCount + this.seats[TEAM_ENEMY_2].cardCount == 0) {
				this.room.handCards[0x1].focusable = false;
				this.room.handCards[0x3].focusable = false;
			} else {
				this.room.handCards[0x1].focusable = true;
				this.room.handCards[0x3].focusable = true;
			}
			if (this.anySelected()) {
				this.room.handCards[0x2].focusable = true;
			} else {
				this.room.handCards[0x2].focusable = false;
			}
		} else if (!this.watching) {
			this.room.disablePlayButtons();
		}
		this.setPhase(7);
		// Asks for garbage collection when fewer than 102 400 bytes are free.
		if (Runtime.getRuntime().freeMemory() < 102400L) {
			System.gc();
		}
		this.room.setSelectedSeat(this.room.myTurn);
		// Our own timer starts only if we act ourselves: not while the partner's hand is shown,
		// not while trusteed, and not with an empty hand. Other seats only need a non-empty hand.
		if (this.room.myTurn == TEAM_OUR) {
			if (!this.showingPartnerHand && this.seats[TEAM_OUR].state != STATE_MANAGED && this.seats[this.room.myTurn].handSize != 0) {
				this.setTimer(true);
			}
		} else if (this.seats[this.room.myTurn].handSize != 0) {
			this.setTimer(true);
		}
		// All four seats empty on the table means a new lead, so the pass markers and passCount
		// reset.
		if (this.seats[TEAM_ENEMY_1].cardCount + this.seats[TEAM_OUR].cardCount + this.seats[TEAM_PARTNER].cardCount + this.seats[TEAM_ENEMY_2].cardCount == 0) {
			this.room.clearPassed();
			this.passCount = 0;
		}
		// Parsed as (!dirty && !watching) || roundEnded.
		if (!this.dirty && !this.watching || this.roundEnded) {
			this.room.repaintRegion(0x0);
			this.room.playEffect(4);
		}
		return true;
	}

	/**
	 * Ends history replay by clearing receivingHistory and dirty, and sets roundEnded so later
	 * plays are drawn.
	 */
	private synchronized boolean onRoundOver(final Packet packet) {
		this.room.receivingHistory = false;
		this.roundEnded = true;
		this.room.repaintRegion(0x0);
		this.dirty = false;
		return true;
	}

	/**
	 * Handles a trustee result. The int at 8 is 1 on success, the short at 0xc is nonzero for on,
	 * the short at 0xe is added to our trusteeCount, and the 20-byte name at 16 picks the seat,
	 * defaulting to position 0. On success, seats in AI or bidding state keep it, and if all four
	 * seats are AI, managed or bidding the room leaves the table.
	 */
	private synchronized boolean onTrusteeChanged(final Packet packet) {
		int n = 0;
		final int int1 = packet.getInt(0x8);
		final short word = packet.getShort(0xc);
		final short word2 = packet.getShort(0xe);
		final byte[] v3 = new byte[20];
		packet.getBytes(16, v3, 20);
		final String value = ByteUtil.fromBytes(v3, 0);
		for (int i = 0; i < 4; ++i) {
			if (value != null && value.compareTo(this.seats[i].name) == 0x0) {
				n = i;
				break;
			}
		}
		if (int1 == 0x1) {
			if (this.seats[n].state != STATE_AI && this.seats[n].state != STATE_BIDDING) {
				if (word != 0) {
					this.seats[n].state = STATE_MANAGED;
				} else {
					this.seats[n].state = STATE_PLAYING;
				}
			}
			if (n == TEAM_OUR) {
				if (word != 0) {
					this.room.hosted = true;
					if (!this.watching) {
						this.room.updateHostButton(true);
					}
					this.room.trusteeCount += word2;
				} else {
					this.room.hosted = false;
					if (!this.watching) {
						this.room.updateHostButton(false);
					}
				}
				if ((this.seats[TEAM_ENEMY_1].state == STATE_AI || this.seats[TEAM_ENEMY_1].state == STATE_MANAGED || this.seats[TEAM_ENEMY_1].state == STATE_BIDDING) && (this.seats[TEAM_OUR].state == STATE_AI || this.seats[TEAM_OUR].state == STATE_MANAGED || this.seats[TEAM_OUR].state == STATE_BIDDING) && (this.seats[TEAM_PARTNER].state == STATE_AI || this.seats[TEAM_PARTNER].state == STATE_MANAGED || this.seats[TEAM_PARTNER].state == STATE_BIDDING) && (this.seats[TEAM_ENEMY_2].state == STATE_AI || this.seats[TEAM_ENEMY_2].state == STATE_MANAGED || this.seats[TEAM_ENEMY_2].state == STATE_BIDDING)) {
					this.room.leaveTable(true);
				}
			}
		} else if (n == TEAM_OUR) {
			final DialogCanvas dialogCanvas = new DialogCanvas();
			if (word != 0) {
				dialogCanvas.showWithNext("提示", "请求托管失败, 您现在不能托管!", this.room);
			} else {
				dialogCanvas.showWithNext("提示", "解除托管失败, 您现在解除托管!", this.room);
			}
		}
		this.room.repaintRegion(0x0);
		return true;
	}

	/**
	 * Handles leaving under trustee: the name is at 12 and the result at 8. On success our own
	 * seat, when not watching, resets the room client and returns at once. Any other seat becomes
	 * STATE_AI. A name that matches no seat falls back to position 0.
	 */
	private synchronized boolean onTrusteeLeave(final Packet packet) {
		int n = 0;
		final byte[] v1 = new byte[20];
		packet.getBytes(12, v1, 20);
		final String value = ByteUtil.fromBytes(v1, 0);
		for (int i = 0; i < 4; ++i) {
			if (value != null && value.compareTo(this.seats[i].name) == 0x0) {
				n = i;
				break;
			}
		}
		final int int1;
		if ((int1 = packet.getInt(0x8)) == 0x1) {
			if (n == TEAM_OUR && !this.watching) {
				ByteUtil.roomClient.reset();
				return true;
			}
			this.seats[n].state = STATE_AI;
		} else if (n == TEAM_OUR) {
			new DialogCanvas().showWithNext("提示", "托管退出失败, 您不能托管退出!", this.room);
		}
		this.room.repaintRegion(0x0);
		return true;
	}

	/**
	 * Shows the text at offset 36 only when the type at 8 is 0. It goes to the room message when
	 * the int at 28 is positive and to a dialog otherwise.
	 */
	private boolean onNotice(final Packet packet) {
		final int int1 = packet.getInt(0x8);
		final boolean b = packet.getInt(28) > 0;
		if (int1 == 0x0) {
			if (b) {
				this.room.showMessage(packet.getText(36));
				return true;
			}
			new DialogCanvas().showMessage("注意", packet.getText(36));
		}
		return true;
	}

	/**
	 * For errors on our seat, codes 201 to 204 show a dialog and re-enable the play buttons. The
	 * codes mean wrong turn, cards not held on the server, read the rules, and must beat the
	 * previous play. Other codes and other seats are ignored.
	 */
	private boolean onPlayError(final Packet packet) {
		final int seat = this.relativeSeat(packet.getInt(0x8));
		final int int1 = packet.getInt(0xc);
		if (seat != TEAM_OUR) {
			return true;
		}
		String message = null;
		switch (int1) {
		case 201: {
			message = "当前出牌方不对。";
			break;
		}
		case 202: {
			message = "您出的牌服务器端不存在！";
			break;
		}
		case 203: {
			message = "请阅读出牌规则。";
			break;
		}
		case 204: {
			message = "您必须出比上家更大的牌。";
			break;
		}
		}
		if (message != null) {
			new DialogCanvas().showMessage("出牌错误", message);
			this.room.playEffect(7);
			this.room.enablePlayButtons();
			this.room.busy = false;
		}
		return true;
	}

	/**
	 * For spectators only, and only when the seat (short at 8) maps to TEAM_OUR. It loads the
	 * level from 12, a card count of 0 to tableCards.length from 16 and one card byte each from
	 * 20, then sorts and lays out the hand.
	 */
	private boolean onWatchedHand(final Packet packet) {
		if (!this.watching) {
			return true;
		}
		int n2 = 8;
		final int n3;
		if ((n3 = this.relativeSeat(packet.getShort(0x8))) != TEAM_OUR) {
			return true;
		}
		n2 += 4;
		this.seats[n3].level = packet.getInt(n2);
		n2 += 4;
		final int int1 = packet.getInt(n2);
		if (int1 < 0 || int1 > this.tableCards.length) {
			return false;
		}
		this.room.discard.count = int1;
		this.seats[TEAM_OUR].handSize = int1;
		n2 += 4;
		for (int i = 0; i < int1; ++i) {
			this.tableCards[i].setValue(packet.getByte(n2) % 108);
			++n2;
		}
		this.sortTable(int1);
		this.room.repositionHand(int1);
		this.room.repaintRegion(0x0);
		return true;
	}

	/**
	 * Sets every seat whose name equals the 20-byte string at offset 8 to STATE_MANAGED (message
	 * 554) or STATE_BIDDING (message 553).
	 */
	private boolean markSeatState(final Packet packet, final boolean b) {
		final String string = packet.getString(8, 20);
		for (int i = 0; i < this.seats.length; ++i) {
			if (string != null && this.seats[i].name != null && string.compareTo(this.seats[i].name) == 0) {
				this.seats[i].state = (b ? STATE_MANAGED : STATE_BIDDING);
			}
		}
		this.room.repaintRegion(0);
		return true;
	}

	/**
	 * Closes a hand. Per-hand scores by server seat at 32 + 4i are added to the running totals, a
	 * positive score counts as a win and zero or less as a loss. The remaining-card counts at 80 +
	 * 4i are checked against each row and the leftover cards are shown in seatCards. Players
	 * return to phase 1 through phase 8, and trusteeCount is reset.
	 */
	private boolean onResults(final Packet packet) {
		int n = 0x8;
		final int[] array = { 0, 0, 0, 0 };
		this.playStarted = false;
		this.dealt = false;
		this.setTimer(false);
		n += 4;
		n += 4;
		n += 4;
		n += 8;
		// The offset now reaches 32, where the scores start; the counts follow at 80.
		n += 4;
		for (int i = 0; i < 4; ++i) {
			this.scores[this.relativeSeat(i)] = packet.getInt(32 + i * 4);
			this.seats[this.relativeSeat(i)].score += this.scores[this.relativeSeat(i)];
			if (this.scores[this.relativeSeat(i)] > 0) {
				++this.seats[this.relativeSeat(i)].info.winCount;
			} else {
				++this.seats[this.relativeSeat(i)].info.lossCount;
			}
			array[i] = packet.getInt(80 + i * 4);
			if (array[i] < 0 || array[i] > this.seatCards[this.relativeSeat(i)].length) {
				return false;
			}
		}
		// Blocks the calling thread for 3000 ms before the outcome sound.
		try {
			Thread.sleep(3000L);
		} catch (InterruptedException ex) {
		}
		if (this.scores[TEAM_OUR] > 0) {
			this.room.playEffect(5);
		} else {
			this.room.playEffect(6);
		}
		this.room.myTurn = TEAM_OUR;
		int phase;
		if (this.watching) {
			phase = 0x1;
		} else {
			phase = 8;
		}
		this.setPhase(phase);
		if (!this.watching) {
			this.room.initLayout();
			this.resetPlayCounts();
			this.room.disablePlayButtons();
			this.room.handCards[0x0].visible = true;
			this.room.handCards[0x0].enableFocus();
			this.seats[TEAM_OUR].state = STATE_WAITING;
		}
		this.clearSelection();
		this.resetCardSlots();
		this.room.clearPassed();
		this.room.clearPassedBefore();
		// 32 + 64 = 96: the card bytes follow the 16 bytes of counts at 80 to 95, one byte per
		// 4-byte slot.
		n += 64;
		for (int j = 0; j < 4; ++j) {
			final int n3 = array[j];
			final int n4 = this.relativeSeat(j);
			for (int k = 0; k < n3; ++k) {
				this.seatCards[n4][k].setValue(packet.getByte(n));
				n += 4;
			}
			this.seats[n4].cardCount = n3;
			if (n3 > 0) {
				this.sortCards(this.seatCards[n4], n3);
			}
		}
		this.room.showingScores = true;
		this.room.repaintRegion(0);
		this.dirty = false;
		this.room.trusteeCount = 0;
		this.showingPartnerHand = false;
		this.room.menuButtons[0x9].focusable = false;
		return true;
	}

	/**
	 * Reads a count at 0x10 and that many 24-byte entries from 0x14, each a 20-byte name and a
	 * 4-byte state code. Codes 0, 1, 4, 32 and 64 map to the STATE_* constant of equal value, and
	 * other codes and unknown names are skipped while the offset still advances. The hosted flag
	 * then follows whether our seat is STATE_MANAGED.
	 */
	private synchronized boolean onSeatStates(final Packet packet) {
		int offset = 0xc;
		offset += 4;
		final int int1 = packet.getInt(0x10);
		offset += 4;
		final byte[] v5 = new byte[20];
		for (int i = 0; i < int1; ++i) {
			packet.getBytes(offset, v5, 20);
			byte seatIndex = -1;
			if (this.room.client.findPlayer(v5) != null) {
				seatIndex = this.room.client.findPlayer(v5).seatIndex;
			}
			offset += 20;
			if (seatIndex >= 0 && seatIndex <= 3) {
				final int int2 = packet.getInt(offset);
				switch (int2) {
				case 64: {
					this.seats[relativeSeat(seatIndex)].state = STATE_AI;
					break;
				}
				case 32: {
					this.seats[relativeSeat(seatIndex)].state = STATE_MANAGED;
					break;
				}
				case 0: {
					this.seats[relativeSeat(seatIndex)].state = STATE_WAITING;
					break;
				}
				case 4: {
					this.seats[relativeSeat(seatIndex)].state = STATE_BIDDING;
					break;
				}
				case 1: {
					this.seats[relativeSeat(seatIndex)].state = STATE_PLAYING;
					break;
				}
				}
			}
			offset += 4;
		}
		if (this.seats[TEAM_OUR].state == STATE_MANAGED) {
			this.room.hosted = true;
			this.room.updateHostButton(true);
		} else {
			this.room.hosted = false;
			this.room.updateHostButton(false);
		}
		return true;
	}

	/**
	 * True when any shape may be played: either it is our opening lead with the full 27-card hand,
	 * or none of the three other seats has cards on the table.
	 */
	public final boolean isLeadingFree() {
		boolean b = false;
		if (this.currentSeat == TEAM_OUR && this.seats[TEAM_OUR].handSize == PLAYED_CARDS) {
			b = true;
		} else if (this.seats[TEAM_ENEMY_1].cardCount == 0 && this.seats[TEAM_PARTNER].cardCount == 0 && this.seats[TEAM_ENEMY_2].cardCount == 0) {
			b = true;
		}
		return b;
	}

	/**
	 * Checks the raised cards before sending: the shape must be known, and unless the lead is free
	 * comparePlays against lastPlayed must be positive. A result of -999 means the shapes differ
	 * and gets its own message; 0 or below otherwise means the play is too low.
	 */
	public final boolean validatePlay() {
		final int collectSelected = this.collectSelected();
		final int classifyCombo = this.classifyCombo(this.playBuffer, collectSelected);
		boolean valid = true;
		if (0x0 == classifyCombo) {
			new DialogCanvas().showMessage("出牌错误", "牌型错误，请阅读出牌规则！");
			this.room.playEffect(7);
			valid = false;
		}
		if (valid && !this.isLeadingFree()) {
			final int comparePlays = this.comparePlays(this.playBuffer, collectSelected, this.lastPlayed, this.lastPlayedCount);
			if (comparePlays <= 0) {
				final DialogCanvas dialogCanvas2 = new DialogCanvas();
				if (comparePlays == -999) {
					dialogCanvas2.showMessage("出牌错误", "牌型不对，请阅读出牌规则！");
				} else {
					dialogCanvas2.showMessage("出牌错误", "您必须出比上家更大的牌！");
				}
				this.room.playEffect(7);
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * Positive when the first play beats the second, and -999 when either shape is illegal or the
	 * two cannot be compared. The same non-bomb kind needs equal length and compares the rank of
	 * the first sorted card. Between bombs, one led by a suit-52 card wins, then the longer one,
	 * then the higher rank, so 5 cards against 4 gives 1. Both arrays are re-sorted in place.
	 */
	public final int comparePlays(final Card[] array, final int n, final Card[] array2, final int n2) {
		final int classifyCombo  = this.classifyCombo(array, n);
		final int classifyCombo2 = this.classifyCombo(array2, n2);
		if (0x0 == classifyCombo || 0x0 == classifyCombo2) {
			return -999;
		}
		if (classifyCombo == classifyCombo2) {
			switch (classifyCombo) {
			case COMBO_STRAIGHT: 
			case COMBO_PAIR:
			case COMBO_TRIPLE:
			case COMBO_SINGLE:{
				if (n != n2) {
					return -999;
				}
				final int oB = array2[0x0].rank;
				final int oA = array[0x0].rank;
				return oA - oB;
			}
			case COMBO_BOMB: {
				if (array[0x0].suit >= 52) {
					return +1;
				}
				if (array2[0x0].suit >= 52) {
					return -1;
				}
				if (n == n2) {
					return array[0x0].rank - array2[0x0].rank;
				}
				return n - n2;
			}
			}
		} else {
			if (classifyCombo == COMBO_BOMB) {
				return +1;
			}
			return -999;
		}
		return 0x0;
	}

	/**
	 * Copies raised, visible cards backwards from the end of tableCards into playBuffer, sorts
	 * them in mode 0 and returns how many there are.
	 */
	private int collectSelected() {
		int n = 0;
		for (int i = this.tableCards.length - 0x1; i >= 0x0; --i) {
			if (this.tableCards[i].raised && this.tableCards[i].visible) {
				this.playBuffer[n++] = this.tableCards[i];
			}
		}
		if (n > 0) {
			this.sortCards(this.playBuffer, n);
		}
		return n;
	}

	/**
	 * Sorts the cards in place in mode 0 and names the shape. One card is a single, 2 or 3 of a
	 * rank a pair or triple, and exactly four cards with suit 52 or more a bomb, as are 4 or more
	 * of one rank. Then come a straight of 5 or more, 3 or more pairs, or 3 or more triples.
	 * Returns 0 for anything else, including n of 0 or less.
	 */
	public final int classifyCombo(final Card[] cards, final int n) {
		if (n <= 0x0) {
			return 0x0;
		}
		Card.sortCards(cards, n, 0x0);
		if (n == 0x1) {
			return COMBO_SINGLE;
		}
		if (n == 0x2) {
			if (this.isSameRank(cards, 0x0, 0x2)) {
				return COMBO_PAIR;
			}
			return 0x0;
		} else if (n == 0x3) {
			if (this.isSameRank(cards, 0x0, 0x3)) {
				return COMBO_TRIPLE;
			}
			return 0x0;
		} else {
			if (n >= 0x4) {
				int index=0;
				// Counts the cards with suit 52 or more at the start of the sorted order, stopping
				// at the first other card.
				for (int i = 0x0, j=n; i < j; ++i) {
					if (cards[i].suit >= 52) {
						++index;
					} else {
						break;
					}
				}
				if (index >= 0x4 && n == 0x4) {
					return COMBO_BOMB;
				}
				if (this.isSameRank(cards, 0x0, n)) {
					return COMBO_BOMB;
				}
			}
			if (this.isStraight(cards, n)) {
				return COMBO_STRAIGHT;
			}
			if (this.isPairSequence(cards, n)) {
				return COMBO_PAIR;
			}
			if (this.isTripleSequence(cards, n)) {
				return COMBO_TRIPLE;
			}
			return 0x0;
		}
	}

	/**
	 * True when the n2 cards from index n share one rank. The bounds check uses the array length,
	 * not the selection count.
	 */
	private boolean isSameRank(final Card[] array, final int n, final int n2) {
		if (n >= array.length || n + n2 > array.length) {
			return false;
		}
		final int rank = array[n].rank;
		for (int i = n + 1; i < n + n2; ++i) {
			if (array[i].rank != rank) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Needs 6 or more cards in an even count, no card with suit 52 or more and none of rank 12,
	 * equal pairs, and pair ranks falling by one each step. Example: ranks 9,9,8,8,7,7 pass, while
	 * 9,9,7,7,6,6 fail at the second pair.
	 */
	private boolean isPairSequence(final Card[] array, final int n) {
		if (n < 0x6) {
			return false;
		}
		if (this.hasJoker(array, n)) {
			return false;
		}
		if (this.hasLevelCard(array, n)) {
			return false;
		}
		if (n % 0x2 != 0x0) {
			return false;
		}
		for (int i = 0x0; i < n; i += 0x2) {
			if (!this.isSameRank(array, i, 0x2)) {
				return false;
			}
		}
		int n2 = array[0x0].rank;
		int j;
		// Walks the first card of each pair while the rank keeps falling by one; j reaches n only
		// if the whole run holds.
		for (j = 0x0; j < n && array[j].rank == n2; --n2, j += 0x2) {}
		if (j >= n) {
			return true;
		}
		Card.sortCards(array, n, 0x0);
		return false;
	}

	/**
	 * Works like isPairSequence with groups of three: 9 or more cards in a multiple of 3, with
	 * ranks falling by one per triple.
	 */
	private boolean isTripleSequence(final Card[] array, final int n) {
		if (n < 0x9) {
			return false;
		}
		if (this.hasJoker(array, n)) {
			return false;
		}
		if (this.hasLevelCard(array, n)) {
			return false;
		}
		if (n % 0x3 != 0x0) {
			return false;
		}
		for (int i = 0x0; i < n; i += 0x3) {
			if (!this.isSameRank(array, i, 0x3)) {
				return false;
			}
		}
		int n2 = array[0x0].rank;
		int j;
		for (j = 0x0; j < n && array[j].rank == n2; --n2, j += 0x3) {}
		if (j >= n) {
			return true;
		}
		Card.sortCards(array, n, 0x0);
		return false;
	}

	/**
	 * Needs five or more cards with no suit-52 card and no rank 12, and ranks falling by exactly
	 * one per card in sorted order, such as 8,7,6,5,4. Any repeated rank breaks the run.
	 */
	private boolean isStraight(final Card[] array, final int n) {
		if (n < 0x5) {
			return false;
		}
		if (this.hasJoker(array, n)) {
			return false;
		}
		if (this.hasLevelCard(array, n)) {
			return false;
		}
		int n2 = array[0x0].rank;
		int j;
		for (j = 0x0; j < n && n2 == array[j].rank; --n2, j++) {}
		if (j >= n) {
			return true;
		}
		Card.sortCards(array, n, 0x0);
		return false;
	}

	/**
	 * Looks for suit 52 or more among the first n cards.
	 */
	private boolean hasJoker(final Card[] array, final int n) {
		for (int i = 0x0; i < n; ++i) {
			if (array[i].suit >= 52) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks for rank 12 among the first n cards.
	 */
	private boolean hasLevelCard(final Card[] array, final int n) {
		for (int i = 0x0; i < n; ++i) {
			if (array[i].rank == 12) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Snapshots the highlighted cards of the live hand into the next pooled CardGroup, with type
	 * as its sort key. Returns false when nothing is highlighted or all 27 groups are taken.
	 * nextCombo passes the rank for ordinary combos, length * 100 + rank for a bomb (5 cards of
	 * rank 3 give 503) and 1000 for the suit-52 bomb.
	 */
	public final boolean addCombo(final int type) {
		int index = 0x0;
		if (this.comboCount >= PLAYED_CARDS) {
			return false;
		}
		final int handSize = this.seats[TEAM_OUR].handSize;
		int n = 0x0;
		for (int i = 0x0; i < handSize; ++i) {
			if (this.tableCards[i].highlighted) {
				++n;
			}
		}
		if (n == 0x0) {
			return false;
		}
		this.combos[this.comboCount].reserve(n);
		this.combos[this.comboCount].count = n;
		this.combos[this.comboCount].type = type;
		for (int j = 0x0; j < handSize; ++j) {
			if (this.tableCards[j].highlighted) {
				this.combos[this.comboCount].set(index++, this.tableCards[j]);
			}
		}
		++this.comboCount;
		return true;
	}

	/**
	 * Clears the highlight on the live hand only.
	 */
	private void resetTableCards() {
		for (int handSize = this.seats[TEAM_OUR].handSize, i = 0x0; i < handSize; ++i) {
			this.tableCards[i].unhighlight();
		}
	}

	/**
	 * Hint for our turn in phase 7 when the lead is not free. After a new play it rebuilds the
	 * list of combos that beat lastPlayed, using highlight as scratch marking, and sorts it. Each
	 * call then raises the next combo, wrapping to the first. With no candidate it triggers
	 * handCards[1] with action 1001 and returns false.
	 */
	public final boolean nextCombo() {
		final int lastCount = this.lastPlayedCount;
		final int handSize = this.seats[TEAM_OUR].handSize;
		if (TEAM_OUR != this.room.myTurn || 7 != this.phase) {
			return false;
		}
		if (this.isLeadingFree()) {
			return false;
		}
		if (this.needRecompute) {
			this.comboCount = 0x0;
			final int classifyCombo = this.classifyCombo(lastPlayed, lastCount);
			// Sorting in mode 0 puts equal ranks next to each other, which the scans below rely on
			// to skip a rank once it has been handled.
			this.sortCards(this.tableCards, handSize);
			this.resetTableCards();
			switch (classifyCombo) {
			case COMBO_PAIR: {
				int i = 0x0;
				while (i < handSize - 0x1) {
					final int rank = this.tableCards[i].rank;
					// After a match the loop skips the rest of that rank, so each rank starts at
					// most one combo.
					if (rank > lastPlayed[0x0].rank && this.tryPairs(i, rank, lastCount / 0x2)) {
						this.addCombo(rank);
						while (i < handSize && this.tableCards[i].rank == rank) {
							++i;
						}
						continue;
					}
					++i;
				}
				break;
			}
			case COMBO_TRIPLE: {
				int j = 0x0;
				while (j < handSize - 0x2) {
					final int rank2 = this.tableCards[j].rank;
					if (rank2 > lastPlayed[0x0].rank && this.tryTriples(j, rank2, lastCount / 0x3)) {
						this.addCombo(rank2);
						while (j < handSize && this.tableCards[j].rank == rank2) {
							++j;
						}
						continue;
					}
					++j;
				}
				break;
			}
			case COMBO_BOMB: {
				// Nothing beats a bomb led by a suit-52 card, so no candidates are gathered.
				if (lastPlayed[0x0].suit >= 52) {
					break;
				}
				int k = 0x0;
				while (k < handSize - 0x3) {
					final int rank3 = this.tableCards[k].rank;
					final int bomb = this.takeBomb(k, rank3);
					// A bomb beats the last one if it is longer, or if it is equally long with a
					// higher rank.
					if (bomb > lastCount || (bomb == lastCount && rank3 > lastPlayed[0x0].rank)) {
						this.addCombo(bomb * 100 + rank3);
						while (k < handSize && this.tableCards[k].rank == rank3) {
							++k;
						}
						continue;
					}
					++k;
				}
				if (handSize >= 0x4) {
					int index = 0x0;
					for (int l = 0x0; l < handSize; ++l) {
						if (this.tableCards[l].suit >= 52) {
							++index;
						}
					}
					if (index >= 0x4) {
						this.resetTableCards();
						for (int n = 0x0; n < handSize; ++n) {
							if (this.tableCards[n].suit >= 52) {
								this.tableCards[n].highlight();
							}
						}
						this.addCombo(1000);
					}
				}
				break;
			}
			case COMBO_STRAIGHT: {
				int n3 = 0x0;
				while (n3 < handSize) {
					final int rank5 = this.tableCards[n3].rank;
					// tryRank with -1 picks one card per rank, counting down from this rank for
					// lastCount ranks.
					if (this.tableCards[n3].suit < 52 && rank5 > lastPlayed[0x0].rank && this.tryRank(n3, rank5, lastCount, -0x1)) {
						this.addCombo(rank5);
						while (n3 < handSize && this.tableCards[n3].rank == rank5) {
							++n3;
						}
						continue;
					}
					++n3;
				}
				break;
			}
			case COMBO_SINGLE: {
				int n2 = 0x0;
				while (n2 < handSize) {
					final int rank4 = this.tableCards[n2].rank;
					// A single card is highlighted, snapshotted and unhighlighted at once, so the
					// next candidate starts clean.
					if (rank4 > lastPlayed[0x0].rank) {
						this.tableCards[n2].highlight();
						this.addCombo(rank4);
						this.tableCards[n2].unhighlight();
						while (n2 < handSize && this.tableCards[n2].rank == rank4) {
							++n2;
						}
						continue;
					}
					++n2;
				}
				break;
			}
			}
			// Bombs can beat any non-bomb play.
			if (classifyCombo != COMBO_BOMB) {
				int n4 = 0x0;
				while (n4 < handSize) {
					final int rank7 = this.tableCards[n4].rank;
					final int bomb2 = this.takeBomb(n4, rank7);
					if (bomb2 >= 0x4) {
						this.addCombo(bomb2 * 100 + rank7);
						while (n4 < handSize && this.tableCards[n4].rank == rank7) {
							++n4;
						}
						continue;
					}
					++n4;
				}
				if (handSize >= 0x4) {
					int index2 = 0x0;
					for (int n5 = 0x0; n5 < handSize; ++n5) {
						if (this.tableCards[n5].suit >= 52) {
							++index2;
						}
					}
					if (index2 >= 0x4) {
						this.resetTableCards();
						for (int n6 = 0x0; n6 < handSize; ++n6) {
							if (this.tableCards[n6].suit >= 52) {
								this.tableCards[n6].highlight();
							}
						}
						this.addCombo(1000);
					}
				}
			}
			CardGroup.sortGroups(this.combos, this.comboCount);
			// Set to -1 so the first increment below shows combo 0.
			this.comboIndex = -0x1;
			this.needRecompute = false;
		}
		if (0x0 == this.comboCount) {
			// There is no way to beat the play, so the call is handed to the handCards[1] action
			// with code 1001.
			this.room.handleAction(this.room.handCards[0x1], 1001);
			return false;
		}
		if (++this.comboIndex >= this.comboCount) {
			this.comboIndex = 0x0;
		}
		this.clearSelection();
		this.selectComboCards(this.combos[this.comboIndex]);
		return true;
	}

	/**
	 * Highlights n3 pairs with ranks n2 down to n2 - n3 + 1, using the first two cards of each
	 * rank group and skipping rank 12. The card after n must share rank n2, and a single pair is
	 * just cards n and n + 1. If any rank in the run lacks a pair it clears the highlights and
	 * returns false. Example: n2 = 9 and n3 = 3 need pairs of 9, 8 and 7.
	 */
	private boolean tryPairs(final int n, final int n2, final int n3) {
		if (this.tableCards[n + 0x1].rank != n2) {
			return false;
		}
		this.resetTableCards();
		if (n3 == 0x1) {
			for (int i = 0x0; i < 0x2; ++i) {
				this.tableCards[n + i].highlight();
			}
			return true;
		}
		if (n2 - n3 + 0x1 < 0x0) {
			return false;
		}
		// One flag per rank offset n2 - rank, with room for 14 offsets.
		final boolean[] array = new boolean[14];
		for (int j = 0x0; j < n3; ++j) {
			array[j] = false;
		}
		final int handSize = this.seats[TEAM_OUR].handSize;
		int n4 = 0x0;
		while (n4 < handSize - 0x1) {
			if (this.tableCards[n4].rank != this.tableCards[n4 + 0x1].rank) {
				++n4;
				continue;
			}
			final int n5 = n2 - this.tableCards[n4].rank;
			if (this.tableCards[n4].rank == 12) {
				n4 += 0x2;
				continue;
			}
			if (n5 >= 0x0 && n5 < n3) {
				array[n5] = true;
				this.tableCards[n4].highlight();
				this.tableCards[n4 + 0x1].highlight();
			}
			final int rank = this.tableCards[n4].rank;
			while (n4 < handSize && this.tableCards[n4].rank == rank) {
				++n4;
			}
		}
		for (int n6 = 0x0; n6 < n3; ++n6) {
			if (!array[n6]) {
				this.resetTableCards();
				return false;
			}
		}
		return true;
	}

	/**
	 * Works like tryPairs with triples: cards n, n + 1 and n + 2 must share rank n2, and every
	 * rank from n2 down to n2 - n3 + 1 needs three cards.
	 */
	private boolean tryTriples(final int n, final int n2, final int n3) {
		if (this.tableCards[n + 0x1].rank != n2) {
			return false;
		}
		if (this.tableCards[n + 0x2].rank != n2) {
			return false;
		}
		this.resetTableCards();
		if (n3 == 0x1) {
			for (int i = 0x0; i < 0x3; ++i) {
				this.tableCards[n + i].highlight();
			}
			return true;
		}
		if (n2 - n3 + 0x1 < 0x0) {
			return false;
		}
		// Flags for up to nine triples.
		final boolean[] array = new boolean[9];
		for (int j = 0x0; j < n3; ++j) {
			array[j] = false;
		}
		final int handSize = this.seats[TEAM_OUR].handSize;
		int n4 = 0x0;
		while (n4 < handSize - 0x2) {
			if (this.tableCards[n4].rank != this.tableCards[n4 + 0x1].rank || this.tableCards[n4].rank != this.tableCards[n4 + 0x2].rank) {
				++n4;
				continue;
			}
			final int n5 = n2 - this.tableCards[n4].rank;
			if (this.tableCards[n4].rank == 12) {
				n4 += 0x3;
				continue;
			}
			if (n5 >= 0x0 && n5 < n3) {
				array[n5] = true;
				this.tableCards[n4].highlight();
				this.tableCards[n4 + 0x1].highlight();
				this.tableCards[n4 + 0x2].highlight();
			}
			final int rank = this.tableCards[n4].rank;
			while (n4 < handSize && this.tableCards[n4].rank == rank) {
				++n4;
			}
		}
		for (int n6 = 0x0; n6 < n3; ++n6) {
			if (!array[n6]) {
				this.resetTableCards();
				return false;
			}
		}
		return true;
	}

	/**
	 * Highlights one card of each rank when n4 is -1, or every card otherwise, for ranks n2 down
	 * to n2 - n3 + 1, skipping rank 12 and suit-52 cards. If any rank is absent it clears the
	 * highlights and returns false. Example: n2 = 9 and n3 = 5 need ranks 9 to 5.
	 */
	private boolean tryRank(final int n, final int n2, final int n3, final int n4) {
		// A run whose lowest rank would be below 0 is impossible.
		if (n2 - n3 + 0x1 < 0x0) {
			return false;
		}
		this.resetTableCards();
		final boolean[] array = new boolean[27];
		for (int i = 0x0; i < n3; ++i) {
			array[i] = false;
		}
		final int handSize = this.seats[TEAM_OUR].handSize;
		int j = 0x0;
		while (j < handSize) {
			if (this.tableCards[j].rank != 12 && this.tableCards[j].suit < 52) {
				final int n5 = n2 - this.tableCards[j].rank;
				if (n5 >= 0x0 && n5 < n3) {
					array[n5] = true;
					this.tableCards[j].highlight();
				}
				final int rank = this.tableCards[j].rank;
				if (n4 == -0x1) {
					while (j < handSize && this.tableCards[j].rank == rank) {
						++j;
					}
					continue;
				}
				++j;
				continue;
			}
			++j;
		}
		for (int n6 = 0x0; n6 < n3; ++n6) {
			if (!array[n6]) {
				this.resetTableCards();
				return false;
			}
		}
		return true;
	}

	/**
	 * Counts the cards of rank n2 from index n. With fewer than four it returns 0 and leaves the
	 * highlights alone; otherwise it clears the highlights, highlights that group and returns its
	 * size.
	 */
	private int takeBomb(final int n, final int n2) {
		final int handSize = this.seats[TEAM_OUR].handSize;
		int n4 = n;
		while (n4 < handSize && this.tableCards[n4].rank == n2) {
			++n4;
		}
		if (n4 - n < 0x4) {
			return 0x0;
		}
		this.resetTableCards();
		int n5 = n;
		while (n5 < handSize && this.tableCards[n5].rank == n2) {
			this.tableCards[n5].highlight();
			++n5;
		}
		return n5 - n;
	}

	/**
	 * Raises every live hand card whose value equals a card in the group and returns how many were
	 * raised.
	 */
	private int selectComboCards(final CardGroup cardGroup) {
		int n2 = 0x0;
		for (int i = 0; i < cardGroup.count; ++i) {
			final Card card = cardGroup.getCard(i);
			final int value = card.value;
			for (int j = 0x0; j < this.seats[TEAM_OUR].handSize; ++j) {
				if (this.tableCards[j].value == value) {
					this.tableCards[j].setRaised(true);
					++n2;
				}
			}
		}
		return n2;
	}

}
