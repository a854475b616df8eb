/*
 * A drifting, non-solid decoration sprite: its box grows 6 pixels per side, gravity is off, and
 * each update resets its own acceleration before Sprite.update moves it.
 */
import java.awt.Color;

public class Cloud extends Sprite {
 
    private int framesX = 0;
    private int framesY = 0;

    public Cloud(int x, int y, int z) {
        super('C', x, y, z);
        bounds.x -= 6;
        bounds.y -= 6;
        bounds.width += 12;
        bounds.height += 12;
        locX = bounds.x;
        locY = bounds.y;
        color = Color.white;
        img = GMedia.getImage("cloud");
        
        gravity = 0;
        tangible = false;
        accelY = 0.04;        
        framesY = 10;
    }

    @Override
    public void update() {
        if(framesX==0)
        {
            // Random sign times a magnitude in [0.2, 1.2); framesX of 20 to 49 holds it for 21 to
            // 50 updates.
            accelX = ( Math.random() > 0.5 ? 1 : -1 ) * ( Math.random() + 0.2) ;
            framesX = ( (int) ( Math.random() * 30 ) ) + 20;
        }
        else
            framesX--;

        if (framesY==0)
        {
            // Starting framesY at 10 makes the first vertical flip come early, then one every 21
            // updates.
            this.accelY = - this.accelY;
            framesY = 20;
        }
        else
            framesY--;
        super.update();
    }
}
