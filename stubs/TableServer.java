/*
 * STAND-IN GAME SERVER. This is not the real game server, which is not rebuilt here: it is a small
 * plain Java SE server, in one file, so that every job of the phone client can be run on this
 * machine. It speaks the table messages exactly as CardGameTable reads and writes them, and the
 * room and chat messages that RoomClient defines (8-byte header: type, body length; little-endian).
 * Seats without a person, and seats in trustee, are played by the server: it leads its lowest
 * single card and otherwise passes. It does not check card combinations; the client does.
 *
 * Start:   java stubs/TableServer.java [port, default 9720] [seconds a turn, default 60]
 *                                      [pause before the server's own moves in ms, default 800] [shuffle seed]
 * Console (standard input), tables and seats counted from 1, seats by absolute number:
 *   notice T text     a notice (549) to table T        kick T text   a notice that leaves the table
 *   mark T S 553|554  marks seat S (553 bidding, 554 managed)
 *   states T          sends the seat states (-2147483093) of table T
 */
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class TableServer {
    static final int READY = -2147483126, PLAY = 523, DEAL = 524, WATCH = 532, TRUSTEE_EXIT = 538,
        TRUSTEE = 539, ROUND_OVER = -2147483117, RESULTS = 533, PLAY_ERROR = -2147483118,
        SEAT_STATES = -2147483093, TRUSTEE_CHANGED = -2147483109, TRUSTEE_LEFT = -2147483110,
        NOTICE = 549, PARTNER_HAND = 69633, HEARTBEAT = 1, TABLES = 257, SIT = 258, JOINED = 259,
        LEAVE = 260, CHAT = 261;
    static final Object lock = new Object();
    static final List<Client> clients = new ArrayList<>();
    static final Table[] tables = new Table[4];
    static Random random = new Random();
    static int turnSeconds = 60, pause = 800, names = 0;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9720;
        if (args.length > 1) turnSeconds = Integer.parseInt(args[1]);
        if (args.length > 2) pause = Integer.parseInt(args[2]);
        if (args.length > 3) random = new Random(Long.parseLong(args[3]));
        for (int i = 0; i < tables.length; i++) tables[i] = new Table(i);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("stand-in server on 127.0.0.1:" + port);
        daemon(TableServer::console);
        daemon(() -> {
            while (true) {
                synchronized (lock) { for (Table t : tables) t.tick(System.currentTimeMillis()); }
                sleep(10);
            }
        });
        while (true) {
            Client c = new Client(server.accept());
            synchronized (lock) { clients.add(c); c.send(tableList()); }
            daemon(c::serve);
        }
    }

    static void daemon(Runnable r) { Thread t = new Thread(r); t.setDaemon(true); t.start(); }

    static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { } }

    static ByteBuffer message(int type, int size) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        return b.putInt(type).putInt(size - 8);
    }

    static byte[] text(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    static void putName(ByteBuffer b, int offset, String name) {
        byte[] t = text(name);
        b.put(offset, t, 0, Math.min(19, t.length));
    }

    static String string(ByteBuffer b, int offset, int max) {
        int end = offset;
        while (end < Math.min(b.limit(), offset + max) && b.get(end) != 0) end++;
        return new String(b.array(), offset, end - offset, StandardCharsets.UTF_8);
    }

    static ByteBuffer tableList() {
        ByteBuffer b = message(TABLES, 52 + tables.length * 8);
        b.putInt(8, tables.length);
        putName(b, 12, "本机服务器");
        putName(b, 32, "练习房间");
        for (int i = 0; i < tables.length; i++) {
            b.putInt(52 + i * 8, tables[i].humans());
            b.putInt(56 + i * 8, tables[i].running ? 1 : 0);
        }
        return b;
    }

    static void broadcastTables() { for (Client c : clients) c.send(tableList()); }

    static void console() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String[] w = line.trim().split(" +", 3);
                synchronized (lock) {
                    try {
                        Table t = tables[Integer.parseInt(w[1]) - 1];
                        if (w[0].equals("notice") || w[0].equals("kick")) {
                            byte[] s = text(w[2]);
                            ByteBuffer b = message(NOTICE, 37 + s.length);
                            b.putInt(28, w[0].equals("kick") ? 1 : 0).put(36, s);
                            t.broadcast(b);
                        } else if (w[0].equals("mark")) {
                            String[] a = w[2].split(" ");
                            ByteBuffer b = message(Integer.parseInt(a[1]), 28);
                            putName(b, 8, t.name(Integer.parseInt(a[0]) - 1));
                            t.broadcast(b);
                        } else if (w[0].equals("states")) {
                            t.broadcast(t.states());
                        }
                        System.out.println("sent: " + line);
                    } catch (RuntimeException e) {
                        System.out.println("not understood: " + line);
                    }
                }
            }
        } catch (IOException e) { }
    }

    /** A connected phone. */
    static class Client {
        final Socket socket;
        final DataOutputStream out;
        final String name = "玩家" + (++names);
        Table table;
        int seat = -1; // own seat, or the watched seat
        boolean watching;
        int games, wins, losses;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
        }

        void send(ByteBuffer b) {
            try { synchronized (out) { out.write(b.array(), 0, b.limit()); out.flush(); } }
            catch (IOException e) { }
        }

        void serve() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] head = new byte[8];
                    in.readFully(head);
                    ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                    ByteBuffer b = ByteBuffer.allocate(8 + h.getInt(4)).order(ByteOrder.LITTLE_ENDIAN);
                    b.put(head);
                    in.readFully(b.array(), 8, b.capacity() - 8);
                    synchronized (lock) { receive(h.getInt(0), b); }
                }
            } catch (IOException e) {
                synchronized (lock) { leave(); clients.remove(this); }
            }
        }

        void receive(int type, ByteBuffer b) {
            if (type == SIT && table == null) {
                tables[b.getInt(8)].join(this);
            } else if (type == LEAVE) {
                leave();
            } else if (type == CHAT && table != null) {
                byte[] s = Arrays.copyOfRange(b.array(), 8, b.limit());
                ByteBuffer m = message(CHAT, 29 + s.length);
                putName(m, 8, name);
                table.broadcast(m.put(28, s));
            } else if (table != null && !watching) {
                table.receive(this, type, b);
            }
        }

        void leave() {
            if (table != null) {
                table.leave(this);
                table = null;
                broadcastTables();
            }
        }
    }

    /** One seat: a person, or the server when no one sits there, in trustee or after a trustee exit. */
    static class Seat {
        Client human;
        boolean ready, hosted, exited, allowWatch = true;
        int requests, score;
        List<Integer> hand = new ArrayList<>();

        boolean auto() { return human == null || hosted || exited; }
    }

    static class Table {
        final int index;
        final Seat[] seats = new Seat[4];
        final List<Client> watchers = new ArrayList<>();
        final List<Integer> out = new ArrayList<>(); // seats in the order they went out
        final List<ByteBuffer> plays = new ArrayList<>(); // this round's plays and passes
        final List<List<Integer>> dealtHands = new ArrayList<>();
        int firstTurn;
        boolean running;
        int turn, lastPlay = -1, firstSeat = -1, rounds;
        long moveAt;

        Table(int index) {
            this.index = index;
            for (int i = 0; i < 4; i++) seats[i] = new Seat();
        }

        int humans() {
            int n = 0;
            for (Seat s : seats) if (s.human != null) n++;
            return n;
        }

        String name(int seat) { return seats[seat].human != null ? seats[seat].human.name : "电脑" + (seat + 1); }

        void broadcast(ByteBuffer b) {
            for (Seat s : seats) if (s.human != null) s.human.send(b);
            for (Client c : watchers) c.send(b);
        }

        /** Sits the client in a free seat; with none free, or while a round runs, it watches. */
        void join(Client c) {
            int players = humans();
            c.table = this;
            c.seat = -1;
            for (int i = 0; i < 4 && !running; i++) {
                if (seats[i].human == null) { c.seat = i; break; }
            }
            c.watching = c.seat < 0;
            if (c.watching) {
                players = 4;
                c.seat = 0;
                for (int i = 3; i >= 0; i--) if (seats[i].human != null) c.seat = i;
                watchers.add(c);
            } else {
                Seat s = seats[c.seat];
                s.human = c;
                s.ready = s.hosted = s.exited = false;
                s.allowWatch = true;
            }
            byte[] tokens = text(index + " " + c.seat + " " + turnSeconds + " 0 0\0");
            int at = 24 + tokens.length;
            ByteBuffer b = message(JOINED, at + 4 + 44 + 4 + 4 * 32);
            b.putInt(8, index).putInt(12, c.seat).putInt(16, players).putInt(20, tokens.length).put(24, tokens);
            b.putInt(at, 44);
            for (int i = 0; i < 4; i++) {
                b.putInt(at + 4 + 12 + i * 4, seats[i].hand.size()).putInt(at + 4 + 28 + i * 4, seats[i].score);
            }
            b.putInt(at + 48, running ? 1 : 0);
            for (int i = 0; i < 4; i++) {
                int r = at + 52 + i * 32;
                putName(b, r, name(i));
                Client h = seats[i].human;
                if (h != null) b.putInt(r + 20, h.games).putInt(r + 24, h.wins).putInt(r + 28, h.losses);
            }
            c.send(b);
            if (c.watching && running) {
                // the round so far: the deal as the watched seat had it, each play, then its hand now
                c.send(dealt(seats[c.seat].allowWatch ? dealtHands.get(c.seat) : null));
                for (ByteBuffer play : plays) c.send(play);
                c.send(watchedHand(c.seat));
            }
            broadcastTables();
        }

        /** Frees the client's seat; a round that no one is left at stops. */
        void leave(Client c) {
            watchers.remove(c);
            for (Seat s : seats) {
                if (s.human == c) { s.human = null; s.ready = s.hosted = s.exited = false; }
            }
            if (humans() == 0) {
                running = false;
                for (Seat s : seats) { s.hand.clear(); s.ready = false; }
            }
        }

        ByteBuffer watchedHand(int seat) {
            List<Integer> hand = seats[seat].allowWatch ? seats[seat].hand : List.of();
            ByteBuffer b = message(WATCH, 20 + hand.size());
            b.putInt(8, seat).putInt(12, seats[seat].hand.size()).putInt(16, hand.size());
            for (int i = 0; i < hand.size(); i++) b.put(20 + i, hand.get(i).byteValue());
            return b;
        }

        void receive(Client c, int type, ByteBuffer b) {
            int seat = c.seat;
            Seat s = seats[seat];
            if (type == READY && !running && !s.ready) {
                s.ready = true;
                broadcast(ready(seat));
                for (int i = 0; i < 4; i++) {
                    if (seats[i].human == null && !seats[i].ready) { seats[i].ready = true; broadcast(ready(i)); }
                }
                if (seats[0].ready && seats[1].ready && seats[2].ready && seats[3].ready) deal();
            } else if (type == PLAY) {
                int n = b.getInt(16);
                List<Integer> cards = new ArrayList<>();
                for (int i = 0; i < n; i++) cards.add(b.getInt(20 + i * 4));
                List<Integer> rest = new ArrayList<>(s.hand);
                boolean held = true;
                for (Integer card : cards) held &= rest.remove(card);
                if (!running || seat != turn) error(c, 201);
                else if (!held) error(c, 202);
                else play(seat, cards);
            } else if (type == WATCH) {
                s.allowWatch = b.getInt(12) != 0;
            } else if (type == TRUSTEE) {
                int level = b.getInt(8);
                boolean ok = level == 0 ? s.hosted && s.requests <= 3 : running && !s.hosted;
                ByteBuffer m = message(TRUSTEE_CHANGED, 36);
                m.putInt(8, ok ? 1 : 0).putShort(12, (short) (level == 0 ? 0 : 1)).putShort(14, (short) (ok && level != 0 ? 1 : 0));
                putName(m, 16, c.name);
                if (ok) {
                    s.hosted = level != 0;
                    if (s.hosted) s.requests++;
                    moveAt = System.currentTimeMillis() + pause;
                    broadcast(m);
                } else {
                    c.send(m);
                }
            } else if (type == TRUSTEE_EXIT) {
                ByteBuffer m = message(TRUSTEE_LEFT, 32);
                m.putInt(8, running ? 1 : 0);
                putName(m, 12, c.name);
                if (running) {
                    s.exited = true;
                    moveAt = System.currentTimeMillis() + pause;
                    broadcast(m);
                } else {
                    c.send(m);
                }
            }
        }

        ByteBuffer ready(int seat) { return message(READY, 16).putInt(8, 1).putInt(12, seat); }

        void error(Client c, int code) { c.send(message(PLAY_ERROR, 16).putInt(8, c.seat).putInt(12, code)); }

        /** Shuffles two decks of 54 and gives each seat its 27 cards. */
        void deal() {
            List<Integer> deck = new ArrayList<>();
            for (int i = 0; i < 108; i++) deck.add(i);
            Collections.shuffle(deck, random);
            running = true;
            out.clear();
            plays.clear();
            dealtHands.clear();
            lastPlay = -1;
            turn = firstSeat >= 0 ? firstSeat : random.nextInt(4);
            for (int i = 0; i < 4; i++) {
                Seat s = seats[i];
                s.hand = new ArrayList<>(deck.subList(i * 27, i * 27 + 27));
                s.ready = s.hosted = false;
                s.requests = 0;
                dealtHands.add(new ArrayList<>(s.hand));
            }
            firstTurn = turn;
            for (int i = 0; i < 4; i++) {
                if (seats[i].human != null) seats[i].human.send(dealt(dealtHands.get(i)));
            }
            for (Client w : watchers) w.send(dealt(seats[w.seat].allowWatch ? dealtHands.get(w.seat) : null));
            moveAt = System.currentTimeMillis() + pause;
            broadcastTables();
        }

        /** The deal of this round, with the given hand (null: face down). */
        ByteBuffer dealt(List<Integer> hand) {
            ByteBuffer b = message(DEAL, 80);
            for (int i = 0; i < 4; i++) b.putInt(8 + i * 4, 27);
            b.putInt(44, firstTurn);
            for (int i = 0; i < 27; i++) b.put(52 + i, hand == null ? (byte) -1 : hand.get(i).byteValue());
            return b;
        }

        ByteBuffer states() {
            ByteBuffer b = message(SEAT_STATES, 20 + 4 * 24);
            b.putInt(16, 4);
            for (int i = 0; i < 4; i++) {
                Seat s = seats[i];
                int state = !running ? 0 : s.human == null || s.exited ? 64 : s.hosted ? 32 : 1;
                putName(b, 20 + i * 24, name(i));
                b.putInt(40 + i * 24, state);
            }
            return b;
        }

        /** Plays (or passes, with no cards) for the seat whose turn it is. */
        void play(int seat, List<Integer> cards) {
            Seat s = seats[seat];
            for (Integer card : cards) s.hand.remove(card);
            if (!cards.isEmpty()) lastPlay = seat;
            ByteBuffer b = message(PLAY, 20 + cards.size() * 4);
            b.putInt(8, seat).putInt(12, (seat + 1) % 4).putInt(16, cards.size());
            for (int i = 0; i < cards.size(); i++) b.putInt(20 + i * 4, cards.get(i));
            plays.add(b);
            broadcast(b);
            if (!cards.isEmpty() && s.hand.isEmpty()) {
                out.add(seat);
                if (seats[(seat + 2) % 4].hand.isEmpty()) { finish(seat % 2); return; }
                if (s.human != null) s.human.send(partnerHand((seat + 2) % 4));
            }
            turn = (seat + 1) % 4;
            for (int i = 0; i < 4; i++) {
                if (turn == lastPlay) lastPlay = -1;
                if (!seats[turn].hand.isEmpty()) break;
                // a seat that is out passes at once
                ByteBuffer p = message(PLAY, 20);
                p.putInt(8, turn).putInt(12, (turn + 1) % 4);
                plays.add(p);
                broadcast(p);
                turn = (turn + 1) % 4;
            }
            moveAt = System.currentTimeMillis() + pause;
        }

        ByteBuffer partnerHand(int seat) {
            List<Integer> hand = seats[seat].hand;
            ByteBuffer b = message(PARTNER_HAND, 16 + hand.size());
            b.putInt(8, seat).putInt(12, hand.size());
            for (int i = 0; i < hand.size(); i++) b.put(16 + i, hand.get(i).byteValue());
            return b;
        }

        /** The team whose two seats are both out wins: 3 points when they went out first and second, 2 first and third, else 1. */
        void finish(int team) {
            int points = out.get(0) % 2 != team ? 1 : out.get(1) % 2 == team ? 3 : 2;
            broadcast(message(ROUND_OVER, 12));
            int left = 0;
            for (Seat s : seats) left += s.hand.size();
            ByteBuffer b = message(RESULTS, 96 + left * 4);
            int at = 96;
            for (int i = 0; i < 4; i++) {
                Seat s = seats[i];
                int score = i % 2 == team ? points : -points;
                s.score += score;
                b.putInt(32 + i * 4, score).putInt(80 + i * 4, s.hand.size());
                for (Integer card : s.hand) { b.putInt(at, card); at += 4; }
                if (s.human != null) {
                    s.human.games++;
                    if (score > 0) s.human.wins++; else s.human.losses++;
                }
            }
            broadcast(b);
            running = false;
            firstSeat = out.get(0);
            rounds++;
            for (Seat s : seats) { s.ready = false; if (s.exited) { s.human = null; s.exited = false; } }
            broadcastTables();
        }

        /** The server's own seats: after a pause, lead the lowest single card, otherwise pass. */
        void tick(long now) {
            if (!running || !seats[turn].auto() || now < moveAt) return;
            List<Integer> cards = new ArrayList<>();
            if (lastPlay < 0 || lastPlay == turn) {
                Integer low = null;
                for (Integer card : seats[turn].hand) if (low == null || rank(card) < rank(low)) low = card;
                cards.add(low);
            }
            play(turn, cards);
        }

        static int rank(int card) { int v = card % 54; return v >= 52 ? v - 39 : v % 13; }
    }
}
