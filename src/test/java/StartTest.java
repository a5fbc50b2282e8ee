import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Splash, logo, loading, title, second load and the main menu. */
public class StartTest {
    @Test
    public void startsThroughTheTitleToTheMainMenu() {
        Game.start();
        assertEquals(1, HudRenderer.currentPage);
        assertNotNull(Input.sprites[3]);
    }
}
