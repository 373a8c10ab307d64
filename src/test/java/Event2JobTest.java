/*
 * Plays event 2 in practice through real key presses and checks the thrown distance, its text and
 * its bonus.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: event 2 in practice: spin, lock the angle with left, throw with right once far enough. */
public class Event2JobTest extends GameHarness {
	@Test
	public void spinLockAndThrowGiveADistanceAndABonus() throws Exception {
		startToMainMenu();
		EventPlayer.enterEvent(EventPlayer.PRACTICE, 2);
		EventPlayer.confirm(2);
		EventPlayer.waitSubState(4);
		while (GameDisplay.phase != 3) {
			Thread.sleep(5);
		}
		// The spin is not yet far enough, since cursorY stays below the 24 that playEvent2 waits
		// for, so this throw is ignored.
		EventPlayer.tap(RIGHT);
		assertEquals("no throw before far enough", 3, GameDisplay.phase);
		EventPlayer.playEvent2();
		assertTrue("the locks sped the spin up", GameDisplay.speedLevel > 14);
		Score player = GameDisplay.playerRecords[0];
		int distance = player.bestId;
		assertTrue("distance " + distance, distance > 0);
		assertEquals(String.format("%d,%02dm", distance / 100, distance % 100), GameDisplay.finalTimeText);
		assertEquals(GameDisplay.finalTimeText, player.bestText);
		// Integer bonus: a throw of 4534 (45,34m) gives 4534 * 250 / 2267 = 500.
		assertEquals(distance * 250 / 2267, player.best);
		assertTrue(player.best > 0);
	}
}
