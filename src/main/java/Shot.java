/**
 * A small 6x6 projectile that bounces, caps horizontal speed at 8 and dies after 100 updates.
 */
public class Shot extends Sprite {
	public boolean badguy = false;
	public Shot(int x, int y, double vx, double vy, boolean bad) {
		super((char) 0, 0, 0, 0, x, y, 6, 6);
		badguy = bad;
		if (badguy) img = GMedia.getImage("BrickPiece");
		else img = GMedia.getImage("BoM");
		maxVelX = 8;
		velX = vx;		velY = vy;
		bounce = 0.8;
		lifespan = 100;
	}
}
