/*
 * Drives the real game window through Game. Each test loads a level, sends key events straight to
 * the frame's listeners and steps the engine by hand, then checks Mario, map cells, the static
 * score, lives and switches, and the canvas message. Game.start builds the frame only once, so all
 * tests share it along with whatever static state earlier tests left behind. That is why each test
 * begins with Game.load, which resets level, lives, score and switches. Tests that turn sound on
 * turn it off again.
 */
import static java.awt.event.InputEvent.ALT_DOWN_MASK;
import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.sound.sampled.Clip;

import org.junit.Before;
import org.junit.Test;

/** What a player does, played through the game's own window, keys and engine. */
public class PlayTest {
	static final String LEVEL1 = "levels/level1.txt";

	@Before
	public void startGame() throws Exception {
		Game.start();
	}

	/**
	 * Draws the image into a 1×1 RGB buffer and returns its top-left pixel with the alpha byte
	 * masked off.
	 */
	static int rgb(Image img) {
		BufferedImage b = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		b.getGraphics().drawImage(img, 0, 0, null);
		return b.getRGB(0, 0) & 0xffffff;
	}

	/** Whether the sound loaded under the key starts playing within a second. */
	static boolean playing(String key) throws Exception {
		// GMedia's private static table is read by passing the class itself to Game.get. The poll
		// makes 50 tries, 20 ms apart, which gives the clip up to one second to start.
		Clip clip = (Clip) ((Hashtable<?, ?>) Game.get(GMedia.class, "sounds")).get(key);
		for (int i = 0; i < 50 && !clip.isRunning(); i++) Thread.sleep(20);
		return clip.isRunning();
	}

	/** Puts Mario on level 1's ground under the given column and jumps into the block above. */
	static void hitFromBelow(int col) {
		Mario m = Game.mario();
		// Row 10 of level1 begins at y 120, so subtracting the height stands Mario on it whether
		// he is small or big.
		m.moveTo(col * 12, 120 - m.bounds.height);
		// Holding up for one step starts the jump, and releasing it afterwards stops the jump from
		// being repeated.
		Game.press(VK_UP, 0);
		Game.step(1);
		Game.release(VK_UP);
		Game.until(() -> m.getVelY() == 0);
	}

	/** Steps with Mario kept on the goodie until the condition holds. */
	static void touchGoodie(java.util.function.BooleanSupplier done) {
		Game.until(() -> {
			Goodie g = Game.find(Goodie.class);
			// The goodie keeps moving, so Mario is put back on it before each step until it has
			// been collected.
			if (g != null) Game.mario().moveTo(g.bounds.x, g.bounds.y);
			return done.getAsBoolean();
		});
	}

	@Test
	public void choosePlayerSortsNamesAndSetsHeadAndSwitch() throws Exception {
		Game.load(LEVEL1);
		// Choice 1 in a list sorted as Blue, Red picks Red. This sets switch 1, leaves switch 2
		// off and paints the head pure red.
		PlayerSelect sel = Game.ok(1, () -> Game.frame.newGame());
		assertEquals(2, sel.playerC.getItemCount());
		assertEquals("Blue", sel.playerC.getItem(0));
		assertEquals("Red", sel.playerC.getItem(1));
		assertTrue(MVBOffMario.switches[1]);
		assertFalse(MVBOffMario.switches[2]);
		assertEquals(0xff0000, rgb(Mario.headImg));
	}

	@Test
	public void walkRunJumpDuckAgainstWallsAndRoofs() throws Exception {
		Game.load(Game.level(
				"                    ",
				"     ooo            ",
				"                    ",
				" M             o    ",
				"llllllllllllllllllll"));
		Mario m = Game.mario();
		Game.press(VK_RIGHT, 0);
		// Walking speed is 2. Holding A as well raises it to the running speed of 4.
		Game.until(() -> m.getVelX() == 2);
		Game.press(VK_A, 0);
		Game.until(() -> m.getVelX() == 4);
		Game.until(() -> m.getVelX() == 0);
		// The run ends against the 'o' in column 15, so Mario stops in column 14. drawX ends four
		// less than that column, at 10.
		assertEquals(14 * 12, m.bounds.x);
		assertEquals(3 * 12, m.bounds.y);
		assertEquals(14 - 4, MVBOffMario.gp.drawX);
		Game.release(VK_A);

		m.moveTo(2 * 12, 3 * 12);
		Game.until(() -> m.getVelX() == 2);
		Game.press(VK_DOWN, 0);
		// Pressing down while moving brings horizontal speed to 0 and leaves Mario ducking.
		Game.until(() -> m.getVelX() == 0);
		assertTrue(m.isDown());
		Game.release(VK_DOWN);
		Game.release(VK_RIGHT);

		m.moveTo(6 * 12, 3 * 12);
		Game.press(VK_UP, 0);
		Game.step(1);
		Game.release(VK_UP);
		int top = m.bounds.y;
		// Under the "ooo" whose bottom edge is at y 24, the highest point of the jump must be
		// exactly that edge, and Mario must land back at row 3, y 36.
		for (int i = 0; i < 30; i++, Game.step(1)) top = Math.min(top, m.bounds.y);
		assertEquals(2 * 12, top);
		assertEquals(3 * 12, m.bounds.y);
	}

	@Test
	public void coinsAndBlocksScoreAndHundredPointsMakeALife() {
		Game.load(LEVEL1);
		Mario m = Game.mario();
		Game.press(VK_RIGHT, 0);
		// Walking right collects two coins; the first is at (5, 9), which turns to '.'.
		Game.until(() -> MVBOffMario.score == 2);
		assertEquals('.', Game.cell(5, 9));
		Game.release(VK_RIGHT);
		Game.until(() -> m.getVelX() == 0);

		hitFromBelow(9);
		assertEquals('.', Game.cell(9, 6));
		assertEquals(3, MVBOffMario.score);
		hitFromBelow(11);
		assertEquals('.', Game.cell(11, 6));
		// The block in column 13 takes two hits, reading 'e' after the first and '.' after the
		// second.
		hitFromBelow(13);
		assertEquals('e', Game.cell(13, 6));
		hitFromBelow(13);
		assertEquals('.', Game.cell(13, 6));
		hitFromBelow(15);
		assertEquals('.', Game.cell(15, 6));
		hitFromBelow(7);
		assertEquals('.', Game.cell(7, 6));
		hitFromBelow(17);
		assertEquals('z', Game.cell(17, 6));

		// At 99 points, the last block's point brings the score to 100. addScore turns that into
		// score 0 and a fourth life.
		MVBOffMario.score = 99;
		hitFromBelow(17);
		assertEquals('.', Game.cell(17, 6));
		assertEquals(0, MVBOffMario.score);
		assertEquals(4, MVBOffMario.lives);
	}

	@Test
	public void mushroomsGrowThenArmAndTheOneUpGivesALife() {
		Game.load(LEVEL1);
		Mario m = Game.mario();
		hitFromBelow(22);
		// Column 22 yields the growing mushroom, which makes Mario 24 pixels tall. Column 24 then
		// arms him, and column 20 gives the extra life.
		touchGoodie(() -> m.mayor);
		assertEquals(24, m.bounds.height);
		Game.until(() -> m.getVelY() == 0);
		hitFromBelow(24);
		touchGoodie(() -> (boolean) Game.get(m, "armed"));
		Game.until(() -> m.getVelY() == 0);
		hitFromBelow(20);
		touchGoodie(() -> MVBOffMario.lives == 4);
	}

	@Test
	public void stompKillsTouchHurtsAndCloudsDrift() throws Exception {
		Game.load(Game.level(
				"                    ",
				"   C                ",
				"                    ",
				"                    ",
				" M    B     B       ",
				"llllllllllllllllllll"));
		Cloud c = Game.find(Cloud.class);
		Rectangle was = new Rectangle(c.bounds);
		Game.step(30);
		// The cloud must move within 30 steps with no input at all.
		assertNotEquals(was, c.bounds);

		Mario m = Game.mario();
		Baddie b = Game.find(Baddie.class);
		// Dropping Mario 20 pixels above the baddie lands him on it. The baddie is removed, so its
		// genID becomes -1, and Mario bounces upward.
		m.moveTo(b.bounds.x, b.bounds.y - 20);
		Game.until(() -> b.genID == -1);
		assertTrue(m.getVelY() < 0);
		Game.until(() -> m.getVelY() == 0);

		m.grow();
		Baddie b2 = Game.find(Baddie.class);
		Game.until(() -> {
			// Keeping Mario's feet level with the baddie's bottom makes this a side touch, not a
			// stomp, so a big Mario only shrinks and loses no life.
			m.moveTo(b2.bounds.x, b2.bounds.y + 12 - m.bounds.height);
			return !m.mayor;
		});
		assertEquals(12, m.bounds.height);
		assertEquals(3, MVBOffMario.lives);
		// Clearing blinkTime ends the hurt blink, so the next touch counts.
		m.blinkTime = 0;
		m.grow();
		m.moveTo(12, 36);
		Game.press(VK_DOWN, 0);
		Game.step(1);
		// Mario is ducked first and then placed on the baddie. He still shrinks, and his top ends
		// at the baddie's y.
		m.moveTo(b2.bounds.x, b2.bounds.y);
		Game.until(() -> !m.mayor);
		Game.release(VK_DOWN);
		assertEquals(b2.bounds.y, m.bounds.y);
		// A small Mario touched outside the blink loses a life, taking lives from 3 to 2.
		Game.until(() -> {
			m.moveTo(b2.bounds.x, b2.bounds.y);
			return MVBOffMario.lives == 2;
		});
	}

	@Test
	public void bomShotOnlyOnceArmedAndItKillsABaddie() throws Exception {
		Game.load(Game.level(
				"                    ",
				"                    ",
				" M          B       ",
				"llllllllllllllllllll"));
		Mario m = Game.mario();
		// S while unarmed fires nothing. Two grow calls arm Mario, and after that one step with S
		// held spawns a Shot.
		Game.press(VK_S, 0);
		Game.step(2);
		assertNull(Game.find(Shot.class));
		m.grow();
		m.grow();
		Game.step(1);
		assertNotNull(Game.find(Shot.class));
		Game.release(VK_S);
		Baddie b = Game.find(Baddie.class);
		Game.until(() -> b.genID == -1);
		// The shot kills the baddie without Mario shrinking.
		assertEquals(24, m.bounds.height);
	}

	@Test
	public void savePointDeathsTimeOutAndGameOver() {
		Game.load(LEVEL1);
		Mario m = Game.mario();
		m.moveTo(49 * 12, 108);
		Game.press(VK_RIGHT, 0);
		// Walking right from column 49 reaches the save point; its cell at (51, 9) turns to ','.
		Game.until(() -> Game.cell(51, 9) == ',');
		Game.release(VK_RIGHT);
		assertEquals(51, m.cellX);
		int saved = m.saveLifespan;

		// A lifespan of 1 runs out on the next step. The replacement Mario starts at the save
		// point with the lifespan saved there and an 80-step blink.
		m.lifespan = 1;
		Game.until(() -> MVBOffMario.lives == 2);
		assertTrue(MVBOffMario.gp.msg.contains("Mision Terminado"));
		Mario r = Game.mario();
		assertNotSame(m, r);
		assertEquals(new Rectangle(51 * 12, 108, 12, 12), r.bounds);
		assertEquals(saved, r.lifespan);
		assertEquals(80, r.blinkTime);

		// Dying from column 47 costs lives 2 → 1, and doing it once more ends the game: Mario is
		// null and the engine stops.
		r.moveTo(47 * 12, 108);
		Game.until(() -> MVBOffMario.lives == 1);
		assertTrue(MVBOffMario.gp.msg.contains("M U E R T O"));
		Game.mario().moveTo(47 * 12, 108);
		Game.until(() -> Game.mario() == null);
		assertEquals("GAME OVER", MVBOffMario.gp.msg);
		assertFalse(MVBOffMario.gen.isRunning());
	}

	@Test
	public void landingOnTheSwitchTogglesItsBricks() {
		Game.load(LEVEL1);
		assertTrue(MVBOffMario.map.isFloor(41, 8));
		// Landing on (38, 9) sets switch 4 and clears that cell. The switch-gated brick at (41,
		// 8), floor before, stops being floor.
		Game.mario().moveTo(38 * 12, 84);
		Game.until(() -> MVBOffMario.switches[4]);
		assertEquals('.', Game.cell(38, 9));
		assertFalse(MVBOffMario.map.isFloor(41, 8));
	}

	@Test
	public void pipeDownToTheSublevelAndGateBack() {
		Game.load(LEVEL1);
		Mario m = Game.mario();
		// Column 44 is level1's pipe. Holding down there moves Mario into the sublevel at its
		// entrance, (4, 2), with every other sprite removed.
		m.moveTo(44 * 12, 84);
		Game.press(VK_DOWN, 0);
		Game.until(() -> "Under the pipe".equals(MVBOffMario.map.getSubLevMsg()));
		Game.release(VK_DOWN);
		assertEquals("Under the pipe", MVBOffMario.gp.msg);
		assertEquals(new Rectangle(4 * 12, 2 * 12, 12, 12), m.bounds);
		assertEquals(Arrays.asList(m), Game.sprites());
		Game.until(() -> m.getVelY() == 0);

		// Pressing up at column 14 of the sublevel leads back to level 1's entrance at (57, 9).
		m.moveTo(14 * 12, 84);
		Game.press(VK_UP, 0);
		Game.step(1);
		Game.release(VK_UP);
		assertEquals("Level 1", MVBOffMario.map.getSubLevMsg());
		assertEquals(new Rectangle(57 * 12, 108, 12, 12), m.bounds);
	}

	@Test
	public void exitLoadsTheNextLevelAndPastTheLastTheGameIsWon() throws Exception {
		Game.load(LEVEL1);
		// Sound is on only for this step, so the level-end sound can be checked.
		GMedia.SOUND_ENABLED = true;
		Game.mario().moveTo(60 * 12, 108);
		Game.press(VK_RIGHT, 0);
		Game.until(() -> MVBOffMario.level == 2);
		Game.release(VK_RIGHT);
		assertTrue(playing("BeatBoss"));
		GMedia.SOUND_ENABLED = false;
		assertEquals("Level 2", MVBOffMario.map.getSubLevMsg());
		assertEquals("Level 2", MVBOffMario.gp.msg);
		// The next level opens at (2, 7), paused and with the engine stopped, until a key is
		// pressed.
		assertEquals(new Rectangle(2 * 12, 7 * 12, 12, 12), Game.mario().bounds);
		assertTrue(MVBOffMario.initialPause);
		assertFalse(MVBOffMario.gen.isRunning());

		// With level already at maxLevel, the typed code passes one more level and shows the
		// winner message.
		MVBOffMario.level = MVBOffMario.maxLevel;
		Game.type("55skip55");
		assertEquals("W I N N E R !", MVBOffMario.gp.msg);
	}

	/**
	 * Counts live threads whose stack contains GEngine.run, which shows whether a pause really
	 * ended the engine thread.
	 */
	static long engineThreads() {
		return Thread.getAllStackTraces().values().stream().filter(st -> Arrays.stream(st)
				.anyMatch(f -> f.getClassName().equals("GEngine") && f.getMethodName().equals("run"))).count();
	}

	@Test
	public void pauseStopsAndResumesOneEngineThread() throws Exception {
		Game.load(LEVEL1);
		// P toggles the engine. Game.load leaves it stopped, so the first P starts it.
		Game.press(VK_P, 0);
		assertTrue(MVBOffMario.gen.isRunning());
		Game.press(VK_P, 0);
		assertFalse(MVBOffMario.gen.isRunning());
		Game.press(VK_P, 0);
		// After the toggles run, stop and run, exactly one engine thread must be alive, and none
		// after the next stop.
		Thread.sleep(300);
		assertEquals(1, engineThreads());
		Game.press(VK_P, 0);
		Thread.sleep(300);
		assertEquals(0, engineThreads());
	}

	@Test
	public void newGameOnlyWhileStoppedAndWithOnlyItsOwnSprites() throws Exception {
		Game.load(LEVEL1);
		Mario old = Game.mario();
		Game.press(VK_RIGHT, 0);
		Game.until(() -> Game.find(Baddie.class) != null);
		Game.release(VK_RIGHT);
		MVBOffMario.level = 3;
		// Ctrl-N is ignored while the engine runs, so level stays 3. Once P has stopped the
		// engine, Ctrl-N opens the title dialog.
		Game.press(VK_P, 0);
		Game.press(VK_N, CTRL_DOWN_MASK);
		assertEquals(3, MVBOffMario.level);
		Game.press(VK_P, 0);

		Game.ok(0, () -> Game.press(VK_N, CTRL_DOWN_MASK));
		assertEquals(1, MVBOffMario.level);
		assertEquals(3, MVBOffMario.lives);
		assertEquals(0, MVBOffMario.score);
		assertEquals("Level 1", MVBOffMario.gp.msg);
		assertTrue(MVBOffMario.initialPause);
		List<Sprite> s = Game.sprites();
		// After the new game only the new Mario and one Cloud remain; the Baddie spawned by
		// walking is gone.
		assertEquals(2, s.size());
		assertNotSame(old, Game.mario());
		assertTrue(s.contains(Game.mario()));
		assertNotNull(Game.find(Cloud.class));
	}

	@Test
	public void ctrlAEndsTheGame() {
		Game.load(LEVEL1);
		Game.press(VK_A, CTRL_DOWN_MASK);
		assertNull(Game.mario());
		assertEquals("GAME OVER", MVBOffMario.gp.msg);
		assertFalse(MVBOffMario.gen.isRunning());
		// A key pressed after game over, with Mario null, must not throw.
		Game.press(VK_RIGHT, 0);
	}

	@Test
	public void ctrlSTogglesSoundAndCtrlMTheMusicLoop() throws Exception {
		Game.load(LEVEL1);
		Game.press(VK_S, CTRL_DOWN_MASK);
		assertTrue(GMedia.SOUND_ENABLED);
		Game.press(VK_M, CTRL_DOWN_MASK);
		// With sound on, Ctrl-M toggles the music loop. Turning sound off with Ctrl-S stops it
		// even after Ctrl-M has turned it back on.
		assertTrue(playing("track"));
		Game.press(VK_M, CTRL_DOWN_MASK);
		assertFalse(playing("track"));
		Game.press(VK_M, CTRL_DOWN_MASK);
		Game.press(VK_S, CTRL_DOWN_MASK);
		assertFalse(GMedia.SOUND_ENABLED);
		assertFalse(playing("track"));
	}

	@Test
	public void altHStopsAndShowsTheTitleScreen() throws Exception {
		Game.load(LEVEL1);
		// P starts the engine first, so Alt-H has a running engine to stop. Choosing item 0 in the
		// dialog sets switch 2.
		Game.press(VK_P, 0);
		Game.ok(0, () -> Game.press(VK_H, ALT_DOWN_MASK));
		assertFalse(MVBOffMario.gen.isRunning());
		assertTrue(MVBOffMario.switches[2]);
	}

	@Test
	public void altDigitsChooseHeadAndSuit() {
		Game.load(LEVEL1);
		Mario m = Game.mario();
		m.grow();
		Game.press(VK_3, ALT_DOWN_MASK);
		// Head and suit images change only on the next step. Alt-3 gives head3 and the suitless
		// big image, and Alt-0 restores the defaults.
		Game.step(1);
		assertSame(GMedia.getImage("head3"), Mario.headImg);
		assertSame(GMedia.getImage("Mnosuit"), m.img);
		Game.press(VK_0, ALT_DOWN_MASK);
		Game.step(1);
		assertSame(GMedia.getImage("PlayerHead"), Mario.headImg);
		assertSame(GMedia.getImage("Mbig"), m.img);
	}

	@Test
	public void releasingXPrintsTheSwitches() {
		Game.load(LEVEL1);
		MVBOffMario.switches[1] = true;
		MVBOffMario.switches[4] = true;
		// Each switch prints as its digit when on and as 'x' when off, from switch 0 to switch 9.
		assertEquals("Switches: x1xx4xxxxx", Game.out(() -> Game.release(VK_X)).trim());
	}

	@Test
	public void typedCheatCodesTakeEffect() {
		Game.load(LEVEL1);
		Mario m = Game.mario();
		// Each typed code acts at once, with no engine step. goldQ leaves the score at 95.
		Game.type("bpx");
		assertTrue(MVBOffMario.BOPS);
		Game.type("yosup");
		assertEquals(4, MVBOffMario.lives);
		Game.type("bigman");
		assertTrue(m.mayor && (boolean) Game.get(m, "armed"));
		Game.type("flaps");
		assertTrue(m.fly);
		Game.type("floorz");
		assertTrue(Sprite.TEMPFLOOR);
		Game.type("goldQ");
		assertEquals(95, MVBOffMario.score);
	}

	/**
	 * Resizes the frame on the event thread, then waits up to 5 s for the canvas to rescale. The
	 * expected cell size is 12 × min(w / 12 / 14, h / 12 / 10) in integer division: at 800×600
	 * that is 12 × min(4, 5) = 48, giving MULT 4.
	 */
	static int setSize(int w, int h) throws Exception {
		EventQueue.invokeAndWait(() -> Game.frame.setSize(w, h));
		for (int i = 0; i < 100 && Map.CELLSIZE != 12 * Math.min(w / 12 / 14, h / 12 / 10); i++) Thread.sleep(50);
		return Map.MULT;
	}

	@Test
	public void hudIsDrawnAndScalesWithTheWindow() throws Exception {
		Game.load(LEVEL1);
		assertEquals(4, setSize(800, 600));
		GCanvas gp = MVBOffMario.gp;
		BufferedImage b = new BufferedImage(gp.getWidth(), gp.getHeight(), BufferedImage.TYPE_INT_RGB);
		gp.paint(b.getGraphics());
		// top is where the 10-row play area starts once it is centred vertically. Only the first
		// cell row is scanned.
		int top = (gp.getHeight() - 10 * Map.CELLSIZE) / 2, w = b.getWidth();
		int[] yellow = new int[3];
		for (int y = top; y < top + Map.CELLSIZE; y++)
			for (int x = 0; x < w; x++)
				if ((b.getRGB(x, y) & 0xffffff) == 0xffff00) yellow[3 * x / w]++;
		assertTrue(Arrays.toString(yellow), yellow[0] > 50 && yellow[2] > 50);
		// At 400×350, min(33 / 14, 29 / 10) = 2, so MULT becomes 2.
		assertEquals(2, setSize(400, 350));
	}
}
