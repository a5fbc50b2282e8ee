import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/** The game pauses when hidden and a release of 5 resumes it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static boolean paused() {
        return (Input.gameFlags & 0x2) != 0;
    }

    /** Hidden on the logo, before the texts are loaded: no pause, the start goes on. */
    @Test
    public void a_noPauseBeforeTheTextsAreLoaded() {
        new Thread() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", "game.jad", "tnawrestling"});
            }
        }.start();
        Game.waitFor("the logo", new Game.Condition() {
            public boolean holds() {
                return Input.instance != null && Input.sceneId == 10;
            }
        }, 30000);
        assertFalse(FontRenderer.textsLoaded);
        Input.instance.hideNotify();
        assertFalse(paused());
        assertEquals(0, FontRenderer.screenMode);
        Game.start();
    }

    @Test
    public void b_hidingPausesTheFightAndFiveResumesIt() {
        Game.arcadeFight();
        Input.instance.hideNotify();
        assertTrue(paused());
        assertEquals(1, FontRenderer.screenMode);
        Game.sleep(150);
        final int frozen = Input.currentTime();
        Game.sleep(500);
        assertEquals("the loop runs no frame while paused", frozen, Input.currentTime());
        // Other keys do nothing while paused; only a release of 5 resumes.
        int[] others = {Game.GRAB, -20, Game.UP, Game.SOFT_LEFT, Game.SOFT_RIGHT, 48};
        for (int i = 0; i < others.length; i++) Game.press(others[i]);
        assertTrue(paused());
        Input.instance.keyPressed(Game.FIRE);
        assertTrue("a press of 5 alone does not resume", paused());
        Input.instance.keyReleased(Game.FIRE);
        assertEquals(0x5, Input.gameFlags);
        assertEquals(0, FontRenderer.screenMode);
        Game.waitFor("the fight to run again", new Game.Condition() {
            public boolean holds() {
                return Input.currentTime() != frozen;
            }
        }, 2000);
        assertEquals(65, Input.sceneId);
        // A second hide pauses again; a pause of a paused game changes nothing.
        Input.pauseGame();
        Input.pauseGame();
        assertTrue(paused());
        Game.press(Game.FIRE);
        assertFalse(paused());
    }

    /** No pause when not yet constructed, or while the auto-pause on long frames is on. */
    @Test
    public void c_pauseNeedsConstructionAndNoAutoPause() {
        Input.gameFlags &= ~0x4;
        Input.instance.hideNotify();
        Input.gameFlags |= 0x4;
        assertFalse(paused());
        Input.idleTimeoutMs = 30000;
        Input.instance.hideNotify();
        Input.idleTimeoutMs = 0;
        assertFalse(paused());
        assertEquals(0, FontRenderer.screenMode);
    }
}
