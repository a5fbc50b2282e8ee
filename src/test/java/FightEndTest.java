/*
 * Plays the story mode with the StoryPlay helpers, in a then b order over one game. Test a creates
 * fighter A, wins the tutorial fight, spends a point on page 79 and reaches scene 75. Test b loses
 * the next fight by forcing the opponent's finishing action, then checks that Continue replays the
 * lost record with the same fighter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The versus intro and the fight's end: a loss in the story, a custom fighter's win. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightEndTest {
    @BeforeClass
    public static void start() {
        StoryPlay.start();
    }

    @Test
    public void a_versusIntroThenACustomFightersWinOpensStatPointsAndTheStoryGoesOn() {
        ArcadeTest.choose(2);
        // Creates and saves fighter A, then goes back to the main menu to start the story with it.
        CustomFighterTest.create(1);
        Game.menu(Game.SOFT_LEFT);
        Game.menu(Game.SOFT_RIGHT);
        StoryPlay.story(0, 10);
        StoryPlay.pages(0);
        Game.waitScene(55, 10000);
        assertEquals("the tutorial's opponent", 9, Board.opponentFighter);
        // The opponent's graphics are already loaded during the intro, before the fight in scene
        // 60.
        assertNotNull(Input.sprites[11]);
        assertNotNull(MatchScreen.tileSets[4]);
        Game.waitScene(60, 10000);
        StoryPlay.win();
        Game.waitScene(50, 10000);
        assertEquals(79, HudRenderer.currentPage);
        assertEquals(2, MatchScreen.statPoints);
        // FIRE on page 79 spends a point on stat 0, which goes from 5 to 6.
        Game.menu(Game.FIRE);
        Game.menu(Game.SOFT_LEFT);
        Game.waitScene(75, 10000);
        assertEquals(2, MatchScreen.lastRecord);
        assertEquals(6, Board.playerStats[0][0]);
        StoryPlay.assertNoException();
    }

    @Test
    public void b_aLossGoesBackToTheMenuAndContinueFightsAgain() {
        StoryPlay.pages(2);
        Game.waitScene(65, 30000);
        // the opponent's pin is counted out: its finishing action 75 ends the round as a loss
        while (Input.sceneId == 65) {
            Board.setAction(1, 75);
            Game.sleep(300);
        }
        assertEquals(51, Input.sceneId);
        Game.waitScene(50, 5000);
        assertEquals(1, HudRenderer.currentPage);
        StoryPlay.story(1, 0);
        Game.waitScene(54, 10000);
        // Record 3 is the lost fight, one past the record 2 that was won in test a.
        assertEquals("Continue fights the lost fight again", 3, MatchScreen.lastRecord);
        assertEquals(10, Board.playerFighter);
        StoryPlay.assertNoException();
    }
}
