/*
 * Checks the menus through key presses: the information panel's scrolling and closing keys, the
 * settings toggles and level cycle, the Play menu's locked rows, and that Exit stores the prefs a
 * new Resources reads back. The helpers items and cursor read the private itemIds and cursor
 * fields of whatever screen is current, so they only work while a screen with those fields is up.
 * A test's later presses depend on the cursor row its earlier presses left behind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {

	static int[] items(Phone phone) throws Exception {
		// itemIds holds boxed Integer ids, which items unboxes into an int array for
		// assertArrayEquals.
		Vector ids = (Vector) Phone.field(phone.app.screens.getScreen(), "itemIds");
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = ((Integer) ids.elementAt(i)).intValue();
		return result;
	}

	static int cursor(Phone phone) throws Exception {
		return ((Integer) Phone.field(phone.app.screens.getScreen(), "cursor")).intValue();
	}

	@Test
	public void informationScrollsAndClosesWithFireFiveOrTheRightSoftKey() throws Exception {
		Phone phone = new Phone().toMainMenu();
		// The loop reopens the information panel once for each of the three keys that close it.
		int[] closeKeys = { phone.app.screens.getKeyCode(Canvas.FIRE), Canvas.KEY_NUM5, Phone.RIGHT_SOFT };
		for (int key : closeKeys) {
			phone.down(2).fire();
			assertEquals(4, phone.app.state);
			MessagePanel panel = (MessagePanel) phone.app.screens.getScreen();
			phone.action(Canvas.DOWN);
			// One DOWN scrolls by exactly one lineHeight, and the 2 key scrolls back to offset 0.
			int scrolled = ((Integer) Phone.field(panel, "scrollOffset")).intValue();
			assertEquals(phone.app.resources.lineHeight, scrolled);
			phone.press(Canvas.KEY_NUM2);
			assertEquals(0, ((Integer) Phone.field(panel, "scrollOffset")).intValue());

			phone.press(key);
			assertEquals(0, phone.app.state);
			// Closing returns to the main menu, state 0, with its four items, ids 0 to 3.
			assertArrayEquals(new int[] { 0, 1, 2, 3 }, items(phone));
		}
	}

	@Test
	public void settingsToggleSoundMusicAndLevelAndOpenTactics() throws Exception {
		Phone phone = new Phone().toMainMenu().down(1).fire();
		assertEquals(5, phone.app.state);
		assertArrayEquals(new int[] { 19, 11, 13, 15, 14, 9 }, items(phone));

		// Row 1 toggles sound; soundOn and the sound object's soundActivated change together on
		// each press.
		phone.down(1).fire();
		assertFalse(phone.app.resources.soundOn);
		assertFalse(phone.app.resources.sound.soundActivated);
		phone.fire();
		assertTrue(phone.app.resources.soundOn);
		assertTrue(phone.app.resources.sound.soundActivated);

		phone.down(1).fire();
		assertFalse(phone.app.resources.musicOn);
		// Switching music off changes row 2's item id from 13 to 12, so the label follows the
		// setting.
		assertArrayEquals(new int[] { 19, 11, 12, 15, 14, 9 }, items(phone));

		phone.down(1);
		// Each fire on row 3 steps the level from 2 to 4, then 6, then back to 2, and the row's
		// item id follows as 16, 17, 15.
		int[] levels = { 4, 6, 2 };
		int[] levelItems = { 16, 17, 15 };
		for (int i = 0; i < levels.length; i++) {
			phone.fire();
			assertEquals(levels[i], phone.app.resources.level);
			assertEquals(levelItems[i], items(phone)[3]);
		}

		phone.down(1).fire();
		// Row 4 opens the tactics panel, state 6, and fire returns to settings with the same
		// items.
		assertEquals(6, phone.app.state);
		assertTrue(phone.app.screens.getScreen() instanceof MessagePanel);
		phone.fire();
		assertEquals(5, phone.app.state);
		assertArrayEquals(new int[] { 19, 11, 12, 15, 14, 9 }, items(phone));

		phone.down(5).fire();
		assertEquals(0, phone.app.state);
	}

	@Test
	public void playMenuSkipsTheLockedModesUntilTheCheatCode() throws Exception {
		Phone phone = new Phone().toMainMenu().fire();
		assertEquals(1, phone.app.state);
		assertArrayEquals(new int[] { 4, 5, 6, 7, 8, 9 }, items(phone));

		phone.down(1);
		// One DOWN from row 0 jumps to row 5 because rows 1 to 4 are locked; UP goes back to row
		// 0.
		assertEquals(5, cursor(phone));
		phone.action(Canvas.UP);
		assertEquals(0, cursor(phone));

		phone.cheat().down(1);
		// After the cheat code the same DOWN stops on row 1, which opens the flag picker, state 7.
		assertEquals(1, cursor(phone));
		phone.fire();
		assertEquals(7, phone.app.state);
	}

	@Test
	public void exitSavesThePrefsThatANewResourcesReadsBack() throws Exception {
		// The fresh start goes from the title to the language menu, where row 2 picks language 2.
		Phone phone = new Phone().press(Canvas.KEY_NUM5).down(2).fire();
		assertEquals(2, phone.app.resources.languageIndex);
		// The presses go into settings, turn sound off, move two rows to the level row and step
		// the level from 2 to 4.
		phone.down(1).fire().down(1).fire().down(2).fire();
		// These prefs are set by hand because the test never plays to earn them.
		phone.app.resources.teamUnlocked[2] = true;
		phone.app.resources.bestScore = 7;
		phone.app.resources.bestLevels = 3;
		phone.down(2).fire();
		assertEquals(0, phone.app.state);
		// Row 3 of the main menu is Exit, which stores the prefs.
		phone.down(3).fire();

		// A new Resources reads the stored prefs back, and every value set above must come back as
		// it was.
		Resources saved = new Resources();
		assertTrue(saved.languageSet);
		assertEquals(2, saved.languageIndex);
		assertFalse(saved.soundOn);
		assertTrue(saved.musicOn);
		assertEquals(4, saved.level);
		assertEquals(7, saved.bestScore);
		assertEquals(3, saved.bestLevels);
		assertFalse(saved.tutorialWon);
		assertArrayEquals(new boolean[] { false, false, true, false }, saved.teamUnlocked);
	}
}
