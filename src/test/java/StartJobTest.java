/*
 * Starts GameMidlet cold, answers the sound question with yes and checks that this turns sound on
 * and restores the volume. A second fire leaves the title for the five-item main menu.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 1: loading, title, the sound question, then the main menu. */
public class StartJobTest extends GameHarness {
	@Test
	public void soundQuestionYesTurnsSoundOnThenConfirmLeavesTitle() throws Exception {
		start("GameMidlet");
		waitForDialog();
		assertTrue(inTitle());
		assertEquals(GameDisplay.texts[25].replace("%1", GameDisplay.texts[69]), GameDisplay.dialogText);
		int[] settings = (int[]) field("settings");
		// Volume zeroed so the yes answer must set it back to 160.
		settings[2] = 0;
		press(FIRE);
		assertFalse((Boolean) field("dialogOpen"));
		assertEquals(1, settings[0]);
		assertEquals(160, settings[2]);
		press(FIRE);
		waitFor("the main menu", new Callable<Boolean>() {
			public Boolean call() {
				// itemCount turns positive once the main menu has been built.
				return !inTitle() && GameDisplay.itemCount > 0;
			}
		});
		assertEquals(5, GameDisplay.itemCount);
	}

}
