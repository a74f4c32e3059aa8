/*
 * Drives the game through cup mode and checks, after each result, the app state, the news shown,
 * the lineup size and the unlocks. Each stage has its own news number, so a four-team cup won
 * twice shows 10, then 16, then 11, then 15. The last test calls the private squad methods by
 * reflection and checks their rules directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class CupTest {

	/** From the main menu: the Play menu, unlocked by the cheat code, and its mode at row 'mode'. */
	static Phone cup(Phone phone, int mode) throws Exception {
		phone.fire().mode(mode);
		assertEquals(8, phone.app.state);
		return phone;
	}

	/**
	 * Waits for state 8 first, so that the current screen holds the formation array read here by
	 * reflection.
	 */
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
		// A first win gives news 16, but the second win in a four-team cup gives 15 and sets
		// teamUnlocked[0].
		assertEquals(15, phone.news());
		assertTrue(phone.app.resources.teamUnlocked[0]);
		phone.skip();
		assertEquals(1, phone.app.state);
	}

	@Test
	public void cupOfEightPlaysQuarterSemiAndFinalAndALossEndsIt() throws Exception {
		Phone phone = cup(new Phone().toMainMenu(), 3);
		assertEquals(8, lineup(phone).length);
		assertEquals(12, phone.news());
		phone.skip().endMatch(2, 0);
		assertEquals(17, phone.news());

		phone.skip();
		assertEquals(4, lineup(phone).length);
		assertEquals(13, phone.news());
		phone.skip().endMatch(1, 0);
		assertEquals(16, phone.news());
		assertEquals(14, phone.skip().news());
		// A 0-1 loss in the final gives news 20, and the next skip returns to state 1.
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
		// The 1-1 draw carries its score into the shoot-out scene in state 11. After cheat the
		// news is 16, the same as after a won round.
		phone.cheat();
		assertEquals(16, phone.news());

		assertEquals(11, phone.skip().news());
		phone.skip().endMatch(2, 2).waitForState(11);
		ShootOutTest.lose(phone);
		assertEquals(20, phone.news());
	}

	@Test
	public void squadsStartWithTeamOneNeverRepeatAndHalveByPairs() throws Exception {
		APPFootball app = new Phone().app;
		Method generate = APPFootball.class.getDeclaredMethod("generateSquad", boolean.class);
		Method shuffle = APPFootball.class.getDeclaredMethod("halveSquad");
		generate.setAccessible(true);
		shuffle.setAccessible(true);
		// Even rounds build 8-team squads and odd rounds build 4-team squads. Halving keeps team 1
		// first and takes one team from each pair, so with 4 teams half[1] must be squad[2] or
		// squad[3].
		for (int round = 0; round < 100000; round++) {
			generate.invoke(app, round % 2 == 0);
			byte[] squad = (byte[]) Phone.field(app, "squad");
			assertEquals(round % 2 == 0 ? 8 : 4, squad.length);
			assertEquals(1, squad[0]);
			boolean[] seen = new boolean[8];
			for (byte team : squad) {
				assertTrue(!seen[team]);
				seen[team] = true;
			}
			shuffle.invoke(app);
			byte[] half = (byte[]) Phone.field(app, "squad");
			assertEquals(squad.length / 2, half.length);
			assertEquals(1, half[0]);
			for (int i = 1; i < half.length; i++)
				assertTrue(half[i] == squad[2 * i] || half[i] == squad[2 * i + 1]);
		}
	}
}
