/*
 * Hosts one scene at a time and drives it from a loop that requeues run() through
 * display.callSerially. Each run either loads the pending scene and makes it current, or hands the
 * current scene one queued key action, or sleeps to keep about 20 runs a second; it then counts
 * down the scene timeout. Switching unloads the current scene and calls start() on the new one at
 * once, while load() waits for the next run. Pausing unloads the scene and keeps it as pending, so
 * resuming reloads it. Until a scene is current, paint draws a progress strip.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

	/**
	 * Non-null while a switch is waiting for run() to load it.
	 */
	private Scene pending;

	private Scene current;

	private Resources resources;
	boolean paused;
	private int progress;
	/**
	 * Counted in runs, not milliseconds; runs that deliver a key skip the sleep, so key presses
	 * make it expire sooner.
	 */
	private int timeoutTicks;
	private long lastFrameTime;

	public static final byte KEY_NUM0 = 7;
	public static final byte KEY_NUM1 = 8;
	public static final byte KEY_NUM2 = 9;
	public static final byte KEY_NUM3 = 10;
	public static final byte KEY_NUM4 = 11;
	public static final byte KEY_NUM5 = 12;
	public static final byte KEY_NUM6 = 13;
	public static final byte KEY_NUM7 = 14;
	public static final byte KEY_NUM8 = 15;
	public static final byte KEY_NUM9 = 16;
	public static final byte KEY_CHEAT = 17;

	public static final byte ACTION_UP = 1;
	public static final byte ACTION_DOWN = 2;
	public static final byte ACTION_LEFT = 3;
	public static final byte ACTION_RIGHT = 4;

	public static final byte KEY_FIRE = 5;
	public static final byte KEY_END = 6;

	/**
	 * Holds at most one action code, with 0 meaning none; a new press replaces an action not yet
	 * delivered.
	 */
	private byte pendingAction;

	private static final int[] cheatCode = { Canvas.KEY_POUND,
			Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_POUND };
	private int cheatIndex;

	public Image background;

	public APPFootball app;

	/**
	 * Counts queued run() callbacks; every requeue first checks for zero, so only one stays
	 * queued.
	 */
	private int pendingRuns;

	private static int frameDelay = 1000 / 20;

	public GameCanvas(Resources res, APPFootball app) {
		this.app = app;
		resources = res;
		progress = 0;
		timeoutTicks = 0;
		paused = false;
		lastFrameTime = 0;
		pendingAction = 0;

		setFullScreenMode(true);

		cheatIndex = 0;

		try {
			background = Image.createImage("/sw.png");
		} catch (Exception _e) {
		}

		res.display.setCurrent(this);

		pendingRuns = 1;
		res.display.callSerially(this);
	}

	public void setScreen(Scene scene) {
		switchScreen(scene, true);
	}

	public void switchScreen(Scene scene, boolean runLoad) {
		// Asking for the current scene again keeps it and queues another load() on it, without
		// unload().
		if (current == scene) {
			pending = current;
			return;
		}

		clearScreen();

		pending = scene;
		// With runLoad false, start() is skipped but load() still happens on the next run.
		if (runLoad && pending != null) {
			pending.start();
		}
	}

	public Scene getScreen() {
		if (pending != null) {
			return pending;
		}
		return current;
	}

	public void keyPressed(int key) {
		pendingAction = 0;
		// Keys pressed while no scene is current are dropped and do not advance the cheat
		// sequence.
		if (current == null) {
			return;
		}

		// A mismatch resets the sequence to its start; finishing it sets the cheat action, which
		// stands unless the mapping below assigns another action.
		if (key == cheatCode[cheatIndex]) {
			cheatIndex++;
			if (cheatIndex == cheatCode.length) {
				cheatIndex = 0;
				pendingAction = GameCanvas.KEY_CHEAT;
			}
		} else {
			cheatIndex = 0;
		}

		// Digit keys are matched by key code first; other codes go to getGameAction, then to raw
		// codes 21 and 22 of either sign.
		switch (key) {
		default:
			switch (getGameAction(key)) {
			default:
				// device-specific key codes
				switch (Math.abs(key)) {
				default:
					return;
				case 21:
					pendingAction = GameCanvas.KEY_FIRE;
					break;
				case 22:
					pendingAction = GameCanvas.KEY_END;
					break;
				}
				break;
			case Canvas.UP:
				pendingAction = GameCanvas.ACTION_UP;
				break;
			case Canvas.FIRE:
				pendingAction = GameCanvas.KEY_FIRE;
				break;
			case Canvas.DOWN:
				pendingAction = GameCanvas.ACTION_DOWN;
				break;
			case Canvas.LEFT:
				pendingAction = GameCanvas.ACTION_LEFT;
				break;
			case Canvas.RIGHT:
				pendingAction = GameCanvas.ACTION_RIGHT;
				break;
			}
			break;
		case Canvas.KEY_NUM7:
			pendingAction = GameCanvas.KEY_NUM7;
			break;
		case Canvas.KEY_NUM8:
			pendingAction = GameCanvas.KEY_NUM8;
			break;
		case Canvas.KEY_NUM9:
			pendingAction = GameCanvas.KEY_NUM9;
			break;
		case Canvas.KEY_NUM4:
			pendingAction = GameCanvas.KEY_NUM4;
			break;
		case Canvas.KEY_NUM5:
			pendingAction = GameCanvas.KEY_NUM5;
			break;
		case Canvas.KEY_NUM6:
			pendingAction = GameCanvas.KEY_NUM6;
			break;
		case Canvas.KEY_NUM1:
			pendingAction = GameCanvas.KEY_NUM1;
			break;
		case Canvas.KEY_NUM2:
			pendingAction = GameCanvas.KEY_NUM2;
			break;
		case Canvas.KEY_NUM3:
			pendingAction = GameCanvas.KEY_NUM3;
			break;
		case Canvas.KEY_NUM0:
			pendingAction = GameCanvas.KEY_NUM0;
			break;
		}
	}

	/**
	 * serviceRepaints paints at once, so the strip updates while a load() is still running inside
	 * run().
	 */
	public void setProgress(int p) {
		progress = p;
		repaint();
		serviceRepaints();
	}

	public void paint(Graphics g) {
		if (current == null) {
			if (background != null) {
				g.setColor(0x3194);
				g
						.fillRect(0, 0, getWidth(), 2 + background
								.getHeight());
				// Draws progress + 1 copies side by side, so progress 2 shows three.
				for (int i = 0; i <= progress; ++i) {
					g.drawImage(background, i
							* background.getWidth(), 1, Graphics.LEFT
							| Graphics.TOP);
				}
			}
		} else {
			current.paint(g);
		}
	}

	public synchronized void setPaused(boolean pause) {
		if (pause == paused) {
			return;
		}
		paused = pause;

		if (paused) {
			if (current != null) {
				// Kept as pending so that resuming calls load() again but not start().
				pending = current;
				clearScreen();
			}
		} else if (pendingRuns == 0) {
			pendingRuns = 1;
			resources.display.callSerially(this);
		}
	}

	public void setTimeout(int time) {
		timeoutTicks = time;
	}

	public synchronized void run() {
		--pendingRuns;

		if (paused) {
			return;
		}

		if (pending != null) {

			try {
				pending.load();
			} catch (Exception _e) {
			}
			current = pending;
			pending = null;
			// Keys pressed while the scene was loading are discarded.
			pendingAction = 0;
			repaint();
		} else {
			try {
				if (pendingAction != 0 && current != null) {
					current.onKey(pendingAction);
					pendingAction = 0;
				} else {
					long time = System.currentTimeMillis();
					// If the last frame was 30 ms ago, this sleeps 20 ms; a run that delivers a
					// key skips the wait.
					if (time - lastFrameTime < frameDelay) {
						Thread.sleep(frameDelay - (time - lastFrameTime));
					}
					lastFrameTime = System.currentTimeMillis();
				}
				if (timeoutTicks > 0 && current != null) {
					--timeoutTicks;
					if (timeoutTicks == 0) {
						current.onTimeout();
					}
				}
			} catch (Exception _e) {
			}
		}

		if (pendingRuns == 0) {
			pendingRuns = 1;
			resources.display.callSerially(this);
		}
	}

	/**
	 * Resets timeout and progress so the next scene starts fresh; does nothing when no scene is
	 * current.
	 */
	void clearScreen() {
		if (current != null) {
			timeoutTicks = 0;
			progress = 0;
			current.unload();
			current = null;
			repaint();
		}
	}
}
