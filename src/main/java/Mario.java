/*
 * Player sprite: MVBOffMario's key handlers set the input flags, and update turns them each tick
 * into accelerations, size changes, shots and an image choice before calling Sprite.update and the
 * engine's collision check. Height is 12 when small and 24 when big (mayor); grow, shrink, crouch,
 * standUp and duckSelf move bounds.y by 12 so the bottom edge stays where it is. die and passLevel
 * run the level flow: they kill all sprites, change lives or level, reload or restore the map and
 * re-centre the view. The head image and suit flag are static, so they outlast each Mario object.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;

public class Mario extends Sprite {
	private boolean right = false;
	private boolean left = false;
	private boolean jump = false;
	private boolean duck = false;
	private boolean run = false;
	private boolean fire = false;
	/**
	 * Big form; 24 high unless crouching or ducking, and it must be set before BoM can be armed.
	 */
	public boolean mayor = false;
	/**
	 * Low stance forced by a low roof, separate from the duck key flag.
	 */
	public boolean crouch = false;
	public static boolean suit = true;
	public static Image headImg = null;

	/**
	 * Copied into lifespan when Mario dies at a save point.
	 */
	public int saveLifespan = 0;

	public Mario(int x, int y, int z) {
		super('M',x,y,z);
		color = Color.red;
		img = GMedia.getImage("Msmall");
		// Only the first Mario fetches the default head; later ones keep whatever the Alt keys
		// chose.
		if (headImg == null) {
			headImg = GMedia.getImage("PlayerHead");
		}
		// die reads lifespan and shows a different message when it is at or below zero.
		lifespan = MVBOffMario.map.time;
		bops = true;
	}

	/**
	 * First call makes Mario big, e.g. y 100 height 12 (bottom 111) becomes y 88 height 24 (bottom
	 * 111); the second arms BoM; later calls do nothing.
	 */
	public void grow() {
		if (!mayor) {
			mayor = true;
			bounds.y -= 12;
			locY = bounds.y;
			bounds.height += 12;
			updateImg();
			MVBOffMario.gp.showMessage("Companero Mayor!", Color.yellow, 9, 2000L);
		} else if (!armed) {
			armed = true;
			MVBOffMario.gp.showMessage("BoM Ready", Color.yellow, 9, 2000L);
		}
	}

	public void shrink() {
		// While blinking after a hit, further hits are ignored.
		if (blinkTime > 0)
			return;
		if (mayor) {
			mayor = false;
			armed = false;
			// A crouched or ducking Mario is already 12 high, so only the crouch flag needs clearing.
			if (bounds.height == 24) {
				bounds.y += 12;
				locY = bounds.y;
				bounds.height = 12;
			}
			else {
				crouch = false;
			}
			updateImg();
			// 80 ticks of blinking; update toggles blink each tick so paint skips every other
			// frame.
			blinkTime = 80;
			MVBOffMario.gp.showMessage("BAJARED!", Color.red, 24, 3000L);
		} else {
			die();
		}
	}

	/**
	 * Also true for a big Mario that is ducked or crouched, since both leave the height at 12.
	 */
	public boolean isSmall() { return bounds.height == 12; }

	public void crouch() {
		if (!mayor || crouch) {
			return;
		}
		if (bounds.height == 24) {
			bounds.y += 12;
			locY = bounds.y;
			bounds.height = 12;
		}
		crouch = true;
	}

	public void standUp() {
		if (!mayor || !crouch) {
			return;
		}
		if (bounds.height == 12) {
			bounds.y -= 12;
			locY = bounds.y;
			bounds.height = 24;
		}
		crouch = false;
	}

	/**
	 * Ducking or crouching wins, then vertical motion, then horizontal direction, then standing
	 * still; only a big Mario with the suit gets the big duck image.
	 */
	public void updateImg() {
		if (duck||crouch) {
			img = mayor && suit ? GMedia.getImage("Mbigduck") : GMedia.getImage("Mduck");
		} else {
			if (mayor) {
				if (getVelY() != 0) {
					img = GMedia.getImage(suit ? "MbigJ" : "MnosuitJ");
				}
				else if (getVelX() > 0) {
					img = GMedia.getImage(suit ? "MbigR" : "MnosuitR");
				}
				else if (getVelX() < 0) {
					img = GMedia.getImage(suit ? "MbigL" : "MnosuitL");
				}
				else
					img = GMedia.getImage(suit ? "Mbig" : "Mnosuit");
			} else {
				if (getVelY() != 0) {
					img = GMedia.getImage("MsmallJ");
				}
				else if (getVelX() > 0) {
					img = GMedia.getImage("MsmallR");
				}
				else if (getVelX() < 0) {
					img = GMedia.getImage("MsmallL");
				}
				else {
					img = GMedia.getImage("Msmall");
				}
			}
		}
	}

	/**
	 * Brakes by setting accelX against the current velocity; with zero velocity the acceleration
	 * is left as it was.
	 */
	public void duckSelf() {
		color = Color.red.darker();
		if (mayor) {
			if (bounds.height == 24) {
				bounds.y += 12;
				locY = bounds.y;
				bounds.height = 12;
			}
		}
		// slow down while ducking
		if (getVelX() < 0) {
			accelX = 0.2;
			stopping = true;
		}
		else if (getVelX() > 0) {
			accelX = -0.2;
			stopping = true;
		}
	}
	
	@Override
	public void paint(Graphics2D g) {
		// Skipping the draw on blink ticks makes Mario flash.
		if (blink) return;
		// A standing big Mario is drawn as the whole body image scaled into the lower half of its
		// bounds, with the head image in the upper half, both shifted by the canvas offset and
		// scaled by Map.MULT.
		if (!duck && !crouch && mayor && headImg != null) {
			// draw lower half
			g.drawImage(
					img,
					(bounds.x + GCanvas.offX) * Map.MULT, 
					(bounds.y + GCanvas.offY + bounds.height/2)* Map.MULT, 
					bounds.width * Map.MULT, 
					bounds.height/2 * Map.MULT,
					MVBOffMario.gp);
			// draw upper half with texture head
			g.drawImage(
					headImg,
					(bounds.x + GCanvas.offX) * Map.MULT, 
					(bounds.y + GCanvas.offY)* Map.MULT, 
					bounds.width * Map.MULT, 
					bounds.height/2 * Map.MULT,
					MVBOffMario.gp);
		} else {
			super.paint(g);
		}
	}

	// Mario specific timers and state
	public int blinkTime = 0;
	private boolean blink = false;
	private boolean armed = false;	// BoM ready to fire
	private int reload = 0;
	public boolean fly = false;
	public boolean duckJump = false;// Set when jumping ducked, to smoother the jump
	
	// update() method
	//---------------------------------------------------------------------------
	@Override
	public void update() {
		// blink logic
		if (blinkTime > 0) {
			blinkTime--;
			blink = !blink;
		} else {
			blink = false;
		}
		// lower the reload
		if (reload > 0) reload--;
		// normal updates
		boolean falling = getVelY() != 0;
		int lx = bounds.x / Map.DEFAULT_CELLSIZE;
		int ty = bounds.y / Map.DEFAULT_CELLSIZE;
		int by = (bounds.y + bounds.height - 1) / Map.DEFAULT_CELLSIZE;
		// The -1 makes an edge lying exactly on a cell boundary count in the cell it occupies, not
		// the next one.
		int rx = (bounds.x + bounds.width - 1) / Map.DEFAULT_CELLSIZE;

		// Holding a direction accelerates at 0.2 and releasing both on the ground brakes at 0.3;
		// if both are held, the left block runs last and left wins. Ducking ignores direction
		// keys, leaving duckSelf's braking.
		if (right) {
			if (!duck) {
				accelX =  0.2;
				stopping = false;
			}
		}
		else if (!left && !falling && getVelX() > 0) {
			accelX = -0.3;
			stopping = true;
		}

		if (left) {
			if (!duck) {
				accelX = -0.2;
				stopping = false;
			}
		}
		else if (!right && !falling && getVelX() < 0) {
			accelX = 0.3;
			stopping = true;
		}

		if (jump) {
			if (!falling) {
				// Standing on a door at either bottom corner zeroes all motion instead of jumping.
				if (MVBOffMario.map.checkDoor(lx, by) || MVBOffMario.map.checkDoor(rx, by)) {
					accelY = 0;
					velX = accelX = 0;
					velY = 0;
				} else {
					accelY = -9.0;
					GMedia.playSound("jump");
					// A jump started while ducking gets a second push of -5 on the next tick if
					// the key is still held.
					duckJump = duck;
					duck = false;
				}
			} else if (duckJump) {
				accelY = -5.0;
				duckJump = false;
			}
		}

		if (duck) {
			duckSelf();
		} else {
			this.color = Color.red;
			// A big Mario with a roof right above and floor below crouches automatically;
			// otherwise it is restored to 24 high, and with the fly cheat each such restore pushes
			// upward.
			if (mayor && (MVBOffMario.map.isRoof(lx, ty-1) || MVBOffMario.map.isRoof(rx, ty-1))
					&& (MVBOffMario.map.isFloor(lx, ty+1) || MVBOffMario.map.isFloor(rx, ty+1))) {
				// roof above and floor below, so crouch
				crouch();
			} else if (mayor && bounds.height != 24) {
				bounds.y -= 12;
				locY = bounds.y;
				bounds.height = 24;
				if (fly) accelY = -5.0;
			}
		}
		// Maximum speed is 4 running, 2 walking and 1 crouched.
		if (run && !crouch) {
			maxVelX = 4;
		} else {
			maxVelX = crouch ? 1 : 2;
		}
		if (fire && armed && reload == 0) {
			// The shot starts at the front edge at mid-height with velX plus 5 in the direction of
			// travel; a speed of zero fires right. reload allows one shot every 20 ticks.
			Shot shot = new Shot(bounds.x + (velX < 0 ? 0 : bounds.width), bounds.y + (bounds.height/2), velX + (velX < 0 ? -5 : 5), velY, false);
			MVBOffMario.gen.addSprite(shot);
			reload = 20;
		}

		updateImg();
		// The position before the move is kept for detectCollision.
		int oldX = bounds.x;
		int oldY = bounds.y;
		super.update();
		// genID is -1 after Mario died during the move; die has already reset the level, so
		// nothing more is done.
		if (genID == -1) {	// if sprite is dead
			return;
		}
		// Cleared so a jump impulse applies for one tick only.
		accelY = 0;
		if (crouch) {
			// check to see if still under a roof
			lx = bounds.x / Map.DEFAULT_CELLSIZE;
			ty = bounds.y / Map.DEFAULT_CELLSIZE;
			by = (bounds.y + bounds.height - 1) / Map.DEFAULT_CELLSIZE;
			rx = (bounds.x + bounds.width - 1) / Map.DEFAULT_CELLSIZE;

			if (!MVBOffMario.map.isRoof(lx, ty-1) && !MVBOffMario.map.isRoof(rx, ty-1)) {
				standUp();
			}
		}
		MVBOffMario.gen.detectCollision(this, oldX, oldY);
		MVBOffMario.gp.adjustVisibleToMario();
	}
	
	public void passLevel() {
		// Uses Sprite's die, not this class's, so no life is lost.
		super.die();
		MVBOffMario.gen.killAll();
		MVBOffMario.level++;
		if (MVBOffMario.level > MVBOffMario.maxLevel) {
			MVBOffMario.gameWon();
			return;
		}
		// E.g. level 5 loads "levels/level5.txt".
		MVBOffMario.map = new Map("levels/level" + MVBOffMario.level + ".txt");
		MVBOffMario.gp.map = MVBOffMario.map;
		MVBOffMario.map.activate(0, 0, 19, MVBOffMario.map.mapHeight());
		// This object's flags decide how many grow calls go to the Mario in the static field, so
		// the big and armed states carry over.
		if (mayor) MVBOffMario.mario.grow();
		if (armed) MVBOffMario.mario.grow();
		MVBOffMario.gp.adjustVisibleToMario();
		MVBOffMario.gp.showMessage(MVBOffMario.map.getSubLevMsg(), Color.yellow, 10);
		GMedia.playSound("BeatBoss");
		// The engine stops and waits for a key press to start the new level.
		MVBOffMario.initialPause = true;
		MVBOffMario.gen.stop();
	}
	
	@Override
	public void die() {
		super.die();
		MVBOffMario.gen.killAll();
		// At zero lives, gameOver clears mario and no map is restored.
		MVBOffMario.lives--;
		if (MVBOffMario.lives <= 0) {
			MVBOffMario.gameOver();
			return;
		}
		GMedia.playSound("death");
		if (lifespan <= 0) {
			MVBOffMario.gp.showMessage("\u00b0Mision Terminado!", new Color(160,0,0), 12, 3000L);
		} else { 
			MVBOffMario.gp.showMessage("\u00b0M U E R T O!", new Color(160,0,0), 18, 3000L);
		}
		System.out.println("MUERTO cellXYZ=" + cellX + "," + cellY + "," + cellZ);
		// Dying within the first 20 columns on layer 0 restarts from column 0; otherwise the map
		// is activated 4 columns before the death cell, e.g. cellX 50 starts at 46, and the static
		// Mario gets the saved lifespan, 80 blink ticks and the death cell.
		if (cellX <= 19 && cellZ == 0) {
			System.out.println("\tReset Map");
			MVBOffMario.map.restoreMapState(cellZ);
			MVBOffMario.map.activate(0, 0, 19, MVBOffMario.map.mapHeight());
		} else {
			System.out.println("\tSave Point");
			MVBOffMario.map.restoreMapState(cellZ);
			MVBOffMario.map.activate(cellX-4, 0, 19, MVBOffMario.map.mapHeight());
			// restore saved values in Mario
			MVBOffMario.mario.lifespan = saveLifespan;
			MVBOffMario.mario.saveLifespan = saveLifespan;
			MVBOffMario.mario.blinkTime = 80;
			// put Mario where he died
			MVBOffMario.mario.cellX = cellX;
			MVBOffMario.mario.cellY = cellY;
			MVBOffMario.mario.cellZ = cellZ;
		}
		MVBOffMario.gp.adjustVisibleToMario();
	}

	// pressedRight method()
	//---------------------------------------------------------------------------
	public void pressedRight() {
		// Input flags stay set until the matching release, and update reads them every tick.
		right = true;
	}
	// releasedRight method()
	//---------------------------------------------------------------------------
	public void releasedRight() {
		right = false;
	}
	// pressedLeft method()
	//---------------------------------------------------------------------------
	public void pressedLeft() {
		left = true;
	}
	// releasedLeft method()
	//---------------------------------------------------------------------------
	public void releasedLeft() {
		left = false;
	}
	// pressedJump method()
	//---------------------------------------------------------------------------
	public void pressedJump() {
		jump = true;
	}
	// releasedJump method()
	//---------------------------------------------------------------------------
	public void releasedJump() {
		jump = false;
	}
	// pressedDuck method()
	//---------------------------------------------------------------------------
	public void pressedDuck() {
		duck = true;
	}
	// releasedDuck method()
	//---------------------------------------------------------------------------
	public void releasedDuck() {
		duck = false;
	}
	// pressedRun method()
	//---------------------------------------------------------------------------
	public void pressedRun() {
		run = true;
	}
	// releasedRun method()
	//---------------------------------------------------------------------------
	public void releasedRun() {
		run = false;
	}
	// pressedFire method()
	//---------------------------------------------------------------------------
	public void pressedFire() {
		fire = true;
	}
	// releasedFire method()
	//---------------------------------------------------------------------------
	public void releasedFire() {
		fire = false;
	}

	public boolean isUp() {
		// Reports whether the jump key is held, not whether Mario is moving up.
		return jump;
	}
	
	public boolean isDown() {
		return duck;
	}
}
