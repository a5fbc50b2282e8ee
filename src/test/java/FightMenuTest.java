/*
 * Opens the in-fight menu with the left soft key and checks, in a then b order within one arcade
 * fight, that the fight stands still and resumes unchanged, and that Leave Match ends the run. The
 * fight is entered by FightMoves' setup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-fight menu on the left soft key; Resume goes back to the fight, Leave Match out. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightMenuTest extends FightMoves {
    static void leaveToMenu() {
        Game.press(Game.SOFT_LEFT);
        // The menu is page 14 of the menu scene, 50.
        Game.waitFor("the fight menu", () -> Input.sceneId == 50 && HudRenderer.currentPage == 14, 5000);
    }

    @Test
    public void a_leftSoftOpensTheMenuAndResumeGoesBackToTheSameFight() {
        leaveToMenu();
        // Bit 0 of the match flags is set once the menu opens, which keeps this fight from earning
        // Untouched.
        assertEquals("no Untouched achievement for this fight", 1, HudRenderer.matchFlags & 1);
        int x = Board.getX(1), health = Board.getAttr(0, 42), opponent = Board.opponentFighter;
        Game.sleep(500);
        assertEquals("the fight stands still under the menu", x, Board.getX(1));
        Game.menu(Game.FIRE); // Resume
        // Resume goes through scene 61 before the fight, scene 65, runs again.
        Game.waitScene(61, 5000);
        Game.waitScene(65, 10000);
        assertEquals(health, Board.getAttr(0, 42));
        assertEquals(opponent, Board.opponentFighter);
        // Either the opponent has moved or it has left action 3.
        Game.waitFor("the fight going on", () -> Board.getX(1) != x || Board.getAttr(1, 0) != 3, 15000);
        // the right soft key (back) on the menu resumes too
        leaveToMenu();
        Game.menu(Game.SOFT_RIGHT);
        Game.waitScene(65, 10000);
    }

    @Test
    public void b_leaveMatchEndsTheRunAndGoesToTheMenu() {
        leaveToMenu();
        // Leave Match is the second entry on the fight menu.
        Game.menu(Game.DOWN);
        Game.menu(Game.FIRE); // Leave Match
        // Leaving lands on page 13, the arcade result, and FIRE then goes on to the main menu.
        Game.waitFor("the menu", () -> Input.sceneId == 50 && HudRenderer.currentPage == 13, 10000);
        assertFalse(MatchScreen.playing);
        assertEquals("the arcade run is over", 0, HudRenderer.arcadeStage);
        Game.menu(Game.FIRE);
        assertEquals("main menu", 1, HudRenderer.currentPage);
    }
}
