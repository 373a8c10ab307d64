import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.Callable;

/** Steps shared by the play-mode job tests (jobs 7 to 10); events are played with EventPlayer. */
public abstract class JobFlow extends GameHarness {
	/**
	 * Waits up to two minutes (events run in real time), then for one more turn of the game loop:
	 * the loop clears the keys just after it switches between menu and game.
	 */
	static void until(String what, Callable<Boolean> condition) throws Exception {
		waitFor(what, condition, 120000);
		final int turn = GameDisplay.frameCount;
		waitFor("a turn of the game loop", () -> GameDisplay.frameCount > turn);
	}

	static void waitSubState(final int state) throws Exception {
		until("subState " + state, () -> GameDisplay.subState == state);
	}

	static boolean playing() {
		return (Boolean) field("altInput");
	}

	static void backAtMenuRoot() throws Exception {
		until("the main menu", () -> !playing() && GameDisplay.menuDepth == 0 && GameDisplay.entryKeys[0] == 0);
	}

	/** From the main menu root: Play, then item 0 tournament, 1 single event or 2 practice. */
	static void openPlayMode(int item) throws Exception {
		press(FIRE);
		for (int i = 0; i < item; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/**
	 * From the current event's intro, plays every turn (all players, all attempts) up to the
	 * event's results; returns the best bonus of the turns (the player's points for a one-player
	 * game). Event 3 is left at once after fixing the band, as a player may do.
	 */
	static int playEvent() throws Exception {
		until("an event's intro", () -> playing() && GameDisplay.subState == 1);
		int event = GameDisplay.levelIndexes[GameDisplay.levelCursor];
		press(FIRE);
		int best = 0;
		do {
			if (event == 1) {
				EventPlayer.playEvent1();
			} else if (event == 2) {
				EventPlayer.playEvent2();
			} else if (event == 3) {
				EventPlayer.playEvent3(0);
			} else {
				EventPlayer.playEvent4();
			}
			best = Math.max(best, GameDisplay.bonus2);
			press(FIRE);
		} while (GameDisplay.subState == 2);
		return best;
	}

	/** Whether a result beats the last row of an event's default records table. */
	static boolean beatsDefaultTable(int event, int result) {
		return (event == 1 || event == 4 ? -result : result) > GameDisplay.getTargetValue(event, 9);
	}

	/** The names of a records table as saved in its record store. */
	static String[] storedNames(int table) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(storedRecord("420" + table)));
		in.skipBytes(200);
		String[] names = new String[10];
		for (int i = 0; i < 10; i++) {
			names[i] = in.readUTF();
			in.readUTF();
		}
		return names;
	}
}
