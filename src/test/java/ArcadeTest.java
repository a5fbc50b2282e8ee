/*
 * Plays arcade mode through the headless game with key presses and checks the stage, win streak,
 * best run and achievement values kept in HudRenderer's static fields. The tests run in name order
 * on one shared running game, so the achievement test relies on the fights won by the two tests
 * before it. fight() walks the main menu into a fight, the code 1231 wins a round, and loseRound
 * forces a loss.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The arcade run, and the achievements unlocked in its fights, listed and saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcadeTest {
    @BeforeClass
    public static void start() {
        // Launches the emulator only on the first call in this JVM, then waits for the main menu,
        // scene 50.
        Game.start();
    }

    /** Freezes the fight (1233), then ends the round as the fight does when the opponent finishes. */
    static void loseRound() {
        Game.type("1233");
        // Gives the game loop time to take in the freeze before the round is ended directly.
        Game.sleep(200);
        MatchScreen.endRound(1, 1);
    }

    /** Moves down the page to item col and chooses it. */
    static void choose(int col) {
        // Gives up after 20 presses, so a focus that never reaches col cannot hang the test; FIRE
        // then chooses whatever is focused.
        for (int i = 0; i < 20 && HudRenderer.focusedItem != col; i++) Game.menu(Game.DOWN);
        Game.menu(Game.FIRE);
    }

    /**
     * Main menu item 1 is Arcade, which opens the Difficulty page; the two zeros pick the first
     * difficulty and the first fighter, and scene 65 is the fight itself.
     */
    static void fight() {
        choose(1);
        choose(0);
        choose(0);
        Game.waitScene(65, 30000);
    }

    @Test
    public void arcadeWinGoesToTheNextOpponentAndALossEndsTheRun() {
        fight();
        // Kept so the check below can show that the second stage brings a different opponent.
        int first = Board.opponentFighter;
        assertEquals(1, HudRenderer.arcadeStage);
        Game.type("1231");
        Game.waitScene(55, 30000);
        assertEquals("a win goes on", 2, HudRenderer.arcadeStage);
        assertNotEquals(first, Board.opponentFighter);
        assertNotEquals(Board.playerFighter, Board.opponentFighter);
        assertEquals(1, HudRenderer.winStreak);
        // The second fight must be running before it can be lost.
        Game.waitScene(65, 30000);
        loseRound();
        Game.waitScene(50, 30000);
        assertEquals("a loss shows the arcade result", 13, HudRenderer.currentPage);
        assertEquals(0, HudRenderer.arcadeStage);
        assertEquals("the streak ends", 0, HudRenderer.winStreak);
        // Only stage 1 was won before the loss, so the best run is 1.
        assertEquals("best run: one stage won", 1, HudRenderer.bestArcadeRun);
        Game.menu(Game.FIRE);
        assertEquals(1, HudRenderer.currentPage);
    }

    @Test
    public void lastStageWonCompletesTheRun() {
        fight();
        Game.type("1233");
        // Set while the fight is frozen, so the win that follows counts as the last stage: the run
        // ends on page 13 and the best run becomes 9.
        HudRenderer.arcadeStage = 9; // the ninth and last opponent of a standard fighter
        Game.type("1231");
        Game.waitScene(50, 30000);
        assertEquals(13, HudRenderer.currentPage);
        assertEquals(9, HudRenderer.bestArcadeRun);
        Game.menu(Game.FIRE);
    }

    @Test
    public void wonFightsUnlockAchievementsListedAndSaved() {
        // The two earlier tests won fights without opening the match menu, and their wins were not
        // five in a row.
        assertTrue("First Win", HudRenderer.isUnlocked(9));
        assertTrue("Untouched: no match menu opened", HudRenderer.isUnlocked(1));
        assertFalse("Hot Streak needs 5 wins in a row", HudRenderer.isUnlocked(2));
        // Main menu item 4 opens page 6, the achievement list.
        choose(4);
        assertEquals(6, HudRenderer.currentPage);
        assertEquals(19, HudRenderer.pageItems[6].length);
        // a restart reads them back from slot 0
        int unlocked = HudRenderer.achievements;
        // Clearing the mask in memory shows that loadState reads it back from storage, kept in
        // memory here because of the emulator's --rms option.
        HudRenderer.achievements = 0;
        Input.loadState();
        assertEquals(unlocked, HudRenderer.achievements);
    }
}
