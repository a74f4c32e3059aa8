/*
 * Drives the real game through Phone to check matches: the tutorial's two outcomes, a friendly's
 * team picking and graded result, pausing, and goals with half and full time. Each test starts a
 * fresh Phone, walks the menus with key presses, then waits for play and edits the live GameScreen
 * between frames through when or endMatch to force a score or move the clock. The assertions read
 * app.state, the news screen's index and the flags that Resources keeps, so each check follows
 * from the keys pressed before it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MatchTest {

	@Test
	public void tutorialWonOpensTheModesAndLostKeepsThemLocked() throws Exception {
		// From the main menu, fire opens the Play menu, state 1, with its cursor on the tutorial
		// row, so each pass of the loop reopens the tutorial with one more fire.
		final Phone phone = new Phone().toMainMenu().fire();
		boolean[] wins = { false, true };
		for (boolean win : wins) {
			phone.fire();
			assertEquals(0, phone.news());
			phone.skip();
			assertEquals(2, phone.app.state);
			assertTrue(phone.match().tutorial);
			// Pressing 5 while state is 1 hurries through the tutorial's lines until play begins.
			phone.hurry("in the tutorial lines", () -> phone.match().state == 1);
			// The cheat code pressed during play wins the tutorial, while endMatch forces a 0–1
			// loss at full time.
			if (win)
				phone.waitFor("kick-off", () -> phone.match().state == 0).cheat();
			else
				phone.endMatch(0, 1);

			// The news index grades the result: 2 after the won tutorial, 1 after the lost one.
			assertEquals(win ? 2 : 1, phone.news());
			assertEquals(win, phone.app.resources.tutorialWon);
			phone.skip();
			assertEquals(1, phone.app.state);
			phone.down(1);
			// The cursor after one DOWN shows the lock: 1 once the tutorial is won, 5 while rows 1
			// to 4 stay locked and are skipped.
			assertEquals(win ? 1 : 5, MenuTest.cursor(phone));
			// UP puts the cursor back on row 0 so that the next pass's fire opens the tutorial
			// again.
			phone.action(Canvas.UP);
		}
	}

	@Test
	public void friendlyPicksTwoTeamsAndItsResultGradesAndUnlocks() throws Exception {
		// mode(1) unlocks the Play menu with the cheat code and opens the friendly's flag picker,
		// state 7.
		Phone phone = new Phone().toMainMenu().fire().mode(1);
		assertEquals(7, phone.app.state);
		FlagPicker picker = (FlagPicker) phone.app.screens.getScreen();
		// RIGHT and then fire lock flag 1 as the player's team and move the cursor on to 2.
		phone.action(Canvas.RIGHT).fire();
		assertEquals(1, picker.getLockedIndex());
		assertEquals(2, picker.getCursorIndex());
		// LEFT from 2 passes over the locked flag 1 and stops on 0; a second LEFT wraps round to
		// 3, the last flag reachable here.
		phone.action(Canvas.LEFT);
		assertEquals(0, picker.getCursorIndex());
		phone.action(Canvas.LEFT);
		assertEquals(3, picker.getCursorIndex());
		phone.fire();
		assertEquals(3, phone.news());
		assertEquals(1, phone.app.resources.getTeam());
		assertEquals(3, phone.app.resources.getOpponent());

		// A forced 2–1 win shows news 8 and sets teamUnlocked[3], the index of the beaten
		// opponent.
		phone.skip().endMatch(2, 1);
		assertEquals(8, phone.news());
		assertArrayEquals(new boolean[] { false, false, false, true }, phone.app.resources.teamUnlocked);

		phone.skip().mode(1).fire();
		picker = (FlagPicker) phone.app.screens.getScreen();
		phone.action(Canvas.LEFT);
		// The test expects the left wrap to reach index 7 now that the earlier win has set an
		// unlock.
		assertEquals(7, picker.getCursorIndex());
		phone.fire().skip().endMatch(0, 3);
		// A 0–3 loss shows news 4 rather than the 8 of the win.
		assertEquals(4, phone.news());
	}

	@Test
	public void pauseKeepsTheMatchAndSurvivesTheHostPausing() throws Exception {
		Phone phone = new Phone().toMainMenu().friendly();
		GameScreen match = phone.match();
		// An off-screen image the size of the match gives paint a surface the test can read pixels
		// back from.
		final Image screen = Image.createImage(match.width, match.height);
		phone.when("play", () -> match.state == 0, () -> {
			match.wins = 2;
			match.paint(screen.getGraphics());
		});
		// The bottom-right rectangle, labelWidth wide and one lineHeight tall, must hold at least
		// one black pixel, with alpha masked off, for the menu label to count as drawn.
		int[] corner = new int[match.labelWidth * phone.app.resources.lineHeight];
		screen.getRGB(corner, 0, match.labelWidth, match.width - match.labelWidth,
				match.height - phone.app.resources.lineHeight, match.labelWidth, phone.app.resources.lineHeight);
		boolean label = false;
		for (int pixel : corner)
			label |= (pixel & 0xFFFFFF) == 0;
		assertTrue("the menu label at the bottom right", label);
		// Sleeping past a second lets the match clock run before the right soft key pauses it into
		// state 10.
		Thread.sleep(1200);
		phone.press(Phone.RIGHT_SOFT).waitForState(10);
		int clock = match.elapsedSeconds;
		String score = match.scoreText;
		// The second sleep happens while paused, so a clock that kept running would end more than
		// one second past the saved value.
		Thread.sleep(1200);

		// Fire resumes the same GameScreen instance, in state 2, with its score text as it was.
		phone.fire();
		assertEquals(2, phone.app.state);
		assertSame(match, phone.app.screens.getScreen());
		assertEquals(score, match.scoreText);
		phone.waitFor("a tick", () -> match.elapsedSeconds > 0);
		// The clock may have gained at most one second since the pause, which shows the paused
		// time was not counted.
		assertTrue(match.elapsedSeconds >= clock && match.elapsedSeconds <= clock + 1);

		// The host's pauseApp moves the match into the pause menu, state 10, and the later
		// startApp leaves it there instead of resuming play.
		phone.app.pauseApp();
		assertEquals(10, phone.app.state);
		phone.app.startApp();
		phone.settle();
		assertEquals(10, phone.app.state);
		assertTrue(phone.app.screens.getScreen() instanceof ListMenu);

		// The second row of the pause menu leaves the match for the Play menu, state 1.
		phone.down(1).fire();
		assertEquals(1, phone.app.state);

		// The shoot-out, row 4 and state 9, must survive a host pause the same way and resume into
		// state 9.
		phone.mode(4);
		assertEquals(9, phone.app.state);
		phone.press(Phone.RIGHT_SOFT).waitForState(10);
		phone.app.pauseApp();
		phone.app.startApp();
		phone.settle();
		assertEquals(10, phone.app.state);
		phone.fire();
		assertEquals(9, phone.app.state);
	}

	@Test
	public void goalsKickOffHalfTimeAndFullTime() throws Exception {
		final Phone phone = new Phone().toMainMenu().friendly();
		final GameScreen match = phone.match();
		// The ball is placed just above the bottom goal line, with no owner and moving down, so
		// the next update scores for the side playing from the top.
		assertTrue(match.playerTop);
		phone.when("play", () -> match.state == 0, () -> {
			match.ball.setOwner(null);
			match.ball.getPosition().setTile(128, 350);
			match.ball.getVelocity().setRaw(0, 200);
		});
		phone.waitFor("the goal", () -> match.state != 0);
		assertEquals(1, match.wins);
		// A goal adds to wins and switches playerTop before the count-down, state 4.
		assertFalse(match.playerTop);
		phone.waitFor("the count-down", () -> match.state == 4);
		assertFalse(match.ball.getOwner().isReversed());

		// Moving startTime back by level × 30 + 1 seconds puts the clock just past half time, half
		// of the level × 60 + 1 seconds that endMatch uses for full time.
		phone.when("play", () -> match.state == 0,
				() -> match.startTime -= (phone.app.resources.level * 30 + 1) * 1000L);
		phone.waitFor("half time", () -> match.flipped);
		phone.waitFor("kick-off", () -> match.state == 0);
		// After 1.5 seconds of second-half play, flipped must still hold and the clock must stay
		// beyond half time.
		Thread.sleep(1500);
		assertTrue(match.flipped);
		assertTrue(match.elapsedSeconds > phone.app.resources.level * 30);

		// Another level × 30 seconds brings the clock to full time, and the news index can be
		// anything from 4 to 9 because the second half can change the score.
		phone.when("play", () -> match.state == 0,
				() -> match.startTime -= (phone.app.resources.level * 30) * 1000L);
		int news = phone.news();
		assertTrue(news >= 4 && news <= 9);
	}
}
