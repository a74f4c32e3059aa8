import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's Headless host and presses its keys. */
class Phone {
	static final int LEFT_SOFT = -21;
	static final int RIGHT_SOFT = -22;

	final APPFootball app;

	Phone() throws Exception {
		Headless.main(new String[] { "--device", "handset/device.xml", "--appclassloader", "system",
				"APPFootball" });
		app = (APPFootball) MIDletBridge.getCurrentMIDlet();
		settle();
	}

	/** Presses a key as the phone sends it and waits until the game has taken it. */
	Phone press(int keyCode) throws Exception {
		app.screens.keyPressed(keyCode);
		settle();
		return this;
	}

	/** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
	Phone action(int gameAction) throws Exception {
		return press(app.screens.getKeyCode(gameAction));
	}

	Phone fire() throws Exception {
		return action(Canvas.FIRE);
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
		Thread.sleep(120);
	}

	/** Waits, up to the given seconds, until the game reaches the state. */
	Phone waitForState(int state, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (app.state != state) {
			assertTrue("state " + app.state + ", not " + state, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		settle();
		return this;
	}

	/** Reads a field of a scene that the game keeps to itself. */
	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
