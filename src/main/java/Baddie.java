public class Baddie extends Sprite {

    public Baddie(char type, int x, int y, int z) {
        super(type, x, y, z);        
        img = GMedia.getImage("snake");
        maxVelX = 1.0;
    }

    @Override
    public void update() {
        // Cells are 12 pixels. row is the cell of the bottom edge and topRow the cell of the top
        // edge, so both feet and head are checked.
        int col = bounds.x / Map.DEFAULT_CELLSIZE;
        int topRow = bounds.y / Map.DEFAULT_CELLSIZE;
        int row = (bounds.y + bounds.height - 1) / Map.DEFAULT_CELLSIZE;

        // solo cambia de direccion cuando ocupa una sola columna
        if (col == (bounds.x + bounds.width - 1) / Map.DEFAULT_CELLSIZE) {
            // Turns back at a ledge (no floor below the next column) or at a wall beside the top
            // row. A baddie with no acceleration starts moving left once it stands on floor.
            if (accelX < 0 && (!MVBOffMario.map.isFloor(col - 1, row + 1)
                    || MVBOffMario.map.isWall(col - 1, topRow))) {
                accelX = 0.5;
            } else if (accelX > 0 && (!MVBOffMario.map.isFloor(col + 1, row + 1)
                    || MVBOffMario.map.isWall(col + 1, topRow))) {
                accelX = -0.5;
            } else if (accelX == 0 && MVBOffMario.map.isFloor(col, topRow+1)) {
                accelX = -0.5;                
            }
        }

        super.update();
    }
}
