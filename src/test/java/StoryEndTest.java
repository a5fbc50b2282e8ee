/*
 * Plays a new story with the first fighter from the main menu to its first end screen and checks
 * what that end unlocks. Each fight is won at once by StoryPlay.win, and each page record is
 * pressed through by StoryPlay.pages, in the record order the story takes. At record 6's choice
 * the first option is taken. The test ends on the main menu and checks that the captured
 * System.err holds no exception.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A story played to its end screen, and a choice's first option. */
public class StoryEndTest {
    @Test
    public void firstOptionThenTheShortestRoadToTheEndScreen() {
        StoryPlay.start();
        StoryPlay.story(0, 0);
        StoryPlay.pages(0);
        StoryPlay.win();
        StoryPlay.pages(2);
        StoryPlay.win();
        StoryPlay.pages(4);
        StoryPlay.pages(5);
        StoryPlay.pages(6);
        StoryPlay.choose(false);
        // Waiting for scene 54 ensures the choice has been left before lastRecord is read.
        Game.waitScene(54, 10000);
        assertEquals("record 6's first option is the fight of record 7", 7, MatchScreen.lastRecord);
        StoryPlay.win();
        StoryPlay.pages(8);
        StoryPlay.win();
        StoryPlay.pages(10);
        StoryPlay.win();
        StoryPlay.pages(12);
        StoryPlay.pages(13);
        StoryPlay.pages(14);
        // Waiting for scene 67 and then scene 50, in that order, keeps the end-screen checks from
        // running too early.
        Game.waitScene(67, 5000);
        Game.waitScene(50, 5000);
        assertEquals("the first end screen", 83, HudRenderer.currentPage);
        assertTrue("Hard is open", (HudRenderer.progressFlags & 1) != 0);
        // Only New is left in the Story list, where StoryTest sees two items with Continue.
        assertEquals("nothing left to continue", 1, HudRenderer.pageItems[2].length);
        Game.menu(Game.FIRE);
        assertEquals(1, HudRenderer.currentPage);
        StoryPlay.assertNoException();
    }
}
