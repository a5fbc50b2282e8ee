/*
 * Runs in name order against one game, so each test goes on from the scene the previous one left.
 * a_ starts a story and leaves it to the menu. b_ continues it through two won fights to record 5,
 * leaves, and continues again. c_ picks up on record 5's page and takes a choice's second option.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new story, Continue and a choice's second option; a won fight goes on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    @BeforeClass
    public static void start() {
        // System.err is copied before the game starts, so assertNoException in every test sees
        // traces printed since then.
        StoryPlay.start();
    }

    @Test
    public void a_newStoryShowsPagesAndRightSoftLeavesToTheMenu() {
        StoryPlay.story(0, 0);
        Game.waitScene(75, 20000);
        assertEquals(0, MatchScreen.lastRecord);
        assertNotNull("portraits loaded", MatchScreen.frameSets);
        // A press of 5 during a slide only finishes the slide, so the test waits for the page to
        // stop before the one press that must reach page 1.
        Game.waitFor("the page to stop", new Game.Condition() {
            public boolean holds() {
                return StoryPlay.field("panelVelocity") == 0 && StoryPlay.field("panelX") == 0;
            }
        }, 5000);
        Game.press(Game.FIRE);
        assertEquals("5 shows the next page", 1, StoryPlay.field("pageIndex"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitScene(50, 5000);
        assertEquals(1, HudRenderer.currentPage);
        assertNull(MatchScreen.frameSets);
        // b_ relies on this second item for Continue.
        assertEquals("Story offers Continue", 2, HudRenderer.pageItems[2].length);
        StoryPlay.assertNoException();
    }

    @Test
    public void b_continueResumesAtTheSavedRecordAlsoAPortraitlessOne() {
        StoryPlay.story(1, 0);
        StoryPlay.pages(0);
        StoryPlay.win();
        StoryPlay.pages(2);
        StoryPlay.win();
        // the win went on with the story; record 5 is a type 0 page record
        StoryPlay.pages(4);
        Game.waitScene(75, 10000);
        assertEquals(5, MatchScreen.lastRecord);
        Game.press(Game.SOFT_RIGHT);
        Game.waitScene(50, 5000);
        // Record 5 has no portraits of its own, yet resuming at it still loads frameSets.
        StoryPlay.story(1, 0);
        Game.waitScene(75, 20000);
        assertEquals(5, MatchScreen.lastRecord);
        assertNotNull("scene 70 loaded the portraits", MatchScreen.frameSets);
        // Lets the resumed page run some frames, so any exception they print reaches the check.
        Game.sleep(300);
        StoryPlay.assertNoException();
    }

    @Test
    public void c_secondOptionOfAChoiceLeadsToItsRecord() {
        // Starts from b_'s state on record 5's page.
        StoryPlay.pages(5);
        StoryPlay.pages(6);
        StoryPlay.choose(true);
        Game.waitScene(75, 20000);
        assertEquals("record 6's second option is record 15", 15, MatchScreen.lastRecord);
        StoryPlay.assertNoException();
    }
}
