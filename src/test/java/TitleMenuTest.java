/*
 * Drives the title menu and its text screens through key presses and checks state numbers, page
 * position and the sound flag; one test lays text out directly through a TextPager built by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class TitleMenuTest extends GameHarness {
    private static void select(int index) throws Exception {
        // Presses DOWN until menuIndex reaches the wanted item, so the index must be reachable or
        // this never returns.
        while (getInt(game, "menuIndex") != index)
            press(DOWN);
        press(FIRE);
    }

    /** Lays text out in word-wrap mode and gives its lines, each ended by '|'. */
    private static String lines(String text, int width) throws Exception {
        Object pager = gameClass("TextPager").getConstructor(new Class[] {int.class, int.class}).newInstance(new Object[] {new Integer(12), new Integer(1)});
        set(pager, "text", text.toCharArray());
        set(pager, "length", new Integer(text.length()));
        call(pager, "layout", new Class[] {Font.class, int.class, int.class, int.class},
            new Object[] {Font.getDefaultFont(), new Integer(1), new Integer(width), new Integer(200)});
        int[] starts = (int[]) get(pager, "lineStarts"), ends = (int[]) get(pager, "lineEnds");
        String shown = "";
        for (int i = 0; i < starts.length; i++)
            shown += text.substring(starts[i], ends[i]) + "|";
        return shown;
    }

    @Test
    public void wordBeforeLineBreakWrapsWhenTooWideAndNextLineStartsEmpty() throws Exception {
        Font font = Font.getDefaultFont();
        // The escaped backslash makes the text hold a backslash and n, which the pager ends a line
        // on without showing either.
        String text = "wwww wwww\\nwwww wwww";
        // Two spare w widths let each half fit, so only the break splits the text, giving two
        // lines.
        assertEquals("wwww wwww|wwww wwww|", lines(text, font.stringWidth("wwww wwww") + 2 * font.charWidth('w')));
        // Seven w widths can't hold nine characters, so each word wraps, and the line after the
        // break starts with a word, not empty.
        assertEquals("wwww|wwww|wwww|wwww|", lines(text, 7 * font.charWidth('w')));
    }

    @Test
    public void helpPagesTurnWithinBoundsAndReturnToHelpMenu() throws Exception {
        select(1);
        assertEquals(2, state());
        press(FIRE);
        assertEquals(6, state());
        int pages = getInt(game, "pageCount");
        assertTrue(pages > 1);
        press(UP);
        assertEquals(1, getInt(game, "textPos"));
        // One press more than there are pages shows textPos stops at pageCount.
        for (int i = 0; i < pages + 1; i++)
            press(DOWN);
        assertEquals(pages, getInt(game, "textPos"));
        press(UP);
        assertEquals(pages - 1, getInt(game, "textPos"));
        press(SOFT_LEFT);
        assertEquals(2, state());
        // The lower help items open states 7 and 8, and key 5 returns to the help menu in state 2.
        for (int section = 1; section <= 2; section++) {
            press(DOWN);
            press(KEY_5);
            assertEquals(6 + section, state());
            assertTrue(getInt(game, "pageCount") > 1);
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
            assertTrue(getInt(game, "pageCount") >= 1);
            press(FIRE);
            assertEquals(20, state());
        }
    }

    @Test
    public void soundToggleFlipsMusicAndLabel() throws Exception {
        Class engine = gameClass("GameEngine");
        boolean music = bool(engine, "musicEnabled");
        int label = getInt(game, "soundToggle");
        // Two toggles check that the flag and label flip and then come back.
        for (int i = 1; i <= 2; i++) {
            select(4);
            assertEquals(i % 2 == 1 ? !music : music, bool(engine, "musicEnabled"));
            assertEquals(i % 2 == 1 ? 1 - label : label, getInt(game, "soundToggle"));
        }
    }
}
