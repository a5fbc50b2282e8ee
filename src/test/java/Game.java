import static org.junit.Assert.fail;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless emulator (once per test JVM) and plays it with
 * the phone's key codes, as a person would.
 */
final class Game {
    static final int FIRE = 53, GRAB = 51, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5;
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22;

    interface Condition {
        boolean holds();
    }

    /** Starts the game, waits for the title, presses 5 and waits for the main menu. */
    static void start() {
        if (Input.instance == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "game.jad", "tnawrestling"});
        }
        waitScene(40, 30000);
        press(FIRE);
        waitScene(50, 30000);
    }

    static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + " in scene " + Input.sceneId);
            sleep(20);
        }
    }

    static void waitScene(final int scene, long millis) {
        waitFor("scene " + scene, new Condition() {
            public boolean holds() {
                return Input.sceneId == scene;
            }
        }, millis);
    }

    /** Presses and releases a key, each held for a few frames. */
    static void press(int key) {
        Input.instance.keyPressed(key);
        sleep(200);
        Input.instance.keyReleased(key);
        sleep(200);
    }

    /** Presses a key once the menu page has slid in (HudRenderer ignores keys before that). */
    static void menu(int key) {
        waitFor("menu page ready", new Condition() {
            public boolean holds() {
                return Input.sceneId == 50 && HudRenderer.itemsInPlace;
            }
        }, 10000);
        press(key);
    }

    /** From the main menu: Arcade, first difficulty, first fighter, the intro, the fight. */
    static void arcadeFight() {
        menu(DOWN);
        menu(FIRE);
        menu(FIRE);
        menu(FIRE);
        waitScene(65, 30000);
    }

    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) press(48 + digits.charAt(i) - '0');
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
