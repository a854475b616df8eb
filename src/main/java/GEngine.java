import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Controlador de los Sprites. Se hace aqui una distincion entre el draw del
 * mapa y el draw del generador.
 */
public class GEngine implements Runnable {

    /**
     * Fixed capacity. addSprite ignores sprites beyond 50 without any error.
     */
    public static final int MAX_SPRITES = 50;
    private Sprite[] sprites = new Sprite[MAX_SPRITES]; // el mas importante
    private int numSprites = 0;
    private Thread runner = null;
    private boolean running = false;
    public long delay = 50; // delay entre cada paint

    public void start() {
        if (!running) {
            running = true;
            runner = new Thread(this);
            runner.start();
        }
    }

    public void stop() {
        running = false;
        runner = null;
    }

    public boolean isRunning() {
        return running;
    }

    public void run() {
        while (runner == Thread.currentThread()) {

            // Keeps a steady period of delay ms. If an update took 30 ms, the loop sleeps 20 ms;
            // after an overrun it still sleeps 5 ms.
            long startime = System.currentTimeMillis();
            MVBOffMario.gp.repaint();
            update();
            long sleeptime = delay - (System.currentTimeMillis() - startime);
            if (sleeptime < 0) {
                sleeptime = 5;
            }
            try {
                Thread.sleep(sleeptime);
            } catch (InterruptedException ie) {
                System.out.println("No durmio todo el " + sleeptime);
            }

        }
    }

    /**
     * Moves from screen to world coordinates. This changes g itself, so callers pass a copy.
     */
    public synchronized void paint(Graphics2D g) {
        // esto es para hacer el efecto de correr
        g.translate( -MVBOffMario.gp.drawX * Map.CELLSIZE,
                     -MVBOffMario.gp.drawY * Map.CELLSIZE);
        for (int i = 0; i < numSprites; i++) {
            if (sprites[i] != null) {
                sprites[i].paint(g);
            }
        }
    }

    public synchronized void update() {
        for (int i = 0; i < numSprites; i++) {
            if (sprites[i] != null) {
                sprites[i].update();
            }
        }
    }

    /**
     * Invariant: genID is the sprite's slot, so sprites[s.genID] == s while it is registered.
     */
    public synchronized void addSprite(Sprite s) {
        if (numSprites < MAX_SPRITES) {
            sprites[numSprites] = s;
            s.genID = numSprites;
            numSprites++;
        }
    }

    /**
     * Skipped while killAll clears the array, so removals during that loop cannot shift slots.
     * Synchronized methods are reentrant, so same-thread calls do reach this check.
     */
    public synchronized void removeSprite(Sprite s) {
        if (donttouch) {
            return;
        }
        if (s.genID > -1 && s.genID < sprites.length) {
            if (sprites[s.genID] == s) {
                // Swap-remove: the last sprite fills the freed slot, so order is not kept. If s
                // was last, it is simply nulled.
                sprites[s.genID] = sprites[--numSprites];
                sprites[s.genID].genID = s.genID;
                sprites[numSprites] = null;
                s.genID = -1;
            }
        }
    }
    private boolean donttouch = false;

    // matar a todos que esten en el generador
    public synchronized void killAll() {
        if (donttouch) {
            return;
        }
        donttouch = true;
        for (int i = 0; i < numSprites; i++) {
            // Mario is not killed but is still unregistered, so he has to be added again.
            if (!(sprites[i] instanceof Mario)) {
                sprites[i].die();
            }
            sprites[i].genID = -1;
            sprites[i] = null;
        }
        numSprites = 0;
        donttouch = false;
    }

    /**
     * Esto quita a los Baddie que esten en un area rectangular especificada
     *
     * @param x x de la esquina superior izquierda del rectangulo
     * @param y y de la esquina superior izquierda del rectangulo
     * @param width ancho del rectangulo
     * @param height alto del rectangulo
     */
    public synchronized void killInBounds(int x, int y, int width, int height) {
        Rectangle area = new Rectangle(x, y, width, height);
        for (int i = 0; i < numSprites; i++) {
            if (sprites[i] instanceof Baddie && area.intersects(sprites[i].bounds)) {
                removeSprite(sprites[i]);
                // Rechecks slot i, which now holds the sprite swapped in from the end. Removed
                // sprites are not sent die().
                i--;
            }
        }
    }

    /**
     * Mata a todos que esten a la izquierda de la coordenada X especificada.
     *
     * @param x coordenada X limite
     */
    public synchronized void killLessThan(int x) {
        if (donttouch) {
            return;
        }
        System.out.println("Killing less than " + x);
        Sprite[] siterator = new Sprite[numSprites];

        // hago una nueva copia por que en el momento de die() el tamayo del generador
        // ya cambio y puede ser que returnen otros valores despues que yo supuse
        System.arraycopy(sprites, 0, siterator, 0, numSprites);

        for (int i = 0; i < siterator.length; i++) {
            if (!(siterator[i] instanceof Mario) && siterator[i].bounds.x < x) {
                siterator[i].die();
            }
        }
    }

    public void detectCollision(Mario m, int x, int y) {
        for (int i = 0; i < numSprites; i++) {
            if (sprites[i] == null) {
                continue;
            }
            // First pass: a player shot that overlaps a baddie destroys both.
            if (!(sprites[i] instanceof Shot)) {
                continue;
            }
            // colisones de apagador especial
            Shot sm = (Shot) sprites[i];
            if (!sm.badguy) {
                for (int j = 0; j < numSprites; j++) {
                    if (sprites[j] instanceof Baddie && sprites[j].bounds.intersects(sm.bounds)) {
                        Sprite sp2 = sprites[j];
                        sm.die();
                        sp2.die();
                        i--;
                        break;
                    }
                }
            }
        }
        for (int i = 0; i < numSprites; i++) {
            // Non-tangible sprites, such as clouds, never touch Mario.
            if (!sprites[i].tangible) {
                continue;
            }
            if (sprites[i] instanceof Baddie) {
                if (m.bounds.intersects(sprites[i].bounds)) {
                    // A stomp counts only when Mario's bottom at y lies above the baddie's top.
                    // Mario is set on top of the baddie and bounced upward.
                    if (y + m.bounds.height - 1 < sprites[i].bounds.y) {
                        m.locY = m.bounds.y = sprites[i].bounds.y - m.bounds.height;
                        m.velY = -5.0;
                        sprites[i].die();
                    } else {
                        m.shrink();
                    }
                    // At most one collision is handled per call.
                    return;
                }
            } else if (sprites[i] instanceof Goodie) {
                if (m.bounds.intersects(sprites[i].bounds)) {
                    ((Goodie) sprites[i]).collect();
                    return;
                }
            } else if (sprites[i] instanceof Shot) {
                if (((Shot) sprites[i]).badguy && m.bounds.intersects(sprites[i].bounds)) {
                    sprites[i].die();
                    m.shrink();
                    return;
                }
            }
        }
    }
}
