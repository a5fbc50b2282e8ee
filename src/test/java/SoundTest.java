import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The Sound page sets the audio flags; the game runs on without an audio device. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    /** FontRenderer's private audio flag (music or effects). */
    static boolean on(String flag) throws Exception {
        Field f = FontRenderer.class.getDeclaredField(flag);
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    /** Input.setSoundMode: 4 music and effects, 3 music, 5 effects, others none (items 145-148). */
    @Test
    public void a_soundPageGivesEachModeItsAudioFlags() throws Exception {
        assertEquals("no mode saved yet: all on", 4, HudRenderer.soundMode);
        Game.menu(Game.DOWN);
        Game.menu(Game.DOWN);
        Game.menu(Game.DOWN);
        Game.menu(Game.FIRE);
        assertEquals(5, HudRenderer.currentPage);
        int[] modes = {4, 3, 5, 1};
        boolean[] music = {true, true, false, false}, effects = {true, false, true, false};
        for (int i = 3; i >= 0; i--) {
            while (HudRenderer.focusedItem != i) Game.menu(Game.UP);
            Game.menu(Game.FIRE);
            assertEquals(modes[i], HudRenderer.savedSoundMode);
            assertEquals(modes[i], HudRenderer.soundMode);
            assertEquals("music " + i, music[i], on("musicOn"));
            assertEquals("effects " + i, effects[i], on("effectsOn"));
        }
    }

    /** Music on, the player's end and error events and a pause: the game goes on, silent here. */
    @Test
    public void b_playerEventsAndPauseKeepTheGameRunning() {
        Input.instance.playerUpdate(null, PlayerListener.END_OF_MEDIA, null);
        Game.sleep(200);
        Input.instance.playerUpdate(null, PlayerListener.ERROR, null);
        Input.instance.hideNotify();
        Game.press(Game.FIRE);
        Game.menu(Game.SOFT_RIGHT);
        assertEquals(1, HudRenderer.currentPage);
        Game.menu(Game.DOWN);
        assertEquals(4, HudRenderer.focusedItem);
        assertEquals(50, Input.sceneId);
    }
}
