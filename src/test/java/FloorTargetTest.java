import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A fight at difficulty 2: a floor target lies in the ring; 3 picks it up and 5 strikes with it. */
public class FloorTargetTest {
    @Test
    public void playerPicksUpTheFloorTargetAndStrikesWithIt() {
        Game.start();
        Game.menu(Game.DOWN);
        Game.menu(Game.FIRE);
        Game.menu(Game.FIRE);
        Game.menu(Game.FIRE);
        Game.waitScene(55, 30000);
        // the versus intro of an arcade fight (difficulty 1): the fight is set up as a story
        // record of difficulty 2 sets it (loadScene), before scene 60 loads the level
        MatchScreen.difficulty = 2;
        Game.waitScene(65, 30000);
        Game.sleep(200);
        Game.waitFor("the intro banner to end", () -> !MatchScreen.bannerShown, 15000);
        assertTrue(MatchScreen.hasTarget);
        assertTrue("the target is drawn (lane 2)", MatchScreen.laneLocked[2]);
        Board.setAttr(1, 50, 60000); // the AI waits (it goes for the target too)
        Input.instance.keyPressed(Game.RIGHT);
        Game.waitFor("the target in reach", () -> MatchScreen.nextMove == 1, 5000);
        Input.instance.keyReleased(Game.RIGHT);
        Game.waitFor("standing at the target", () -> Board.getAttr(0, 0) == 3 && MatchScreen.nextMove == 1, 3000);
        Game.press(Game.GRAB);
        Game.waitFor("the target carried", () -> Board.getAttr(0, 65) == 1, 3000);
        Game.waitFor("standing", () -> Board.getAttr(0, 0) == 3, 3000);
        Game.press(Game.FIRE);
        Game.waitFor("a strike with the target", () -> Board.getAttr(0, 0) == 53, 3000);
        assertEquals(1, Board.getAttr(0, 65));
    }
}
