/**
 * Collectible that pops upward with a random sideways speed; collect applies its type, 'm' growing
 * Mario and 'u' adding a life, then removes it by dying.
 */
public class Goodie extends Sprite {

    private char goodie;

    public Goodie(char goodie, int x, int y, int z) {
        super('0', x, y, z);
        this.goodie = goodie;
        velY = -8.0;
        velX = (Math.random() > 0.5 ? 3.0 : -3.0);
        if (this.goodie == 'm') {
            img = GMedia.getImage("certificate");
        }
        else 
        if (this.goodie == 'u') {
            img = GMedia.getImage("1up");
        }
    }

    @Override
    public void update() {
        int col = bounds.x / Map.DEFAULT_CELLSIZE;
        int topRow = bounds.y / Map.DEFAULT_CELLSIZE;

        // Checks run only while the box fits in one column, so col alone names the neighbouring
        // cells.
        if (col == (bounds.x + bounds.width - 1) / Map.DEFAULT_CELLSIZE) { //chocando paredes
            if (accelX < 0 && MVBOffMario.map.isWall(col - 1, topRow)) {
                accelX = 0.5;
            } else if (accelX > 0 && MVBOffMario.map.isWall(col + 1, topRow)) {
                accelX = -0.5;
            } else if (accelX == 0 && MVBOffMario.map.isFloor(col, topRow + 1)) {
                // Once landed with no acceleration, it keeps walking in the direction it was
                // flung.
                accelX = (velX < 0 ? -0.5 : 0.5);
            }
        }
        super.update();
    }

    public void collect() {
        if (goodie == 'm') {
            MVBOffMario.mario.grow();
            GMedia.playSound("mayor");
        } else if (goodie == 'u') {
            MVBOffMario.lives++;
            GMedia.playSound("1up");
        }
        die();
    }
}
