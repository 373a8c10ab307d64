import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Rules of the four events, run on GameDisplay's statics without starting the game (each
 * test sets the state a running event would have, then calls the event's own tick and key
 * code). Key indexes: 115 is left (4), 117 is right (6).
 */
public class EventRulesTest {
	@Before
	public void onePlayer() {
		GameDisplay.playerRecords = new Score[] {new Score("p")};
		GameDisplay.currentUnit = 0;
		GameDisplay.speedFactor = 1;
		GameDisplay.currentTime = 100000;
	}

	@Test
	public void event1PressNearTheHalfTurnEarnsAChargeAndAnEarlyPressSpendsIt() {
		GameDisplay.offsets = new int[42];
		GameDisplay.resetGameValues();
		GameDisplay.subState = 4;
		GameDisplay.raceState = 3;
		GameDisplay.speedLevel = 27;
		GameDisplay.carAngle = 175 << 8; // 5 degrees before the half turn at 180: step 4, to 31
		GameDisplay.handleEvent1Key(115);
		GameDisplay.updateWheel();
		assertEquals("past 30 a charge is gained", 1, GameDisplay.boostCharges);
		assertEquals(14, GameDisplay.speedLevel);
		while (GameDisplay.carAngle >> 8 < 200) {
			GameDisplay.updateWheel(); // over the half turn; now the right key's turn
		}
		assertTrue(GameDisplay.facingUp);
		assertEquals(360, GameDisplay.maxAngle);
		GameDisplay.handleEvent1Key(117); // far before 315..360
		GameDisplay.updateWheel();
		assertEquals("an early press spends the charge", 0, GameDisplay.boostCharges);
		assertEquals(22, GameDisplay.speedLevel);
	}

	private static void spin(int degrees) {
		GameDisplay.curveTable = new short[27];
		GameDisplay.resetState(true);
		GameDisplay.subState = 4;
		GameDisplay.phase = 3;
		GameDisplay.lastStamp = GameDisplay.animStart = GameDisplay.currentTime;
		GameDisplay.speedLevel = 28;
		GameDisplay.boost = 20;
		GameDisplay.carAngle = degrees << 8;
	}

	@Test
	public void event2LockNearerTo180PaysMoreAndAMissOrNoLockHalvesTheSpin() {
		int[][] cases = { // lock angle, speed and boost after it
				{173, 28 + 63 / 7, 20 + 1 + 63 / 2}, {120, 28, 19}, {100, 14, 10}};
		for (int[] c : cases) {
			spin(c[0]);
			GameDisplay.handleEvent2Key(115);
			GameDisplay.updateStateMachine();
			assertEquals("speed after a lock at " + c[0], c[1], GameDisplay.speedLevel);
			assertEquals("boost after a lock at " + c[0], c[2], GameDisplay.boost);
		}
		spin(179);
		while (GameDisplay.carAngle >> 8 < 182) {
			GameDisplay.updateStateMachine(); // passes 180 in steps under a degree, as at a fast frame rate
		}
		assertEquals("passing 180 without a lock halves the speed", 14, GameDisplay.speedLevel);
		assertEquals(10, GameDisplay.boost);
	}

	@Test
	public void event2ThrowAimedPast88OrPast180DegreesLeavesAt88Or2Degrees() {
		GameDisplay.initSineTables();
		int[][] cases = {{100, 88}, {200, 2}}; // aim, launch angle
		for (int[] c : cases) {
			spin(c[0]);
			GameDisplay.cursorY = 24;
			GameDisplay.handleEvent2Key(117);
			assertEquals(4, GameDisplay.phase);
			assertEquals("launch after an aim at " + c[0], c[1] << 8, GameDisplay.carAngle);
		}
	}

	@Test
	public void event3BonusCountsFrom3sAnd15sPicksTheLongClosing() {
		int[][] cases = { // time, bonus, closing stage, its first frame record
				{2000, 0, 8, 559}, {3096, 1, 8, 559}, {15000, 125, 7, 338}};
		for (int[] c : cases) {
			GameDisplay.playerRecords[0] = new Score("p");
			GameDisplay.elapsedMs2 = c[0];
			GameDisplay.timeText = String.format("00:%02d.%02d", c[0] / 1000, c[0] % 1000 / 10);
			GameDisplay.endRace();
			assertEquals(c[1], GameDisplay.playerRecords[0].best);
			assertEquals(c[0], GameDisplay.playerRecords[0].bestId);
			assertEquals(GameDisplay.timeText.substring(3), GameDisplay.playerRecords[0].bestText);
			assertEquals(c[2], GameDisplay.fuelLeft);
			assertEquals(c[3], GameDisplay.animFrame);
		}
	}

	@Test
	public void event4MissSlowsCatchSpeedsUpAndTheFinishAfter80sGivesNoBonus() {
		GameDisplay.segX = new short[48];
		GameDisplay.segY = new int[48];
		GameDisplay.hasBonus = new boolean[48];
		GameDisplay.resetRace();
		GameDisplay.subState = 4;
		GameDisplay.raceStartTime = GameDisplay.currentTime - 90000;
		GameDisplay.speedFactor = 0;
		GameDisplay.segY[1] = 97 << 9; // passed the player's row uncaught
		GameDisplay.updateRace();
		assertEquals(1, GameDisplay.damageTaken);
		assertFalse(GameDisplay.hasBonus[1]);
		assertEquals(2, GameDisplay.accel2);
		for (int seg = 2; seg <= 47; seg++) {
			GameDisplay.raceState2 = 1;
			GameDisplay.segY[seg] = 90 << 9;
			GameDisplay.playerX = (GameDisplay.segX[seg] + 5) << 9;
			GameDisplay.updateRace();
			assertTrue("caught " + seg, GameDisplay.hasBonus[seg]);
		}
		assertEquals(15, GameDisplay.accel2);
		assertTrue(GameDisplay.finishedRace);
		assertEquals(0, GameDisplay.playerRecords[0].best);
		assertEquals(90000, GameDisplay.playerRecords[0].bestId);
		assertEquals("1:30.00", GameDisplay.playerRecords[0].bestText);
	}
}
