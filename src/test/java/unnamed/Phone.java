/*
 * Test harness that starts everything once per JVM. It runs the TableServer source file as a child
 * Java process on a free port, and runs the MIDlet headless in MicroEmulator with a JAD pointing
 * at it. Helpers inject keys and commands through the emulator's display access, while settle and
 * waitFor block the test thread until the phone's event queue or a condition catches up. The
 * seating helpers build on each other: toRoom leaves any table, sit joins table 1, deal starts a
 * hand and dealLedBy redeals until the wanted seat leads.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone under test: the stand-in server from stubs/ in its own process (turns of 3 s, server
 * moves after 20 ms) and the MIDlet started headless in MicroEmulator against it, once per JVM.
 */
final class Phone {

    static Process server;
    static Writer console;
    static int port;
    static GameMIDlet midlet;

    static synchronized GameMIDlet start() throws Exception {
        if (midlet == null) {
            // Binding port 0 finds a free port, which is released before the server takes it.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            startServer(port);
            File jad = new File("target/test.jad");
            try (Writer w = new OutputStreamWriter(new FileOutputStream(jad), StandardCharsets.UTF_8)) {
                w.write("MIDlet-1: CardTable,,unnamed.GameMIDlet\nMIDlet-Name: CardTable\nMIDlet-Vendor: unnamed\n"
                    + "MIDlet-Version: 1.0.0\nServer-Host: 127.0.0.1\nServer-Port: " + port + "\n");
            }
            // Tones are switched off before the MIDlet starts, so playSound returns at once.
            Prefs.soundTips = false;
            Thread t = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "unnamed.GameMIDlet"}));
            // Daemon, so the emulator thread does not keep the JVM alive after the tests.
            t.setDaemon(true);
            t.start();
            // Ready once the room list shows four entries, meaning the first table list has
            // arrived from the server.
            waitFor(() -> ByteUtil.midlet != null && room() != null && room().size() == 4);
            midlet = ByteUtil.midlet;
        }
        return midlet;
    }

    static void startServer(int port) throws Exception {
        Phone.port = port;
        // Runs the server source file directly with the JVM's own java launcher; the arguments
        // after the port are passed through as given.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            new File(System.getProperty("stubs.dir", "stubs"), "TableServer.java").getPath(), "" + port, "60", "20")
            .redirectErrorStream(true).start();
        // The shutdown hook ends the server together with the JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        console = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // The first output line must confirm the server started. The rest is drained so the child
        // never blocks on a full pipe.
        String line = out.readLine();
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                }
            } catch (Exception e) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        if (line == null || !line.startsWith("stand-in server")) {
            throw new IllegalStateException("server did not start: " + line);
        }
    }

    static void console(String line) throws Exception {
        console.write(line + "\n");
        console.flush();
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(ByteUtil.midlet).getDisplayAccess();
    }

    static Displayable current() {
        return ByteUtil.midlet.display.getCurrent();
    }

    static RoomClient room() {
        return (RoomClient) ByteUtil.midlet.getMainScreen();
    }

    /** Keys pressed and released on the current screen, each handled before the next. */
    static void key(int... codes) {
        for (int code : codes) {
            access().keyPressed(code);
            access().keyReleased(code);
            settle();
        }
    }

    /** Runs on the phone's event thread, as the program's own handlers do. */
    static void onPhone(Runnable r) {
        Throwable[] failed = new Throwable[1];
        // Failures are captured on the event thread and rethrown on the test thread after settle.
        // Assertion errors pass through, and anything else is wrapped.
        ByteUtil.midlet.display.callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failed[0] = t;
            }
        });
        settle();
        if (failed[0] instanceof AssertionError) {
            throw (AssertionError) failed[0];
        } else if (failed[0] != null) {
            throw new AssertionError(failed[0]);
        }
    }

    /** Waits until the phone's event queue has handled what is in it. */
    static void settle() {
        // Markers run in queue order, so the first one proves everything queued before it has run,
        // and the extra rounds let work queued by those handlers run too. A timed-out wait
        // continues silently.
        for (int i = 0; i < 3; i++) {
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            ByteUtil.midlet.display.callSerially(done::countDown);
            try {
                done.await(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A command of the current screen, found by its field name in its owner. */
    static void command(Object owner, String field) throws Exception {
        // The command is read from a private field by name and fired at the current screen.
        access().commandAction((Command) field(owner, field), current());
        settle();
    }

    static void choose(int item) {
        RoomClient room = room();
        room.setSelectedIndex(item, true);
        // Firing the list's select command makes RoomClient send a join request for that index.
        access().commandAction(List.SELECT_COMMAND, room);
        settle();
    }

    static Object field(Object owner, String name) throws Exception {
        // Only fields declared by the owner's own class are found, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static GameCanvas canvas() throws Exception {
        // Null until the first join creates the canvas.
        return (GameCanvas) field(room(), "canvas");
    }

    static CardGameTable game() {
        return (CardGameTable) room().table;
    }

    /** The text of the dialog on the screen. */
    static String dialogText() throws Exception {
        return String.join("", (String[]) field(current(), "lines"));
    }

    /** Back in the room, seated nowhere. */
    static void toRoom() throws Exception {
        start();
        if (room().table != null) {
            canvas().leaveTable(true);
        }
        ByteUtil.midlet.display.setCurrent(room());
        // Table 1 showing 0 players means the server has processed the leave.
        waitFor(() -> room().getString(0).startsWith("第1桌  0人"));
    }

    /** Seated at table 1. */
    static GameCanvas sit() throws Exception {
        toRoom();
        choose(0);
        waitFor(() -> current() instanceof GameCanvas && room().table != null);
        return (GameCanvas) current();
    }

    /** Seated at table 1 after the deal. */
    static GameCanvas deal() throws Exception {
        GameCanvas c = sit();
        key('0');
        // Waits until the table reports it has dealt and discard holds 27 cards.
        waitFor(() -> game().dealt && c.discard.count == 27);
        return c;
    }

    /** Dealt again until this seat leads first, or another seat does (then this seat's turn after that lead). */
    static GameCanvas dealLedBy(boolean thisSeat) throws Exception {
        for (int i = 0; i < 40; i++) {
            GameCanvas c = deal();
            // Relative seat 1 is this phone. Each attempt goes back through toRoom and sit, so it
            // starts from a fresh seating.
            if ((game().currentSeat == 1) == thisSeat) {
                waitFor(() -> c.myTurn == 1 && c.handCards[1].visible);
                return c;
            }
        }
        throw new AssertionError("no such deal");
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms up to 200 times, about 10 seconds, then checks once more before
        // failing.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
