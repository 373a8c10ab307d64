import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public class GameDisplay extends GameCanvas implements Runnable {
	public static int[] candyKeyCodes = { 4, 113 };
	public static int[] leftKeyCodes = { 3, 119 };
	/** Keys that move the name cursor forward or raise the player count. */
	public static int[] keyNextCodes = { 117, 1 };
	/** Keys that move the name cursor back or lower the player count. */
	public static int[] downKeyCodes = { 115, 2 };
	/** Keys that move the name cursor up. */
	public static int[] selectKeyCodes = { 113, 4 };
	/** Keys that move the name cursor down. */
	public static int[] rightKeyCodes = { 119, 3 };
	/** Confirm keys. */
	public static int[] keyConfirmCodes = { 62, 116, 37 };
	/** Keys that leave name editing. */
	public static int[] cancelKeyCodes = { 62, 37 };
	public static long time;
	private static int[] options = new int[4];
	public static byte[] fontData;
	public static int maxColorValue = 255;
	public static int[] indexTable = new int[maxColorValue + 1];
	/** Cached small / normal fonts. */
	private static Font smallFont = Font.getFont(64, 1, 8);
	/**
	 * 64, 1 and 0 are the MIDP constants for a proportional, bold, medium font. The cached font
	 * above uses 8, the small size.
	 */
	private static Font defaultFont = Font.getFont(64, 1, 0);
	private static int cachedFontVersion = -1;
	public static int baseIndex;
	public static int currentTime;
	public static boolean blinkState;
	public static int[] scores;
	public static int selectedItem = -1;
	private static boolean[] keysEnabled;
	private static Player musicPlayer;
	public static String[] texts = new String[72];
	public static Graphics graphics;
	private static boolean repaintRequested;
	private static boolean dataLoaded;
	/** Flag to indicate that a repaint is needed. */
	public static boolean needsRedraw;
	public static boolean finished;
	public static Random rng;
	public static int[] sinTable;
	public static int[] cosTable;
	public static int[] curveTable2;
	private static boolean closeRequested;
	private static boolean screenTransition;
	public static int[] spriteTable;
	public static int menuCursor;
	public static int maxCursor;
	public static int[] layoutTable;
	/** Drawing offsets of the car body for each frame. */
	public static final byte[][] carFrames;
	/** Sequence of car body frames. */
	public static final byte[] frameOrder;
	/** Players. */
	public static PlayerRecord[] playerRecords;
	/** Players count. */
	public static int playerCount;
	public static int currentUnit;
	/** Current state. */
	public static byte gameMode;
	/** Current sub state. */
	public static byte subState;
	public static byte continueMode;
	public static byte[] levelIndexes;
	public static byte levelCursor;
	public static int actionTimer;
	public static int lastKeyTime2;
	public static int tickIndex;
	public static boolean clearBackground;
	public static String timeText;
	public static byte attempts;
	public static int elapsedTicks;
	public static int raceStartTime;
	public static boolean boostActive;
	/** Best level score. */
	public static int bestScore;
	public static int bestTime;
	public static int carAngle;
	public static int lastCarAngle;
	public static int speedLevel;
	public static int animFrame;
	public static int lastStepTime;
	public static byte lastSecond;
	public static String finalTimeText;
	public static int[] heightBuffer;
	public static int hintY;
	public static int menuLastLine;
	public static String[] playerNames;
	public static int nameCursor;
	/** 1 - select position, 2 - enter name. */
	public static int nameEntryMode;
	public static byte letterIndex;
	/** Valid characters for each key. */
	public static final char[][] letterSets;
	/** Offset to draw background layers. */
	public static int layer3Offset;
	public static int layer1Offset;
	public static int layer2Offset;
	public static int horizonOffset;
	public static int finishPosition;
	/** Scale of applied boost. */
	public static int boostScale;
	public static int countdownStep;
	/** Number of boost charges. */
	public static byte boostCharges;
	public static boolean finished2;
	public static int carX2;
	public static int carY;
	public static byte carFrame;
	public static byte carIndex;
	public static int countdownStart;
	public static byte raceState;
	public static int lapTimer;
	public static byte boostFlag;
	public static int[] offsets;
	public static int horizonY;
	public static int maxAngle;
	public static boolean boostRequested;
	public static boolean jumpPending;
	public static boolean facingUp;
	public static boolean accelerating;
	public static boolean airborne;
	public static int lastSteer;
	public static boolean blinkOn;
	public static int globalScale;
	public static int fuelLeft;
	public static int steerInput;

	public static void updateScreenState() {
		// These are reset on every call, so a screen that sets neither passes -1 to
		// drawOptionLabels.
		hintY = -1;
		menuLastLine = -1;
		// Modes 8 and 9 only draw the common screen and labels, and they leave finished unchanged.
		if (gameMode != 8 && gameMode != 9) {
			byte levelIdx = levelIndexes[levelCursor];
			// In the race and result states the level scene is drawn first, chosen by level number
			// 1 to 4, so the message boxes below land on top of it.
			if (subState >= 2
					&& subState <= 5
					|| subState == 10
					|| subState == 11) {
				if (levelIdx == 1) {
					drawRaceScene();
				} else if (levelIdx == 3) {
					renderFrame();
				} else if (levelIdx == 2) {
					drawDashboard();
				} else if (levelIdx == 4) {
					drawTrack();
				}
				if (continueMode == 3
						&& subState == 10) {
					drawMessageBox(
							0,
							texts[66]);
					hintY = 23;
					menuLastLine = 24;
				}
				if (subState == 11) {
					drawMessageBox(
							0,
							new StringBuffer()
									.append(playerRecords[currentUnit].name)
									.append('\n').append(finalTimeText)
									.append('\n')
									.append(texts[67]).toString());
					// This y is the third message line, where texts[67] sits.
					drawCenteredAt(
							measureText(
									256,
									texts[67]),
							10
									+ (lineHeight(256) + 1) * 2);
				}
			}
			if (subState == 2) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(playerRecords[currentUnit].name);
				buffer.append("\n");
				if (attempts != -1) {
					// attempts 1 gives texts[59]. -1, meaning no attempt count, gives texts[58].
					buffer.append(
							texts[59 + attempts - 1]);
				} else {
					buffer.append(texts[58]);
				}
				buffer.append("\n");
				buffer.append(texts[67]);
				drawMessageBox(0, buffer.toString());
				buffer = null;
				drawCenteredAt(
						measureText(
								256,
								texts[67]),
						10
								+ (lineHeight(256) + 1) * 2);
				needsRedraw = true;
			} else if (subState == 9) {
				// Drawing the menu.
				graphics.setColor(16768768);
				graphics.fillRect(0, 0, 132, 176);
				graphics.setColor(4608172);
				graphics.fillRect(104, 0, 10, 176);
				int margin = lineHeight(256);
				drawFramedRect(
						margin,
						margin,
						132 - margin * 2,
						176
								- margin * 2 - 2,
						5315840,
						13145600,
						1);
				drawMenuItems(
						graphics,
						256,
						margin * 2,
						margin * 2,
						menuCursor);
				boolean canUp = false;
				if (menuCursor > 0) {
					canUp = true;
				}
				boolean canDown = false;
				if (menuCursor < maxCursor) {
					canDown = true;
				}
				drawArrows(canUp, canDown);
				hintY = 39;
				menuLastLine = 42;
			} else if (subState == 1) {
				drawLevelIntro();
				needsRedraw = true;
			} else if (subState == 6) {
				graphics.setColor(16768768);
				graphics.fillRect(0, 0, 132, 176);
				graphics.setColor(4608172);
				graphics.fillRect(104, 0, 10, 176);
				drawScreen();
				needsRedraw = false;
				hintY = 39;
				menuLastLine = -1;
			} else if (subState == 8
					|| subState == 7) {
				drawScreen();
				if (subState == 8) {
					needsRedraw = false;
				}
			}
			drawOptionLabels(hintY, menuLastLine);
			finished = false;
			return;
		}
		drawScreen();
		drawOptionLabels(hintY, menuLastLine);
	}
	
	public static void loadPlayerNames() {
		playerNames = new String[10];
		// The cursor starts on the start item (-2). See handleNameKey for the range.
		nameCursor = -2;
		nameEntryMode = 1;
		actionTimer = -1;
		lastKeyTime2 = baseIndex;
		byte[] data = null;
		int count = 0;
		try {
			data = loadData("ppgdefnames");
			ByteArrayInputStream stream = new ByteArrayInputStream(
					data);
			count = stream.read();
			for (int i = 0; i < count; i++) {
				byte[] nameBytes = new byte[stream.read()];
				stream.read(nameBytes, 0, nameBytes.length);
				playerNames[i] = new String(nameBytes);
			}
		} catch (Exception e) {
		}
		// Slots that were not loaded get the default names playman1 to playman10.
		for (int i = count; i < 10; i++) {
			playerNames[i] =
					new StringBuffer("playman").append(i + 1)
							.toString();
		}
		data = null;
		clearKeys();
	}
	
	public static void drawNameEntry() {
		graphics.setColor(16768768);
		graphics.fillRect(0, 0, 132, 176);
		graphics.setColor(4608172);
		graphics.fillRect(104, 0, 10, 176);
		int margin = lineHeight(256);
		drawFramedRect(
				margin,
				margin,
				132 - margin * 2,
				lineHeight(256) * 11 + 1,
				5315840,
				13145600,
				1);
		if (nameCursor == -2) {
			if (blinkState) {
				drawCenteredAt(
						measureText(
								256,
								texts[15]),
						30);
			}
		} else if (nameCursor == -1) {
			if (blinkState) {
				int labelWidth =
						measureText(
								256,
								new StringBuffer("< ")
										.append(texts[16])
										.append(": ")
										.append(playerCount)
										.append(" >").toString());
				drawFramedRect(
						66
								- labelWidth
								/ 2
								- lineHeight(256),
						30 + (lineHeight(256) + 2),
						labelWidth + lineHeight(256) * 2,
						lineHeight(256),
						6946816,
						16746496,
						1);
			}
		} else {
			// Names sit in two columns, at x 15 for even slots and 66 for odd ones.
			int x =
					((nameCursor & 1) == 0) ? 15
							: 66;
			int y =
					30
							+ (lineHeight(256) + 2)
							+ (lineHeight(256) + 2)
							+ (nameCursor / 2)
							* (lineHeight(256) + 2);
			if (blinkState || nameEntryMode == 2) {
				drawFramedRect(
						x - 1,
						y,
						50,
						lineHeight(256),
						6946816,
						16746496,
						1);
			}
		}
		graphics.setColor(16711680);
		drawText(
				graphics,
				256,
				texts[14],
				66,
				14,
				17);
		for (int dashX = 15; dashX < 117; dashX +=
				measureText(256, "-") + 1) {
			drawText(
					graphics,
					256,
					"-",
					dashX,
					14
							+ lineHeight(256)
							- 1,
					20);
		}
		if (nameCursor == -2) {
			graphics.setColor(16777215);
		} else {
			graphics.setColor(11184810);
		}
		drawText(
				graphics,
				256,
				texts[15],
				66,
				30,
				17);
		if (nameCursor == -1) {
			graphics.setColor(16777215);
		} else {
			graphics.setColor(11184810);
		}
		drawText(
				graphics,
				256,
				new StringBuffer("< ").append(
						texts[16]).append(": ").append(
						playerCount).append(" >")
						.toString(),
				66,
				30 + (lineHeight(256) + 2),
				17);
		int rowY = 30 + (lineHeight(256) + 2)
		+ (lineHeight(256) + 2);
		for (int i = 0; i < 10; i++) {
			// Slots beyond playerCount show dashes unless they are being edited.
			String name = (i < playerCount) ? playerNames[i] : null;
			if (nameEntryMode == 2 && i == nameCursor) {
				if (blinkState) {
					name = new StringBuffer()
							.append(name).append('_').toString();
				}
			} else if (name == null) {
				name = "--------";
			}
			int x =
					((i & 1) == 0) ? 15
							: 66;
			if (i == nameCursor) {
				graphics.setColor(16777215);
			} else {
				graphics.setColor(11184810);
			}
			drawText(
					graphics,
					256,
					name,
					x,
					rowY,
					20);
			// Two names per row.
			if ((i & 1) == 1) {
				rowY += lineHeight(256) + 2;
			}
		}
		if (nameEntryMode == 1) {
			hintY = 26;
			menuLastLine = 27;
		} else {
			hintY = 17;
			menuLastLine = 18;
		}
	}
	
	public static void handleNameKey(int key) {
		if (nameEntryMode == 1) {
			if (isEqual(key, 59)) {
				gameMode = 3;
				activateItem(12, 1);
				return;
			}
			// Selection mode.
			if (containsKey(key, selectKeyCodes)
					|| (nameCursor != -1 && containsKey(
							key,
							downKeyCodes))) {
				// The cursor runs -2 (start), -1 (player count), then 0 to playerCount - 1.
				// Stepping back from -2 wraps to the last player slot.
				if (--nameCursor < -2) {
					nameCursor = playerCount - 1;
				}
				blinkState = true;
			} else if (containsKey(key, rightKeyCodes)
					|| (nameCursor != -1 && containsKey(
							key,
							keyNextCodes))) {
				if (++nameCursor == playerCount) {
					nameCursor = -2;
				}
				blinkState = true;
			} else if (nameCursor == -1) {
				if (containsKey(key, downKeyCodes)) {
					// The count wraps between 1 and 10. Confirm keys on this row also raise it.
					--playerCount;
					if (playerCount == 0) {
						playerCount = 10;
					}
					blinkState = true;
				} else if (containsKey(key, keyNextCodes)
						|| containsKey(
								key,
								keyConfirmCodes)) {
					if (++playerCount > 10) {
						playerCount = 1;
					}
					blinkState = true;
				}
			} else if (containsKey(key, keyConfirmCodes)) {
				if (nameCursor == -2) {
					playerRecords =
							new PlayerRecord[playerCount];
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// The saved format is a count byte, then for each name a length byte followed
					// by its bytes, which is what loadPlayerNames reads. Only the first
					// playerCount names are saved.
					out.write(playerCount);
					for (int i = 0; i < playerCount; i++) {
						String name = playerNames[i];
						if ("".equals(name)) {
							name =
									new StringBuffer(
											"playman").append(
											i + 1).toString();
						}
						playerRecords[i] =
								new PlayerRecord(name);
						byte[] bytes = name.getBytes();
						out.write(bytes.length);
						out.write(bytes, 0, bytes.length);
					}
					try {
						saveData(
								"ppgdefnames",
								out.toByteArray());
					} catch (Exception e) {
					}
					// Clean up.
					playerNames = null;
					gameMode = 6;
					if (continueMode == 1) {
						// Continue mode 1 plays all four levels in order.
						levelIndexes =
								new byte[] { 1, 2, 3,
										4 };
					}
					clearContinueData();
					resetGameLevel();
					closeRequested = true;
				} else if (nameCursor >= 0) {
					// A default name is cleared when editing starts so typing begins empty.
					// Leaving with it still empty restores the default.
					if (playerNames[nameCursor].startsWith("playman")) {
						playerNames[nameCursor] = "";
					}
					nameEntryMode = 2;
					actionTimer = -1;
					letterIndex = 0;
				}
			}
		} else if (containsKey(key, cancelKeyCodes)) {
			if ("".equals(playerNames[nameCursor])) {
				playerNames[nameCursor] =
						new StringBuffer("playman")
								.append(nameCursor + 1)
								.toString();
			}
			nameEntryMode = 1;
			blinkState = true;
		} else if (isEqual(key, 59)) {
			if (playerNames[nameCursor].length() > 0) {
				playerNames[nameCursor] =
						playerNames[nameCursor].substring(
								0,
								playerNames[nameCursor].length() - 1);
			}
			lastKeyTime2 = baseIndex;
		} else {
			int digit;
			if ((digit = keyToDigit(key)) != -1) {
				String name = playerNames[nameCursor];
				// Multi-tap: the same digit within 1000 ms replaces the last character with the
				// next letter of that key's set, wrapping to the first.
				if (actionTimer == digit && baseIndex - lastKeyTime2 < 1000) {
					// Iterating current character.
					if (++letterIndex >= letterSets[digit].length) {
						letterIndex = 0;
					}
					if (name.length() > 0) {
						name =
								name.substring(0, name.length() - 1);
					}
					playerNames[nameCursor] =
							new StringBuffer().append(name)
									.append(letterSets[digit][letterIndex])
									.toString();
				} else {
					// First character.
					if (actionTimer != digit) {
						letterIndex = 0;
						if (name.length() == 8) {
							name =
									name.substring(
											0,
											name.length() - 1);
						}
						playerNames[nameCursor] =
								new StringBuffer()
										.append(name)
										.append(
												letterSets[digit][letterIndex])
										.toString();
					}
				}
				// actionTimer holds the last digit pressed, not a time. It is -1 after entering
				// edit mode, so the first key always appends.
				actionTimer = digit;
				lastKeyTime2 = baseIndex;
			}
		}
	}
	
	public static void showIntro() {
		subState = 1;
		playSoundEffect(12, 128, 1);
		StringBuffer buffer = new StringBuffer();
		// Level numbers 1 to 4 map to 0 to 3 here. This selects the title at texts[50 + i], the
		// description at texts[54 + i], and records set i + 1.
		byte levelIdx = (byte) (levelIndexes[levelCursor] - 1);
		loadRecords(1 + levelIdx);
		bestScore = scores[0];
		buffer.append(texts[50 + levelIdx]);
		buffer.append("\n");
		buffer.append(texts[54 + levelIdx]);
		buffer.append("\n");
		buffer.append("\n");
		buffer.append("* ");
		buffer.append(formatScore(1 + levelIdx, bestScore));
		// The wrap width leaves two line heights of margin on each side of the 132 px screen. The
		// height fits the 109 px frame that drawLevelIntro draws.
		wrapText(
				256,
				buffer.toString(),
				132 - (lineHeight(256) << 1)
						- lineHeight(256) * 2,
				109 - lineHeight(256) * 2);
		buffer = null;
		clearKeys();
		elapsedTicks = currentTime;
		needsRedraw = true;
	}
	
	public static void drawLevelIntro() {
		byte levelIdx = (byte) (levelIndexes[levelCursor] - 1);
		graphics.setColor(16768768);
		graphics.fillRect(0, 0, 132, 176);
		graphics.setColor(4608172);
		graphics.fillRect(104, 0, 10, 176);
		drawSprite(
				graphics,
				42 + levelIdx,
				66,
				38,
				33,
				0);
		drawFramedRect(
				lineHeight(256),
				45,
				132 - (lineHeight(256) << 1),
				109,
				5315840,
				10521672,
				1);
		drawMenuItems(
				graphics,
				256,
				66
						- ((132 - (lineHeight(256) << 1)) / 2 - lineHeight(256)),
				45 + lineHeight(256),
				0);
		drawText(
				graphics,
				256,
				texts[67],
				66,
				149 - lineHeight(256),
				17);
		drawCenteredAt(
				measureText(256, texts[67]),
				149 - lineHeight(256));
		hintY = 39;
		menuLastLine = 42;
	}
	
	public static void resetRaceState() {
		attempts = -1;
		// offsets must exist before resetGameValues, which fills all 42 entries.
		offsets = new int[42];
		resetGameValues();
		loadImageGroup(1);
	}
	
	public static void releaseRaceState() {
		// Once offsets is null, drawRaceScene and resetGameValues cannot run until resetRaceState
		// allocates it again.
		offsets = null;
		skipFrame(1);
	}
	
	public static void resetGameValues() {
		timeText = "00:00.00";
		layer3Offset = -10;
		layer2Offset = -10;
		layer1Offset = 0;
		horizonOffset = 0;
		// 4096000 is 16000 << 8, the same fixed-point scale as the markers, so the finish lies on
		// the last marker span.
		finishPosition = 4096000;
		countdownStep = 0;
		boostCharges = 0;
		finished2 = false;
		carX2 = 15;
		carY = 15;
		raceState = 1;
		carFrame = 0;
		animFrame = 0;
		carIndex = 0;
		boostFlag = 0;
		boostScale = 256;
		carAngle = 46080;
		speedLevel = 15;
		facingUp = false;
		boostActive = false;
		boostRequested = false;
		jumpPending = false;
		accelerating = true;
		lastCarAngle = -1;
		horizonY = 135;
		maxAngle = 180;
		airborne = false;
		lastSteer = -1;
		blinkOn = true;
		// Road markers spread over the track, then the two finish markers.
		for (int i = 0; i < 40; i++) {
			// Marker positions are fixed point with 8 fraction bits, and the shift binds after the
			// subtraction, so this is (i * 400 - carX2) << 8. For example, i = 1 gives (400 - 15)
			// << 8 = 98560, which is 385 px before scrolling.
			offsets[i] =
					i * 16000 / 40
							- carX2 << 8;
		}
		for (int i = 0; i < 2; i++) {
			// The last two markers sit just before the 16000 px finish, one and two car offsets
			// back: (16000 - 15) << 8 and (16000 - 30) << 8.
			offsets[40 + i] =
					16000 - carX2 * (i + 1) << 8;
		}
		needsRedraw = true;
		lapTimer = currentTime;
		elapsedTicks = currentTime;
		lastStepTime = currentTime;
	}
	
	public static void tickRaceState() {
		if (subState == 3) {
			int secs = currentTime - elapsedTicks;
			// secs holds milliseconds. After 3000 ms the race starts, and clearBackground makes
			// the next draw repaint the lower area once.
			if (secs >= 3000) {
				subState = 4;
				elapsedTicks = currentTime;
				raceStartTime = currentTime;
				raceState = 2;
				lapTimer = currentTime;
				clearBackground = true;
			}
			needsRedraw = true;
		}
		if (subState == 4) {
			if (raceState != 4) {
				formatElapsedTime();
			}
			updateTrack();
			if (raceState != 2) {
				updateWheel();
			} else if (currentTime - lapTimer > 500) {
				raceState = 3;
			}
			elapsedTicks = currentTime;
		}
		if (subState == 5) {
			// After the finish, speed runs down one step per tick. Each time it falls below 14, a
			// charge restarts it at 30. Without charges it sticks at 0, and the track only scrolls
			// at 14 or above.
			-- speedLevel;
			if (speedLevel < 14) {
				if (boostCharges > 0) {
					--boostCharges;
					speedLevel = 30;
				} else {
					speedLevel = 0;
				}
			}
			if (speedLevel >= 14) {
				updateTrack();
			}
			elapsedTicks = currentTime;
			// countdownStart must already be set when state 5 begins, because the results screen
			// appears 3000 ms after it.
			if (currentTime - countdownStart >= 3000) {
				carIndex = 0;
				subState = 11;
				needsRedraw = true;
			}
		}
	}
	
	public static void drawRaceScene() {
		if (clearBackground) {
			graphics.setColor(7708876);
			graphics.fillRect(
					0,
					88,
					132,
					176);
			clearBackground = false;
		}
		if (finished) {
			graphics.setColor(3758695);
			graphics.fillRect(0, 0, 132, 110);
		}
		int skyBottom;
		skyBottom = 110;
		for (int x = (layer3Offset >> 8) % 128; x < 132; x += 128) {
			drawSprite(
					graphics,
					53,
					x,
					skyBottom,
					36,
					0);
		}
		// The layers step up the screen: hills end at 110, the middle layers at 65, and the header
		// at 26. The sky is filled above that.
		skyBottom -= 45;
		int spriteA = (continueMode == 3) ? 61 : 49;
		for (int x = (layer2Offset >> 8) % 64; x < 132; x += 64) {
			drawSprite(
					graphics,
					spriteA,
					x,
					skyBottom,
					20,
					0);
		}
		for (int x = (layer1Offset >> 8) % 64; x < 132; x += 64) {
			drawSprite(
					graphics,
					spriteA,
					x,
					skyBottom,
					36,
					0);
		}
		skyBottom -= 26;
		skyBottom -= 13;
		drawHeaderBar(((layer1Offset >> 8) % 64), skyBottom);
		if (skyBottom > 0) {
			graphics.setColor(3758695);
			graphics.fillRect(0, 0, 132, skyBottom);
		}
		graphics.setColor(7708876);
		graphics.fillRect(0, 110, 132, 66);
		graphics.setColor(16768768);
		graphics.fillRect(0, 131, 132, 21);
		graphics.setColor(4608172);
		graphics.fillRect(0, 129, 132,
				2);
		graphics.fillRect(0, 152,
				132, 3);
		graphics.fillRect(0, 137,
				132, 1);
		graphics.fillRect(0, 145,
				132, 1);
		for (int i = 0; i < 42; i++) {
			int x1 = offsets[i] >> 8;
			// The lower end of each line is pushed away from x = 88 by a quarter of the distance,
			// to give perspective. x1 = 8 gives (8 - 88) >> 2 = -20, so x2 = -12; x1 = 132 gives
			// x2 = 143.
			int x2 = x1 + (x1 - 88 >> 2);
			// A line is drawn if either end is on screen, so lines that only slant into view still
			// appear.
			if ((x1 >= 0 && x1 < 132)
					|| (x2 >= 0 && x2 < 132)) {
				// Markers 36 to 41 are drawn red, which covers the last stretch before the finish
				// and the two finish markers.
				if (i >= 36) {
					graphics.setColor(16711680);
				} else {
					graphics.setColor(4608172);
				}
				graphics.drawLine(x1, 131,
						x2, 152);
				graphics.drawLine(x1 + 1, 131,
						x2 + 1, 152);
				if (i == 1 || i % 10 == 0
						|| i >= 40) {
					drawSprite(
							graphics,
							39,
							x1,
							129,
							33,
							0);
					drawSprite(
							graphics,
							40,
							x2,
							160,
							33,
							0);
				}
			}
		}
		if (finishPosition >> 8 < 132
				&& finishPosition >> 8 >= 0) {
			int finishX =
					(finishPosition >> 8)
							+ ((finishPosition >> 8) - 88 >> 2);
			// Finish line.
			graphics.setColor(16711680);
			graphics.drawLine(finishPosition >> 8,
					131,
					finishX,
					152);
			graphics.drawLine((finishPosition >> 8) + 1,
					131,
					finishX + 1,
					152);
			drawSprite(
					graphics,
					39,
					finishPosition >> 8,
					129,
					33,
					0);
			drawSprite(
					graphics,
					40,
					finishX,
					160,
					33,
					0);
		}
		if (subState == 3) {
			// While state 3 lasts, less than 3000 ms has passed, so this picks texts 62 to 64.
			// tickRaceState leaves state 3 at 3000 ms.
			int secs = (currentTime - elapsedTicks) / 1000;
			if (secs != lastSecond) {
				lastSecond = (byte) secs;
			}
			drawMessageBox(
					0,
					texts[62 + secs]);
		} else if (subState >= 4) {
			drawSprite(
					graphics,
					54,
					66,
					176,
					33,
					0);
			drawText(
					graphics,
					256,
					timeText,
					66,
					171,
					33);
			drawSprite(
					graphics,
					50,
					66,
					25,
					3,
					0);
			drawSprite(
					graphics,
					20,
					47,
					5,
					20,
					0);
			drawSprite(
					graphics,
					21,
					46,
					26,
					20,
					0);
			// (carAngle >> 8) is whole degrees. The initial 46080 is 180 << 8, which shows neither
			// side sprite, because both tests exclude exactly 180.
			if (((carAngle >> 8) % 360) > 180) {
				drawSprite(
						graphics,
						19,
						91,
						25,
						6,
						0);
			}
			if (((carAngle >> 8) % 360) < 180) {
				drawSprite(
						graphics,
						52,
						22,
						25,
						6,
						0);
			}
			// Three boost cells.
			int cellX = 58;
			for (int cell = 0; cell < 3; cell++) {
				int cellSprite = 37;
				// Cells up to and including boostCharges are lit, so 0 charges still lights one
				// cell. The cell after them blinks while boostFlag is 1.
				if (cell <= boostCharges) {
					cellSprite = 38;
				} else if (cell == (boostCharges + 1)
						&& boostFlag == 1
						&& blinkOn) {
					cellSprite = 38;
				}
				drawSprite(
						graphics,
						cellSprite,
						cellX,
						31,
						20,
						0);
				cellX += 6;
			}
			// Gauge needle.
			graphics.setColor(16777215);
			// The >> 16 reads the table entries as 16.16 fixed point, giving a 22 px needle.
			// Because Java % keeps the sign, the table index stays in 0..359 only while carAngle
			// is not negative.
			graphics.drawLine(66,
					25,
					66
							+ ((cosTable[(carAngle >> 8) % 360] * 22) >> 16),
					25
							+ ((sinTable[(carAngle >> 8) % 360] * 22) >> 16));
			drawSprite(
					graphics,
					51,
					66,
					25,
					3,
					0);
			if (lastCarAngle != -1) {
				int needleX =
						66
								+ ((cosTable[(lastCarAngle >> 8) % 360] * 18) >> 16);
				int needleY =
						25
								+ ((sinTable[(lastCarAngle >> 8) % 360] * 18) >> 16);
				if (boostActive) {
					drawSprite(
							graphics,
							48,
							needleX,
							needleY,
							3,
							0);
				} else {
					drawSprite(
							graphics,
							47,
							needleX,
							needleY,
							3,
							0);
				}
			}
		}
		byte frame;
		int carDrawX, carDrawY;
		// In race state 4 the car is drawn by its raw index at a fixed height, without the
		// per-frame offsets.
		if (raceState == 4) {
			frame = carIndex;
			carDrawX = carX2;
			carDrawY = 89;
		} else {
			frame = frameOrder[carIndex];
			carDrawX = carX2 + carFrames[frame][0];
			carDrawY =
					114
							+ carFrames[frame][1];
			if (animFrame == 0) {
				carDrawX++;
			}
		}
		drawSprite(
				graphics,
				27 + frame,
				carDrawX,
				carDrawY,
				20,
				0);
		int bx = carX2;
		if (animFrame == 0) {
			bx++;
		}
		int by = 114;
		drawSprite(
				graphics,
				23,
				bx - 8 + 12,
				by + 29,
				6,
				0);
		drawSprite(
				graphics,
				24 + carFrame,
				bx - 8,
				by + 11,
				20,
				0);
		// The other wheel shows the frame one step behind, so that carFrame 0 pairs with 2 and 1
		// with 0. This assumes carFrame stays in 0..2.
		drawSprite(
				graphics,
				24 + (carFrame + 2) % 3,
				bx + 33 + 8,
				by + 11,
				24,
				0);
		drawSprite(
				graphics,
				22,
				bx,
				by,
				20,
				0);
		if (animFrame == 6) {
			bx++;
			by -= 23;
		} else {
			bx++;
			by -= 9;
		}
		drawSprite(
				graphics,
				30 + animFrame,
				bx,
				by,
				20,
				0);
	}
	
	public static void startBoost() {
		addBoostPulse(200);
		lastCarAngle = carAngle;
		boostActive = true;
		if (boostCharges == 0) {
			speedLevel = 14;
			boostScale = 256;
		} else {
			--boostCharges;
			speedLevel = 22;
			// A spent charge scales the boost to 22 << 7 = 2816, eleven times the base of 256.
			boostScale = speedLevel << 7;
		}
	}
	
	public static void decayBoost() {
		// Dropping 8 from 22 leaves exactly 14, which is not below 14, so one decay keeps the
		// boosted scale. Only the next decay, to 6, spends a charge or falls back to 14 and scale
		// 256.
		speedLevel -= 8;
		if (speedLevel < 14) {
			if (boostCharges > 0) {
				--boostCharges;
				speedLevel = 22;
				boostScale = speedLevel << 7;
			} else {
				speedLevel = 14;
				boostScale = 256;
			}
		}
	}
	
	public static void handleFireKey(int key) {
		// While the car runs down after the finish, any key skips straight to the results.
		if (subState == 5) {
			finalTimeText = timeText;
			subState = 11;
			return;
		}
		if (subState != 4) {
			return;
		}
		if (accelerating) {
			boolean pressedDown = containsKey(key, downKeyCodes);
			boolean pressedNext = containsKey(key, keyNextCodes);
			// The key matching the current facing ends acceleration and records the angle. The
			// other direction key starts a boost instead.
			if ((pressedDown && !facingUp)
					|| (pressedNext && facingUp)) {
				boostActive = false;
				lastCarAngle = carAngle;
				boostRequested = true;
				jumpPending = false;
				accelerating = false;
			} else if (pressedDown || pressedNext) {
				startBoost();
			}
		}
	}
	
}
