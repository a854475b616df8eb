/*
 * Checks game rules by calling MVBOffMario, GEngine, Mario and Map methods directly on a loaded
 * level. The engine is stepped only where a rule unfolds over frames, such as the blink after a
 * hurt.
 */
import static java.awt.event.KeyEvent.VK_DOWN;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The rules under play: score, the engine's sprite list, Mario's sizes, deaths and cheat codes. */
public class RulesTest {
	@Before
	public void startGame() throws Exception {
		Game.start();
	}

	@Test
	public void addScoreTurnsOneHundredPointsIntoALifePerCall() {
		Game.load("levels/level1.txt");
		MVBOffMario.score = 97;
		// 97 + 5 = 102 becomes score 2 and one life. 0 + 250 leaves 150 and still only one life,
		// because each call converts at most one hundred.
		MVBOffMario.addScore(5);
		assertEquals(2, MVBOffMario.score);
		assertEquals(4, MVBOffMario.lives);
		MVBOffMario.score = 0;
		MVBOffMario.addScore(250);
		assertEquals(150, MVBOffMario.score);
		assertEquals(5, MVBOffMario.lives);
	}

	@Test
	public void engineSwapRemovesAndKillAllSparesOnlyMario() throws Exception {
		Game.load(Game.level(
				"          ",
				" M   B   B",
				"llllllllll"));
		List<Sprite> s = Game.sprites();
		Sprite mario = s.get(0), b1 = s.get(1), b2 = s.get(2);
		// Removing the middle sprite moves the last one into the freed slot, so b2's genID becomes
		// 1. A second removal of the same sprite changes nothing.
		MVBOffMario.gen.removeSprite(b1);
		assertEquals(List.of(mario, b2), Game.sprites());
		assertEquals(1, b2.genID);
		assertEquals(-1, b1.genID);
		MVBOffMario.gen.removeSprite(b1);
		assertEquals(2, Game.sprites().size());

		// killAll removes Mario too. Afterwards columns 1 and 5 read ',' while column 9 still
		// holds 'B'.
		MVBOffMario.gen.killAll();
		assertTrue(Game.sprites().isEmpty());
		assertEquals(-1, mario.genID);
		assertEquals(",,B", "" + Game.cell(1, 1) + Game.cell(5, 1) + Game.cell(9, 1));

		// Adds past the capacity are dropped, so the list holds exactly MAX_SPRITES.
		// killLessThan(1) then empties it.
		for (int i = 0; i < GEngine.MAX_SPRITES + 5; i++) MVBOffMario.gen.addSprite(new Sprite((char) 0, 0, 0, 0));
		assertEquals(GEngine.MAX_SPRITES, Game.sprites().size());
		MVBOffMario.gen.killLessThan(1);
		assertTrue(Game.sprites().isEmpty());
	}

	@Test
	public void marioGrowsShrinksDucksAndCrouchesOnHisFeetAndBlinksWhenHurt() throws Exception {
		Game.load(Game.level(
				"          ",
				" M        ",
				"llllllllll"));
		Mario m = Game.mario();
		// Growing keeps the feet in place: a 12-pixel Mario at y 12 becomes 24 pixels tall at y 0.
		// A second grow arms him.
		m.grow();
		assertEquals(0, m.bounds.y);
		assertEquals(24, m.bounds.height);
		m.grow();
		assertTrue((boolean) Game.get(m, "armed"));
		// Holding down ducks him to 12 pixels, and releasing it stands him back up to 24.
		Game.press(VK_DOWN, 0);
		Game.step(1);
		assertEquals(12, m.bounds.height);
		Game.release(VK_DOWN);
		Game.step(1);
		assertEquals(24, m.bounds.height);

		// crouch drops the top to y 12, and standUp raises it again.
		m.crouch();
		assertEquals(12, m.bounds.y);
		assertEquals(12, m.bounds.height);
		m.standUp();
		assertEquals(0, m.bounds.y);
		m.crouch();
		// Shrinking a crouched big Mario leaves him small at y 12, unarmed and not crouching, with
		// an 80-step blink.
		m.shrink();
		assertEquals(12, m.bounds.y);
		assertFalse(m.crouch || m.mayor || (boolean) Game.get(m, "armed"));
		assertEquals(80, m.blinkTime);

		// A second shrink during the blink costs no life. The blink flag flips on each step while
		// blinkTime counts down, reaching 78 after two steps.
		m.shrink();
		assertEquals(3, MVBOffMario.lives);
		Game.step(1);
		assertTrue((boolean) Game.get(m, "blink"));
		Game.step(1);
		assertFalse((boolean) Game.get(m, "blink"));
		assertEquals(78, m.blinkTime);
		// A small Mario cannot crouch.
		m.crouch();
		assertEquals(12, m.bounds.height);
		assertFalse(m.crouch);
	}

	@Test
	public void deathNearTheStartResetsTheLevel() {
		Game.load("levels/level1.txt");
		Map map = MVBOffMario.map;
		// Three blocks in row 6 are hit from below and the tile at (4, 9) from above before Mario
		// dies at column 15.
		for (int x : new int[] {9, 11, 20})
			map.doAction(new Map.HitInfo(0, Map.HitInfo.FIRST, x, 6, Map.HitInfo.ROOF));
		map.doAction(new Map.HitInfo(0, Map.HitInfo.FIRST, 4, 9, Map.HitInfo.FLOOR));
		Mario m = Game.mario();
		m.moveTo(15 * 12, 108);
		m.die();
		assertEquals(2, MVBOffMario.lives);
		assertTrue(MVBOffMario.gp.msg.contains("M U E R T O"));
		// After the death, the cells read '.' at (4, 9) and (9, 6), 'b' at (11, 6) and 'm' at (20,
		// 6), and Mario restarts at x 24.
		assertEquals("..bm", "" + Game.cell(4, 9) + Game.cell(9, 6) + Game.cell(11, 6) + Game.cell(20, 6));
		assertEquals(2 * 12, Game.mario().bounds.x);
	}

	@Test
	public void cheatCodesMatchOnlyUnbrokenRuns() {
		Game.load("levels/level1.txt");
		// A stray 'q' breaks "bpx". In "bbpx" the run restarts at the second 'b', so the code
		// matches.
		Game.type("bqpx");
		assertFalse(MVBOffMario.BOPS);
		Game.type("bbpx");
		assertTrue(MVBOffMario.BOPS);
		Game.type("byosupx");
		// "yosup" still matches inside "byosupx". The leftover letters do not complete "bpx", so
		// BOPS stays on.
		assertEquals(4, MVBOffMario.lives);
		assertTrue(MVBOffMario.BOPS);
		// Each complete "bpx" toggles BOPS, so three runs in a row turn it from on to off.
		Game.type("bpxbpxbpx");
		assertFalse(MVBOffMario.BOPS);
	}
}
