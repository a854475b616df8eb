import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import org.junit.Test;

/** The start as main does it: window, media, title dialog, level 1, the first key starts play. */
public class StartTest {
	@Test
	public void startShowsLevelOneUntilTheFirstKey() throws Exception {
		Game.start();
		assertTrue(GMedia.IMAGES);
		assertNotNull(GMedia.getImage("PlayerHead"));
		assertEquals(1, MVBOffMario.level);
		assertEquals("Level 1", MVBOffMario.map.getSubLevMsg());
		assertEquals("Level 1", MVBOffMario.gp.msg);
		assertEquals(new Rectangle(2 * 12, 9 * 12, 12, 12), MVBOffMario.mario.bounds);
		Thread.sleep(200);
		assertFalse(MVBOffMario.gen.isRunning());

		Game.press(KeyEvent.VK_RIGHT, 0);
		assertTrue(MVBOffMario.gen.isRunning());
		assertNull(MVBOffMario.gp.msg);
		MVBOffMario.gen.stop();
	}
}
