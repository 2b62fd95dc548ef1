/*
 * Checks the state right after the harness starts the MIDlet: the host shows the game's canvas,
 * the loop runs, the stubbed start ad has handed over, title state 20 is reached and four images
 * are loaded.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void startShowsSplashThenTitleMenu() throws Exception {
        assertSame(gameClass("GameCanvas"), canvas.getClass());
        assertTrue(bool(game, "running"));
        assertTrue(bool(gameClass("VservManager"), "startMainApp"));
        assertTrue(state() == 20);
        assertNotNull(get(game, "logoImage"));
        assertNotNull(get(game, "menuImage"));
        assertNotNull(get(game, "spriteSheet"));
        assertNotNull(get(game, "playMenuImage"));
    }
}
