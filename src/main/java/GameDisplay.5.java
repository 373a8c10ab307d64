import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameDisplay extends GameCanvas implements Runnable {

    public static long frameTime;
    public static DataInputStream dataInput;
    public static byte[] dataBuffer;
    public static int[] indexTable = new int[maxColorValue + 1];
    /**
     * MIDP Font constants: 64 is proportional face, 1 is bold, 8 is small size and 0 is medium.
     */
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static Font defaultFont = Font.getFont(64, 1, 0);
    private static int lastKey = -1;
    public static Image[] images = new Image[99];
    private static int pendingState = 0;
    private static int clipY = 0;
    public static int baseIndex;
    public static int currentTime;
    public static boolean blinkState;
    public static int cursorPos;
    public static boolean exitRequested;
    private static int elapsedMs;
    public static int[] scores;
    public static String[] labels;
    public static int lastSelection = -1;
    public static byte[][] packedData = new byte[1][];
    public static int[][] dataOffsets = new int[4][];
    public static String[] texts = new String[72];
    public static int pendingIndex = 0;
    public static Graphics graphics;
    private static boolean initialized;
    private static boolean finished3;
    public static boolean needsRedraw;
    public static boolean finished;
    public static GameDisplay instance;
    public static Random random;
    public static int[] sinTable;
    public static int[] cosTable;
    public static int[] curveTable2;
    private static boolean closeRequested;
    private static boolean dialogOpen;
    private static boolean boostPending;
    public static String dialogText;
    public static int[] introRows;
    public static int[] entryKeys;
    public static int menuPage;
    public static String currentText;
    public static int menuCursor;
    public static int scrollOffset;
    public static int maxCursor;
    public static int[] lineFlags;
    public static final byte[] frameOrder;
    public static final byte[] glyphSizes;
    public static final int[] brakeFrames;
    public static final int[] bandTable;
    public static PlayerRecord[] playerRecords;
    public static int playerCount;
    public static int currentUnit;
    public static byte gameMode;
    public static byte subState;
    public static int pendingOps;
    public static byte continueMode;
    public static byte[] levelIndexes;
    public static byte levelCursor;
    public static int actionTimer;
    public static byte menuLevel;
    public static byte phase2;
    public static byte introState;
    public static int drawClockFace;
    public static int introX;
    public static int introOffset;
    public static int targetX;
    public static int raceTime;
    public static int introSpeed;
    public static int introStart;
    public static boolean clearBackground;
    public static byte attempts;
    public static int elapsedTicks;
    public static boolean boostActive;
    public static int elapsedMs2;
    public static int bestTime;
    public static byte bestResult;
    public static byte bestOutcome;
    public static int animationCounter;
    public static int lastStepTime;
    public static byte lastSecond;
    public static int[] hpTable;
    public static int[] attackTable;
    public static int[] defenseTable;
    public static int[] speedTable;
    public static int[] rangeTable;
    public static int[] costTable;
    public static int[] timerTable;
    public static int[] levelTable;
    public static int[] moveTable;
    public static int[] heightBuffer;
    public static int[] flagTable;
    public static int lastDrawTime;
    public static final int[] dotColors;
    public static int menuIndex;
    public static boolean gameOver;
    public static boolean continueSaved;
    public static int hintY;
    public static int menuLastLine;
    public static int nameCursor;
    public static int countdownStep;
    public static int fuelLeft;
    public static int lives;
    public static int cursorX2;
    public static int accelStep;
    public static final int[] cellTable;
    public static int maxPoints;
    public static int animStart;
    public static int lastStamp;
    public static int bestTime2;
    public static int damageTaken;
    public static int bonus;

    // Intro sequence; introState steps through the phases, positions are 16.16 fixed point.
    public static void drawIntroAnimation() {
        if (introState == 1) {
            introX -= introSpeed;
            // Speeds are 16.16: 33792 is 0.515625 px per frame and 16896 is 0.2578125, and slowing
            // down only happens while the speed is above 33792.
            if (introSpeed > 33792) {
                introSpeed -= 16896;
            }
            // 4325376 is 66 << 16, the horizontal centre, so the sprite snaps exactly to centre
            // once it reaches or passes x 66.
            if (introX >> 16 <= 66) {
                introX = 4325376;
                introState = 3;
                introStart = baseIndex;
                introOffset = 0;
                introSpeed = 33792;
            }
        } else if (introState == 3) {
            // The clip band moves down 93 px over 750 ms; at 375 ms introOffset is 46.
            introOffset = (baseIndex - introStart) * 93 / 750;
            if (baseIndex - introStart >= 750) {
                introState = 4;
                introStart = baseIndex;
            }
        } else if (introState == 4) {
            introX -= introSpeed;
            introSpeed += 16896;
            if (introX >> 16 <= -38) {
                introState = 5;
                introStart = baseIndex;
            }
        }
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 132, 176);
        if (introState <= 4) {
            drawSprite(graphics, 62, introX >> 16, 39, 17, 0);
            if (introState == 3) {
                setClipRect(graphics, 0, introOffset, 132, 16);
                drawSprite(graphics, 63, 66, 50, 17, 0);
                setClipRect(graphics, 0, 0, 132, 176);
            }
        }
        if (introState >= 6 && introState < 10) {
            graphics.setColor(4608172);
            graphics.fillRect(104, 0, 10, 176);
        }
        // The bar grows up from the bottom edge, 176 px over 500 ms, so it is 88 px tall at 250
        // ms. Phase checks are separate ifs, not else-ifs, so a phase entered here draws in this
        // same frame with zero elapsed time.
        if (introState == 5) {
            introOffset = (baseIndex - introStart) * 176 / 500;
            graphics.setColor(4608172);
            graphics.fillRect(104, 176 - introOffset, 10, introOffset);
            if (baseIndex - introStart >= 500) {
                introState = 6;
                introStart = baseIndex;
            }
        }
        if (introState == 10) {
            // In the first 3500 ms cycle the bar slides up from y 0 and is past the top after 500
            // ms. Later cycles restart it at y 176, moving up 176 px per 500 ms within the cycle.
            int i1 = (baseIndex - introStart) / 3500;
            if (baseIndex - introStart > 3500) {
                introOffset = 176 - (baseIndex - introStart - i1 * 3500) * 176 / 500;
            } else {
                introOffset = -(baseIndex - introStart - i1 * 3500) * 176 / 500;
            }
            graphics.setColor(4608172);
            graphics.fillRect(104, introOffset, 10, 176);
        }
        if (introState == 6) {
            // Sprites 66 and 67 slide in over 500 ms and stop at x 18 and 24 (-78 + 96, 132 -
            // 108), the rest positions used by phases 7 to 9.
            introX = (baseIndex - introStart) * 96 / 500;
            drawSprite(graphics, 66, -78 + introX, 70, 20, 0);
            introX = (baseIndex - introStart) * 108 / 500;
            drawSprite(graphics, 67, 132 - introX, 91, 20, 0);
            if (baseIndex - introStart >= 500) {
                introState = 7;
                introStart = baseIndex;
            }
        }
        if (introState == 7) {
            introOffset = (baseIndex - introStart) * 22 / 250;
            drawSprite(graphics, 64, 37, 78 - introOffset, 20, 0);
            drawSprite(graphics, 66, 18, 70, 20, 0);
            drawSprite(graphics, 67, 24, 91, 20, 0);
            if (baseIndex - introStart >= 250) {
                introState = 8;
                introStart = baseIndex;
            }
        }
        if (introState == 8) {
            introX = (baseIndex - introStart) * 68 / 500;
            introOffset = (baseIndex - introStart) * 92 / 500;
            drawSprite(graphics, 64, 37, 78, 36, 0);
            // Sprite 65 travels from (132, 28) to (64, 120) in 500 ms, the spot where phase 9
            // holds it.
            drawSprite(graphics, 65, 132 - introX, 28 + introOffset, 36, 0);
            drawSprite(graphics, 66, 18, 70, 20, 0);
            drawSprite(graphics, 67, 24, 91, 20, 0);
            if (baseIndex - introStart >= 500) {
                introState = 9;
                introStart = baseIndex;
            }
        }
        if (introState == 9) {
            // All four sprites hold for 2000 ms, then leave over 1500 ms. Sprite 64 is dropped
            // after sliding 22 px, and sprites 66 and 67 spread apart once introX passes 40.
            if (baseIndex - introStart < 2000) {
                drawSprite(graphics, 64, 37, 78, 36, 0);
                drawSprite(graphics, 65, 64, 120, 36, 0);
                drawSprite(graphics, 66, 18, 70, 20, 0);
                drawSprite(graphics, 67, 24, 91, 20, 0);
            } else {
                introX = (baseIndex - introStart - 2000) * 68 / 500;
                introOffset = (baseIndex - introStart - 2000) * 92 / 500;
                if (introOffset < 22) {
                    drawSprite(graphics, 64, 37, 78 + introOffset, 36, 0);
                }
                drawSprite(graphics, 65, 64 - introX, 120 + introOffset, 36, 0);
                if (introX > 40) {
                    drawSprite(graphics, 66, 18 + (introX - 40), 70, 20, 0);
                    drawSprite(graphics, 67, 24 - (introX - 40), 91, 20, 0);
                } else {
                    drawSprite(graphics, 66, 18, 70, 20, 0);
                    drawSprite(graphics, 67, 24, 91, 20, 0);
                }
                if (baseIndex - introStart >= 3500) {
                    introState = 10;
                    introStart = baseIndex;
                }
            }
        }
        if (introState == 10) {
            // Cycles through the four event pictures, 3500 ms each.
            int i1 = (baseIndex - introStart) / 3500;
            // Clamped so a negative elapsed time never gives a negative picture index.
            if (i1 < 0) {
                i1 = 0;
            }
            introX = 66;
            introOffset = 88;
            targetX = 66;
            raceTime = 88;
            // In each 3500 ms cycle: from 0 to 800 ms the picture drops from y 0 to 88 while its
            // caption slides from x 264 to 66. Both hold until 2300 ms; after that the picture
            // moves left 66 px and the caption down 88 px per 800 ms.
            if (baseIndex - introStart - i1 * 3500 < 800) {
                introX = 66;
                introOffset = (baseIndex - introStart - i1 * 3500) * 88 / 800;
                targetX = 264 - (baseIndex - introStart - i1 * 3500) * 198 / 800;
                raceTime = 88;
            }
            if (baseIndex - introStart - i1 * 3500 > 2300) {
                introX = 66 - (baseIndex - introStart - i1 * 3500 - 800 - 1500) * 66 / 800;
                introOffset = 88;
                targetX = 66;
                raceTime = 88 + (baseIndex - introStart - i1 * 3500 - 800 - 1500) * 88 / 800;
            }
            // i1 % 4 pairs picture 42 to 45 with caption texts[50] to texts[53], the same pairing
            // as the main menu.
            drawSprite(graphics, 42 + i1 % 4, introX, introOffset - 5, 3, 0);
            graphics.setColor(4608172);
            drawText(graphics, 0, texts[50 + i1 % 4], targetX, raceTime + (imageHeight(42 + i1 % 4) >> 1), 17);
            // After 41500 ms, eleven full cycles and most of a twelfth, the intro ends itself with
            // a key press of code keysFire[0] - 63, which is -1.
            if (baseIndex - introStart >= 41500) {
                instance.keyPressed(keysFire[0] - 63);
            }
        }
    }

    public static void startNextLevel() {
        bestResult = -1;
        clearBackground = false;
        // levelCursor is pre-incremented, so -1 starts at the first event. Running past the last
        // entry ends the session instead of setting up an event.
        if (++levelCursor >= levelIndexes.length) {
            endSession();
            return;
        }
        // Per-player results are kept when resuming saved progress and cleared otherwise.
        if (!continueSaved) {
            for (byte b1 = 0; b1 < playerCount; b1++) {
                playerRecords[b1].score = 0;
                playerRecords[b1].time = 0;
                playerRecords[b1].label = "";
            }
        }
        currentUnit = 0;
        boostActive = false;
        lastSecond = -1;
        showIntro();
        System.gc();
        // Event ids 1 to 4 each have their own setup; runCurrentStep holds the matching teardown,
        // and the two dispatches must stay in step.
        byte b1 = levelIndexes[levelCursor];
        if (b1 == 1) {
            resetRaceState();
        }
        if (b1 == 3) {
            loadGraphics();
        }
        if (b1 == 2) {
            resetScores();
        }
        if (b1 == 4) {
            initLevel();
        }
        System.gc();
        clearKeys();
        if (continueMode == 1) {
            try {
                // The continue record is written after setup, so it holds the new levelCursor. A
                // failed write is ignored and play goes on.
                writeStore("ppgcontinue", packContinueData());
            } catch (Exception e1) {
            }
        }
    }

    public static void runCurrentStep() {
        // Nothing is released when there is no event list or the cursor is past its end.
        if (levelIndexes == null || levelCursor >= levelIndexes.length) {
            return;
        }
        byte b1 = levelIndexes[levelCursor];
        System.gc();
        if (b1 == 1) {
            releaseRaceState();
        }
        if (b1 == 3) {
            unloadGraphics();
        }
        if (b1 == 2) {
            clearTrack();
        }
        if (b1 == 4) {
            releaseLevel();
        }
        System.gc();
    }

    public static void restartLevel() {
        loadImageGroup(3);
        loadSoundGroup(2);
        loadStrings(2);
        loadRecords(0);
        animationCounter = scores[0];
        bestOutcome = -1;
        clearRecords();
        // Resumes the saved event at levelCursor; if every player has already played it, moves on
        // to the next event first.
        if (continueSaved) {
            boostActive = false;
            if (currentUnit >= playerCount) {
                startNextLevel();
            }
            showIntro();
            System.gc();
            byte b1 = levelIndexes[levelCursor];
            if (b1 == 1) {
                resetRaceState();
            }
            if (b1 == 3) {
                loadGraphics();
            }
            if (b1 == 2) {
                resetScores();
            }
            if (b1 == 4) {
                initLevel();
            }
            System.gc();
            clearKeys();
        } else {
            clearContinueData();
            // -1 so the pre-increment in startNextLevel lands on the first event.
            levelCursor = -1;
            startNextLevel();
        }
    }

    public static void endSession() {
        System.gc();
        skipFrame(3);
        stopGroup(2);
        unloadSound(2);
        System.gc();
        openStore("ppgcontinue");
        introRows[1] = 2;
        if (continueMode == 1) {
            for (int i1 = 0; i1 < playerCount; i1++) {
                byte b1 = (byte) rankPlayer(0, playerRecords[i1].level, playerRecords[i1].name, 0, 0, null);
                // Keeps the lowest rank over all players; -1 means no rank is held yet.
                if (b1 < bestOutcome || bestOutcome == -1) {
                    bestOutcome = b1;
                }
            }
            subState = 0;
            loadSoundGroup(0);
            gameMode = 8;
            playSoundEffect(5, 128, 1);
            phase2 = 0;
        } else {
            gameOver = true;
        }
        needsRedraw = true;
    }

    public static void advanceStep() {
        // Practice mode (continueMode 3) skips ranking and goes straight to the retry or quit
        // prompt.
        if (continueMode == 3) {
            subState = 10;
            return;
        }
        byte b1 = levelIndexes[levelCursor];
        if (b1 == 2) {
            // Event 2 retries the same player until attempts exceeds 3, and event 3 until it
            // exceeds 2. Only then is the result ranked and the next player taken.
            if (++attempts > 3) {
                byte b2;
                // A returned rank of -1 is ignored; bestResult keeps the lowest rank seen, with -1
                // meaning none.
                if ((b2 = (byte) rankPlayer(2, playerRecords[currentUnit].level, playerRecords[currentUnit].time, playerRecords[currentUnit].score, 0, null)) != -1 && (b2 < bestResult || bestResult == -1)) {
                    bestResult = b2;
                }
                playerRecords[currentUnit].clear();
                currentUnit++;
                if (currentUnit < playerCount) {
                    resetState(true);
                    subState = 2;
                } else {
                    subState = 6;
                }
            } else {
                resetState(false);
                lastStamp = currentTime;
                animStart = currentTime;
                subState = 2;
            }
        } else if (b1 == 3) {
            if (++attempts > 2) {
                byte b2;
                if ((b2 = (byte) rankPlayer(3, playerRecords[currentUnit].level, playerRecords[currentUnit].time, playerRecords[currentUnit].score, 0, null)) != -1 && (b2 < bestResult || bestResult == -1)) {
                    bestResult = b2;
                }
                playerRecords[currentUnit].clear();
                currentUnit++;
                if (currentUnit < playerCount) {
                    resetRace(true);
                    subState = 2;
                } else {
                    subState = 6;
                }
            } else {
                resetRace(false);
                subState = 2;
            }
        } else {
            byte b2;
            // Events 1 and 4 rank by negated time.
            if ((b2 = (byte) rankPlayer(b1, playerRecords[currentUnit].level, playerRecords[currentUnit].time * (b1 != 1 && b1 != 4 ? 1 : -1), playerRecords[currentUnit].score, 0, null)) != -1 && (b2 < bestResult || bestResult == -1)) {
                bestResult = b2;
            }
            playerRecords[currentUnit].clear();
            currentUnit++;
            if (currentUnit < playerCount) {
                if (b1 == 1) {
                    resetGameValues();
                } else if (b1 == 4) {
                    restartRound();
                }
                subState = 2;
            } else {
                subState = 6;
            }
        }
        // subState 6 means the last player has finished, so the event's resources are released.
        if (subState == 6) {
            runCurrentStep();
            phase2 = 0;
            needsRedraw = true;
            clearKeys();
        }
        if (continueMode == 1) {
            try {
                writeStore("ppgcontinue", packContinueData());
            } catch (Exception e1) {
            }
        }
        // Cleared after a completed turn so later restarts no longer resume from the save.
        continueSaved = false;
    }

    public static void drawDialogBackground() {
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 132, 176);
        graphics.setColor(4608172);
        graphics.fillRect(104, 0, 10, 176);
        if (dialogOpen) {
            int b1 = fontSize(256);
            drawFramedRect(b1, b1, 132 - b1 * 2, 176 - b1 * 3 - 1, 5315840, 13145600, 1);
            return;
        }
        int b1 = fontSize(256);
        // The frame leaves one font height at the left, right and top, and two plus a pixel at the
        // bottom.
        drawFramedRect(b1, b1, 132 - b1 * 2, 176 - b1 * 3 - 1, 5315840, 13145600, 1);
        if (!dialogOpen) {
            if (menuPage == 1 || menuPage == 0) {
                // Dashes repeat one glyph width plus a pixel apart across x 15 to 116.
                for (int i1 = 15; i1 < 117; i1 += textWidth(256, "-") + 1) {
                    drawText(graphics, 256, "-", i1, 14 + fontSize(256) - 1, 20);
                }
            }
            if (menuPage == 0) {
                drawCursorLines(measureCurrentItem(256), scrollOffset);
            }
        }
    }

    public static void loadTables() {
        gameMode = 2;
        resetSession();
        loadItems(hpTable);
        parseItem(attackTable, 0);
        parseItem(defenseTable, 0);
        parseItem(speedTable, 0);
        parseItem(rangeTable, 0);
        parseItem(costTable, 0);
        parseItem(timerTable, 0);
        parseItem(levelTable, 0);
        parseItem(moveTable, 0);
        parseItem(heightBuffer, 0);
        parseItem(flagTable, 0);
        addItem(0, 16, 1);
        addItem(0, 22, 3);
        addItem(0, 23, 6);
    }

    public static void onStateEnter(int i1) {
        if (i1 == 11) {
            closeRequested = true;
            requestGameOver();
        }
        // Resumes a saved run of all four events; continueSaved makes restartLevel resume instead
        // of starting over.
        if (i1 == 0) {
            levelIndexes = new byte[]{1, 2, 3, 4};
            continueMode = 1;
            gameMode = 6;
            continueSaved = true;
            closeRequested = true;
            restartLevel();
        }
        // States 17, 18 and 19 each start a new one-player game and drop any saved progress.
        if (i1 == 17 || i1 == 18 || i1 == 19) {
            clearContinueData();
            playerCount = 1;
        }
        if (i1 == 17) {
            loadPlayerNames();
            gameMode = 5;
            continueMode = 1;
            pushMenu(7);
        }
        if (i1 == 18) {
            loadPlayerNames();
            gameMode = 5;
            continueMode = 2;
            menuIndex = 0;
            pushMenu(8);
        }
        if (i1 == 19) {
            gameMode = 7;
            continueMode = 3;
            menuIndex = 0;
            pushMenu(8);
        }
    }

    public static void onStateExit(int i1) {
        if (i1 == 7) {
            loadPlayerNames();
        }
        if (i1 == 8 || i1 == 9) {
            if (i1 == 9) {
                menuLevel = 0;
                phase2 = 0;
                lastSelection = -1;
            }
            System.gc();
        }
    }

    public static void onStateShow(int i1) {
        if (i1 == 7) {
            drawNameEntry();
        }
        if (i1 == 8) {
            drawMainMenu();
        }
        if (i1 == 9) {
            drawScreen();
        }
        drawOptionLabels(hintY, menuLastLine);
    }

    public static void handleKeyState(int i1, int i2) {
        if (i2 == 7) {
            handleNameKey(i1);
        } else if (isEqual(i1, 59)) {
            activateItem(12, 1);
        } else if (i2 == 8) {
            handleMenuKey(i1);
        } else if (i2 == 9) {
            handleKey(i1);
        }
    }

    public static void onKeyHold(int i1, int i2) {
    }

    // Draws the blinking striped bars on both sides of a highlighted menu line.
    public static void drawCursorLines(int i1, int i2) {
        if (!blinkState) {
            return;
        }
        // The bars keep 5 px clear of the centred text. For a width of 40 they span x 15 to 41 and
        // 91 to 117.
        int i3 = i1 >> 1;
        // Rows alternate between two colours over one font height, starting just below i2.
        for (int i4 = i2 + 1; i4 < i2 + fontSize(256); i4 += 2) {
            graphics.setColor(16748288);
            graphics.drawLine(66 + i3 + 5, i4, 117, i4);
            graphics.drawLine(15, i4, 66 - i3 - 5, i4);
            graphics.setColor(8323072);
            graphics.drawLine(66 + i3 + 5, i4 + 1, 117, i4 + 1);
            graphics.drawLine(15, i4 + 1, 66 - i3 - 5, i4 + 1);
        }
    }

    public static void updateTimedEvent(int i1, int i2) {
        // pauseAndWait runs at most once per 200 ms of baseIndex.
        if (baseIndex - lastDrawTime > 200) {
            pauseAndWait();
            lastDrawTime = baseIndex;
        }
    }

    // Loading indicator: five dots rotating on a circle, tables are 16.16 fixed point.
    public static void drawDotRing() {
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 132, 176);
        if (cosTable == null || sinTable == null) {
            initSineTables();
        }
        // Needs full 360-entry tables; otherwise only the background is drawn.
        if (cosTable.length != 360 || sinTable.length != 360) {
            return;
        }
        // One degree per 4 ms gives a full turn every 1440 ms. baseIndex >> 2 can never be
        // Integer.MIN_VALUE, so negating it always gives a non-negative angle.
        int i1 = baseIndex >> 2;
        if (i1 < 0) {
            i1 = -i1;
        }
        int i2 = i1 % 360;
        int i3 = 0;
        while (i3 < 5) {
            if (i2 < 0) {
                i2 += 360;
            }
            graphics.setColor(dotColors[i3]);
            // Radius 20 px around (66, 88); each following dot trails 20 degrees behind, wrapped
            // back into 0 to 359.
            graphics.fillArc(66 + (cosTable[i2] * 20 >> 16), 88 + (sinTable[i2] * 20 >> 16), 5, 5, 0, 360);
            i3++;
            i2 -= 20;
        }
    }

    public static void drawMainMenu() {
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 132, 176);
        graphics.setColor(4608172);
        graphics.fillRect(104, 0, 10, 176);
        // Picture 42 + menuIndex and captions texts[50] to texts[53] follow the intro's event
        // pairing.
        drawSprite(graphics, 42 + menuIndex, 66, 38, 33, 0);
        drawFramedRect(fontSize(256), 45, 132 - (fontSize(256) << 1), 109, 5315840, 10521672, 1);
        drawText(graphics, 256, texts[48], 66, 57, 33);
        for (int i1 = 15; i1 < 117; i1 += textWidth(256, "-") + 1) {
            drawText(graphics, 256, "-", i1, 56, 20);
        }
        int i1 = 0;
        int i2 = 73;
        while (i1 < 4) {
            if (menuIndex == i1) {
                // Anchor 33 is BOTTOM | HCENTER, so the cursor bars start one font height above
                // the baseline i2.
                drawCursorLines(textWidth(256, texts[50 + i1]), i2 - fontSize(256));
            }
            drawText(graphics, 256, texts[50 + i1], 66, i2, 33);
            i1++;
            i2 += 11;
        }
        // onStateShow passes hintY and menuLastLine to drawOptionLabels after this screen is
        // drawn.
        hintY = 26;
        menuLastLine = 27;
    }

    public static void handleMenuKey(int i1) {
        if (containsKey(i1, selectKeyCodes)) {
            // Up and down wrap around the four entries, 0 to 3.
            if (--menuIndex < 0) {
                menuIndex = 3;
            }
        } else if (containsKey(i1, menuDownCodes)) {
            if (++menuIndex > 3) {
                menuIndex = 0;
            }
        } else if (containsKey(i1, keyConfirmCodes)) {
            // Entry i selects event i + 1 as the only event.
            if (menuIndex == 0) {
                levelIndexes = new byte[]{1};
            }
            if (menuIndex == 1) {
                levelIndexes = new byte[]{2};
            }
            if (menuIndex == 2) {
                levelIndexes = new byte[]{3};
            }
            if (menuIndex == 3) {
                levelIndexes = new byte[]{4};
            }
            // Practice starts at once with one default player record; other modes go to name entry
            // first.
            if (continueMode == 3) {
                loadImageGroup(4);
                playerCount = 1;
                playerRecords = new PlayerRecord[playerCount];
                playerRecords[0] = new PlayerRecord("playman1", 0, 0, 0, "");
                gameMode = 6;
                restartLevel();
                closeRequested = true;
            } else {
                loadPlayerNames();
                gameMode = 5;
                pushMenu(7);
            }
        }
    }

    public static void resetTables() {
        initSineTables();
    }

    public static void finishLoad() {
        System.gc();
        loadStrings(3);
        System.gc();
        gameOver = false;
        bestTime = currentTime;
    }

    public static void requestGameOver() {
        gameOver = true;
    }

    public static void stopAndAdvance() {
        stopSound();
        subState = -1;
        runCurrentStep();
        unloadSound(3);
        if (continueMode == 3) {
            skipFrame(4);
        }
        System.gc();
    }

    public static void handleInput(int i1) {
        boolean a1 = containsKey(i1, keyFireCodes);
        boolean a2 = containsKey(i1, keysBack);
        if (gameMode != 9 && gameMode != 10 && gameMode != 8) {
            byte b1 = levelIndexes[levelCursor];
            if (gameMode == 6) {
                // Any key except a pure back key leaves the intro screen; a key that is both fire
                // and back still counts.
                if (subState == 1 && (!a2 || a1)) {
                    stopSound();
                    if (continueMode == 3) {
                        int b2 = fontSize(256);
                        // Practice shows the event's description, texts[44] to texts[47] for
                        // events 1 to 4, wrapped to the frame and scrolled by menuCursor up to
                        // maxCursor.
                        wrapText(256, texts[44 + b1 - 1], 132 - b2 * 4, 176 - b2 * 4);
                        menuCursor = 0;
                        subState = 9;
                    } else {
                        subState = 2;
                        if (!continueSaved) {
                            currentUnit = 0;
                        }
                    }
                } else if (subState == 9) {
                    if (a1) {
                        subState = 2;
                        currentUnit = 0;
                    } else if (containsKey(i1, selectKeyCodes) && menuCursor > 0) {
                        menuCursor--;
                    } else if (containsKey(i1, menuDownCodes) && menuCursor < maxCursor) {
                        menuCursor++;
                    } else if (a2) {
                        pauseGame();
                    }
                } else if (subState == 2) {
                    // Starting play records the start time and clears the action timer.
                    subState = 3;
                    elapsedTicks = currentTime;
                    actionTimer = 0;
                } else if (subState == 4 && !a2) {
                    if (b1 == 1) {
                        handleFireKey(i1);
                    } else if (b1 == 3) {
                        handleKey2(i1);
                    } else if (b1 == 2) {
                        onKeyPress(i1);
                    } else if (b1 == 4) {
                        onFinish(i1);
                    }
                } else if (subState == 11) {
                    advanceStep();
                } else if (subState == 10) {
                    // After a practice run, fire restarts the same event and key 59 quits.
                    if (containsKey(i1, keyFireCodes)) {
                        if (b1 == 1) {
                            resetGameValues();
                        } else if (b1 == 3) {
                            resetRace(true);
                        } else if (b1 == 2) {
                            resetState(true);
                        } else if (b1 == 4) {
                            restartRound();
                        }
                        subState = 2;
                    } else if (isEqual(i1, 59)) {
                        gameOver = true;
                    }
                } else if ((a1 || !a2) && (subState == 6 || subState == 8 || subState == 7)) {
                    handleKey(i1);
                } else if (a2) {
                    pauseGame();
                }
            }
            return;
        }
        if (!a1 && a2) {
            pauseGame();
        } else {
            handleKey(i1);
        }
    }

    public static void onTextInput(int i1) {
        // Only event 3 takes text input, and only while subState is 5 or below.
        if (gameMode == 6 && subState <= 5 && levelIndexes[levelCursor] == 3) {
            setKey(i1);
        }
    }

    public static boolean checkState() {
        if (finished) {
            needsRedraw = true;
        }
        // Game over returns false; outside practice, a session with more than one player is reset
        // first.
        if (gameOver) {
            if (continueMode != 3 && playerCount > 1) {
                resetSession();
            }
            lastDrawTime = 0;
            return false;
        }
        if (exitRequested) {
            return true;
        }
        if (gameMode == 8 || gameMode == 10 || gameMode == 9 || subState == 7) {
            needsRedraw = true;
            return true;
        }
        if (gameMode == 6) {
            byte b1 = levelIndexes[levelCursor];
            if (b1 == 1) {
                tickRaceState();
            } else if (b1 == 3) {
                handleRaceTick();
            } else if (b1 == 2) {
                updateStateMachine();
            } else if (b1 == 4) {
                updateRace();
            }
            // Result screens (subState 6 and 8) and mode changes made by the tick return without
            // forcing a redraw.
            if (gameMode == 8 || gameMode == 9 || subState == 6 || subState == 8) {
                return true;
            }
            needsRedraw = true;
            return true;
        }
        return false;
    }

    public static int[] keysNext = new int[]{3, 119};
    /**
     * keysFire[0] - 63, which is -1, is the code the intro sends to end itself.
     */
    public static int[] keysFire = new int[]{62, 52, 37, 116};
    /**
     * Code 62 is in both keysBack and keyFireCodes, so handleInput sees it as back and fire at
     * once. Checks written as "!a2 || a1" let it act as fire, while "subState == 4 && !a2" sends
     * it on to pauseGame.
     */
    public static int[] keysBack = new int[]{62, 59};
    public static int[] keysDown = new int[]{116, 62, 52, 59, 37};
    public static int[] selectKeyCodes = new int[]{113, 4};
    public static int[] menuDownCodes = new int[]{119, 3};
    public static int[] keyFireCodes = new int[]{62, 116, 37};
    public static int[] keyConfirmCodes = new int[]{62, 116, 37};
    public static int[] backKeyCodes = new int[]{116, 115, 117};
}
