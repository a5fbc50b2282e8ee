/*
 * Tests a finishing special and a winning pin in the arcade fight that FightMoves' setup enters,
 * with a before b on the same fight. Each test keeps the AI waiting and repeats its move with
 * until(), which fails if the fight scene ends or time runs out.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The special on a full power bar and a pin that wins, played as in FightTest. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightFinishTest extends FightMoves {
    @Test
    public void a_fullPowerBarLetsThreeStartTheSpecial() {
        aiWaits();
        Game.type("1234");
        assertEquals(999, attr(0, 45));
        // The special's action is read from a table that has six entries for each value of
        // attribute 36.
        int special = Board.specialTable[attr(0, 36) * 6];
        until("special", () -> {
            // Taps 3 (GRAB) only while the next move offered is 2, until the player's script, side
            // 0, runs.
            if (within(15000, () -> MatchScreen.nextMove == 2)) tap(Game.GRAB);
        }, () -> MatchScreen.scriptSide == 0, 30000);
        int health = attr(1, 42);
        assertEquals("the bar is spent", 0, attr(0, 45));
        waitFor("special action " + special, () -> attr(0, 0) == special, 5000);
        waitFor("the special to hit", () -> attr(1, 42) < health, 5000);
    }

    @Test
    public void b_pinOnALowHealthOpponentWinsTheRound() {
        aiWaits();
        Board.setAttr(1, 42, 0); // no health left: a pin is seldom escaped
        until("pin that wins", () -> {
            standUp(15000);
            if (!down(1500)) { // grab and throw the opponent down, toward the middle
                // Waits for the opponent to get up before grabbing it.
                within(6000, () -> type(1) != 5);
                approach(20);
                Game.press(Game.GRAB);
                if (!within(1500, () -> attr(0, 0) == 0 && attr(1, 0) == 1)) return;
                within(5000, () -> MatchScreen.scriptSide == -1);
                // The throw points toward the ring's middle: on the right (x > 0) it goes LEFT.
                Game.press(Board.getX(0) > 0 ? Game.LEFT : Game.RIGHT);
                if (!within(5000, () -> ready() && down(1500))) return;
            }
            approach(30);
            tap(Game.GRAB);
            // While action 70 runs, waits for it to end before checking the scene.
            if (within(1500, () -> attr(0, 0) == 70)) within(5000, () -> attr(0, 0) != 70);
            within(3000, () -> Input.sceneId != 65);
        }, () -> Input.sceneId != 65, 60000);
        assertEquals("a won fight in the streak", 1, HudRenderer.winStreak);
        // The win moves the run on to stage 2.
        waitFor("the next arcade fight", () -> HudRenderer.arcadeStage == 2, 10000);
    }
}
