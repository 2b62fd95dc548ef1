import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleMenuTest extends GameHarness {
    private static void select(int index) throws Exception {
        while (getInt(game, "menuIndex") != index)
            press(DOWN);
        press(FIRE);
    }

    @Test
    public void helpPagesTurnWithinBoundsAndReturnToHelpMenu() throws Exception {
        select(1);
        assertEquals(2, state());
        press(FIRE);
        assertEquals(6, state());
        int pages = getInt(game, "textLength");
        assertTrue(pages > 1);
        press(UP);
        assertEquals(1, getInt(game, "textPos"));
        for (int i = 0; i < pages + 1; i++)
            press(DOWN);
        assertEquals(pages, getInt(game, "textPos"));
        press(UP);
        assertEquals(pages - 1, getInt(game, "textPos"));
        press(SOFT_LEFT);
        assertEquals(2, state());
        for (int section = 1; section <= 2; section++) {
            press(DOWN);
            press(KEY_5);
            assertEquals(6 + section, state());
            assertTrue(getInt(game, "textLength") > 1);
            press(KEY_5);
            assertEquals(2, state());
        }
        press(DOWN);
        press(SOFT_RIGHT);
        assertEquals(20, state());
    }

    @Test
    public void titleTextPagesReturnToTitle() throws Exception {
        for (int item = 2; item <= 3; item++) {
            select(item);
            assertEquals(item + 1, state());
            assertTrue(getInt(game, "textLength") >= 1);
            press(FIRE);
            assertEquals(20, state());
        }
    }

    @Test
    public void soundToggleFlipsMusicAndLabel() throws Exception {
        Class engine = gameClass("GameEngine");
        boolean music = bool(engine, "musicEnabled");
        int label = getInt(game, "soundToggle");
        for (int i = 1; i <= 2; i++) {
            select(4);
            assertEquals(i % 2 == 1 ? !music : music, bool(engine, "musicEnabled"));
            assertEquals(i % 2 == 1 ? 1 - label : label, getInt(game, "soundToggle"));
        }
    }
}
