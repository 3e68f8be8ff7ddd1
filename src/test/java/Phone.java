import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Starts MainMidlet in MicroEmulator without a window and plays it with the canvas's own keys. */
final class Phone {
    /**
     * Names, facing codes and the key array in walk share one order. For example, "down" is index
     * 1, facing 64.
     */
    static final String[] DIRECTIONS = { "up", "down", "left", "right" };
    static final int[] FACINGS = { 2, 64, 4, 32 };

    final MainMidlet midlet;
    final GameCanvas canvas;
    final Display display;

    Phone() throws Exception {
        // Without a window. The system class loader makes the MIDlet's classes the same ones this
        // code casts to.
        Headless.main(new String[] { "--usesystemclassloader", "MainMidlet" });
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        canvas = (GameCanvas) field(midlet, "gameCanvas");
        waitFor(() -> display.getCurrent() == canvas);
    }

    /** Starts the game, skips the logos and waits for the title menu to settle. */
    static Phone atTitle() throws Exception {
        return atTitle(null);
    }

    /** The same, with a saved record (best level, cheat, sound, vibration) put in place while the logos show. */
    static Phone atTitle(byte[] saved) throws Exception {
        final Phone phone = new Phone();
        // The record store is opened with create set to false, so the game must have made it
        // before a record is written.
        waitFor(() -> phone.canvas.state == 0 && phone.canvas.timer > 0);
        if (saved != null) phone.save(saved);
        phone.canvas.keyPressed(-6);
        phone.waitSettled(2);
        return phone;
    }

    byte[] saved() throws Exception {
        // Throws if the store does not exist yet. Record 1 holds the four option bytes.
        RecordStore rs = RecordStore.openRecordStore("option", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    void save(byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("option", false);
        rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    /** Starts the game with level n reached, loads it from the mode screen and closes its objective panel. */
    static Phone playing(int n) throws Exception {
        // Cheat off, sound and vibration on. The mode counter can only reach n because n is saved
        // as the best level.
        Phone phone = atTitle(new byte[] { (byte) n, 0, 1, 1 });
        phone.loadLevel(n);
        phone.play();
        return phone;
    }

    /**
     * Looks through superclasses as well. A name found nowhere ends in a NullPointerException once
     * the search passes Object.
     */
    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (true) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 2 ms and gives up after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("the game did not get there in time");
            Thread.sleep(2);
        }
    }

    StageMap world() throws Exception {
        return (StageMap) field(canvas, "world");
    }

    PlayerSprite hero() throws Exception {
        // The active hero is read again on every call, so it follows switches.
        return world().heroPieces[world().activeIndex];
    }

    int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    void waitState(final int state) throws Exception {
        waitFor(() -> canvas.state == state);
    }

    /** Waits until a menu panel of the state has slid in and takes keys. */
    void waitSettled(final int state) throws Exception {
        // Timer 20 is where a sliding menu panel stops.
        waitFor(() -> canvas.state == state && canvas.timer == 20);
    }

    /** A menu key: pressed and released, again if the frame that reads it missed it. */
    void tap(int code, Callable<Boolean> done) throws Exception {
        // Press and release come in one go, so a frame can miss both. Three tries of 1.5 s each
        // are allowed.
        for (int tries = 0; tries < 3; tries++) {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
            long end = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < end) {
                if (done.call()) return;
                Thread.sleep(2);
            }
        }
        fail("the key did nothing");
    }

    /** Moves a settled menu with up/down or left/right until the test says so. */
    void menuKey(final int gameAction, final Callable<Boolean> done) throws Exception {
        tap(key(gameAction), done);
    }

    /** Confirms the settled menu of the state with fire. */
    void confirm(final int state) throws Exception {
        waitSettled(state);
        // Done once the panel leaves its settled state or timer.
        tap(key(Canvas.FIRE), () -> canvas.state != state || canvas.timer != 20);
    }

    /** Picks entry n of a settled menu and confirms it. */
    void pick(int state, String menu, final int n) throws Exception {
        waitSettled(state);
        final OptionMenu m = (OptionMenu) field(canvas, menu);
        // Only DOWN is pressed. An entry above the current one is reached by wrapping past the
        // last.
        while (m.selected != n) {
            final int was = m.selected;
            menuKey(Canvas.DOWN, () -> m.selected != was);
        }
        confirm(state);
    }

    /** From the title: start, choose level n on the mode screen (11 is training) and wait for the objective panel. */
    void loadLevel(final int n) throws Exception {
        pick(2, "startMenu", 0);
        waitSettled(5);
        final OptionMenu mode = (OptionMenu) field(canvas, "modeMenu");
        // Row 0 holds the level counter. Row 1 is training.
        final int row = n == 11 ? 1 : 0;
        while (mode.selected != row) menuKey(Canvas.DOWN, () -> mode.selected == row);
        // The counter cannot pass the saved best level, so a larger n ends in a failed tap.
        while (row == 0 && mode.counter != n) {
            final int was = mode.counter;
            menuKey(mode.counter < n ? Canvas.RIGHT : Canvas.LEFT, () -> mode.counter != was);
        }
        confirm(5);
        waitSettled(8);
    }

    /** Closes the objective panel and waits for play. */
    void play() throws Exception {
        confirm(8);
        waitState(7);
    }

    /**
     * Holds a key in play until the game shows what it did, then lets it go before the next frame reads it:
     * the release runs on the display's event thread, which the game thread waits on after every frame.
     */
    void hold(final int code, final Callable<Boolean> done) throws Exception {
        final CountDownLatch released = new CountDownLatch(1);
        canvas.keyPressed(code);
        // The check re-queues itself on the event thread until done holds. This keeps the key down
        // for every frame up to then.
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    if (!done.call()) {
                        display.callSerially(this);
                        return;
                    }
                } catch (Exception e) {
                }
                // An exception from the check also falls through to the release, so the key is
                // never left held.
                canvas.keyReleased(code);
                released.countDown();
            }
        });
        assertTrue("the key did nothing", released.await(20, TimeUnit.SECONDS));
    }

    /** Counts the frames drawn from now on by a field that changes in every paint: the hero marker's bob, a menu's blink. */
    static Callable<Boolean> frames(final Object ticker, final String name, final int n) throws Exception {
        // Slot 0 holds the last value seen. Slot 1 counts the changes.
        final Object[] seen = { field(ticker, name), 0 };
        return () -> {
            Object now = field(ticker, name);
            // Compared with equals because the read values are boxed.
            if (!now.equals(seen[0])) seen[1] = (Integer) seen[1] + 1;
            seen[0] = now;
            return (Integer) seen[1] >= n;
        };
    }

    Callable<Boolean> frames(int n) throws Exception {
        return frames(hero().indicator, "offsetY", n);
    }

    /** One press of a direction: turns the hero, or when he already faces it, steps (if nothing blocks). */
    void walk(String direction) throws Exception {
        int i = 0;
        while (!DIRECTIONS[i].equals(direction)) i++;
        final int facing = FACINGS[i];
        final PlayerSprite hero = hero();
        // Decided before the press, since the press changes facing.
        final boolean turn = hero.facing != facing;
        final Callable<Boolean> frames = frames(3);
        // A turn is done when facing matches. A step is done when state 1 shows, or after three
        // frames when something blocks.
        hold(key(new int[] { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT }[i]),
                () -> turn ? hero.facing == facing : hero.state == 1 || frames.call());
        idle();
    }

    /** Fire in play, held until the hero acts or a few frames have read it. */
    void fire() throws Exception {
        final PlayerSprite hero = hero();
        final boolean disguised = hero.disguised;
        final Callable<Boolean> frames = frames(2);
        // State 3, or a change of disguise, shows that fire acted. Two frames mean it was read and
        // did nothing.
        hold(key(Canvas.FIRE), () -> hero.state == 3 || hero.disguised != disguised || frames.call());
        idle();
    }

    /** Waits until the active hero stands (or play has ended). */
    void idle() throws Exception {
        final PlayerSprite hero = hero();
        // States 0 and 4 count as standing. Leaving play, state 7, also ends the wait.
        waitFor(() -> hero.state == 0 || hero.state == 4 || canvas.state != 7);
    }

    /** The 9 key: the other hero takes over. */
    void switchHero() throws Exception {
        final StageMap world = world();
        final int was = world.activeIndex;
        // 57 is the key code of the 9 key.
        tap(57, () -> world.activeIndex != was);
    }

    /**
     * Plays a line of keys: up down left right fire 9, ok to close an objective panel,
     * @i,x,y to wait for guard i on tile (x, y);
     * a word*n repeats it n times.
     */
    void keys(String line) throws Exception {
        for (String word : line.trim().split("\\s+")) {
            // Appending "*1" gives a bare word a count of 1. For example, "down*3" splits to down,
            // 3, 1 and uses the 3.
            String[] repeat = (word + "*1").split("\\*");
            for (int n = Integer.parseInt(repeat[1]); n > 0; n--) key(repeat[0]);
        }
    }

    void key(String k) throws Exception {
        if (k.equals("fire")) fire();
        else if (k.equals("9")) switchHero();
        else if (k.equals("ok")) play();
        else if (k.startsWith("@")) waitGuard(k.substring(1).split(","));
        else walk(k);
    }

    /** Waits until guard i stands on tile (x, y). */
    void waitGuard(String[] at) throws Exception {
        final GuardSprite guard = world().monsters[Integer.parseInt(at[0])];
        final int x = Integer.parseInt(at[1]), y = Integer.parseInt(at[2]);
        // State 1 is excluded so a guard passing through the tile mid-step does not count.
        waitFor(() -> guard.x == x && guard.y == y && guard.state != 1);
    }

    void quit() {
        midlet.quit();
    }
}
