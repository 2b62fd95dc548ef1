/*
 * Moves, draws and fires one tank. update picks an AI action from a 0 to 99 random roll and the
 * tank's kind, and handleInput reads pending keys. Both end in move, which counts down cooldowns,
 * steps the tank, undoes the step on a tank or tile collision, leaves track marks and respawns a
 * dead tank. Shots are Tower effects added by fire. The static view flags and target coordinates
 * are shared by every tank, and handleInput rebuilds the off-screen flags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One tank on the map, either the player (index 0, driven by handleInput) or an AI tank (driven by
 * update). The static game and template fields must be set before any tank is constructed.
 */
public final class Tank{
	public static GameEngine game;
	public static Sprite template;
	private Sprite bodySprite;
	public Sprite shadowSprite;
	private Sprite hpSprite;
	private int type;
	public int health;
	public int x;
	public int y;
	public int index;
	public int kind;
	private int nameIndex;
	public int score;
	private int direction;
	private int frameCounter = 0;
	private int dx;
	private int dy;

	public static boolean leftOfView = false;
	public static boolean rightOfView = false;
	public static boolean aboveView = false;
	public static boolean belowView = false;
	public static boolean upperLeftOfView = false;
	public static boolean upperRightOfView = false;
	public static boolean lowerLeftOfView = false;
	public static boolean lowerRightOfView = false;

	public int fireCooldown;
	public int shotCooldown;
	public boolean hasPowerup;
	public int moveCooldown;
	public boolean dead;

	private static int[] markerRect = new int[] {16, 35, 8, 9};
	private static int lastTargetX;
	private static int lastTargetY;

	public static int targetX;
	public static int targetY;
	
	private int flashTimer;
	private int fireDelay;
	private boolean canMove;
	private boolean blocked;
	private static int[] directionOffsets;
	private static String[] displayNames;

	public Tank(int type, int x, int y) {
		dead = false;
		flashTimer = 0;
		fireDelay = 0;
		canMove = true;
		blocked = false;
		this.type = type;
		this.x = x;
		this.y = y;
		bodySprite = template.copy();
		shadowSprite = Tower.template.copy();
		// hpSprite is fixed to sequence 2 and drawn only while health is below 50.
		hpSprite = Tower.template.copy();
		hpSprite.setSequence(2, 2, -1);
		// nameIndex becomes a random index into displayNames: the sign is dropped, then the value
		// is reduced modulo the table size.
		nameIndex = game.random.nextInt();
		if (nameIndex < 0) nameIndex = -nameIndex;
		nameIndex %= displayNames.length;
		health = 100;
		// index is the position the tank takes if appended to game.actors next; move and
		// handleInput skip the entry at this index in collision tests, so it must match the tank's
		// real slot.
		index = game.actors.size();
	}

	/**
	 * Draws a 6x14 frame left of the tank, then a fill of health*14/100 pixels rising from its
	 * bottom; for example, health 50 gives a 7-pixel fill.
	 */
	public final void drawHealthBar(Graphics g) {
		g.setClip(x - game.cameraX - 22, y - game.cameraY - 18, 6, 14);
		g.drawImage(game.spriteSheet, x - game.cameraX - 22 - 1, y - game.cameraY - 18 - 27, 20);
		g.setClip(x - game.cameraX - 22, y - game.cameraY - 4 - (health * 14 / 100), 6, (health * 14 / 100));
		g.drawImage(game.spriteSheet, x - game.cameraX - 22 - 9, y - game.cameraY - 18 - 27, 20);
		// Tank 0 also gets a marker above it, drawn on one tick in four so it blinks.
		if (index == 0 && game.tick % 4 == 0) {
			g.setClip(x - game.cameraX - (markerRect[2] / 2), y - game.cameraY - 30, markerRect[2], markerRect[3]);
			g.drawImage(game.spriteSheet, x - game.cameraX - markerRect[0] - (markerRect[2] / 2), y - game.cameraY - 30 - markerRect[1], 20);
		}
	}

	public final void drawSprites(Graphics g) {
		// Skips drawing unless the 24x24 box whose bottom centre is (x, y) overlaps the camera
		// view.
		if (GameEngine.collides(x - 12, y - 24, 24, 24, game.cameraX, game.cameraY, game.viewWidth, game.viewHeight)) {
			bodySprite.draw(x - game.cameraX, y - game.cameraY, g);
			shadowSprite.draw(x - game.cameraX, y - game.cameraY, g);
			if (health < 50) {
				hpSprite.draw(x - game.cameraX, y - game.cameraY, g);
			}
			// The powerup icon alternates each tick between two sheet frames 14 pixels apart.
			if (hasPowerup) {
				g.setClip(x - game.cameraX - 6, y - game.cameraY - 23, 12, 14);
				g.drawImage(game.spriteSheet, x - game.cameraX - 6 - (14 * (game.tick % 2)), y - game.cameraY - 23 - 10, 20);
			}
		}
	}

	public final void update() {
		if (!dead) {
			int n = game.random.nextInt();
			if (n < 0) n = -n;
			n %= 100;
			switch (kind) {
			// Kinds 0 and 2 home in on a goal: kind 0 chases targetX/Y and kind 2 the last
			// position of a powered-up tank. Rolls 0 to 1 turn clockwise, 2 to 3
			// counter-clockwise, 4 to 19 steer, 20 to 24 fire.
			case 0:
			case 2:
				int goalX = 0;
				int goalY = 0;
				if (kind == 0) {
					goalX = targetX;
					goalY = targetY;
				} else {
					goalX = lastTargetX;
					goalY = lastTargetY;
				}
				if (n < 2) {
					direction = (direction + 1) % 4;
				} else if (n < 4) {
					direction = (direction + 3) % 4;
				} else if (n < 20) {
					// Even-indexed tanks close the horizontal gap first and odd ones the vertical,
					// and a gap within 10 pixels counts as met. A tank facing straight away from
					// the goal turns 90 degrees by the roll's parity instead of reversing; for
					// example, goal to the right while facing left (3) gives 0 or 2.
					if (index % 2 == 0) {
					if (x < goalX - 10) {
						if (direction == 3) {
							if ((n % 2) == 0) {
								direction = (direction + 1) % 4;
							} else {
								direction = (direction + 3) % 4;
							}
						} else {
							direction = 1;
						}
					} else {
					if (x > goalX + 10) {
						if (direction == 1) {
							if ((n % 2) == 0) {
								direction = (direction + 1) % 4;
							} else {
								direction = (direction + 3) % 4;
							}
						} else {
							direction = 3;
						}
					} else {
                        if (y < goalY - 10) {
                        	if (direction == 0) {
                        		if ((n % 2) == 0) {
                        			direction = (direction + 1) % 4;
                        		} else {
                        			direction = (direction + 3) % 4;
                        		}
                        	} else {
                        		direction = 2;
                        	}
                        } else {
                        	if (y > goalY + 10) {
                        		if (direction == 2) {
                        			if ((n % 2) == 0) {
                        				direction = (direction + 1) % 4;
                        			} else {
                        				direction = (direction + 3) % 4;
                        			}
                        		} else {
                        			direction = 0;
                        		}
                        	}
                        }
                     }
				}
						} else {
						if (y < goalY - 10) {
							if (direction == 0) {
								if ((n % 2) == 0) {
									direction = (direction + 1) % 4;
								} else {
									direction = (direction + 3) % 4;
								}
							} else {
								direction = 2;
							}
						} else {
						if (y > goalY + 10) {
							if (direction == 2) {
								if ((n % 2) == 0) {
									direction = (direction + 1) % 4;
								} else {
									direction = (direction + 3) % 4;
								}
							} else {
								direction = 0;
							}
						} else {
							if (x < goalX - 10) {
							if (direction == 3) {
								if ((n % 2) == 0) {
									direction = (direction + 1) % 4;
								} else {
									direction = (direction + 3) % 4;
								}
							} else {
								direction = 1;
							}
							} else {
							if (x > goalX + 10) {
								if (direction == 1) {
									if ((n % 2) == 0) {
										direction = (direction + 1) % 4;
									} else {
										direction = (direction + 3) % 4;
									}
								} else {
									direction = 3;
								}
							}
						    }
						   }
						 }
					   }
				} else if (n < 25) {
    		        fire();
	        	}
				break;
			// Kind 1 wanders: rolls 0 to 3 turn clockwise, 4 to 7 counter-clockwise, 8 to 19 fire.
			case 1:
				if (n < 4) {
					direction = (direction + 1) % 4;
				} else if (n < 8) {
					direction = (direction + 3) % 4;
				} else if (n < 20) {
   		        	fire();
				}
				break;
			}
		}
		// move runs even while dead, so the death animation and respawn timer advance.
		move(true);
	}

	/**
	 * autoTurn makes the tank take a random turn when blocked or at the map edge; with false it
	 * keeps its facing.
	 */
	private void move(boolean autoTurn) {
		// Cooldowns fall every tick and may go negative; they are only tested for being above
		// zero.
		fireCooldown--;
		shotCooldown--;
		moveCooldown--;
		// A powered-up tank publishes its position each tick for kind 2 tanks to chase.
		if (hasPowerup) {
			lastTargetX = x;
			lastTargetY = y;
		}
		if (fireDelay > 0) fireDelay--;
		if (dead) {
			// Frames are indexed by type*16 plus a state base (4 dead, 8 moving, 12 firing) plus
			// the direction's offset.
			bodySprite.play(((type << 4) + 4) + directionOffsets[direction]);
			frameCounter++;
			// On the 31st dead tick the tank revives at full health with cooldowns cleared,
			// dropping any powerup as a Tower effect where it died.
			if (frameCounter > 30) {
				frameCounter = 0;
				dead = false;
				health = 100;
				fireCooldown = 0;
				shotCooldown = 0;
				moveCooldown = 0;
				if (hasPowerup) {
					hasPowerup = false;
					game.groundEffects.addElement(new Tower(0, x, y - 6));
				}
				// respawn on a free cell of a 3x3 grid, never the centre one
				int n = game.random.nextInt();
				while (true) {
					if (n < 0) n = -n;
					n %= 9;
					if (n != 4) {
						// Cells sit near tileWidth/2, mapWidth/2 and mapWidth minus tileWidth/2
						// across, likewise down; for example, n=5 gives column 2, row 1. A cell
						// where a 32x32 box overlaps another tank is rejected and a new roll is
						// drawn.
						x = (game.tileWidth / 2) + ((game.mapWidth / 2) - (game.tileWidth / 2)) * (n % 3);
						y = (game.tileHeight / 2) + ((game.mapHeight / 2) - (game.tileHeight / 2)) * (n / 3);
						boolean free = true;
						for (int i = 0; i < game.actors.size(); i++) {
							if (i != index) {
								Tank tank = (Tank) game.actors.elementAt(i);
								if (GameEngine.collides(x - 16, y - 28, 32, 32, tank.x - 16, tank.y - 28, 32, 32)) {
									free = false;
								}
							}
						}
						if (free)
							break;
					}
					n = game.random.nextInt();
				}
			}
		} else {
			// Steps only while strictly inside the margins, 10 pixels from the sides and 20 from
			// the top.
			if (x > 10 && y > 20 && x < game.mapWidth - 10 && y < game.mapHeight) {

			    // Speed is 4 pixels per tick (5 for type 1), plus 2 while fireCooldown is positive
			    // and plus 2 with a powerup; for example, type 1 with both gives 9.
			    int speed = 4;
			    if (type == 1) {
				    speed = 5;
				}
				if (fireCooldown > 0)
					speed += 2;
				if (hasPowerup)
					speed += 2;
			    if (direction == 0) {
				    dy = -speed;
					dx = 0;
				} else if (direction == 1) {
				    dy = 0;
					dx = speed;
				} else if (direction == 2) {
				    dy = speed;
					dx = 0;
				} else if (direction == 3) {
				    dy = 0;
					dx = -speed;
				}
				x += dx;
				y += dy;
				canMove = true;
				// Each tank is a 24x24 box, and this tank is excluded by its vector index.
				for (int i = 0; i < game.actors.size(); i++) {
				    if (i != index) {
					    Tank tank = (Tank) game.actors.elementAt(i);
						if (GameEngine.collides(x - 12, y - 24, 24, 24, tank.x - 12, tank.y - 24, 24, 24)) {
						    canMove = false;
						}
					}
				}
				// y is lifted 13 pixels so the four tile probes, 6 pixels each way, sample around
				// the body instead of the base; it is restored after the test.
				y -= 13;
				// A blocked step is undone whole, leaving the tank where it began the tick.
				if (!canMove || GameEngine.tileMap.testFlag((x + 6) / game.tileWidth, (y + 6) / game.tileHeight, 0) || GameEngine.tileMap.testFlag((x - 6) / game.tileWidth, (y + 6) / game.tileHeight, 0) || GameEngine.tileMap.testFlag((x + 6) / game.tileWidth, (y - 6) / game.tileHeight, 0) || GameEngine.tileMap.testFlag((x - 6) / game.tileWidth, (y - 6) / game.tileHeight, 0)) {
					x -= dx;
					y -= dy;
					if (autoTurn) {
						int n2 = game.random.nextInt();
						if (n2 < 0) n2 = -n2;
						if ((n2 % 2) == 0) {
							direction = (direction + 1) % 4;
						} else {
							direction = (direction + 3) % 4;
						}
					}
				} else {
				    // Each completed step leaves a track mark: Tower kind 5 for vertical travel, 6
				    // for horizontal.
				    if (direction == 0 || direction == 2) {
					    game.groundEffects.addElement(new Tower(5, x, y));
					} else {
					    game.groundEffects.addElement(new Tower(6, x, y + 4));
					}
				}
				y += 13;
				// The moving frame is skipped while the firing flash runs.
				if (flashTimer == 0) {
					bodySprite.play(((type << 4) + 8) + directionOffsets[direction]);
				}
			}
			// Reaching a margin makes the tank turn when autoTurn is set; the clamp below then
			// puts it one pixel inside, for example x=8 becomes 11.
			if (x <= 10 || y <= 20 || x >= game.mapWidth - 10 || y >= game.mapHeight) {
				if (autoTurn) {
					int n = game.random.nextInt();
					if (n < 0) n = -n;
					if ((n % 2) == 0) {
						direction = (direction + 1) % 4;
					} else {
						direction = (direction + 3) % 4;
					}
				}
			}
			if (x <= 10) x = 11;
			if (x >= game.mapWidth - 10) x = (game.mapWidth - 10) - 1;
			if (y <= 20) y = 21;
			if (y >= game.mapHeight) y = game.mapHeight - 1;
			if (flashTimer > 0) {
				flashTimer--;
				bodySprite.play(((type << 4) + 12) + directionOffsets[direction]);
			}
		}
	}

	public final void handleInput() {
		int keyMask = GameCanvas.takePendingKeys();
		if (!dead) {
			// each action accepts a keypad bit or a directional bit
			if (((keyMask & 0x400) != 0) || ((keyMask & 1) != 0))
				direction = 0;
			// When several directions are held the last test wins, so right beats left, left beats
			// down, down beats up.
			if (((keyMask & 0x10000) != 0) || ((keyMask & 4) != 0))
			    direction = 2;
			if (((keyMask & 0x1000) != 0) || ((keyMask & 2) != 0))
			    direction = 3;
			if (((keyMask & 0x4000) != 0) || ((keyMask & 8) != 0))
				direction = 1;
			if (((keyMask & 0x2000) != 0) || ((keyMask & 0x10) != 0)) {
				// Fire also starts the music player when music is enabled, the player exists and
				// no fire delay is pending.
				if (fireDelay <= 0 && GameEngine.musicEnabled && music != null) {
					try {
						if (GameEngine.musicEnabled) {
							music.start();
						} else {
							music.stop();
						}
					} catch (MediaException e) {
					}
				}
				fire();
			}
		}
		move(false);
		// The flags are cleared and rebuilt from every live tank from index 1 on that is off
		// screen: all of them when this tank is kind 0, otherwise only those of another kind.
		leftOfView = false;
		rightOfView = false;
		aboveView = false;
		belowView = false;
		upperLeftOfView = false;
		upperRightOfView = false;
		lowerLeftOfView = false;
		lowerRightOfView = false;
		for (int i = 1; i < game.actors.size(); i++) {
			Tank tank = (Tank) game.actors.elementAt(i);
			if (!tank.dead) {
		     	if (tank.kind != this.kind || kind == 0) {
		    	    if (!GameEngine.collides(tank.x, tank.y, 0, 0, game.cameraX, game.cameraY, game.viewWidth, game.viewHeight)) {
		        	    // Each tank sets at most one flag, testing the 1000-pixel bands beside the
		        	    // view before its corners, so a tank farther out sets none.
		        	    if (GameEngine.collides(tank.x, tank.y, 0, 0, game.cameraX - 1000, game.cameraY, 1000, game.viewHeight)) {
		     	    		leftOfView = true;
		     	    	} else {
		      	    	if (GameEngine.collides(tank.x, tank.y, 0, 0, game.cameraX + game.viewWidth, game.cameraY, 1000, game.viewHeight)) {
		    	    		rightOfView = true;
		    	    	} else {
		    	    	if (GameEngine.collides(tank.x, tank.y, 0, 0, game.cameraX, game.cameraY - 1000, game.viewWidth, 1000)) {
		    	    		aboveView = true;
		    	    	} else {
		    	    	if (GameEngine.collides(tank.x, tank.y, 0, 0, game.cameraX, game.cameraY + game.viewHeight, game.viewWidth, 1000)) {
		    	    		belowView = true;
		    	    	} else {
		    	    	if (GameEngine.collides(tank.x, tank.y, 0, 0, game.cameraX - 1000, game.cameraY - 1000, 1000, 1000)) {
		    	    		upperLeftOfView = true;
		    	    	} else {
		    	    	if (GameEngine.collides(tank.x, tank.y, 0, 0, game.cameraX + game.viewWidth, game.cameraY - 1000, 1000, 1000)) {
		    	    		upperRightOfView = true;
		    	    	} else {
		    	    	if (GameEngine.collides(tank.x, tank.y, 0, 0, game.cameraX - 1000, game.cameraY + game.viewHeight, 1000, 1000)) {
		    	    		lowerLeftOfView = true;
		    	    	} else {
		    	    	if (GameEngine.collides(tank.x, tank.y, 0, 0, game.cameraX + game.viewWidth, game.cameraY + game.viewHeight, 1000, 1000)) {
		    	    		lowerRightOfView = true;
		    	    	}
		    	    }
		    	   }
		    	  }
		    	 }
		        }
		       }
		      }
		     }
		      }
			}
		}
	}

	private void fire() {
		// The fireDelay of 15 set below, counted down in move, allows one shot per 15 ticks.
		if (fireDelay > 0) {
			return;
		}
	    int dx = 0;
		int x = this.x;
	    // The shot follows the tank's last step at speed 12, starting 8 pixels ahead horizontally,
	    // or 4 pixels above or below a point 16 up from the base; a tank that has not moved fires
	    // right.
	    if (this.dx == 0) {
		    dx = 0;
			x = this.x;
		} else if (this.dx > 0) {
		    dx = 12;
		    x = this.x + 8;
		} else {
		    dx = -12;
		   x = this.x - 8;
		}
	    int dy = 0;
		int y = this.y;
		y -= 18;
		if (this.dy == 0) {
		    dy = 0;
		    y = this.y;
		    y -= 18;
		} else if (this.dy > 0) {
		    dy = 12;
		    y = (this.y - 16) + 4;
		} else {
		    dy = -12;
		    y = (this.y - 16) - 4;
		}		
		if (dy == 0 && dx == 0) {
			dx = 12;
		}
		// Base damage is 40, or 20 for type 1; with both boosts 40 becomes 90.
		int damage = 40;
		if (type == 1) {
			damage = 20;
		}
		// The marker and the shot power-up each add half again, so 40 becomes 60.
		if (hasPowerup)
			damage = damage + (damage >> 1);
		if (shotCooldown > 0)
			damage = damage + (damage >> 1);
		// The Tower kind is kind+1, and the shooter's index travels with the shot.
		game.frontEffects.addElement(new Tower(kind + 1, x, y, dx, dy, index , damage));
		flashTimer = 5;
		fireDelay = 15;
	}

	static {
		// Maps directions up, right, down, left to frame offsets 0, 3, 1, 2 within each animation
		// group.
		directionOffsets = new int[] {0, 3, 1, 2};
		displayNames = new String[] {"\u5f00\u706b", "\u5bfc\u5f39", "\u6b7b\u9a91", "\u9f99\u9a91", "\u72c2\u5f92", "\u730e\u5934", "\u72c2\u72ee", "\u98de\u864e", "\u6218\u4e89", "\u788e\u88c2", "\u65e0\u654c", "\u865a\u7a7a", "\u70c8\u708e"};
	}

	public static Player music;

	/**
	 * Builds a MIDI player from the second musicPaths entry at volume 80, set to play once; any
	 * exception is swallowed, so music may stay null.
	 */
	public static void startMusic() {
		try {
			music = Manager.createPlayer("a".getClass().getResourceAsStream(GameEngine.musicPaths[1]), "audio/midi");
			music.realize();
			VolumeControl volumeControl = (VolumeControl) music.getControl("VolumeControl");
			volumeControl.setLevel(80);
			music.setLoopCount(1);
		} catch (Exception ex) {
		}
	}

	public static void stopMusic() {
		try {
			if (music != null) {
				music.stop();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Closing frees the player, and nulling the field makes handleInput's null check skip it until
	 * startMusic runs again.
	 */
	public static void releaseMusic() {
		if (music != null) {
			try {
				music.close();
				music = null;
			} catch (Exception e) {
			}
		}
	}
}
