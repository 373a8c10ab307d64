import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 15: back in a game, or the host pausing the MIDlet, opens the pause menu: resume, options, quit game. */
public class PauseJobTest extends MenuHarness {
	@Test
	public void backOrHostPauseOpenPauseMenuResumeOptionsQuit() throws Exception {
		startToMainMenu();
		choose(0);
		choose(2); // Practice
		press(FIRE); // the first event
		waitForFlag("altInput", true);
		assertEquals(1, GameDisplay.subState);
		press(BACK);
		assertFalse(flag("altInput"));
		assertEquals(2, menu());
		assertArrayEquals(texts(36, 33, 37), menuLabels());
		press(FIRE); // resume: the same game goes on
		waitForFlag("altInput", true);
		assertEquals(1, GameDisplay.subState);

		MIDletBridge.getMIDletAccess().pauseApp();
		waitForFlag("altInput", false);
		assertEquals(2, menu());
		choose(1);
		assertArrayEquals(texts(40, 41, 34), menuLabels());
		press(BACK);
		assertEquals(2, menu());
		choose(2);
		assertEquals(GameDisplay.texts[25].replace("%1", GameDisplay.texts[37]), GameDisplay.dialogText);
		press(FIRE);
		waitFor("the main menu", new Callable<Boolean>() {
			public Boolean call() {
				return !flag("altInput") && GameDisplay.menuDepth == 0 && menu() == 0;
			}
		});
		assertArrayEquals(texts(9, 10, 33, 19, 5), menuLabels());
	}
}
