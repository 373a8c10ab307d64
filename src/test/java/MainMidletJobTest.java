import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Job 17: MainMidlet starts the same game; its menus, the vibration switch and exit work from it. */
public class MainMidletJobTest extends MenuHarness {
	@Test
	public void mainMidletRunsTheGameVibrationAndExit() throws Exception {
		startToMainMenu("MainMidlet");
		Object midlet = GameDisplay.controller;
		assertTrue(midlet instanceof MainMidlet);
		assertArrayEquals(texts(9, 10, 33, 19, 5), menuLabels());
		// vibrate(ms) goes to Display.getDisplay(controller): the display showing the game
		Display display = Display.getDisplay((MainMidlet) midlet);
		assertSame(MainMidlet.display, display);
		assertSame(GameDisplay.instance, display.getCurrent());
		choose(2);
		choose(1); // Vibration: off
		assertEquals(0, settings()[1]);
		assertEquals(0, storedInts("ropt", 2)[1]);
		press(FIRE); // on again: vibrates 300 ms
		assertEquals(1, settings()[1]);
		assertEquals(1, storedInts("ropt", 2)[1]);
		assertTrue(GameDisplay.gameThread.isAlive());

		press(BACK);
		press(BACK);
		assertEquals(GameDisplay.texts[25].replace("%1", GameDisplay.texts[8]), GameDisplay.dialogText);
		confirmExit();
		assertTrue(destroyed(midlet));
		assertNull(MainMidlet.canvas);
		assertNull(GameDisplay.gameThread);
	}
}
