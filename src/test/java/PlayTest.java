/*
 * Plays rounds by writing fields of the game, its tanks and its effects, sending keys or calling
 * update methods, then reading fields back. Most tests reach play state 1 with startRound and
 * leave with quitToTitle, so the next test again starts from title state 20. The actors vector
 * holds the player at index 0 and the enemies after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest extends GameHarness {
    /** Enemies never turn at random or fire, and power-ups never show. */
    static class Steady extends Random {
        /**
         * Every call to the no-argument nextInt returns 99, so each draw made through it comes out
         * the same.
         */
        public int nextInt() {
            return 99;
        }
    }

    static Vector actors() throws Exception {
        return (Vector) get(game, "actors");
    }

    static Object tank(int i) throws Exception {
        return actors().elementAt(i);
    }

    /**
     * A static field of GameEngine, reached through the MIDlet's class loader.
     */
    static Object tileMap() throws Exception {
        return get(gameClass("GameEngine"), "tileMap");
    }

    /**
     * Asks the map whether a bit is set on a tile; the tests read bit 0 as a wall and bit 2 as a
     * power-up spot.
     */
    static boolean flag(int col, int row, int bit) throws Exception {
        Class[] ints = {int.class, int.class, int.class};
        return ((Boolean) call(tileMap(), "testFlag", ints, new Object[] {new Integer(col), new Integer(row), new Integer(bit)})).booleanValue();
    }

    /**
     * A tile is clear only when bits 0, 1 and 2 are all unset.
     */
    static boolean clearTile(int col, int row) throws Exception {
        return !flag(col, row, 0) && !flag(col, row, 1) && !flag(col, row, 2);
    }

    /** From the title: description, the heavy tank, the current level, then play. */
    static void startRound() throws Exception {
        set(game, "random", new Random());
        // The first FIRE opens the description and the second the tank choice, where DOWN flips a
        // non-zero type to 0; the next FIRE moves to the level choice and the last starts play.
        press(FIRE);
        press(FIRE);
        if (getInt(game, "tankType") != 0)
            press(DOWN);
        press(FIRE);
        press(FIRE);
        waitForState(1);
    }

    static void quitToTitle() throws Exception {
        // Pauses only if needed, since SOFT_LEFT in a paused round resumes it; UP then FIRE picks
        // quit.
        if (!bool(game, "paused"))
            press(SOFT_LEFT);
        press(UP);
        press(FIRE);
        waitForState(20);
    }

    /** Pauses play, stills the enemies in the far corner and puts the player at x 11 in the row. */
    static void stage(int row) throws Exception {
        // Play stays paused until the caller presses SOFT_LEFT; the player's y is row * 16 + 21,
        // so row 3 gives 69.
        press(SOFT_LEFT);
        set(game, "random", new Steady());
        // Each enemy from index 1 on is marked dead, given a far negative frameCounter and parked
        // near the map's far corner; tests revive the one they need.
        for (int i = 1; i < actors().size(); i++) {
            set(tank(i), "dead", Boolean.TRUE);
            set(tank(i), "frameCounter", new Integer(-100000));
            set(tank(i), "x", new Integer(getInt(game, "mapWidth") - 11));
            set(tank(i), "y", new Integer(getInt(game, "mapHeight") - 1));
        }
        set(tank(0), "x", new Integer(11));
        set(tank(0), "y", new Integer(row * 16 + 21));
        set(tank(0), "direction", new Integer(3));
    }

    /** A shell of the given type from the shooter, sitting on the target tank's body. */
    static Object shellOn(int type, int shooter, Object target, int damage) throws Exception {
        // Tower takes type, x, y, two zeros, shooter and damage; y is the target's y less 12, so a
        // tank at y 69 gets a shell at 57.
        Class[] ints = new Class[7];
        java.util.Arrays.fill(ints, int.class);
        return gameClass("Tower").getConstructor(ints).newInstance(new Object[] {new Integer(type),
            new Integer(getInt(target, "x")), new Integer(getInt(target, "y") - 12), new Integer(0), new Integer(0),
            new Integer(shooter), new Integer(damage)});
    }

    static void update(Object thing) throws Exception {
        call(thing, "update", new Class[0], new Object[0]);
    }

    static Object groundEffect(int type) throws Exception {
        // Gives the first ground effect of that type, or null when there is none.
        Vector ground = (Vector) get(game, "groundEffects");
        for (int i = 0; i < ground.size(); i++)
            if (getInt(ground.elementAt(i), "type") == type)
                return ground.elementAt(i);
        return null;
    }

    /**
     * Places the tank 12 below the spot's y, so a spot at y 8 puts it at y 20.
     */
    static void standOn(Object tank, Object spot) throws Exception {
        set(tank, "x", new Integer(getInt(spot, "x")));
        set(tank, "y", new Integer(getInt(spot, "y") + 12));
    }

    @Test
    public void newGameSetsUpLevelWithPlayerEnemiesAndPowerUps() throws Exception {
        // FIRE on the title opens state 5, a description of more than one page.
        press(FIRE);
        assertEquals(5, state());
        assertEquals(0, getInt(game, "settingsMode"));
        assertTrue(getInt(game, "pageCount") > 1);
        press(DOWN);
        assertEquals(2, getInt(game, "textPos"));
        press(FIRE);
        assertEquals(1, getInt(game, "settingsMode"));
        // Tank type toggles, so DOWN gives 1 - type and UP brings it back.
        int type = getInt(game, "tankType");
        press(DOWN);
        assertEquals(1 - type, getInt(game, "tankType"));
        press(UP);
        assertEquals(type, getInt(game, "tankType"));
        press(FIRE);
        assertEquals(2, getInt(game, "settingsMode"));
        assertEquals(1, getInt(game, "level"));
        // Level choice wraps: UP from 1 gives 15 and DOWN from 15 gives 1.
        press(UP);
        assertEquals(15, getInt(game, "level"));
        press(DOWN);
        assertEquals(1, getInt(game, "level"));
        press(UP);
        press(FIRE);
        waitForState(1);
        assertEquals("/15.m10", get(game, "levelPath"));
        assertEquals(8, actors().size());
        assertEquals(0, getInt(tank(0), "index"));
        assertEquals(type, getInt(tank(0), "type"));

        Vector powerUps = new Vector();
        // Copied so the running loop can't change it during the scan.
        Vector ground = new Vector((Vector) get(game, "groundEffects"));
        for (int i = 0; i < ground.size(); i++)
            if (getInt(ground.elementAt(i), "type") == 4)
                powerUps.addElement(getInt(ground.elementAt(i), "x") + "," + getInt(ground.elementAt(i), "y"));
        // Each bit 2 tile gives its centre, so tile 2, 3 gives 40,56; the two vectors must match
        // in order, column by column.
        Vector spots = new Vector();
        for (int col = 0; col < 20; col++)
            for (int row = 0; row < 20; row++)
                if (flag(col, row, 2))
                    spots.addElement((col * 16 + 8) + "," + (row * 16 + 8));
        assertFalse(spots.isEmpty());
        assertEquals(spots, powerUps);
        quitToTitle();
    }

    @Test
    public void directionKeyMovesPlayerUntilWallStopsIt() throws Exception {
        startRound();
        int wallRow = -1, wallCol = -1;
        // Seeks a row outside 8 to 11 whose first wall in columns 0 to 12 is at column 3 or beyond
        // with only clear tiles before it; any other non-clear tile first rejects the row.
        for (int row = 0; row < 19 && wallRow < 0; row++) {
            if (row >= 8 && row <= 11)
                continue;
            for (int col = 0; col < 13; col++) {
                if (flag(col, row, 0)) {
                    if (col >= 3) {
                        wallRow = row;
                        wallCol = col;
                    }
                    break;
                }
                if (!clearTile(col, row))
                    break;
            }
        }
        assertTrue("level has a wall to drive into", wallRow >= 0);
        stage(wallRow);
        press(SOFT_LEFT);
        nextFrame();
        assertEquals(11, getInt(tank(0), "x"));
        press(RIGHT);
        assertTrue(getInt(tank(0), "x") > 11);
        int x = 0;
        // Records x each frame until one passes without movement, for at most 60 frames.
        for (int i = 0; i < 60 && x != getInt(tank(0), "x"); i++) {
            x = getInt(tank(0), "x");
            nextFrame();
        }
        // For a wall in column 5, starting at x 80, the tank must stop at x 69 to 73.
        assertTrue(x + 6 < wallCol * 16);
        assertTrue(x + 6 + 5 >= wallCol * 16);
        nextFrame();
        assertEquals(x, getInt(tank(0), "x"));
        quitToTitle();
    }

    @Test
    public void shellHitsEnemyAndKillCreditsShooter() throws Exception {
        startRound();
        int lane = -1;
        // The lane is the first row outside 8 to 11 whose first six tiles are clear.
        for (int row = 0; row < 19 && lane < 0; row++) {
            boolean clear = row < 8 || row > 11;
            for (int col = 0; col < 6 && clear; col++)
                clear = clearTile(col, row);
            if (clear)
                lane = row;
        }
        assertTrue("level has an open lane", lane >= 0);
        // The first shot takes 100 to 60, the second the remaining 60, killing the enemy.
        int[] health = {100, 60};
        int[] left = {60, 0};
        for (int shot = 0; shot < 2; shot++) {
            stage(lane);
            // The enemy is revived 24 pixels ahead of the player in the same row.
            Object enemy = tank(1);
            set(enemy, "dead", Boolean.FALSE);
            set(enemy, "health", new Integer(health[shot]));
            set(enemy, "x", new Integer(11 + 24));
            set(enemy, "y", new Integer(lane * 16 + 21));
            set(enemy, "direction", new Integer(1));
            set(tank(0), "direction", new Integer(1));
            set(tank(0), "fireDelay", new Integer(0));
            // the second shot carries the shot power-up: half again, 60 damage
            set(tank(0), "shotCooldown", new Integer(shot == 0 ? 0 : 200));
            press(SOFT_LEFT);
            Vector shells = (Vector) get(game, "frontEffects");
            // FIRE is held by hand and the live vector polled every 2 ms, rather than through
            // press, which waits whole frames.
            key("keyPressed", FIRE);
            boolean fired = false;
            for (int i = 0; i < 500 && !fired; i++) {
                fired = !shells.isEmpty();
                Thread.sleep(2);
            }
            key("keyReleased", FIRE);
            assertTrue(fired);
            // Waits up to ten frames for the shell to change the enemy's health.
            for (int i = 0; i < 10 && getInt(enemy, "health") == health[shot]; i++)
                nextFrame();
            assertEquals(left[shot], getInt(enemy, "health"));
        }
        assertTrue(bool(tank(1), "dead"));
        assertEquals(1, getInt(tank(0), "score"));
        quitToTitle();
    }

    @Test
    public void tenKillsEndRoundAsWinForPlayerOrLossForEnemy() throws Exception {
        // Round 0 gives the player ten kills and expects a win; round 1 gives tank 3 ten kills and
        // expects a loss. FIRE then returns to the title with both flags cleared.
        for (int i = 0; i < 2; i++) {
            startRound();
            press(SOFT_LEFT);
            set(tank(i == 0 ? 0 : 3), "score", new Integer(10));
            press(SOFT_LEFT);
            nextFrame();
            assertEquals(i == 0, bool(game, "playerWon"));
            assertEquals(i == 1, bool(game, "playerLost"));
            press(FIRE);
            assertEquals(20, state());
            assertFalse(bool(game, "playerWon"));
            assertFalse(bool(game, "playerLost"));
        }
    }

    @Test
    public void pauseMenuResumesOrQuitsToTitle() throws Exception {
        startRound();
        // SOFT_LEFT pauses; DOWN then FIRE resumes, SOFT_LEFT twice pauses and resumes, and UP
        // then FIRE quits and empties the actors.
        press(SOFT_LEFT);
        assertTrue(bool(game, "paused"));
        press(DOWN);
        press(FIRE);
        assertFalse(bool(game, "paused"));
        assertEquals(1, state());
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        assertFalse(bool(game, "paused"));
        press(SOFT_LEFT);
        press(UP);
        press(FIRE);
        assertEquals(20, state());
        assertEquals(0, actors().size());
    }

    @Test
    public void hiddenGameWaitsForKey5AndRestoresState() throws Exception {
        startRound();
        // hidden, shown and hidden again before key 5
        for (int i = 0; i < 2; i++) {
            // Two hide and show cycles leave state 101, waiting for key 5.
            call(canvas, "hideNotify", new Class[0], new Object[0]);
            call(canvas, "showNotify", new Class[0], new Object[0]);
        }
        assertEquals(101, state());
        // Paints into an offscreen image and seeks any pure yellow pixel, ignoring alpha, as the
        // prompt's sign.
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        call(canvas, "paint", new Class[] {javax.microedition.lcdui.Graphics.class}, new Object[] {screen.getGraphics()});
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        boolean prompt = false;
        for (int i = 0; i < pixels.length; i++)
            prompt |= (pixels[i] & 0xFFFFFF) == 0xFFFF00;
        assertTrue("Press 5 to return", prompt);
        press(KEY_5);
        assertEquals(1, state());
        assertTrue(bool(game, "paused"));
        quitToTitle();
    }

    @Test
    public void markerMakesHuntedWhoseDeathResetsSidesAndWhoRespawnsWithoutIt() throws Exception {
        startRound();
        press(SOFT_LEFT);
        // Type 0 is the marker; tanks 2 and 4 are revived at full health.
        Object marker = groundEffect(0);
        Object hunted = tank(2);
        for (int i = 2; i <= 4; i += 2) {
            set(tank(i), "dead", Boolean.FALSE);
            set(tank(i), "health", new Integer(100));
        }
        int kills = getInt(tank(3), "score");
        standOn(hunted, marker);
        // With tank 2 on it, one update makes tank 2 kind 1 and every other tank kind 2.
        update(marker);
        assertTrue(bool(marker, "done"));
        assertTrue(bool(hunted, "hasPowerup"));
        for (int i = 0; i < actors().size(); i++)
            assertEquals(i == 2 ? 1 : 2, getInt(tank(i), "kind"));
        // hunters' shells (type 3) pass through other hunters and hit the hunted
        update(shellOn(3, 3, tank(4), 40));
        assertEquals(100, getInt(tank(4), "health"));
        set(hunted, "health", new Integer(30));
        // A 40 damage shell on 30 health kills the hunted, credits tank 3 and resets every kind to
        // 0.
        update(shellOn(3, 3, hunted, 40));
        assertTrue(bool(hunted, "dead"));
        assertEquals(kills + 1, getInt(tank(3), "score"));
        for (int i = 0; i < actors().size(); i++)
            assertEquals(0, getInt(tank(i), "kind"));
        int x = getInt(hunted, "x"), y = getInt(hunted, "y");
        // Thirty-one updates bring the hunted back at 100 health without its power-up, dropping a
        // marker last in groundEffects at its x and y less 6.
        for (int i = 0; i < 31; i++)
            update(hunted);
        assertFalse(bool(hunted, "dead"));
        assertEquals(100, getInt(hunted, "health"));
        assertFalse(bool(hunted, "hasPowerup"));
        Vector ground = (Vector) get(game, "groundEffects");
        Object dropped = ground.lastElement();
        assertEquals(0, getInt(dropped, "type"));
        assertEquals(x, getInt(dropped, "x"));
        assertEquals(y - 6, getInt(dropped, "y"));
        quitToTitle();
    }

    @Test
    public void powerUpsRepairUpToFullAndArmourHalvesDamage() throws Exception {
        startRound();
        press(SOFT_LEFT);
        // Phase 1 repairs 70 to full and drops to phase 0; phase 4 gives armour, so a 40 damage
        // shell takes only 20.
        Object pad = groundEffect(4);
        Object player = tank(0);
        standOn(player, pad);
        set(player, "health", new Integer(70));
        set(pad, "phase", new Integer(1));
        update(pad);
        assertEquals(100, getInt(player, "health"));
        assertEquals(0, getInt(pad, "phase"));
        set(pad, "phase", new Integer(4));
        update(pad);
        update(shellOn(1, 1, player, 40));
        assertEquals(80, getInt(player, "health"));
        quitToTitle();
    }

    @Test
    public void wideLevelSpawnsTanksInsideAndPowerUpsOnAllItsFlaggedTiles() throws Exception {
        startRound();
        quitToTitle();
        // 3 tiles across, 2 down, flag 2 on the top right tile
        set(game, "levelPath", "/wide.m10");
        // Three tiles across give mapWidth 48, tanks must spawn above mapHeight, and tile 2, 0
        // gives a power-up at 40, 8.
        call(game, "initLevel", new Class[0], new Object[0]);
        assertEquals(48, getInt(game, "mapWidth"));
        for (int i = 0; i < actors().size(); i++)
            assertTrue(getInt(tank(i), "y") < getInt(game, "mapHeight"));
        assertTrue(flag(2, 0, 2));
        assertEquals(40, getInt(groundEffect(4), "x"));
        assertEquals(8, getInt(groundEffect(4), "y"));
        // Clears what initLevel made, leaving the title with no actors or ground effects.
        actors().removeAllElements();
        ((Vector) get(game, "groundEffects")).removeAllElements();
    }

    @Test
    public void objectLayerIsDrawnWhereTheScrolledViewShowsIt() throws Exception {
        // one 8x8 object at 24,24, cut from the corner of tiles.png
        Object map = gameClass("TileMap").getConstructor(new Class[] {byte.class}).newInstance(new Object[] {new Byte((byte) 0)});
        Class[] loadTypes = {String.class, int.class, int.class, int.class};
        call(map, "load", loadTypes, new Object[] {"/objects.m10", new Integer(4), new Integer(1), new Integer(0)});
        Image view = Image.createImage(64, 64);
        Class[] drawTypes = new Class[8];
        java.util.Arrays.fill(drawTypes, int.class);
        drawTypes[0] = javax.microedition.lcdui.Graphics.class;
        // With the view scrolled by 16 each way, the object at 24, 24 shows at 8, 8, where
        // tiles.png's top-left pixel must appear.
        call(map, "drawLayers", drawTypes, new Object[] {view.getGraphics(), new Integer(0), new Integer(0), new Integer(0),
            new Integer(16), new Integer(16), new Integer(64), new Integer(64)});
        int[] tile = new int[1], shown = new int[1];
        Image.createImage("/tiles.png").getRGB(tile, 0, 1, 0, 0, 1, 1);
        view.getRGB(shown, 0, 1, 8, 8, 1, 1);
        assertEquals(tile[0] & 0xFFFFFF, shown[0] & 0xFFFFFF);
    }
}
