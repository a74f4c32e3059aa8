/*
 * Checks the text and image helpers of Resources. wrapText must break at bars and after hyphens,
 * replaceFirst must replace only the first mark, and loadImages must give each copy its own kit
 * colour. A Phone is started first so that the emulator supplies the Font and Image classes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ResourcesTest {

	@Test
	public void textWrapsAtBarsAndAfterHyphensAndFillsMarks() throws Exception {
		Font font = new Phone().app.resources.font;
		// A bar forces a line break, and two bars leave an empty line between them.
		assertArrayEquals(new String[] { "aaa", "bbb" }, Resources.wrapText("aaa|bbb", 1000, font));
		assertArrayEquals(new String[] { "aaa", "", "bbb" }, Resources.wrapText("aaa||bbb", 1000, font));
		// A width one pixel short of "well-known" makes the wrap break after the hyphen.
		assertArrayEquals(new String[] { "well-", "known", "words" },
				Resources.wrapText("well-known words", font.stringWidth("well-known") - 1, font));

		assertEquals("Azuria against #", Resources.replaceFirst("# against #", "#", "Azuria"));
		assertEquals("no mark", Resources.replaceFirst("no mark", "#", "Azuria"));
	}

	@Test
	public void eachPlayerImageGetsItsKitInPlaceOfTheBlue() throws Exception {
		new Phone();
		Image[] images = new Image[2];
		// The top-left pixel of each image, with alpha masked off, must be the kit colour given
		// for it.
		Resources.loadImages(images, "/player.png", new int[] { 0xFF0000, 0x00FF00 });
		int[] pixel = new int[1];
		images[0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
		images[1].getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0x00FF00, pixel[0] & 0xFFFFFF);
	}
}
