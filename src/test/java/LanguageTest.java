/*
 * Checks that picking a language, from the first menu or from settings, reloads the strings and
 * the menu text. Also checks that each string file gives the expected string count for every
 * group.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LanguageTest {

	@Test
	public void theLanguageMenuAndSettingsLanguageReloadTheStrings() throws Exception {
		Phone phone = new Phone().press(Canvas.KEY_NUM5);
		assertEquals(13, phone.app.state);

		// One step down from the first entry selects language index 1, whose string 19 in group 4
		// is "Menü".
		phone.action(Canvas.DOWN).fire();
		assertEquals(0, phone.app.state);
		assertEquals(1, phone.app.resources.languageIndex);
		assertEquals("Menü", phone.app.resources.strings[19]);
		String[] menu = (String[]) Phone.field(phone.app.screens.getScreen(), "entries");
		assertEquals("Spielen", menu[0]);

		phone.down(1).fire().fire();
		assertEquals(13, phone.app.state);
		phone.down(4).fire();
		assertEquals(0, phone.app.state);
		assertEquals(4, phone.app.resources.languageIndex);
		assertEquals("Menú", phone.app.resources.strings[19]);
		menu = (String[]) Phone.field(phone.app.screens.getScreen(), "entries");
		assertEquals("Jugar", menu[0]);
	}

	@Test
	public void everyLanguageReadsBackWithTheGroupSizes() throws Exception {
		new Phone();
		Resources resources = new Resources();
		// These are the string counts of groups 0 to 4, and they must match in all five languages.
		// Each read skips the byte sizes of the earlier groups, so a wrong size lands on the wrong
		// group.
		int[] sizes = { 158, 50, 42, 2, 36 };
		for (int language = 0; language < 5; language++) {
			resources.languageIndex = (byte) language;
			for (int group = 0; group < sizes.length; group++)
				assertEquals("/s" + language + " group " + group, sizes[group],
						resources.loadStrings(group).length);
		}
	}
}
