/*
 * Plays event 4 in practice with EventPlayer's steering and checks the segments reached, the
 * catches and the time bonus.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: event 4 in practice: steer under each next segment up to segment 47. */
public class Event4JobTest extends GameHarness {
	@Test
	public void steeringToSegment47GivesATimeAndABonus() throws Exception {
		startToMainMenu();
		EventPlayer.enterEvent(EventPlayer.PRACTICE, 4);
		EventPlayer.playEvent4();
		assertEquals(47, GameDisplay.damageTaken);
		int caught = 0;
		// The course has 48 segments, 0 to 47.
		for (int i = 0; i < 48; i++) {
			caught += GameDisplay.hasBonus[i] ? 1 : 0;
		}
		// More than half of them were caught.
		assertTrue("caught most segments: " + caught, caught > 23);
		Score player = GameDisplay.playerRecords[0];
		int ms = player.bestId;
		assertTrue("time " + ms, ms > 0 && ms < 60000);
		assertEquals(String.format("00:%02d.%02d", ms / 1000, ms % 1000 / 10), GameDisplay.finalTimeText);
		assertEquals(GameDisplay.finalTimeText.substring(3), player.bestText);
		// Integer bonus that shrinks with time: 41600 ms gives (80000 - 41600) / 192 = 200.
		assertEquals((80000 - ms) / 192, player.best);
		assertTrue(player.best > 0);
	}
}
