import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Moves the story tests share: the story menu path, story pages, cheated fights, exceptions. */
final class StoryPlay {
    private static final ByteArrayOutputStream ERR = new ByteArrayOutputStream();

    /** Starts the game with System.err copied, so the tests see the stack traces it prints. */
    static void start() {
        if (Input.instance == null) {
            final PrintStream err = System.err;
            System.setErr(new PrintStream(new java.io.OutputStream() {
                public void write(int b) {
                    err.write(b);
                    synchronized (ERR) { ERR.write(b); }
                }
            }, true));
        }
        Game.start();
    }

    static void assertNoException() {
        String s;
        synchronized (ERR) { s = ERR.toString(); }
        assertEquals("", s.indexOf("Exception") < 0 ? "" : s);
    }

    /** From the main menu: Story, then New (0) or Continue (1); New goes on with the first
     *  difficulty and the fighter at position fighter. */
    static void story(int item, int fighter) {
        ArcadeTest.choose(0);
        ArcadeTest.choose(item);
        if (item == 0) {
            ArcadeTest.choose(0);
            ArcadeTest.choose(fighter);
        }
    }

    static int field(String name) {
        try {
            java.lang.reflect.Field f = MatchScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the panel of record record, then presses 5 until the story leaves it. */
    static void pages(final int record) {
        Game.waitFor("record " + record + " in scene 75", new Game.Condition() {
            public boolean holds() {
                return Input.sceneId == 75 && MatchScreen.lastRecord == record;
            }
        }, 20000);
        // quick presses: one while a page slides finishes the slide
        for (int i = 0; i < 100 && Input.sceneId == 75 && MatchScreen.lastRecord == record; i++) {
            Input.instance.keyPressed(Game.FIRE);
            Game.sleep(70);
            Input.instance.keyReleased(Game.FIRE);
            Game.sleep(70);
        }
    }

    /** Waits for the two options to slide in, then takes the first or the second. */
    static void choose(boolean second) {
        Game.waitFor("the options", new Game.Condition() {
            public boolean holds() {
                return Input.sceneId == 80 && HudRenderer.menuPhase == 1;
            }
        }, 5000);
        if (second) Game.press(Game.DOWN);
        Game.press(Game.FIRE);
    }

    /** Types the cheat 1231 once the versus intro runs; the fight's first frame wins it. */
    static void win() {
        Game.waitFor("the versus intro", new Game.Condition() {
            public boolean holds() {
                return Input.sceneId == 55 || Input.sceneId == 60;
            }
        }, 20000);
        for (int k : new int[] {49, 50, 51, 49}) {
            Input.instance.keyPressed(k);
            Input.instance.keyReleased(k);
        }
        Game.waitFor("the end of the fight", new Game.Condition() {
            public boolean holds() {
                int s = Input.sceneId;
                return s != 55 && s != 60 && s != 65;
            }
        }, 20000);
    }
}
