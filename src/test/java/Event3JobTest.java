import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: event 3 in practice: fix the band, hold the speed in it, then leave it. */
public class Event3JobTest extends GameHarness {
	@Test
	public void holdingTheSpeedInTheBandThenLeavingItGivesATimeAndABonus() throws Exception {
		startToMainMenu();
		EventPlayer.enterEvent(EventPlayer.PRACTICE, 3);
		EventPlayer.playEvent3(3000);
		assertTrue("left the band", GameDisplay.warnActive);
		Score player = GameDisplay.playerRecords[0];
		int ms = player.bestId;
		// 3 s held in the band, then 1.5 s out of it end the run.
		assertTrue("time " + ms, ms > 4500 && ms < 60000);
		assertEquals(String.format("00:%02d.%02d", ms / 1000, ms % 1000 / 10), GameDisplay.finalTimeText);
		assertEquals(GameDisplay.finalTimeText.substring(3), player.bestText);
		assertEquals((ms - 3000) / 96, player.best);
	}
}
