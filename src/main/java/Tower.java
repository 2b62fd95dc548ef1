/*
 * Map objects driven through update and draw, with behaviour chosen by type. A marker publishes
 * its position as the tanks' target and gives the power-up role to the first live tank that
 * reaches it. Shots move by dx, dy each update, damage tanks and credit kills, and end at the map
 * edge or at flagged tiles. A power-up appears at random with one of four bonuses and applies it
 * on contact, while effects run for a fixed count of updates. Objects signal removal only by
 * setting done; the static game must be set before update or draw, and template before a shot is
 * built.
 */
import javax.microedition.lcdui.Graphics;

// An object placed on the map: a target marker, a shot, a power-up or a short-lived effect.

public final class Tower {

    public static GameEngine game;
    /**
     * Parsed shot animation; each shot gets its own player through copy.
     */
    public static Sprite template;

    private int x;
    private int y;
    private int type; // 0 marker, 1-3 shot, 4 power-up, 5-6 effect
    private Sprite animation;
    private int phase; // shooter index for shots, power-up kind for type 4, frame counter for effects
    /**
     * Per-update movement of a shot; also chooses its animation direction.
     */
    private int dx;
    private int dy;
    private int damage;
    public boolean done = false; // set when the object should be removed

    /**
     * Sprite-sheet rectangles as x, y, w, h groups, one group per frame; draw indexes them with a
     * row offset of 0, 4 or 8, and uses the later tables when game.level is above 7.
     */
    private static int[] verticalTrackRects = {
        0, 62, 20, 4,
        0, 66, 20, 4,
        0, 70, 20, 4
    };

    private static int[] laterVerticalTrackRects = {
        20, 62, 20, 4,
        20, 66, 20, 4,
        20, 70, 20, 4
    };

    private static int[] horizontalTrackRects = {
        85, 15, 4, 15,
        84, 46, 4, 15,
        84, 61, 4, 15
    };

    private static int[] laterHorizontalTrackRects = {
        85, 0, 4, 15,
        81, 0, 4, 15,
        81, 15, 4, 15
    };

    public Tower(int type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }

    /**
     * Builds a type-4 power-up that starts hidden, with phase 0, until update rolls a kind.
     */
    public Tower(int unusedA, int x, int y, int unusedB) {
        this.type = 4;
        this.x = x;
        this.y = y;
        this.phase = 0;
    }

    /**
     * Builds a shot; phase is the shooter's index in game.actors, which update skips when testing
     * hits and credits with a kill.
     */
    public Tower(int type, int x, int y, int dx, int dy, int phase, int damage) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.phase = phase;
        this.damage = damage;
        this.animation = template.copy();

        // Direction index: 1 when moving down, otherwise 2 for left, 3 for right and 0 for up or
        // no movement; downward motion wins over sideways.
        int dirIndex = 0;
        if (dy > 0) {
            dirIndex = 1;
        } else if (dx < 0) {
            dirIndex = 2;
        } else if (dx > 0) {
            dirIndex = 3;
        }

        // Sequence bases: 4 for shooter 0, 12 for type 1, 8 when the type equals actor 0's kind
        // plus 1, else 12. Example: actor 0 has kind 1, so a type-2 shot from actor 3 moving right
        // plays 8 + 3 = 11. The count -1 makes advance keep rewinding instead of stopping.
        if (phase == 0) {
            animation.setSequence(4 + dirIndex, 1, -1);
        } else if (type == 1) {
            animation.setSequence(12 + dirIndex, 1, -1);
        } else if (type == ((Tank) game.actors.elementAt(0)).kind + 1) {
            animation.setSequence(8 + dirIndex, 1, -1);
        } else {
            animation.setSequence(12 + dirIndex, 1, -1);
        }
    }

    public final void draw(Graphics g) {
        // Skips objects whose 24 by 24 box, centred on x and ending at y, lies outside the camera
        // view.
        if (!GameEngine.collides(x - 12, y - 24, 24, 24, game.cameraX, game.cameraY, game.viewWidth, game.viewHeight)) return;

        switch (type) {
            case 0:
                // Anchor 20 is TOP|LEFT; the 12 by 14 clip is the on-screen window, and shifting
                // the sheet by 14 * (tick % 2) switches between two neighbouring frames every
                // tick.
                g.setClip(x - game.cameraX - 6, y - game.cameraY - 17, 12, 14);
                g.drawImage(game.spriteSheet, x - game.cameraX - 6 - 14 * (game.tick % 2), y - game.cameraY - 17 - 10, 20);
                break;
            case 1:
            case 2:
            case 3:
                animation.draw(x - game.cameraX, y - game.cameraY, g);
                break;
            case 4:
                switch (phase) {
                    // A hidden power-up draws nothing.
                    case 0:
                        break;
                    case 1:
                        // Each kind clips its own window and shifts the sheet so that kind's icon
                        // fills it.
                        g.setClip(x - game.cameraX - 6, y - game.cameraY - 7, 13, 14);
                        g.drawImage(game.spriteSheet, x - game.cameraX - 6 - 13 * 2, y - game.cameraY - 7 - 12, 20);
                        break;
                    case 2:
                        g.setClip(x - game.cameraX - 6, y - game.cameraY - 7, 13, 14);
                        g.drawImage(game.spriteSheet, x - game.cameraX - 6 - 42, y - game.cameraY - 7 - 12, 20);
                        break;
                    case 3:
                        g.setClip(x - game.cameraX - 6, y - game.cameraY - 7, 11, 14);
                        g.drawImage(game.spriteSheet, x - game.cameraX - 6 - 14 * 4, y - game.cameraY - 7 - 12, 20);
                        break;
                    case 4:
                        g.setClip(x - game.cameraX - 6, y - game.cameraY - 7, 10, 12);
                        g.drawImage(game.spriteSheet, x - game.cameraX - 6 - 69, y - game.cameraY - 7 - 12, 20);
                        break;
                }
                break;
            case 5 :
                // Row offset: phase 0 to 4 uses 0, 5 to 8 uses 4, 9 and up uses 8, so each of the
                // three frames shows for several updates.
                int verticalRow = 0;
                if(phase>4) // pick the animation frame row
                    verticalRow = 4;
                if(phase>8)
                    verticalRow = 8;
                if(game.level<=7){
                    // Example with row 0: a 20 by 4 clip at screen (x - 10, y) and the sheet drawn
                    // 62 pixels higher, so sheet rows 62 to 65, columns 0 to 19, show.
                    g.setClip(x - game.cameraX -10, y - game.cameraY, verticalTrackRects[verticalRow+2], verticalTrackRects[verticalRow+3]);
                    g.drawImage(game.spriteSheet, x - game.cameraX -10 - verticalTrackRects[verticalRow+0], y - game.cameraY - verticalTrackRects[verticalRow+1], 20);
                }
                else{
                    g.setClip(x - game.cameraX -10, y - game.cameraY, laterVerticalTrackRects[verticalRow+2], laterVerticalTrackRects[verticalRow+3]);
                    g.drawImage(game.spriteSheet, x - game.cameraX -10 - laterVerticalTrackRects[verticalRow+0], y - game.cameraY - laterVerticalTrackRects[verticalRow+1], 20);
                }
                break;
            case 6 :
                int horizontalRow = 0;
                if(phase>4) // pick the animation frame row
                    horizontalRow = 4;
                if(phase>8)
                    horizontalRow = 8;
                if(game.level<=7){
                    // Same scheme for a strip whose window starts 7 pixels above y.
                    g.setClip(x - game.cameraX, y - game.cameraY - 7, horizontalTrackRects[horizontalRow+2], horizontalTrackRects[horizontalRow+3]);
                    g.drawImage(game.spriteSheet, x - game.cameraX - horizontalTrackRects[horizontalRow+0], y - game.cameraY - 7 - horizontalTrackRects[horizontalRow+1], 20);
                }
                else{
                    g.setClip(x - game.cameraX, y - game.cameraY - 7, laterHorizontalTrackRects[horizontalRow+2], laterHorizontalTrackRects[horizontalRow+3]);
                    g.drawImage(game.spriteSheet, x - game.cameraX - laterHorizontalTrackRects[horizontalRow+0], y - game.cameraY - 7 - laterHorizontalTrackRects[horizontalRow+1], 20);
                }
                break;
        }
    }

    public final void update() {
        switch (type) {
            case 0:
                // Republished every update as the shared target for tanks.
                Tank.targetX = x;
                Tank.targetY = y;
                for (int i = 0; i < game.actors.size(); i++) {
                    Tank tank = (Tank) game.actors.elementAt(i);
                    if (tank.dead) continue;
                    // The first live tank in actor order whose 24 by 24 box overlaps the 16 by 16
                    // marker takes it; dead tanks are still set to kind 2 below.
                    if (GameEngine.collides(x - 8, y - 8, 16, 16, tank.x - 12, tank.y - 24, 24, 24)) {
                        tank.hasPowerup = true;
                        tank.kind = 1;
                        done = true;
                        // every other tank becomes an opponent of the one that reached the marker
                        for (int j = 0; j < game.actors.size(); j++) {
                            if (j != i) {
                                ((Tank) game.actors.elementAt(j)).kind = 2;
                            }
                        }
                        return;
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
                // Leaving the map less a 4-pixel margin, or standing on a tile with flag 1, marks
                // the shot done, but it still tests hits and moves during this update.
                if (!GameEngine.collides(x - 2, y - 2, 4, 4, 4, 4, game.mapWidth - 8, game.mapHeight - 8)) {
                    done = true;
                } else if (GameEngine.tileMap.testFlag(x / game.tileWidth, y / game.tileHeight, 1)) {
                    done = true;
                }
                for (int i = 0; i < game.actors.size(); i++) {
                    Tank tank = (Tank) game.actors.elementAt(i);
                    if (i == phase) continue; // a shot never hits its shooter
                    // Type 1 hits any live tank, type 2 skips kind-1 tanks and type 3 skips kind-2
                    // tanks.
                    if (type == 1) {
                        if (tank.dead) continue;
                    } else if (type == 2) {
                        if (tank.dead || tank.kind == 1) continue;
                    } else if (tank.dead || tank.kind == 2) {
                        continue;
                    }
                    // The loop continues after a hit, so every tank overlapping the shot during
                    // this update takes damage.
                    if (GameEngine.collides(x - 6, y - 6, 12, 12, tank.x - 12, tank.y - 24, 24, 24)) {
                        int dmg = damage;
                        if (tank.moveCooldown > 0) {
                            // Integer halving while the target's moveCooldown runs: damage 25
                            // becomes 12.
                            dmg = dmg * 50 / 100;
                        }
                        tank.health -= dmg;
                        if (tank.health <= 0) {
                            tank.health = 0;
                            // The target's shadow plays sequence 1 once on a kill and sequence 0
                            // once on a hit.
                            tank.shadowSprite.setSequence(1, Sprite.MODE_ONCE, 1);
                        } else {
                            tank.shadowSprite.setSequence(0, Sprite.MODE_ONCE, 1);
                        }
                        done = true;
                        if (tank.health <= 0) {
                            tank.dead = true;
                            ((Tank) game.actors.elementAt(phase)).score++; // credit the shooter
                            // Killing the tank that holds the power-up sets every tank's kind back
                            // to 0.
                            if (tank.hasPowerup) {
                                for (int j = 0; j < game.actors.size(); j++) {
                                    ((Tank) game.actors.elementAt(j)).kind = 0;
                                }
                            }
                        }
                    }
                }
                x += dx;
                y += dy;
                break;
            case 4:
                if (phase == 0) {
                    // a hidden power-up appears with a small random chance each update
                    // The magnitude is taken before the modulo so the remainder stays in 0..9999;
                    // Integer.MIN_VALUE stays negative and still passes the < 50 test.
                    int roll = game.random.nextInt();
                    if (roll < 0) roll = -roll;
                    roll = roll % 10000;
                    // The chance is 50 in 10000, or 0.5%, per update; the resulting kind is
                    // roll % 4 + 1, in the range 1-4.
                    if (roll < 50) {
                        phase = roll % 4 + 1;
                        break;
                    } else {
                        break;
                    }
                }
                // Only a shown power-up reaches here; kind 1 adds 50 health capped at 100, and
                // kinds 2 to 4 set one of three cooldowns to 200.
                for (int i = 0; i < game.actors.size(); i++) {
                    Tank tank = (Tank) game.actors.elementAt(i);
                    if(tank.dead)
                        continue;
                    if(GameEngine.collides(x-8,y-8,16,16,tank.x-12,tank.y-24,24,24)) {
                        switch(phase) {

                            case 1:
                                tank.health += 50;
                                if(tank.health>100)
                                    tank.health = 100;
                                break;
                            case 2:
                                tank.fireCooldown = 200;
                                break;
                            case 3:
                                tank.shotCooldown = 200;
                                break;
                            case 4:
                                tank.moveCooldown = 200;
                                break;
                        }
                        // Phase 0 hides the power-up in place so it can be rolled again; tanks
                        // later in this loop then match no kind.
                        phase=0;
                    }
                }

                break;
            case 5 :
                // Phase starts at 0, so an effect is done after its 13th update, when phase
                // reaches 13.
                phase++;
                if(phase>12)
                    done = true;
                break;
            case 6 :
                phase++;
                if(phase>12)
                    done = true;
                break;
        }
    }
}
