import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's Headless host and presses its keys. */
class Phone {
	static final int RIGHT_SOFT = -22;

	interface Check {
		boolean ok() throws Exception;
	}

	APPFootball app;

	Phone() throws Exception {
		Headless.main(new String[] { "--device", "handset/device.xml", "--appclassloader", "system",
				"APPFootball" });
		app = (APPFootball) MIDletBridge.getCurrentMIDlet();
		settle();
	}

	/** Starts the MIDlet anew in the same host, as the phone does, keeping its record stores. */
	void restart() throws Exception {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		app = (APPFootball) MIDletBridge.getCurrentMIDlet();
		settle();
	}

	/** Presses a key as the phone sends it and waits until the game has taken it. */
	Phone press(int... keyCodes) throws Exception {
		for (int keyCode : keyCodes) {
			app.screens.keyPressed(keyCode);
			settle();
		}
		return this;
	}

	/** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
	Phone action(int gameAction) throws Exception {
		return press(app.screens.getKeyCode(gameAction));
	}

	Phone fire() throws Exception {
		return action(Canvas.FIRE);
	}

	Phone down(int times) throws Exception {
		for (int i = 0; i < times; i++)
			action(Canvas.DOWN);
		return this;
	}

	/** The game's own cheat code. */
	Phone cheat() throws Exception {
		return press(Canvas.KEY_POUND, Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_POUND);
	}

	/** In the Play menu: unlocks its modes with the cheat code and opens the one at the row. */
	Phone mode(int row) throws Exception {
		return cheat().down(row).fire();
	}

	/** From the title to the main menu in English. */
	Phone toMainMenu() throws Exception {
		press(Canvas.KEY_NUM5).fire();
		assertTrue(app.state == 0);
		return this;
	}

	/** Presses 5 to hurry the game along while the check holds. */
	Phone hurry(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			synchronized (app.screens) {
				if (!check.ok())
					break;
				app.screens.keyPressed(Canvas.KEY_NUM5);
			}
			assertTrue("still " + what, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		settle();
		return this;
	}

	/** Hurries the screen up now (a news screen, a lineup) along until the next one. */
	Phone skip() throws Exception {
		final Object screen = app.screens.getScreen();
		return hurry("on " + screen, () -> app.screens.getScreen() == screen);
	}

	/** The news screen up now, after waiting for it. */
	int news() throws Exception {
		waitForState(3);
		return ((NewsScreen) app.screens.getScreen()).getIndex();
	}

	/** From the main menu: a friendly of team 0 against team 1, up to its start. */
	Phone friendly() throws Exception {
		fire().mode(1).fire().fire();
		skip();
		return this;
	}

	/** Waits, up to 20 seconds, until the check holds. */
	Phone waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		settle();
		return this;
	}

	Phone waitForState(final int state) throws Exception {
		return waitFor("state " + state, () -> app.state == state);
	}

	GameScreen match() {
		return (GameScreen) app.screens.getScreen();
	}

	/** Waits until the check holds between two frames, and then makes the change there. */
	Phone when(String what, final Check check, final Runnable change) throws Exception {
		return waitFor(what, () -> {
			synchronized (app.screens) {
				if (!check.ok())
					return false;
				change.run();
				return true;
			}
		});
	}

	/** Waits for play in a match, then moves its score and clock to full time. */
	Phone endMatch(final int wins, final int losses) throws Exception {
		final GameScreen match = match();
		return when("play", () -> match.state == 0, () -> {
			match.wins = (byte) wins;
			match.losses = (byte) losses;
			match.startTime -= (app.resources.level * 60 + 1) * 1000L;
		});
	}

	/** Waits until the canvas has loaded its scene and the last key has been taken. */
	void settle() throws Exception {
		Field pending = GameCanvas.class.getDeclaredField("pending");
		Field action = GameCanvas.class.getDeclaredField("pendingAction");
		pending.setAccessible(true);
		action.setAccessible(true);
		long end = System.currentTimeMillis() + 5000;
		while (pending.get(app.screens) != null || action.getByte(app.screens) != 0) {
			assertTrue("the canvas did not settle", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		Thread.sleep(100);
	}

	/** Reads a field that a class keeps to itself. */
	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
