import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Progress in record slot 0 and custom fighters in slots 2-5, kept across runs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    /** Fresh store: an empty slot 0 resets the save fields, an empty fighter slot keeps all. */
    @Test
    public void a_emptySlotsResetProgressAndKeepPlayer() {
        assertNull(FontRenderer.readSlot(0));
        HudRenderer.achievements = 6;
        HudRenderer.progressFlags = 3;
        HudRenderer.winStreak = 4;
        HudRenderer.savedSoundMode = 5;
        Board.lastUsedSlot = 3;
        Input.loadState();
        assertEquals(0, HudRenderer.achievements + HudRenderer.progressFlags + HudRenderer.winStreak);
        assertEquals(0, HudRenderer.savedSoundMode + Board.lastUsedSlot);
        Board.playerName = "Kept";
        Board.playerProfile[2] = 7;
        Input.loadSlot(2, false);
        assertEquals("Kept", Board.playerName);
        assertEquals(7, Board.playerProfile[2]);
    }

    /** An arcade win and sound Effects Only, then a new start: scene 0, whose load reads slot 0. */
    @Test
    public void b_progressIsKeptAcrossRuns() {
        Game.arcadeFight();
        Game.type("1231");
        Game.waitScene(66, 10000);
        int stage = HudRenderer.achievements, beaten = HudRenderer.defeatedMask;
        assertTrue("achievement 9, first win", HudRenderer.isUnlocked(9));
        assertEquals(1, HudRenderer.winStreak);
        // Out of the next fight by the in-fight menu's quit, to the result page and the menu.
        Game.waitScene(65, 30000);
        // The fight reads no keys in its first frames: left soft until the in-fight menu opens.
        for (int i = 0; i < 20 && Input.sceneId == 65; i++) Game.press(Game.SOFT_LEFT);
        Game.menu(Game.DOWN);
        Game.menu(Game.FIRE);
        Game.waitFor("the arcade result", new Game.Condition() {
            public boolean holds() {
                return Input.sceneId == 50 && HudRenderer.currentPage == 13;
            }
        }, 10000);
        Game.menu(Game.FIRE);
        assertEquals(1, HudRenderer.currentPage);
        // Sound, Effects Only.
        while (HudRenderer.focusedItem != 3) Game.menu(Game.DOWN);
        Game.menu(Game.FIRE);
        Game.menu(Game.DOWN);
        Game.menu(Game.DOWN);
        Game.menu(Game.FIRE);
        assertEquals(5, HudRenderer.savedSoundMode);
        // A run ends like a game left on the phone: progress is whatever slot 0 holds now.
        HudRenderer.achievements = HudRenderer.winStreak = HudRenderer.defeatedMask = HudRenderer.savedSoundMode = 0;
        HudRenderer.soundMode = 0;
        Input.setScene(0);
        Game.start();
        assertEquals(stage, HudRenderer.achievements);
        assertEquals(beaten, HudRenderer.defeatedMask);
        assertEquals(1, HudRenderer.winStreak);
        assertEquals(5, HudRenderer.savedSoundMode);
        assertEquals("the saved sound mode is set at the start", 5, HudRenderer.soundMode);
    }

    /** saveState / loadState of every progress field; lastUsedSlot is stored one lower, floored. */
    @Test
    public void c_stateRoundTrip() {
        int[] saveLevels = {3, 1, 0}, loaded = {3, 1, 1};
        for (int i = 0; i < 3; i++) {
            HudRenderer.achievements = 1 << 18 | 0x21;
            HudRenderer.progressFlags = 7;
            MatchScreen.won = true;
            MatchScreen.bonusStage = i == 0;
            HudRenderer.winStreak = 10;
            HudRenderer.defeatedMask = 1023;
            HudRenderer.specialWins = 9;
            HudRenderer.savedSoundMode = 3;
            HudRenderer.bestArcadeRun = 8;
            Board.lastUsedSlot = saveLevels[i];
            Input.saveState();
            HudRenderer.achievements = HudRenderer.progressFlags = HudRenderer.winStreak = HudRenderer.defeatedMask = 0;
            HudRenderer.specialWins = HudRenderer.savedSoundMode = HudRenderer.bestArcadeRun = Board.lastUsedSlot = 0;
            MatchScreen.won = MatchScreen.bonusStage = false;
            Input.loadState();
            assertEquals(1 << 18 | 0x21, HudRenderer.achievements);
            assertEquals(7, HudRenderer.progressFlags);
            assertTrue(MatchScreen.won);
            assertEquals(i == 0, MatchScreen.bonusStage);
            assertEquals(10, HudRenderer.winStreak);
            assertEquals(1023, HudRenderer.defeatedMask);
            assertEquals(9, HudRenderer.specialWins);
            assertEquals(3, HudRenderer.savedSoundMode);
            assertEquals(8, HudRenderer.bestArcadeRun);
            assertEquals(loaded[i], Board.lastUsedSlot);
        }
    }

    /** A custom fighter (level 10 up) keeps its stats block; a standard one (below 10) has none. */
    @Test
    public void d_fighterSlotRoundTrip() {
        Board.playerName = "ACE";
        Board.savedFighter = 11;
        Board.playerProfile[0] = 1;
        Board.playerProfile[2] = 6;
        MatchScreen.statPoints = 4;
        Board.playerStats[0][3] = 17;
        Board.playerData[6][1] = 2;
        MatchScreen.levelNumber = 16;
        Input.saveSlot(3);
        Input.loadSlot(3, true);
        assertEquals("ACE", Board.opponentName);
        assertEquals(6, Board.opponentProfile[2]);
        assertEquals(17, Board.opponentStats[1][3]);
        assertEquals(2, Board.opponentData[6][1]);
        assertEquals(11, Board.savedFighter);
        Board.savedFighter = 4;
        Input.saveSlot(3);
        Board.playerFighter = 0;
        Board.playerProfile[2] = 0;
        Input.loadSlot(3, false);
        assertEquals(4, Board.playerFighter);
        assertEquals("no stats block below level 10", 0, Board.playerProfile[2]);
        assertEquals(16, MatchScreen.levelNumber);
        assertFalse(MatchScreen.reversed);
    }
}
