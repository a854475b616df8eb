/*
 * Checks Map's loader and collision queries against the shipped level1 file and small levels
 * written by Game.level. Most tests read the packed cell grid through reflection and compare raw
 * char values. The switch test writes MVBOffMario.switches, a static array shared with every other
 * test class, so an after-hook replaces it after each test.
 */
import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

/** Map's loader, packed cells, switch-gated bricks and collision checks. */
public class MapTest {
	/**
	 * Without this reset, switches left on here would change which bricks are solid in later
	 * tests, since the array is static.
	 */
	@After
	public void clearSwitches() {
		MVBOffMario.switches = new boolean[10];
	}

	/**
	 * Reads Map's private grid, indexed by sublevel, then column, then row, as Game.cell does.
	 */
	static char[][][] cells(Map map) {
		return (char[][][]) Game.get(map, "map");
	}

	@Test
	public void aMissingFileOrARowWithoutCrLfIsRefused() throws Exception {
		Path p = Files.createTempFile("level", ".txt");
		// The second row ends in a bare LF, so the loader must reject the file and print a message
		// naming the path before throwing.
		Files.write(p, "010000302\r\nTest\r\nabc\r\nabc\n".getBytes(StandardCharsets.US_ASCII));
		String out = Game.out(() -> assertThrows(IllegalArgumentException.class, () -> new Map(p.toString())));
		assertTrue(out, out.startsWith("Can't load level: " + p));
		assertTrue(out, out.contains("Missing CR"));
		// A missing file carries the same "Can't load level" prefix, this time in the exception
		// message itself.
		Exception e = assertThrows(IllegalArgumentException.class, () -> new Map("levels/none.txt"));
		assertEquals("Can't load level: levels/none.txt", e.getMessage());
	}

	@Test
	public void loaderPacksPipesGatesSwitchesAndEntrances() throws Exception {
		char[][][] c = cells(new Map("levels/level1.txt"));
		// Pipe, gate and switch cells hold a low part plus a number shifted left by 11. The cells
		// beside or above them keep plain values.
		assertEquals(0x01fc + (1 << 11), c[0][44][8]);
		assertEquals('\u00fc', c[0][44][9]);
		assertEquals(0x0347 + (10 << 11), c[0][57][9]);
		assertEquals("\u00e7\u0167\u01e7\u0267\u02e7",
				"" + c[0][57][8] + c[0][56][8] + c[0][58][8] + c[0][56][9] + c[0][58][9]);
		assertEquals('Y' + (4 << 11), c[0][38][9]);
		assertEquals('4', c[0][38][8]);
		assertEquals(0x027c + (10 << 11), c[1][4][2]);
		assertEquals("\u00fc\u00fc", "" + c[1][4][0] + c[1][4][1]);
		assertEquals(0x0347, c[1][14][7]);

		// For a small level, the 'g' above the '2' and the '|' cells beside the 5 and 6 get packed
		// the same way as in level1.
		c = cells(new Map(Game.level(
				" g        ",
				" 2 |5  6| ")));
		assertEquals(0x00c7 + (2 << 11), c[0][1][1]);
		assertEquals('\u03e7', c[0][1][0]);
		assertEquals(0x02fc + (5 << 11), c[0][4][1]);
		assertEquals(0x037c + (6 << 11), c[0][7][1]);
		assertEquals("\u017c\u017c", "" + c[0][3][1] + c[0][8][1]);
	}

	@Test
	public void portalEntranceIsTheLeftmostPOrElseTheOrigin() throws Exception {
		Map map = new Map("levels/level1.txt");
		// Sublevel 0 of level1 enters at (57, 9). After restoreMapState(1), the entrance becomes
		// sublevel 1's (4, 2).
		assertEquals(new Point(57, 9), map.getPortalEntrance());
		map.restoreMapState(1);
		assertEquals(new Point(4, 2), map.getPortalEntrance());
		// With two P cells, the leftmost one, at column 1, wins. A level with no P falls back to
		// (0, 0).
		assertEquals(new Point(1, 1), new Map(Game.level(" G  G ", " P  P ")).getPortalEntrance());
		assertEquals(new Point(0, 0), new Map(Game.level("  ", "  ")).getPortalEntrance());
	}

	@Test
	public void switchGatedBricksStandByTheirSwitch() throws Exception {
		// Each brick at column x is gated by switch switchOf[x]. For example, '(' at x = 3 reads
		// switch 9 and is solid only while it is on, whereas '!' at x = 0 reads switch 1 and is
		// solid only while it is off.
		String bricks = "!#@(^%&*)$";
		int[] switchOf = {1, 3, 2, 9, 6, 5, 7, 8, 0, 4};
		String solidWhenOn = "(&*";
		Map map = new Map(Game.level(bricks));
		for (int x = 0; x < bricks.length(); x++) {
			char b = bricks.charAt(x);
			for (boolean on : new boolean[] {false, true}) {
				MVBOffMario.switches[switchOf[x]] = on;
				boolean solid = solidWhenOn.indexOf(b) >= 0 == on;
				String what = b + " with switch " + on;
				assertEquals(what, solid, map.isFloor(x, 0));
				// '$' counts as floor when solid but never as wall or roof.
				assertEquals(what, solid && b != '$', map.isWall(x, 0));
				assertEquals(what, solid && b != '$', map.isRoof(x, 0));
			}
		}
	}

	@Test
	public void cornerChecksMergeTwoCellsIntoOneHit() throws Exception {
		Map map = new Map(Game.level(
				"o         ",
				"          ",
				"YYzooz    "));
		// The 12-pixel box at x 6, y 13 straddles columns 0 and 1 of the 'Y' row. With both flags
		// set the hit reports column 0, with the second flag cleared it reports column 1, and with
		// the first cleared it reports no action.
		Map.HitInfo hit = map.checkFloor(new Rectangle(6, 13, 12, 12), true, true, 6, 12);
		assertEquals(0, hit.actX);
		assertEquals(Map.HitInfo.FIRST, hit.type);
		hit = map.checkFloor(new Rectangle(6, 13, 12, 12), true, false, 6, 12);
		assertEquals(1, hit.actX);
		assertEquals(Map.HitInfo.FIRST, hit.type);
		assertEquals(Map.HitInfo.NO_ACTION, map.checkFloor(new Rectangle(6, 13, 12, 12), false, true, 6, 12).actX);

		// At x 30 the box covers 'z' and 'o' in columns 2 and 3. newLoc 12 is row 2's top edge at
		// 24 minus the box height of 12.
		hit = map.checkFloor(new Rectangle(30, 13, 12, 12), true, true, 30, 12);
		assertEquals(12, hit.newLoc);
		assertEquals(Map.HitInfo.NO_ACTION, hit.actX);
		hit = map.checkFloor(new Rectangle(54, 13, 12, 12), true, true, 54, 12);
		assertEquals(12, hit.newLoc);
		hit = map.checkFloor(new Rectangle(54, 13, 12, 12), true, false, 54, 12);
		// At x 54 with the second flag cleared, only column 5's 'z' is checked and it reports not
		// solid.
		assertEquals(Map.HitInfo.NOT_SOLID, hit.newLoc);
		assertEquals(5, hit.actX);
		// At y 12 the box still ends inside row 1, so no floor is reached and no hit comes back.
		assertNull(map.checkFloor(new Rectangle(6, 12, 12, 12), true, true, 6, 11));

		// The 'o' in row 0 ends at y 12, which stops the rising box. The right wall puts the box
		// at 36, one cell left of column 4, and the left wall puts it at 48, the right edge of
		// column 3.
		assertEquals(12, map.checkRoof(new Rectangle(0, 11, 12, 24), true, true, 0, 14).newLoc);
		assertEquals(36, map.checkRightWall(new Rectangle(40, 13, 12, 12), true, true, 38, 13).newLoc);
		assertEquals(48, map.checkLeftWall(new Rectangle(44, 13, 12, 12), true, true, 46, 13).newLoc);
		// A column left of the map counts as wall. Column 10, one past this 10-wide level, does
		// not.
		assertTrue(map.isWall(-1, 0));
		assertFalse(map.isWall(10, 0));
	}
}
