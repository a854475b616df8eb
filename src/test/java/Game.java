import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the game once as main does, answers its title dialog, sends it keys and
 * steps its engine by hand.
 */
class Game {
	static MVBOffMario frame;

	static void start() throws Exception {
		if (frame == null) ok(0, () -> frame = new MVBOffMario());
	}

	/** Runs an action that shows the title dialog, chooses a player in it, presses OK and waits for the action. */
	static PlayerSelect ok(int choice, Runnable action) throws Exception {
		Thread t = new Thread(action);
		t.start();
		PlayerSelect sel = null;
		for (int i = 0; i < 200 && sel == null; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof PlayerSelect && w.isShowing()) sel = (PlayerSelect) w;
			Thread.sleep(50);
		}
		assertTrue("title dialog shown", sel != null);
		sel.playerC.select(choice);
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
				new ActionEvent(sel.okB, ActionEvent.ACTION_PERFORMED, "OK"));
		t.join(10000);
		EventQueue.invokeAndWait(() -> {});
		return sel;
	}

	/** Loads a level file as passLevel does, with a fresh game's lives, score and switches. */
	static void load(String file) {
		MVBOffMario.gen.stop();
		MVBOffMario.gen.killAll();
		MVBOffMario.level = 1;
		MVBOffMario.lives = 3;
		MVBOffMario.score = 0;
		MVBOffMario.switches = new boolean[10];
		MVBOffMario.BOPS = false;
		Sprite.TEMPFLOOR = false;
		GMedia.SOUND_ENABLED = false;
		MVBOffMario.initialPause = false;
		MVBOffMario.map = new Map(file);
		MVBOffMario.gp.map = MVBOffMario.map;
		MVBOffMario.map.activate(0, 0, 19, MVBOffMario.map.mapHeight());
	}

	/** Writes a one-level file in Map's format, rows top first, and returns its path. */
	static String level(String... rows) throws Exception {
		StringBuilder s = new StringBuilder(String.format("0100%03d%02d\r\nTest\r\n", rows[0].length(), rows.length));
		for (String r : rows) s.append(r).append("\r\n");
		Path p = Files.createTempFile("level", ".txt");
		Files.write(p, s.toString().getBytes(StandardCharsets.US_ASCII));
		return p.toString();
	}

	static void press(int code, int mods) {
		frame.keyPressed(new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0, mods, code, KeyEvent.CHAR_UNDEFINED));
	}

	static void release(int code) {
		frame.keyReleased(new KeyEvent(frame, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	static void type(String s) {
		for (char c : s.toCharArray())
			frame.keyTyped(new KeyEvent(frame, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
	}

	static void step(int n) {
		for (int i = 0; i < n; i++) MVBOffMario.gen.update();
	}

	/** Steps the engine until the condition holds, at most 300 times. */
	static void until(BooleanSupplier c) {
		for (int i = 0; i < 300 && !c.getAsBoolean(); i++) MVBOffMario.gen.update();
		assertTrue(c.getAsBoolean());
	}

	static Mario mario() {
		return MVBOffMario.mario;
	}

	/** The sprites registered in the engine. */
	static List<Sprite> sprites() {
		List<Sprite> l = new ArrayList<>();
		Sprite[] all = (Sprite[]) get(MVBOffMario.gen, "sprites");
		for (int i = 0; i < (int) get(MVBOffMario.gen, "numSprites"); i++) l.add(all[i]);
		return l;
	}

	static <T> T find(Class<T> type) {
		for (Sprite s : sprites()) if (type.isInstance(s)) return type.cast(s);
		return null;
	}

	/** The packed cell at x, y of the active level. */
	static char cell(int x, int y) {
		return ((char[][][]) get(MVBOffMario.map, "map"))[(int) get(MVBOffMario.map, "curZ")][x][y];
	}

	/** Reads a private field, of a class when o is one. */
	static Object get(Object o, String name) {
		for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** What the action prints to System.out. */
	static String out(Runnable action) {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			action.run();
		} finally {
			System.setOut(old);
		}
		return b.toString();
	}
}
