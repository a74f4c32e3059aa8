import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CupTest {

	/** From the main menu: the Play menu, unlocked by the cheat code, and its mode at row 'mode'. */
	static Phone cup(Phone phone, int mode) throws Exception {
		phone.fire().cheat().down(mode).fire();
		assertEquals(8, phone.app.state);
		return phone;
	}

	static byte[] lineup(Phone phone) throws Exception {
		phone.waitForState(8);
		return (byte[]) Phone.field(phone.app.screens.getScreen(), "formation");
	}

	@Test
	public void cupOfFourWonTwiceEndsChampionAndOpensTeamFour() throws Exception {
		Phone phone = cup(new Phone().toMainMenu(), 2);
		assertEquals(4, lineup(phone).length);
		assertEquals(10, phone.news());
		phone.skip().endMatch(1, 0);
		assertEquals(16, phone.news());
		assertEquals(11, phone.skip().news());
		phone.skip().endMatch(1, 0);
		assertEquals(15, phone.news());
		assertTrue(phone.app.game.optionFlags[0]);
		phone.skip();
		assertEquals(1, phone.app.state);
	}

	@Test
	public void cupOfEightPlaysQuarterSemiAndFinalAndALossEndsIt() throws Exception {
		Phone phone = cup(new Phone().toMainMenu(), 3);
		byte[] eight = lineup(phone);
		assertEquals(8, eight.length);
		assertEquals(12, phone.news());
		phone.skip().endMatch(2, 0);
		assertEquals(17, phone.news());

		phone.skip();
		byte[] four = lineup(phone);
		assertEquals(4, four.length);
		assertEquals(1, four[0]);
		for (int i = 1; i < 4; i++)
			assertTrue(four[i] == eight[2 * i] || four[i] == eight[2 * i + 1]);
		assertEquals(13, phone.news());
		phone.skip().endMatch(1, 0);
		assertEquals(16, phone.news());
		assertEquals(14, phone.skip().news());
		phone.skip().endMatch(0, 1);
		assertEquals(20, phone.news());
		phone.skip();
		assertEquals(1, phone.app.state);
	}

	@Test
	public void aDrawnCupMatchGoesToTheShootOutWhichDecidesTheRound() throws Exception {
		final Phone phone = cup(new Phone().toMainMenu(), 2);
		assertEquals(10, phone.news());
		phone.skip().endMatch(1, 1).waitForState(11);
		GameScene shootOut = (GameScene) phone.app.screens.getScreen();
		assertEquals(1, shootOut.scoreA);
		assertEquals(1, shootOut.scoreB);
		phone.cheat();
		assertEquals(16, phone.news());

		assertEquals(11, phone.skip().news());
		phone.skip().endMatch(2, 2).waitForState(11);
		ShootOutTest.lose(phone);
		assertEquals(20, phone.news());
	}
}
