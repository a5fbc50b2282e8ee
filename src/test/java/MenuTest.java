/*
 * Checks menu movement, choosing and going back on the main menu, then Quit, which runs last
 * because the tests run in name order. Quit stops the loop, so the game cannot be used after that
 * test.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and its pages, and Quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void menuMovesChoosesAndGoesBack() {
        Game.menu(Game.DOWN);
        // DOWN from the first entry moves the focus to Arcade, entry 1.
        assertEquals(1, HudRenderer.focusedItem);
        Game.menu(Game.FIRE);
        assertEquals("Arcade opens Difficulty", 7, HudRenderer.currentPage);
        Game.menu(Game.SOFT_LEFT);
        // Page 8 is the page that comes after the difficulty is chosen.
        assertEquals("the left soft key chooses too", 8, HudRenderer.currentPage);
        Game.menu(Game.SOFT_RIGHT);
        assertEquals("the right soft key goes back a page", 7, HudRenderer.currentPage);
        Game.menu(Game.SOFT_RIGHT);
        assertEquals(1, HudRenderer.currentPage);
        assertEquals("back returns to the item chosen", 1, HudRenderer.focusedItem);
        Game.menu(Game.SOFT_RIGHT);
        assertEquals("nothing lies behind the main menu", 1, HudRenderer.currentPage);
        Game.menu(Game.UP);
        Game.menu(Game.UP);
        // From entry 1, two UPs go 1 to 0 to 5, so 5 is the last of the six entries.
        assertEquals("up from the first item wraps to the last", 5, HudRenderer.focusedItem);
    }

    @Test
    public void quitEndsTheLoop() {
        // Stops on entry 5, Quit, in at most six presses.
        for (int i = 0; i < 6 && HudRenderer.focusedItem != 5; i++) Game.menu(Game.DOWN);
        Game.menu(Game.FIRE);
        Game.waitFor("the loop to stop", new Game.Condition() {
            public boolean holds() {
                return Input.gameFlags == 0;
            }
        }, 5000);
        // After the loop stops, the game rests in scene 100.
        assertEquals(100, Input.sceneId);
    }
}
