import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial fight of a new story, its seven steps played with the keys. */
public class TutorialTest {
    private static int step() {
        return StoryPlay.field("tutorialStep");
    }

    private static void waitStep(final int n) {
        Game.waitFor("tutorial step " + n, new Game.Condition() {
            public boolean holds() {
                return step() == n && Input.sceneId == 65;
            }
        }, 10000);
    }

    @Test
    public void sevenStepsOfTextAndMovesThenTheStoryGoesOn() {
        StoryPlay.start();
        StoryPlay.story(0, 0);
        StoryPlay.pages(0);
        waitStep(0);
        assertTrue(MatchScreen.tutorialActive);
        // while a step's text is up the fight stands still
        Input.instance.keyPressed(Game.RIGHT);
        Game.sleep(600);
        Input.instance.keyReleased(Game.RIGHT);
        assertEquals(-40, Board.getX(0));
        Game.press(Game.FIRE);
        waitStep(1);
        Game.press(Game.FIRE);
        // walk up to the partner and strike: the partner walks up and strikes back (steps 2, 3)
        Input.instance.keyPressed(Game.RIGHT);
        Game.waitFor("the partner in reach", new Game.Condition() {
            public boolean holds() {
                return Board.getX(1) - Board.getX(0) < 26;
            }
        }, 5000);
        Input.instance.keyReleased(Game.RIGHT);
        Game.sleep(200);
        Game.press(Game.FIRE);
        waitStep(4);
        Game.press(Game.FIRE);
        Game.press(Game.GRAB);
        waitStep(5);
        Game.press(Game.FIRE);
        Game.press(Game.GRAB);
        waitStep(6);
        Game.press(Game.FIRE);
        Game.waitScene(75, 10000);
        assertEquals("the story goes on after the tutorial", 2, MatchScreen.lastRecord);
        assertFalse(MatchScreen.tutorialActive);
        StoryPlay.assertNoException();
    }
}
