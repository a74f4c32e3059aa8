/*
 * Plays a shoot-out to check that winning a level leads to the next team and that a loss records
 * the best score and level count. The lose helper waits until the other side is shooting and edits
 * the scene so it ends a goal behind.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShootOutTest {

	/** Waits for the count-down after the other side's shot and leaves the scene a goal behind. */
	static void lose(Phone phone) throws Exception {
		final GameScene scene = (GameScene) phone.app.screens.getScreen();
		// In phase 5 with the other side shooting, setting roundCount to 10 and giving the other
		// side one more goal makes the scene finish as a loss.
		phone.when("the other side's shot", () -> scene.phase == 5 && !scene.playerTurn, () -> {
			scene.roundCount = 10;
			scene.scoreB = (byte) (scene.scoreA + 1);
		});
	}

	@Test
	public void aWonLevelMeetsTheNextTeamAndALossKeepsTheBest() throws Exception {
		Phone phone = new Phone().toMainMenu().fire().mode(4);
		assertEquals(9, phone.app.state);
		GameScene scene = (GameScene) phone.app.screens.getScreen();
		// The cheat code pressed during the intro wins level 0 and moves the scene on to level 1.
		phone.waitFor("the intro", () -> scene.phase == 1).cheat();
		phone.waitFor("the next level", () -> scene.levelIndex == 1);
		assertEquals(phone.app.resources.strings[27 + 2], scene.subText);
		// The won level adds 3 to totalScore, so the final total is 3 plus the goals scored in the
		// lost level.
		assertEquals(3, scene.totalScore);

		lose(phone);
		phone.waitFor("the end", () -> scene.phase == 7);
		assertEquals("Total: " + (3 + scene.scoreA) + " goals", scene.statusText);
		assertEquals("in 2 levels", scene.subText);
		assertEquals(3 + scene.scoreA, phone.app.resources.bestScore);
		// The loss stores this total and the two levels played as the best, then the game returns
		// to the Play menu, state 1.
		assertEquals(2, phone.app.resources.bestLevels);
		phone.waitForState(1);
	}
}
