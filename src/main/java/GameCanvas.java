/*
 * Full-screen canvas that shows the game engine's back buffer and turns key events into two
 * bitmasks kept in static fields. pendingKeys collects every press until takePendingKeys drains
 * it, while heldKeys follows which keys are down, set on press and cleared on release. When the
 * canvas is hidden it saves the engine's gameState, adds 100 to it and stops the music. While
 * paused, paint draws a prompt instead of the back buffer and polls the pending keys itself.
 * Pressing key 5 then restores the saved state and resumes normal drawing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas { //GAME CONTROL PANEL

    private GameEngine game;
    /**
     * Static, so the pause and its saved state belong to the class rather than to one canvas;
     * savedMode holds the gameState to restore when key 5 ends the pause.
     */
    private static boolean paused = false;
    private static int savedMode = 0;
    private static int keyStatus;
    private static int pendingKeys = 0;
    private static int heldKeys = 0;

    public GameCanvas(GameEngine gameEngine) { //GAME CONTROL PANEL
        this.game = gameEngine;
        this.setFullScreenMode(true);
    }

    public final void paint(Graphics g) { //DRAW LOOP
        if (paused) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFF00);
            g.drawString("Press 5 to return", 15, getHeight() / 2 - 8, 0);
            // Draining here drops every key pressed during the pause except 5, and wipes the held
            // bits too.
            keyStatus = takePendingKeys();
            // key 5 resumes the saved game state
            if ((keyStatus & 0x2000) != 0) {
                // Example: a hide during state 1 stored 1 and left 101 running; this puts 1 back.
                game.gameState = savedMode;
                savedMode = 0;
                paused = false;
            }
            return;
        }

        // Anchor 20 is Graphics.TOP|Graphics.LEFT (16 + 4), so the buffer's top-left corner sits
        // at the canvas origin.
        g.drawImage(GameEngine.backBuffer, 0, 0, 20);
    }

    /**
     * Returns the keys pressed since the last call and clears both the pressed and the held key bits.
     */
    public static int takePendingKeys() {
        // Because heldKeys is zeroed as well, a key still physically down reads as released until
        // its next press event.
        int result = pendingKeys;
        pendingKeys = 0;
        heldKeys = 0;
        return result;
    }

    /**
     * Returns all key bits that are currently held down.
     */
    public static int getHeldKeys() {
        return heldKeys;
    }

    public final void showNotify() {
        // Clearing on show means the resumed game starts with no stale key bits.
        pendingKeys = 0;
        heldKeys = 0;
    }

    public final void hideNotify() {
        pendingKeys = 0;
        heldKeys = 0;
        // Only state 1 also sets the engine's own paused flag; every state is shifted by 100
        // below.
        if (game.gameState == 1) {
            game.paused = true;
        }
        // A second hide before key 5 keeps the state saved by the first one.
        if (!paused) {
            savedMode = game.gameState;
            game.gameState += 100;
        }
        paused = true;
        GameEngine.stopMusic();
        Tank.stopMusic();
        Tank.releaseMusic();
    }

    public final void keyPressed(int keyCode) {
        // Each recognised key sets the same bit in both masks. The raw code and its game action
        // are checked separately, so a key that getGameAction also maps sets two bits; unlisted
        // codes change nothing.
        switch (keyCode) {
            case Canvas.KEY_NUM0: pendingKeys |= 0x40000; heldKeys |= 0x40000; break;
            case Canvas.KEY_NUM1: pendingKeys |= 0x200; heldKeys |= 0x200; break;
            case Canvas.KEY_NUM2: pendingKeys |= 0x400; heldKeys |= 0x400; break;
            case Canvas.KEY_NUM3: pendingKeys |= 0x800; heldKeys |= 0x800; break;
            case Canvas.KEY_NUM4: pendingKeys |= 0x1000; heldKeys |= 0x1000; break;
            case Canvas.KEY_NUM5: pendingKeys |= 0x2000; heldKeys |= 0x2000; break;
            case Canvas.KEY_NUM6: pendingKeys |= 0x4000; heldKeys |= 0x4000; break;
            case Canvas.KEY_NUM7: pendingKeys |= 0x8000; heldKeys |= 0x8000; break;
            case Canvas.KEY_NUM8: pendingKeys |= 0x10000; heldKeys |= 0x10000; break;
            case Canvas.KEY_NUM9: pendingKeys |= 0x20000; heldKeys |= 0x20000; break;
            // Both signs of 22 map to one bit, and both signs of 21 to another.
            case -22: case 22: pendingKeys |= 0x20; heldKeys |= 0x20; break;
            case -21: case 21: pendingKeys |= 0x40; heldKeys |= 0x40; break;
        }
        switch (this.getGameAction(keyCode)) {
            case LEFT:   pendingKeys |= 0x02;   heldKeys |= 0x02;   break;
            case RIGHT:  pendingKeys |= 0x08;   heldKeys |= 0x08;   break;
            case UP:     pendingKeys |= 0x01;   heldKeys |= 0x01;   break;
            case DOWN:   pendingKeys |= 0x04;   heldKeys |= 0x04;   break;
            case FIRE:   pendingKeys |= 0x10;   heldKeys |= 0x10;   break;
        }
    }

    public final void keyReleased(int keyCode) {
        // Only heldKeys is cleared here; a press stays in pendingKeys until takePendingKeys reads
        // it, so a tap shorter than one frame is still seen.
        switch (keyCode) {
            case Canvas.KEY_NUM0: heldKeys &= ~0x40000; break;
            case Canvas.KEY_NUM1: heldKeys &= ~0x200; break;
            case Canvas.KEY_NUM2: heldKeys &= ~0x400; break;
            case Canvas.KEY_NUM3: heldKeys &= ~0x800; break;
            case Canvas.KEY_NUM4: heldKeys &= ~0x1000; break;
            case Canvas.KEY_NUM5: heldKeys &= ~0x2000; break;
            case Canvas.KEY_NUM6: heldKeys &= ~0x4000; break;
            case Canvas.KEY_NUM7: heldKeys &= ~0x8000; break;
            case Canvas.KEY_NUM8: heldKeys &= ~0x10000; break;
            case Canvas.KEY_NUM9: heldKeys &= ~0x20000; break;
            case -22: case 22: heldKeys &= ~0x20; break;
            case -21: case 21: heldKeys &= ~0x40; break;
        }
        switch (this.getGameAction(keyCode)) {
            case LEFT:   heldKeys &= ~0x02;   break;
            case RIGHT:  heldKeys &= ~0x08;   break;
            case UP:     heldKeys &= ~0x01;   break;
            case DOWN:   heldKeys &= ~0x04;   break;
            case FIRE:   heldKeys &= ~0x10;   break;
        }
    }
}
