import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

	@Test
	public void titleGivesWayToTheLanguageMenuAndEnglishToTheMainMenu() throws Exception {
		Phone phone = new Phone();
		APPFootball app = phone.app;
		assertEquals(12, app.state);
		assertTrue(app.screens.getScreen() instanceof TitleScreen);

		phone.press(Canvas.KEY_NUM5);
		assertEquals(13, app.state);
		assertFalse(app.game.languageSet);

		phone.fire();
		assertEquals(0, app.state);
		assertTrue(app.screens.getScreen() instanceof ListMenu);
		assertTrue(app.game.languageSet);
		assertEquals(0, app.game.languageIndex);
		assertEquals("Menu", app.game.strings[19]);
	}
}
