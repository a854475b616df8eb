/*
 * Moves and draws one game object on the shared level map. Each update counts down an optional
 * lifespan, applies acceleration, braking and gravity, caps velocity and moves. It then keeps the
 * object inside the level and asks the map for wall, floor and roof hits, which it resolves.
 * Position is held both as the doubles locX/locY and as the integer bounds used for collision and
 * painting, which is why moveTo sets both. Dying removes the sprite from the generator and, for
 * sprites spawned from a map cell, restores that spawn.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

public class Sprite {
	
	public boolean tangible = true,
			bops = MVBOffMario.BOPS;
	
	public Rectangle bounds;
	
	public int genID = -1;
	protected Image img = null;
	protected Color color = Color.yellow;
	
	public int cellX;
	public int cellY;
	public int cellZ;
	private char cellType;
	
	protected double maxVelX = 2,  maxVelY = 10;
	protected double gravity = 0.8;
	static boolean TEMPFLOOR = false;
	protected double bounce = 0;
	protected double accelX = 0,
				    accelY = 0;
	protected boolean stopping = false;
	protected double locX = 0, locY = 0,
				     velX = 0, velY = 0;
	
	/**
	 * A positive value drops by one per update, and the sprite dies when it reaches zero. Zero or
	 * a negative value such as -1 means the sprite has no time limit.
	 */
	public int lifespan = -1;
	
	public Sprite(char cType, int cx, int cy, int cz) {
		bounds = new Rectangle(cx * Map.DEFAULT_CELLSIZE, cy * Map.DEFAULT_CELLSIZE, Map.DEFAULT_CELLSIZE, Map.DEFAULT_CELLSIZE);
		locX = bounds.x;	locY = bounds.y;
		cellX = cx;		cellY = cy;		cellZ = cz;
		cellType = cType;
	}
	
	public Sprite(char cType, int cx, int cy, int cz, int w, int h) {
		bounds = new Rectangle(cx * Map.DEFAULT_CELLSIZE, cy * Map.DEFAULT_CELLSIZE, w, h);
		locX = bounds.x;	locY = bounds.y;
		cellX = cx;		cellY = cy;		cellZ = cz;
		cellType = cType;
	}
	
	public Sprite(char cType, int cx, int cy, int cz, int x, int y, int w, int h) {
		bounds = new Rectangle(x, y, w, h);
		locX = bounds.x;	locY = bounds.y;
		cellX = cx;		cellY = cy;		cellZ = cz;
		cellType = cType;
	}
	
	public void update() {
		if (lifespan > 0) {
			lifespan--;
			if (lifespan <= 0) {
				die();
				return;
			}
		}
		
		//velocity & gravity physics
		if (stopping) {
			// The ratio is negative only when adding accelX would reverse velX's sign. For
			// example, velX 1.5 with accelX -2 gives -0.33, so the sprite stops at 0 instead of
			// sliding backwards.
			if ((accelX + velX) / velX < 0) { // if brakes are flipping velX
				accelX = 0; //stop braking
				velX = 0;
				stopping = false;
			}
			else velX += accelX; //apply acceleration
		}
		else velX += accelX;
		velY += accelY + gravity;
		
		//cap velocity
		if (velX > maxVelX) velX = maxVelX;
		if (velX < -maxVelX) velX = -maxVelX;
		if (velY > maxVelY) velY = maxVelY;
		if (velY < -maxVelY) velY = -maxVelY;

		int prevX = bounds.x;	int prevY = bounds.y;
		locX += velX;	locY += velY;
		
		// Falling past the bottom edge of the map kills the sprite, unless TEMPFLOOR is set.
		if (locY > MVBOffMario.map.mapHeight() * Map.DEFAULT_CELLSIZE) {
			if (TEMPFLOOR) {
				velY = 0;
				locY = MVBOffMario.map.mapHeight() * 11;
			}
			else {
				die();
				return;
			}
		}
		if (locX < 0) { //stay in level
			locX = 0;
		}
		if (tangible && locX + bounds.width > MVBOffMario.map.mapWidth() * Map.DEFAULT_CELLSIZE) { //stay in level
			locX = MVBOffMario.map.mapWidth() * Map.DEFAULT_CELLSIZE - bounds.width;
		}
		
		bounds.x = (int) locX;
		// Y is rounded to the nearest pixel while X is truncated.
		bounds.y = (int) (locY + 0.5);
		
		//collision detection & physics
		if (tangible) {
			Map.HitInfo hitX = null;
			Map.HitInfo hitY = null;
			if (velX > 0)
				hitX = MVBOffMario.map.checkRightWall(bounds, bops, velY > 0, prevX, prevY);
			else if (velX < 0)
				hitX = MVBOffMario.map.checkLeftWall(bounds, bops, velY > 0, prevX, prevY);
			if (velY > 0)
				hitY = MVBOffMario.map.checkFloor(bounds, bops, velX > 0, prevX, prevY);
			else if (velY < 0)
				hitY = MVBOffMario.map.checkRoof(bounds, bops, velX > 0, prevX, prevY);
			
			// When the wall hit is of the SECOND kind and there is a solid vertical hit, the
			// vertical hit is used and the wall hit is dropped.
			if (hitX != null && hitX.type == Map.HitInfo.SECOND && hitY != null && hitY.newLoc != Map.HitInfo.NOT_SOLID) { //curved bullet toward horizontal floor
				locY = bounds.y = hitY.newLoc;
				// For example, a bounce of 0.8 turns a landing speed of 5 into -4. After a ceiling
				// hit with a bounce of 0, the 0.001 leaves velY slightly positive.
				velY = -bounce * velY + (velY < 0 ? 0.001 : 0); //need to keep velY from staying 0
				hitX = null;
			}
			if (hitX != null && hitX.newLoc != Map.HitInfo.NOT_SOLID) { //has hit a wall
				locX = bounds.x = hitX.newLoc;
				velX = 0;
				// In the opposite case, a FIRST-kind wall hit cancels a vertical hit that is
				// absent or of the SECOND kind.
				if (hitX.type == Map.HitInfo.FIRST && (hitY == null || hitY.type == Map.HitInfo.SECOND)) { //curved bullet toward vertical wall
					hitY = null;
				}
			}
			if (hitY != null && hitY.newLoc != Map.HitInfo.NOT_SOLID) { //has hit ground or ceiling
				locY = bounds.y = hitY.newLoc;
				velY = -bounce * velY + (velY < 0 ? 0.001 : 0);
			}
			
			// Hit actions run only after both axes have been resolved and the position has been
			// corrected.
			if (hitX != null && hitX.actX != Map.HitInfo.NO_ACTION)
				MVBOffMario.map.doAction(hitX);
			if (hitY != null && hitY.actX != Map.HitInfo.NO_ACTION)
				MVBOffMario.map.doAction(hitY);
		}
		
	}
	
	public void paint(Graphics2D g2) {
		// World coordinates are shifted by the canvas offsets and then scaled by Map.MULT. With no
		// image, a rectangle in the sprite's colour is filled instead.
		if (img != null) g2.drawImage(img, (bounds.x + GCanvas.offX) * Map.MULT, 
				(bounds.y + GCanvas.offY) * Map.MULT, bounds.width * Map.MULT, 
				bounds.height * Map.MULT, MVBOffMario.gp);
		else {
			g2.setColor(color);
			g2.fillRect((bounds.x + GCanvas.offX) * Map.MULT, (bounds.y + GCanvas.offY) * Map.MULT, 
					bounds.width * Map.MULT, bounds.height * Map.MULT);
		}
	}
	
	public void die() {
		MVBOffMario.gen.removeSprite(this);
		// Only sprites built with a nonzero cellType restore a map spawn. Shots, created with char
		// 0, are simply removed.
		if (cellType != 0)
			MVBOffMario.map.restoreSpawn(cellType, cellX, cellY, cellZ);
	}
	
	public double getVelX() {
		return velX;
	}

	public double getVelY() {
		return velY;
	}

	public void moveTo(int x, int y) {
		bounds.x = x;  locX = x;
		bounds.y = y;  locY = y;
	}
	
}
