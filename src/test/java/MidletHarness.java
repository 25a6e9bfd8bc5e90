import java.io.File;

/**
 * Starts the real MIDlet in MicroEmulator's headless phone, in this JVM, and drives it the way a
 * player does: keys go through the canvas's own keyPressed and keyReleased, and the game loop runs
 * on its own thread at its own pace. Record stores are files under user.home, which the build
 * points into target, so a later start finds what an earlier one saved.
 */
public final class MidletHarness {

    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int FIRE = -5;
    public static final int SELECT = -6;
    public static final int BACK = -7;

    public static final String JAD = "magneticjoe2.jad";

    public interface Condition {
        boolean holds();
    }

    private MidletHarness() {
    }

    public static GameCanvas canvas() {
        return magneticjoe2.instance == null ? null : magneticjoe2.instance.canvas;
    }

    /**
     * Ends a MIDlet left running by an earlier start, then starts the game with the given JAD,
     * with or without the saves of earlier starts, and waits for the first menu.
     */
    public static GameCanvas start(boolean keepSave, String jad) {
        GameCanvas old = canvas();
        if (old != null && old.running) {
            old.running = false;
            waitUntilDestroyed();
        }
        if (!keepSave) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        magneticjoe2.instance = null;
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
            "--propertiesjad", jad, "magneticjoe2"});
        waitFor(new Condition() {
            public boolean holds() {
                return canvas() != null && canvas().currentScreen == -2;
            }
        }, 20000);
        return canvas();
    }

    public static GameCanvas startToMainMenu() {
        return startToMainMenu(JAD, SELECT);
    }

    /**
     * A first start with the given JAD, through the language menu (first language) and the sound
     * prompt, answered by soundKey (select: sound high, back: off), to the main menu.
     */
    public static GameCanvas startToMainMenu(String jad, int soundKey) {
        final GameCanvas c = start(false, jad);
        press(SELECT);
        waitForMenu(c, 15);
        press(soundKey);
        waitForMenu(c, 0);
        return c;
    }

    /** Waits until a level or the runner has ended and a menu screen shows. */
    public static void waitForMenuScreen(final GameCanvas c, long timeoutMs) {
        waitFor(new Condition() {
            public boolean holds() {
                return c.currentScreen == -2;
            }
        }, timeoutMs);
    }

    /** Waits until the game loop has ended and the phone has destroyed the MIDlet. */
    public static void waitUntilDestroyed() {
        final magneticjoe2 midlet = magneticjoe2.instance;
        waitFor(new Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getMIDletContext(midlet) == null;
            }
        }, 20000);
    }

    /** Moves the menu cursor right the given times, selects, and waits for the menu that opens. */
    public static void choose(GameCanvas c, int rights, int menu) {
        press(RIGHT, rights);
        press(SELECT);
        waitForMenu(c, menu);
    }

    public static void waitForMenu(final GameCanvas c, final int menu) {
        waitFor(new Condition() {
            public boolean holds() {
                return c.currentScreen == -2 && c.pendingValue == menu;
            }
        }, 5000);
    }

    public static void waitFor(Condition condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep(10);
        }
    }

    public static void waitTicks(int ticks) {
        final GameCanvas c = canvas();
        final int target = c.tickCount + ticks;
        waitFor(new Condition() {
            public boolean holds() {
                return c.tickCount >= target || !c.running;
            }
        }, 1000L * ticks + 5000);
    }

    /** One press: the key goes down for a tick and comes up again. */
    public static void press(int key) {
        canvas().keyPressed(key);
        waitTicks(2);
        canvas().keyReleased(key);
        waitTicks(1);
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        file.delete();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
