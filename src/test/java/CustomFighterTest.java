/*
 * Creates, saves, deletes and fights with custom fighters through the Fighters page, page 4, which
 * setup opens once. The tests run in name order and share saved state: the create test leaves B in
 * slot 2, the delete test adds C in slot 3 and then deletes B, which moves C into slot 2, and the
 * fight test plays as C. The count of fighters is read from slot 0, and each fighter from slot 2
 * onward. loadState and loadSlot are called directly to show that values survive a restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Custom fighters: create, name, spend stat points, keep in slots, fight with one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CustomFighterTest {
    @BeforeClass
    public static void start() {
        Game.start();
        ArcadeTest.choose(2); // Fighters
    }

    /** New Fighter: one up per letter gives A, B, ...; style and look are the first ones. */
    static void create(int letter) {
        // New Fighter is always the page's last entry, so its index is the list length minus one.
        ArcadeTest.choose(HudRenderer.pageItems[4].length - 1);
        for (int i = 0; i < letter; i++) Game.menu(Game.UP);
        // The three confirmations take the name, the first style and the first look.
        Game.menu(Game.FIRE);
        Game.menu(Game.FIRE);
        Game.menu(Game.FIRE);
        assertEquals(28, HudRenderer.currentPage);
    }

    @Test
    public void createNamesSpendsPointsAndKeepsTheFighterInItsSlot() {
        create(2);
        // A new fighter starts with 10 points to spend.
        assertEquals(10, MatchScreen.statPoints);
        // Stat 0 is raised twice and stat 1 once, so the saved stats are {7, 6, 5, 5} with 7 of
        // the 10 points left.
        Game.menu(Game.RIGHT);
        Game.menu(Game.RIGHT);
        Game.menu(Game.DOWN);
        Game.menu(Game.FIRE);
        // The left soft key saves the fighter and returns to the Fighters page.
        Game.menu(Game.SOFT_LEFT);
        assertEquals(4, HudRenderer.currentPage);
        // The list now has two entries: one fighter, then New Fighter last.
        assertArrayEquals(new int[] {1010, 135}, HudRenderer.pageItems[4]);
        // what a restart reads: the fighter count from slot 0, the fighter from slot 2
        Board.lastUsedSlot = 0;
        Board.playerName = "";
        Board.playerStats[0] = new byte[4];
        Input.loadState();
        Input.loadSlot(2, false);
        assertEquals(2, Board.lastUsedSlot);
        assertEquals("B", Board.playerName);
        assertArrayEquals(new byte[] {7, 6, 5, 5}, Board.playerStats[0]);
        assertEquals(7, MatchScreen.statPoints);
        // The custom fighter is stored as fighter 10, the same id as playerFighter in the fight
        // test.
        assertEquals(10, Board.savedFighter);
    }

    @Test
    public void deleteMovesTheLastFighterIntoTheFreedSlot() {
        // C goes into the next free slot, 3.
        create(3);
        Game.menu(Game.SOFT_LEFT);
        assertEquals(3, Board.lastUsedSlot);
        ArcadeTest.choose(0); // the first fighter, B
        ArcadeTest.choose(1); // Delete
        assertArrayEquals(new int[] {1010, 135}, HudRenderer.pageItems[4]);
        // Slot 2 now holds C, and the list is back to two entries.
        Input.loadSlot(2, false);
        assertEquals("C", Board.playerName);
    }

    @Test
    public void fightWithOneEarnsVictoryPointsAndGoesOn() {
        // Back from Fighters to the main menu, then into Arcade.
        Game.menu(Game.SOFT_RIGHT);
        ArcadeTest.choose(1); // Arcade
        ArcadeTest.choose(0);
        // The custom fighter C is entry 10 in the list of fighters to choose from.
        ArcadeTest.choose(10); // C
        Game.waitScene(65, 30000);
        assertEquals(10, Board.playerFighter);
        // played as any fight: an arrow walks, 5 strikes and stays in the fight
        Game.waitFor("the intro banner to end", () -> !MatchScreen.bannerShown, 15000);
        // The AI is kept waiting so that the player's walk and strike are not spoiled.
        FightMoves.aiWaits();
        FightMoves.waitFor("the player on its feet", () -> FightMoves.standUp(0), 15000);
        int x = Board.getX(0);
        Input.instance.keyPressed(Game.RIGHT);
        FightMoves.waitFor("walking right", () -> Board.getX(0) > x + 6, 3000);
        Input.instance.keyReleased(Game.RIGHT);
        FightMoves.waitFor("standing after the walk", () -> FightMoves.standUp(0), 3000);
        Game.press(Game.FIRE);
        FightMoves.waitFor("a strike", () -> FightMoves.attr(0, 41) < FightMoves.attr(0, 43), 3000);
        // The strike did not end the fight; it is still in scene 65.
        assertEquals(65, Input.sceneId);
        Game.type("1231");
        Game.waitScene(50, 30000);
        // After a custom fighter's win, page 79 offers the points that were earned.
        assertEquals(79, HudRenderer.currentPage);
        assertEquals("at most two points a win", 2, MatchScreen.statPoints);
        // RIGHT raises stat 0 of C from 5 to 6 and SOFT_LEFT saves it; the run then goes on to the
        // next versus intro, scene 55.
        Game.menu(Game.RIGHT);
        Game.menu(Game.SOFT_LEFT);
        Game.waitScene(55, 30000);
        assertEquals(2, HudRenderer.arcadeStage);
        Input.loadSlot(2, false);
        assertEquals("C", Board.playerName);
        assertEquals("the point is kept in the slot", 6, Board.playerStats[0][0]);
    }
}
