/*
 * Checks the start-up path: with no language saved, the title screen leads to the language menu,
 * and once Exit has saved a language, a restart goes from the title straight to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

	@Test
	public void titleLeadsToTheLanguageMenuUntilALanguageIsSaved() throws Exception {
		Phone phone = new Phone();
		assertEquals(12, phone.app.state);
		// A new game opens on the title screen, state 12, and pressing 5 goes to the language
		// menu, state 13.
		assertTrue(phone.app.screens.getScreen() instanceof TitleScreen);

		phone.press(Canvas.KEY_NUM5);
		assertEquals(13, phone.app.state);
		assertFalse(phone.app.resources.languageSet);

		phone.fire();
		assertEquals(0, phone.app.state);
		assertTrue(phone.app.screens.getScreen() instanceof ListMenu);
		// Fire picks language 0, which shows "Menu" for string 19 on the main menu.
		assertEquals(0, phone.app.resources.languageIndex);
		assertEquals("Menu", phone.app.resources.strings[19]);

		// Exit saves the language; the next start goes from the title to the main menu.
		phone.down(3).fire().restart();
		assertEquals(12, phone.app.state);
		assertTrue(phone.app.resources.languageSet);
		phone.press(Canvas.KEY_NUM5);
		assertEquals(0, phone.app.state);
	}
}
