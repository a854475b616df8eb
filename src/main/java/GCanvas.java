/*
 * Draws the game into an off-screen buffer and copies it to the screen, inside a visibleWidth by
 * visibleHeight cell viewport centred in the canvas. Resizing picks a whole-number scale, stored
 * in the static Map.MULT and Map.CELLSIZE, that the map, sprites and text all draw with. Each
 * paint draws the map, then the engine's sprites, then the status line and any message.
 * adjustVisibleToMario chooses the scroll cells drawX and drawY from Mario's position, and those
 * cells set both the map's first painted cell and the sprite translation.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;

/**
 * canvas en el cual se dibuja el juego
 */
class GCanvas extends Canvas {

    public Map map;
    int drawX = 0, drawY = 0;
    public final static int visibleWidth = 14;
    public final static int visibleHeight = 10;


    public BufferedImage buffer;
    /**
     * Pixel offset of Mario from his anchor cell, set by adjustVisibleToMario and reset to 0
     * whenever the view is clamped at an edge.
     */
    public static  int offX = 0;
    public static int offY = 0;

    double vx = 0.0,  vy = 0.0, ax = 0.0, ay = 0.0;
    boolean stopping = false;

    public Color msgColor = Color.yellow;
    public String msg = " . . . LOADING . . .";
    public int msgSize = 10;

    public GCanvas(final Map m) {
        map = m;
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                Dimension sz = getSize();
                // Dropping the buffer makes the next update allocate one at the new size.
                buffer = null;
                int mx = sz.width / Map.DEFAULT_CELLSIZE / visibleWidth;
                int my = sz.height / Map.DEFAULT_CELLSIZE / visibleHeight;
                // The smaller factor is used so the whole viewport fits, never below 1; e.g. if
                // DEFAULT_CELLSIZE is 12, an 800x600 canvas gives 66/14=4 and 50/10=5, so MULT is
                // 4.
                if (mx < my) {
                    Map.MULT = mx < 1 ? 1 : mx;
                } else {
                    Map.MULT = my < 1 ? 1 : my;
                }
                Map.CELLSIZE = Map.DEFAULT_CELLSIZE * Map.MULT;
            }
        });
    }

    /**
     * Overridden so AWT's repaint does not clear the screen first; everything is painted
     * off-screen and copied in one drawImage.
     */
    public void update(Graphics g) {
        Dimension sz = getSize();
        if (null == buffer) {
            buffer = new BufferedImage(sz.width, sz.height, BufferedImage.TYPE_INT_RGB);
        }
        Graphics bg = buffer.getGraphics();
        paint(bg);
        bg.dispose();
        g.drawImage(buffer, 0, 0, this);
    }

    public void paint(Graphics g) {
        Dimension sz = getSize();
        g.setColor(Color.black);
        g.fillRect(0, 0, sz.width, sz.height);
        // Centres the viewport; the margins stay black from the fill above.
        g.translate(
                (sz.width - visibleWidth * Map.CELLSIZE) / 2,
                (sz.height - visibleHeight * Map.CELLSIZE) / 2);
        g.setClip(new Rectangle(0, 0, visibleWidth * Map.CELLSIZE, visibleHeight * Map.CELLSIZE));

        // el draw del mapa
        Graphics2D g2d = (Graphics2D) g.create();
        // One extra column is drawn so a partly scrolled column fills the right edge.
        map.paint(drawX, drawY, visibleWidth+1, visibleHeight, g2d);

        // el draw del generador (Sprites)
        if (MVBOffMario.gen != null) {
            // The engine translates the g2d copy by the scroll offset, which is why it gets the
            // copy that is disposed afterwards, leaving g unshifted for the text.
            MVBOffMario.gen.paint(g2d);
        }

        g2d.dispose();

        g.setColor(Color.yellow);
        g.setFont(new Font("Dialog", Font.PLAIN, 9 * Map.MULT));
        FontMetrics fm = g.getFontMetrics();
        g.drawString("Level: " + MVBOffMario.level + "  Lives: " + MVBOffMario.lives, 5, fm.getHeight());
        if (MVBOffMario.mario != null) {
            // Right-aligned against the width of "Time: 999" so the labels stay put as digits
            // change.
            int w = visibleWidth * Map.CELLSIZE - 5 - fm.stringWidth("Time: 999");
            g.drawString("Time: " + MVBOffMario.mario.lifespan / 20, w, fm.getHeight());
            g.drawString("Score: " + MVBOffMario.score, w - fm.stringWidth("Score: 999"), fm.getHeight());
        }

        if (msg != null) {
            g.setColor(msgColor);
            g.setFont(new Font("DialogInput", Font.BOLD, msgSize * Map.MULT));
            FontMetrics fm2 = g.getFontMetrics();
            g.drawString(msg, (visibleWidth * Map.CELLSIZE - fm2.stringWidth(msg)) / 2, (visibleHeight * Map.CELLSIZE - fm2.getHeight()) / 2);
        }
    }

    /**
     * obtiene grafico como Graphics2D para ser usado por el motor
     *
     * @return Graphics2D del area de juego actualizado
     */
    public Graphics2D getGenGraphics() {
        Dimension sz = getSize();
        Graphics2D g = (Graphics2D) getGraphics();
        g.translate(
                (sz.width - visibleWidth * Map.CELLSIZE) / 2,
                (sz.height - visibleHeight * Map.CELLSIZE) / 2);
        g.setClip(new Rectangle(0, 0, visibleWidth * Map.CELLSIZE, visibleHeight * Map.CELLSIZE));

        return g;
    }

    public void adjustVisibleToMario() {
        if (MVBOffMario.mario == null) {
            return;
        }

        double velX = MVBOffMario.mario.getVelX();
        int marioX = MVBOffMario.mario.bounds.x;
        int marioY = MVBOffMario.mario.bounds.y;
        // Keeps Mario 4 cells from the left edge; e.g. marioX 100 with cell size 12 gives drawX 4
        // and offX 8*12-100 = -4.
        drawX = marioX / Map.DEFAULT_CELLSIZE - 4;
        offX = (drawX + 4) * Map.DEFAULT_CELLSIZE - marioX;
        if (drawX < 0) {
            drawX = 0;
            offX = 0;
        }
        drawY = marioY / Map.DEFAULT_CELLSIZE - (visibleHeight / 2);
        offY = (drawY + (visibleHeight / 2)) * Map.DEFAULT_CELLSIZE - marioY;
        // Pins the view to the bottom rows once Mario's cell is deeper than mapHeight-8; with
        // mapHeight 20, any drawY above 7 becomes 10.
        if (drawY >= map.mapHeight() - visibleHeight || drawY + (visibleHeight / 2) > map.mapHeight() - (visibleHeight - 2)) {
            drawY = map.mapHeight() - visibleHeight;
            offY = 0;
        }
        // Checked after the bottom clamp so a map shorter than the viewport still starts at row 0.
        if (drawY < 0) {
            drawY = 0;
            offY = 0;
        }
        // Hands map.activate one full-height column 5 cells beyond the side Mario is moving
        // toward.
        if (velX > 0) {
            map.activate(drawX + visibleWidth + 5, 0, 1, map.mapHeight());
        }
        if (velX < 0) {
            map.activate(drawX - 5, 0, 1, map.mapHeight());
        }

    }

    /**
     * The timer thread clears whatever message is showing when it wakes, even if a later call
     * replaced this one.
     */
    public void showMessage(String ms, Color color, int size, final long time) {
        msg = ms;
        msgColor = color;
        msgSize = size;
        new Thread(new Runnable() {

            public void run() {
                try {
                    Thread.sleep(time);
                } catch (InterruptedException ie) {
                }
                msg = null;
                repaint();
            }
        }).start();
        repaint();

    }

    /**
     * This message stays until another call replaces it.
     */
    public void showMessage(String ms, Color color, int size) {
        msg = ms;
        msgColor = color;
        msgSize = size;
        repaint();
    }
}
