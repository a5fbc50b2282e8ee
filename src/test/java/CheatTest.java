/*
 * Types the cheat codes as keypad key codes and checks what each one changes. fightCodes plays two
 * arcade fights: the first with the power, freeze and assist codes and a win by 1231, the second
 * won by 1232. The menu test types its codes on the Fighters pages, where each digit has to wait
 * for the page to be ready. 1237 raises only the focused stat, while 1236 opens Hard and also
 * gives every new fighter full stats.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Cheat codes 1231-1238 typed on the keypad. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void fightCodes() {
        ArcadeTest.fight();
        Game.type("1234");
        assertEquals("1234 fills the power bar", 999, Board.getAttr(0, 45));
        Game.type("1235");
        Game.type("1233");
        assertTrue(Input.debugPaused());
        // Energy, attribute 41, would change over a second of a running fight.
        int energy = Board.getAttr(0, 41);
        Game.sleep(1000);
        assertEquals("1233 freezes the fight", energy, Board.getAttr(0, 41));
        Game.type("1238");
        assertTrue(Input.assistEnabled());
        // Five digits are typed here, yet the fight is still won.
        Game.type("91231"); // only the last four digits count
        Game.waitScene(55, 30000);
        assertEquals("1231 wins the round", 1, HudRenderer.winStreak);
        assertEquals("a special finish", 1, HudRenderer.specialWins);
        // The flags set by 1233 and 1238 are cleared once the round is won.
        assertEquals(0, Input.cheatFlags);
        Game.waitScene(65, 30000);
        Game.type("1232");
        Game.waitScene(55, 30000);
        assertEquals("1232 wins too", 2, HudRenderer.winStreak);
        // The count of special wins stays at 1, so the 1232 win had no special finish.
        assertEquals("with an ordinary finish", 1, HudRenderer.specialWins);
    }

    /** Taps the digits one by one once the menu is ready; 2 also moves the menu up. */
    static void typeInMenu(String digits) {
        // A digit's key code is its character code: '7' gives 48 + 55 - 48 = 55. Game.menu waits
        // for the page before each press, which Game.type does not.
        for (int i = 0; i < digits.length(); i++) Game.menu(48 + digits.charAt(i) - '0');
    }

    @Test
    public void codesInTheMenu1237And1236() {
        ArcadeTest.choose(2); // Fighters
        // Letter 1 names the fighter A and leaves the game on page 28, where stat points are
        // spent.
        CustomFighterTest.create(1);
        typeInMenu("1237");
        assertEquals("1237 maxes the chosen stat", 20, Board.playerStats[0][HudRenderer.focusedItem]);
        assertEquals(0, MatchScreen.statPoints);
        // Two back presses leave the stat page and the Fighters page.
        Game.menu(Game.SOFT_RIGHT);
        Game.menu(Game.SOFT_RIGHT);
        typeInMenu("1236");
        ArcadeTest.choose(1);
        // Hard is added as a third entry on the Difficulty page, page 7.
        assertEquals("1236 opens Hard", 3, HudRenderer.pageItems[7].length);
        Game.menu(Game.SOFT_RIGHT);
        ArcadeTest.choose(2);
        CustomFighterTest.create(1);
        assertArrayEquals("and maxes every stat", new byte[] {20, 20, 20, 20}, Board.playerStats[0]);
        assertEquals(0, MatchScreen.statPoints);
        Game.menu(Game.SOFT_RIGHT);
        Game.menu(Game.SOFT_RIGHT);
    }
}
