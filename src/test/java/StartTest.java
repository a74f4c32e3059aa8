import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's Headless host and drives it by key presses. */
public class StartTest {

	@Test
	public void titleGivesWayToTheLanguageMenuAndEnglishToTheMainMenu() throws Exception {
		Headless.main(new String[] { "--device", "handset/device.xml", "--appclassloader", "system",
				"APPFootball" });
		APPFootball app = (APPFootball) MIDletBridge.getCurrentMIDlet();

		settle(app);
		assertEquals(12, app.state);
		assertTrue(app.screens.getScreen() instanceof TitleScreen);

		app.screens.keyPressed(Canvas.KEY_NUM5);
		settle(app);
		assertEquals(13, app.state);
		assertFalse(app.game.languageSet);

		app.screens.keyPressed(app.screens.getKeyCode(Canvas.FIRE));
		settle(app);
		assertEquals(0, app.state);
		assertTrue(app.screens.getScreen() instanceof ListMenu);
		assertTrue(app.game.languageSet);
		assertEquals(0, app.game.languageIndex);
		assertEquals("Menu", app.game.strings[19]);
	}

	/** Waits until the canvas has loaded its scene and the last key has been taken. */
	static void settle(APPFootball app) throws Exception {
		Field pending = GameCanvas.class.getDeclaredField("pending");
		Field action = GameCanvas.class.getDeclaredField("pendingAction");
		pending.setAccessible(true);
		action.setAccessible(true);
		long end = System.currentTimeMillis() + 5000;
		while (app.screens == null || pending.get(app.screens) != null
				|| action.getByte(app.screens) != 0) {
			assertTrue("the canvas did not settle", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		Thread.sleep(150);
	}
}
