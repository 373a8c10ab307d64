import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game state lives in static fields and every method shown is static, so the race, the stage
 * event and the spin event share these fields. Each reset method sets the fields its own event
 * uses.
 */
public class GameDisplay extends GameCanvas implements Runnable {
    public static int[] leftKeyCodes = {4, 113};

    public static int[] keysDown = {116, 62, 52, 59, 37};

    public static int[] keyNextCodes = {117, 1};

    public static int[] downKeyCodes = {115, 2};

    public static int[] selectKeyCodes = {113, 4};

    public static int[] keyStartCodes = {119, 3};

    public static int[] keyConfirmCodes = {62, 116, 37};

    public static int[] backKeyCodes = {116, 115, 117};

    public static long lastTickMillis;

    private static int[] options = new int[4];

    public static byte[] fontData;

    private static Font smallFont = Font.getFont(64, 1, 8);

    private static int pendingState = 0;

    public static int currentTime;

    public static int speedFactor;

    public static int frameCounter;

    private static int elapsedMs;

    public static int[] heightTable;

    public static String[] labels;

    private static byte[][] soundBytes;

    public static Graphics graphics;

    private static boolean clearBackground;

    public static boolean needsRedraw;

    public static boolean finished;

    public static int[] sinTable;

    public static int[] heightBuffer;

    private static boolean closeRequested;

    public static String currentText;

    public static int selectedIndex;

    public static final byte[] frameIndices;

    public static PlayerRecord[] playerRecords;

    public static int currentUnit;

    public static byte subState;

    public static byte continueMode;

    public static int actionTimer;

    public static boolean fullRedraw;

    public static String timeText;

    public static byte attempts;

    public static int elapsedTicks;

    public static int raceStartTime;

    public static boolean boostActive;

    public static int bonus2;

    public static int elapsedMs2;

    public static int carAngle;

    public static int lastCarAngle;

    public static int speedLevel;

    public static int animFrame;

    public static int lastStepTime;

    public static String finalTimeText;

    public static int[] scores;

    public static boolean continueSaved;

    public static int layer3Offset;

    public static int layer1Offset;

    public static int layer2Offset;

    public static int finishPosition;

    public static int boostScale;

    public static int countdownStep;

    public static byte boostCharges;

    public static int carX2;

    public static int carY;

    public static byte carFrame;

    public static byte carIndex;

    public static int countdownStart;

    public static byte raceState;

    public static byte boostFlag;

    public static int[] offsets;

    public static int horizonY;

    public static int maxAngle;

    public static boolean airborne;

    public static boolean jumpPending;

    public static boolean facingUp;

    public static boolean halfTurnDone;

    public static boolean hasPlayerRecord;

    public static int lastSteer;

    public static boolean blinkOn;

    /**
     * Stage of the event run by updateRace and renderFrame: 2 and 4 play scripted frames, 3 sizes
     * the gauge, 5 is the steady-speed part, 7 and 8 are the two closing sequences, 10 is done.
     */
    public static int fuelLeft;

    /**
     * Fixed point with 9 fractional bits: 33792 >> 9 is 66, the centre of the 132-pixel-wide
     * screen, and the needle is drawn at x = speedRaw >> 9.
     */
    public static int speedRaw;

    public static int overTime;

    public static boolean warnActive;

    public static int lives;

    public static boolean flashOn;

    /**
     * In stage 5 this is the half-width of the allowed band around speed 66; the gauge is clipped
     * to 2 * cursorX2 pixels centred on x = 66.
     */
    public static int cursorX2;

    public static int lastHitTime2;

    public static int stepSize;

    public static int accelStep;

    public static int accel;

    public static int lastKeyTime;

    public static int keyCode;

    public static int offsetAngle;

    public static boolean flagVisible;

    public static boolean bonusShown;

    public static int cursorX;

    public static boolean stageChanged;

    /**
     * Holds 13-byte records, one per animation frame; animFrame is the byte offset of the current
     * record, so animFrame / 13 is the frame number and animFrame + n reads field n of that
     * record.
     */
    public static byte[] frameData;

    public static short[] frameDelays;

    public static final int[] cellTable;

    public static int markerX;

    public static int maxPoints;

    public static byte phase;

    public static short[] curveTable;

    public static int cursorY;

    public static int boost;

    public static int keyIndex;

    public static boolean flipUsed;

    public static int animStart;

    public static int lastStamp;

    public static byte angleIndex;

    public static int distance;

    public static int bestTime2;

    public static int ascendStep;

    public static int ascendDecay;

    public static int timerValue;

    /**
     * Advances the scrolling race. The four layers scroll at 1, 2, 3 and 4 times boostScale, and
     * the finish is reached once carX2 >= finishPosition - 33.
     */
    public static void updateTrack() {
        // With no charges and speedLevel 14 this is 2 * speedFactor. Each charge adds 16 *
        // speedFactor, and every two levels above 14 add 2 * speedFactor.
        boostScale = (1 + boostCharges*8 + (speedLevel-14>>1)) * speedFactor << 1;
        lastStepTime+=speedFactor*(1+boostCharges);
        layer1Offset -= boostScale * 256 >> 8;
        layer2Offset -= boostScale * 512 >> 8;
        layer3Offset -= boostScale * 768 >> 8;
        finishPosition -= boostScale * 1024 >> 8;
        // carX2 eases toward carY one pixel per call, so a new charge moves the car 31 pixels over
        // 31 calls.
        carY = 15 + boostCharges*31;
        if (carX2 < carY) {
            carX2++;
        } else if (carX2 > carY) {
            carX2--;
        }
        for (int idx = 0; idx < 42; idx++) {
            offsets[idx] -= boostScale * 1024 >> 8;
        }
        // Frames change every 128 ms of lastStepTime: 3 car frames and 6 animation frames, with
        // carIndex changing every 512 ms.
        carFrame = (byte) ((lastStepTime >> 7) % 3);
        if (raceState == 4) {
            animFrame = 6;
        } else {
            animFrame = (byte) ((lastStepTime >> 7) % 6);
        }
        if (raceState == 4) {
            carIndex = 0;
        } else {
            carIndex = (byte) ((lastStepTime >> 9) % 3);
        }
        countdownStep += boostScale * 1024 >> 8;
        // The subState 5 check makes the finish fire only once.
        if (subState != 5 && carX2 >= finishPosition - 33) {
            stopSound();
            subState = 5;
            int elapsed = currentTime - raceStartTime;
            // One bonus point per 228 ms under 90 seconds, so finishing in 60000 ms gives 30000 /
            // 228 = 131.
            int remaining = 90000 - elapsed;
            if (remaining <= 0) {
                bonus2 = 0;
            } else {
                bonus2 = remaining / 228;
            }
            finalTimeText = timeText;
            // Under a minute the "00:" prefix is dropped, so "00:42.50" is stored as "42.50".
            playerRecords[currentUnit].update(
                    elapsed,
                    bonus2,
                    elapsed < 60000 ? timeText.substring(3) : timeText);
            carIndex = 0;
            countdownStart = currentTime;
            raceState = 4;
            return;

        }
    }

    /**
     * Turns the wheel by speedLevel each tick. A pending jump inside the 45-degree window before
     * maxAngle raises speedLevel; outside that window it calls startBoost. maxAngle alternates
     * between 180 and 360 at each half turn.
     */
    public static void updateWheel() {
        boolean wasFacingUp = facingUp;
        if (airborne && !jumpPending) {
            int horizon = horizonY + 45;
            if (lastCarAngle >> 8 >= horizonY && lastCarAngle >> 8 < maxAngle) {
                // Closer to maxAngle gives a larger step: 1 degree before it gives (45 - 1) / 12 +
                // 1 = 4, and at horizonY it gives 1.
                int step = (45 - (maxAngle - (lastCarAngle >> 8))) / 12;
                step+=1;
                boostActive = false;
                speedLevel += step;
                // Past 30 the level is capped; with fewer than 2 charges a charge is gained and
                // the level drops back to 14.
                if (speedLevel > 30) {
                    speedLevel = 30;
                    if (boostCharges < 2) {
                        boostCharges++;
                        speedLevel = 14;
                    }
                }

            } else {
                startBoost();
            }
            hasPlayerRecord = true;
            jumpPending = true;
            facingUp = !facingUp;
        }
        int newAngle = carAngle + (speedFactor * speedLevel << 1);
        if (newAngle >> 8 >= maxAngle) {
            if (!airborne && !hasPlayerRecord) {
                decayBoost();
            }
            // Without a jump this half turn, facingUp still flips so that maxAngle keeps
            // alternating.
            if (!hasPlayerRecord && facingUp == wasFacingUp) {
                facingUp = !facingUp;
            }
            halfTurnDone = true;
            airborne = false;
            jumpPending = false;
            if (!hasPlayerRecord) {
                lastCarAngle = -1;
            }
            hasPlayerRecord = false;
            maxAngle = facingUp ? 360 : 180;
            horizonY = maxAngle - 45;
        }
        carAngle = newAngle;
        // angles are kept in fixed point with 8 fractional bits; 92160 is 360 << 8
        if (carAngle >= 92160) {
            carAngle -= 92160;
        } else if (carAngle >> 8 < 0) {
            carAngle += 92160;
        }
        // At speedLevel 26 or more with a charge still to gain, blinkOn toggles every 400 ms;
        // lastSteer -1 means the timer has not started.
        if (speedLevel >= 26 && boostCharges < 2) {
            boostFlag =1;
            if (lastSteer == -1) {
                lastSteer = currentTime;
            }
            if (currentTime - lastSteer >= 400) {
                blinkOn = !blinkOn;
                lastSteer = currentTime;
            }
        } else {
            boostFlag = 0;
            lastSteer = -1;
        }
    }

    public static void loadGraphics() {
        // frameData must be loaded before updateRace or renderFrame run, since both index it by
        // animFrame.
        frameData = readBytes(0, 0, 767, (byte[]) null);
        frameDelays = readShorts(0, 767, 120, (short[]) null);
        resetRace(true);
        loadImageGroup(0);
    }

    /**
     * Puts the stage event at stage 2 with speed centred at 66 and the timer at zero; attempts is
     * reset only on request.
     */
    public static void resetRace(boolean resetAttempts) {
        timeText = "00:00.00";
        if (resetAttempts) {
            attempts = 1;
        }
        stageChanged = false;
        stepSize = 8;
        speedRaw = 33792;
        warnActive = false;
        fuelLeft = 2;
        accelStep = 2;
        accel = 2;
        lastKeyTime = currentTime;
        keyCode = 115;
        animFrame = 0;
        offsetAngle = -32;
        flagVisible = false;
        elapsedTicks = currentTime;
        needsRedraw = true;
        bonusShown = false;
    }

    public static void unloadGraphics() {
        skipFrame(0);
        frameData = null;
        frameDelays = null;
    }

    public static void updateRace() {
        int frame = animFrame / 13;
        if (subState == 3) {
            subState = 4;
            elapsedTicks = currentTime;
            raceStartTime = currentTime;
            lastStepTime = currentTime;
            fuelLeft = 2;
            needsRedraw = true;
        }
        if (fuelLeft == 3) {
            cursorX2 = 35 - (sinTable[(currentTime >> 2) % 180] * 70 / 2 >> 16);
            return;
        }
        if (subState == 4) {
            elapsedTicks = currentTime;
            if (fuelLeft == 2 || fuelLeft == 4) {
                if (fuelLeft == 4) {
                    // In stage 4 offsetAngle moves 8 units per frame from -32 at frame 4, so frame
                    // 6 gives -16.
                    offsetAngle = -32 + (frame - 4 << 3);
                }
                // a delay of 32767 marks the end of a stage
                if (frameDelays[frame] == 32767
                        || currentTime - lastStepTime >= frameDelays[frame]) {
                    // A 32767 delay on the current frame advances at once; only the new frame's
                    // delay decides whether the stage ends.
                    animFrame += 13;
                    if (++frame == 16) {
                        bonusShown = true;
                    }
                    // Frame 25 enters stage 5 directly; otherwise a 32767 delay on the new frame
                    // moves on one stage, as from 2 to 3 or from 4 to 5.
                    if (frame == 25) {
                        fuelLeft = 5;
                        offsetAngle = 0;
                        elapsedTicks = currentTime;
                        lastHitTime2 = currentTime;
                        lastStepTime = currentTime;
                        raceStartTime = currentTime;
                    } else if (frameDelays[frame] == 32767) {
                        fuelLeft++;
                        stageChanged = true;
                    }
                    lastStepTime = currentTime;

                }
            } else if (fuelLeft == 5) {
                if (anyKeyDown(downKeyCodes)) {
                    if (accel > 0) {
                        // Reversing direction restarts accel from a small random value instead of
                        // carrying the opposite momentum.
                        accel = -(nextRandom() % 3);
                    } else {
                        accel -= 2;
                    }
                    accelStep = 0;
                } else if (anyKeyDown(keyNextCodes)) {
                    if (accel < 0) {
                        accel = nextRandom() % 3;
                    } else {
                        accel += 2;
                    }
                    accelStep = 0;
                }
                if (anyKeyDown(downKeyCodes) || anyKeyDown(keyNextCodes)) {
                    // Speed changes by accel * speedFactor * 4 raw units per tick, which is accel
                    // * speedFactor / 128 whole units.
                    speedRaw += accel * speedFactor << 2;
                } else {
                    speedRaw += accelStep * speedFactor << 2;
                }
                // Clamps to the whole-unit range 31..101: 15872 >> 9 is 31 and 51712 >> 9 is 101.
                if (speedRaw >> 9 < 31) {
                    speedRaw = 15872;
                }
                if (speedRaw >> 9 > 101) {
                    speedRaw = 51712;
                }
                // Only while neither key is held, accelStep drifts by 2 every 100 ms, following
                // the last direction key that setKey stored.
                if (!anyKeyDown(downKeyCodes) && !anyKeyDown(keyNextCodes) && currentTime - lastKeyTime >= 100) {
                    if (anyKeyDown(downKeyCodes)) {
                        accelStep += 2;
                    } else if (anyKeyDown(keyNextCodes)) {
                        accelStep -= 2;
                    } else if (containsKey(keyCode, downKeyCodes)) {
                        accelStep += 2;
                    } else if (containsKey(keyCode, keyNextCodes)) {
                        accelStep -= 2;
                    }
                    lastKeyTime = currentTime;
                }
                // The band shrinks by 3 every 300 ms while out of band; otherwise it shrinks once
                // a second, by 3 when more than 17 units off centre and by 1 when closer. Reaching
                // 0 ends the race.
                if (warnActive && currentTime - lastHitTime2 >= 300) {
                    cursorX2 -= 3;
                    lastHitTime2 = currentTime;
                } else if (currentTime - lastHitTime2 >= 1000) {
                    if (Math.abs(66 - (speedRaw >> 9)) > 17) {
                        cursorX2 -= 3;
                    } else {
                        cursorX2--;
                    }
                    lastHitTime2 = currentTime;
                }
                if (cursorX2 <= 0) {
                    endRace();
                }
                // Staying outside the band for 1500 ms ends the race, and meanwhile the red border
                // flashes every 300 ms.
                if (speedRaw >> 9 > 66 + cursorX2 || speedRaw >> 9 < 66 - cursorX2) {
                    if (!warnActive) {
                        warnActive = true;
                        overTime = currentTime;
                        flashOn = true;
                        lives = currentTime;
                    }
                    if (currentTime - overTime >= 1500) {
                        endRace();
                    }
                    if (currentTime - lives >= 300) {
                        flashOn = !flashOn;
                        lives = currentTime;
                    }
                } else {
                    warnActive = false;
                }
                if (currentTime - lastStepTime >= 300) {
                    flagVisible = !flagVisible;
                    lastStepTime = currentTime;
                }
                if (fuelLeft != 7 && fuelLeft != 8) {
                    formatElapsedTime();
                }
            } else if (fuelLeft == 7 || fuelLeft == 8) {
                if (cursorX < 120) {
                    cursorX += 10;
                    if (cursorX == 120) {
                        cursorX++;
                    }
                }
                if (cursorX > 120) {
                    cursorX = 120;
                }
                if (currentTime - lastStepTime >= frameDelays[frame]) {
                    animFrame += 13;
                    frame++;
                    // Sequence 7 ends at frame 42 and sequence 8 at frame 58; endRace starts them
                    // at animFrame 338 (frame 26) and 559 (frame 43).
                    if (fuelLeft == 7 && frame == 42 || fuelLeft == 8
                            && frame == 58) {
                        fuelLeft = 10;
                        subState = 5;
                    }
                    lastStepTime = currentTime;
                }
            }
        }
        // Results appear 1000 ms after subState 5, unless handleKey2 skips the wait.
        if (subState == 5 && currentTime - elapsedTicks >= 1000) {
            finalTimeText = timeText;
            subState = 11;
            needsRedraw = true;
        }

    }

    /**
     * In stage 3 only the gauge is redrawn unless finished or stageChanged is set; other stages
     * draw the full scene from the current frame record.
     */
    public static void renderFrame() {
        int frame = animFrame / 13;
        if (fuelLeft == 3) {
            setClipRect(graphics, 0, 0, 132, 176);
            drawSprite(graphics, 3, 66, 17, 17, 0);
            drawSprite(graphics, 60 - (cursorX2 > 17 ? 1 : 0), 24, 33, 40, 0);
            drawSprite(graphics, 60 - (cursorX2 > 17 ? 1 : 0), 108, 33, 36, 0);
            setClipRect(graphics, 66 - cursorX2, 17, cursorX2 << 1, 13);
            drawSprite(graphics, 4, 66, 18, 17, 0);
            if (!finished && !stageChanged) {
                return;
            }
            if (stageChanged) {
                stageChanged = false;
            }
            setClipRect(graphics, 0, 0, 132, 176);
        }
        // From frame 15 of stages 4 to 6 positions shift: frame 15 gives 127 + 15 * 2 / 20 = 128,
        // and frame 20 gives 129.
        int baseY = interpolate(127, 129);
        if (fuelLeft < 7) {
            cursorX = baseY - frameData[animFrame + 12];
            if (fuelLeft == 10) {
                cursorX = baseY;
            }
        }
        int topY = interpolate(-10, 0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, topY);
        drawHeaderBar(0, topY);
        topY += 39;
        int sprite = continueMode == 3 ? 61 : 49;
        for (int x = 0; x < 132; x += 64) {
            drawSprite(graphics, sprite, x, topY, 36, 0);
            drawSprite(graphics, sprite, x, topY, 20, 0);
        }
        topY += 26;
        for (int x = -15; x < 132; x += 128) {
            drawSprite(graphics, 53, x, topY, 20, 0);
        }
        topY += 19;
        graphics.setColor(16768768);
        graphics.fillRect(0, topY, 132, 176 - topY);
        drawSprite(graphics, 18, 51, baseY - 7, 20, 0);
        drawSprite(graphics, 11 + frameData[animFrame + 9],
                66 - frameData[animFrame + 10], baseY
                        - frameData[animFrame + 11], 20, 0);
        drawSprite(graphics, 13 + frameData[animFrame + 3],
                66 - frameData[animFrame + 4], baseY
                        - frameData[animFrame + 5], 20, 0);
        int offset;
        if (fuelLeft == 5) {
            // Tilt ranges from -5 at speed 31 to 5 at speed 101, raising one end of the bar and
            // lowering the other.
            offset = ((speedRaw >> 9) - 66) / 7;
        } else {
            offset = 0;
        }
        int leftX = 52 + offset;
        int rightX = 80 + offset;
        graphics.setColor(9134848);
        int width = imageWidth(0);
        graphics.fillRect(leftX - (width >> 1), baseY - 1, rightX - leftX
                + width, 3);
        graphics.setColor(8355711);
        graphics.drawLine(49 + offset, cursorX - offset - 1, 82 + offset,
                cursorX + offset - 1);
        graphics.setColor(13421772);
        graphics.drawLine(49 + offset, cursorX - offset, 82 + offset, cursorX
                + offset);
        graphics.setColor(8355711);
        graphics.drawLine(49 + offset, cursorX - offset + 1, 82 + offset,
                cursorX + offset + 1);
        graphics.setColor(9134848);
        for (int k = 1; k <= 3; k++) {
            leftX -= cellTable[k - 1];
            rightX += cellTable[k - 1];
            int w = imageWidth(k - 1);
            int h = imageHeight(k - 1) >> 1;
            graphics.fillRect(leftX - (w >> 1), baseY - (h >> 1), w, h);
            graphics.fillRect(rightX - (w >> 1), baseY - (h >> 1), w, h);
            drawSprite(graphics, k - 1, leftX, cursorX + (-offset * k / 2), 3, 0);
            drawSprite(graphics, k - 1, rightX, cursorX + (offset * k / 2), 3, 0);
        }

        int sprite2 = 15 + frameData[animFrame];
        if (fuelLeft == 5 && frame == 25) {
            int diff = (speedRaw >> 9) - 66;
            if (diff < -15 || diff > -15) {
                sprite2 = 17;
            }
            if (flagVisible) {
                sprite2 = 16;
            }
        }
        drawSprite(graphics, sprite2, 66 - frameData[animFrame + 1],
                baseY - frameData[animFrame + 2], 20, 0);
        int sx = 66 - frameData[animFrame + 7];
        int sy = baseY - frameData[animFrame + 8];
        int sprite3 = 6 + frameData[animFrame + 6];
        // In stage 5 at frame 25, a speed more than 15 off centre in either direction swaps in a
        // fixed-position sprite.
        if (fuelLeft == 5 && frame == 25) {
            int delta = (speedRaw >> 9) - 66;
            if (delta < -15) {
                sprite3 = 9;
                sx = 47;
                sy = 82;
            }
            if (delta > 15) {
                sprite3 = 10;
                sx = 52;
                sy = 83;
            }
        }
        drawSprite(graphics, sprite3, sx, sy, 20, 0);
        if (subState == 4) {
            if (warnActive && flashOn) {
                graphics.setColor(16711680);
                graphics.fillRect(0, 0, 132, 4);
                graphics.fillRect(0, 4, 4, 176);
                graphics.fillRect(128, 0, 4, 176);
                graphics.fillRect(0, 172, 132, 4);
            }
            drawSprite(graphics, 3, 66, 17, 17, 0);
            if (fuelLeft >= 3) {
                setClipRect(graphics, 66 - cursorX2, 17, cursorX2 * 2, 13);
                drawSprite(graphics, 4, 66, 18, 17, 0);
                setClipRect(graphics, 0, 0, 132, 176);
                if (bonusShown) {
                    drawSprite(graphics, 55, 24, 33, 40, 0);
                    drawSprite(graphics, 57, 108, 33, 36, 0);
                }
            }
            // The needle drops 1 to 4 pixels the further speed is from 66: 3 units off gives 23,
            // and 35 off gives 26.
            if (fuelLeft >= 5) {
                int abs = Math.abs(66 - (speedRaw >> 9));
                int needleY = 22;
                if (abs > 0) {
                    if (abs < 4) {
                        needleY += 1;
                    } else if (abs < 20) {
                        needleY += 2;
                    } else if (abs < 30) {
                        needleY += 3;
                    } else {
                        needleY += 4;
                    }
                }
                drawSprite(graphics, 5, speedRaw >> 9, needleY, 17, 0);
            }
            drawSprite(graphics, 54, 66, 176, 33, 0);
            drawLabel(graphics, 256, timeText, 66, 171, 33);
        }
    }

    /**
     * In stage 3 a back key fixes cursorX2 at 2 or more, recentres speed and moves to stage 4. In
     * subState 5, or in stage 10 on key 116, results are shown at once.
     */
    public static void handleKey2(int key) {
        if (fuelLeft == 3 && containsKey(key, backKeyCodes)) {
            if (cursorX2 < 2) {
                cursorX2 = 2;
            }
            fuelLeft = 4;
            lastStepTime = currentTime;
            speedRaw = 33792;
            animFrame += 13;
            return;
        }
        if (subState == 5) {
            finalTimeText = timeText;
            subState = 11;
            return;
        }
        if (subState != 4) {
            return;
        }
        if (fuelLeft == 10 && key == 116) {
            finalTimeText = timeText;
            subState = 11;
        }
    }

    /**
     * Stores the last direction key and carries the current accel into accelStep for the drift
     * applied after release.
     */
    public static void setKey(int newKey) {
        if (containsKey(newKey, downKeyCodes)) {
            accelStep = accel;
            keyCode = newKey;
        } else if (containsKey(newKey, keyNextCodes)) {
            accelStep = accel;
            keyCode = newKey;
        }
    }

    public static void endRace() {
        // A non-positive time is stored as 10 ms, so the record never holds zero or less.
        if (elapsedMs2 <= 0) {
            elapsedMs2 = 10;
            timeText = "00.01";
        }
        if (elapsedMs2 <= 3000) {
            bonus2 = 0;
        } else {
            // One point per 96 ms past 3 seconds, so 15000 ms gives 125.
            bonus2 = (elapsedMs2 - 3000) / 96;
        }
        playerRecords[currentUnit].update(elapsedMs2, bonus2,
                elapsedMs2 < 60000 ? timeText.substring(3) : timeText);
        // A run of 15000 ms or more plays closing sequence 7 from frame 26; a shorter one plays
        // sequence 8 from frame 43.
        if (elapsedMs2 >= 15000) {
            fuelLeft = 7;
            animFrame = 338;
        } else {
            fuelLeft = 8;
            animFrame = 559;
        }
    }

    /**
     * Returns from until frame 15 of stages 4 to 6, then moves toward to; stage 7 and later always
     * return to.
     */
    public static int interpolate(int from, int to) {
        if (fuelLeft >= 7) {
            return to;
        }
        if (fuelLeft >= 4 && fuelLeft < 7 && animFrame / 13 >= 15) {
            return from + animFrame / 13 * (to - from) / 20;
        }
        return from;
    }

    public static void resetScores() {
        loadImageGroup(6);
        loadSound(5);
        if (!continueSaved) {
            for (int idx = 0; idx < playerRecords.length; idx++) {
                playerRecords[idx].displayText = "0.00m";
            }
        }
        curveTable = new short[27];
        int offset = 0;
        // A saved continue with attempts other than -1 keeps the attempt count.
        if (continueSaved && attempts != -1) {
            offset = 1;
        }
        resetState(1 - offset != 0);
    }

    public static void resetState(boolean resetAttempts) {
        for (int idx = 0; idx < 27; idx++) {
            // Markers sit at 200, 300 and so on up to 2800 distance units.
            curveTable[idx] = (short) (200 + idx * 100);
        }
        if (resetAttempts) {
            attempts = 1;
        }
        distance = 0;
        bestTime2 = 70;
        markerX = 0;
        phase = 2;
        boost = 1;
        speedLevel = 14;
        carAngle = 0;
        cursorY = 0;
        keyIndex = 0;
        lastCarAngle = -1;
        flipUsed = false;
        boostActive = false;
        animFrame = 0;
        timeText = "0.00m";
        animStart = currentTime;
    }

    public static void clearTrack() {
        curveTable = null;
        skipFrame(6);
        unloadSound(5);
    }

    /**
     * Phase 2 waits 500 ms, phase 3 spins, phases 4 and 5 lead to 7, phase 7 flies the distance,
     * phase 8 plays frameIndices, and phases 6 and 9 show the result after 1000 ms.
     */
    public static void updateStateMachine() {
        if (subState == 3) {
            subState = 4;
            lastStamp = currentTime;
            animStart = currentTime;
            fullRedraw = true;
        }
        if (subState != 4) {
            return;
        }
        if ((phase == 6 || phase == 9) && currentTime - animStart >= 1000) {
            finalTimeText = timeText;
            subState = 11;
        }
        if (phase == 2 && currentTime - animStart > 500) {
            phase = 3;
            animStart = currentTime;
        }
        if (phase == 3) {
            // Only one press counts per revolution; the scoring window runs from 0 to 70 degrees
            // before 180.
            if (containsKey(keyIndex, downKeyCodes) && !flipUsed) {
                flipUsed = true;
                int angle = 180 - (lastCarAngle >> 8);
                if (angle >= 0 && angle <= 70) {
                    if (angle > 47) {
                        if (boost > 1) {
                            boost--;
                        }
                    } else {
                        // Pressing nearer 180 pays more: exactly at 180 it adds 10 to speedLevel
                        // and 36 to boost, with boost capped at 145.
                        int gain = 70 - angle;
                        speedLevel += gain / 7;
                        boost += 1 + gain / 2;
                        if (boost > 145) {
                            boost = 145;
                        }
                    }
                } else {
                    boostActive = true;
                    if (boost > 1) {
                        boost /= 2;
                    }
                    speedLevel /= 2;
                    if (speedLevel < 14) {
                        speedLevel = 14;
                    }
                }
            }
            // Higher boost speeds up the animation: boost 1 steps every 496 ms, and from 125 up it
            // steps every tick.
            if (currentTime - animStart >= 500 - boost * 4) {
                if (++animFrame == 7) {
                    animFrame = 0;
                }
                animStart = currentTime;
            }
            // The spin lasts about 9 seconds, since cursorY passes 47 at 9192 ms.
            cursorY = (currentTime - lastStamp) * 47 / 9000;
            if (cursorY > 47) {
                phase = 6;
                animStart = currentTime;
                clearKeys();
                return;
            }
            int prevAngle = carAngle >> 8;
            carAngle += speedLevel * speedFactor << 1;
            // Passing 180 without a press costs the same as a missed press.
            if (keyIndex == 0 && prevAngle < 180 && carAngle >> 8 > 180) {
                boostActive = true;
                if (boost > 1) {
                    boost /= 2;
                }
                speedLevel /= 2;
                if (speedLevel < 14) {
                    speedLevel = 14;
                }
            }
            // Each full turn re-arms the press and clears the recorded angle.
            if (carAngle >> 8 >= 360) {
                carAngle -= 92160;
                lastCarAngle = -1;
                boostActive = false;
                flipUsed = false;
                keyIndex = 0;
            }
        } else if (phase == 4) {
            if (currentTime - animStart >= 125) {
                if (++animFrame == 8) {
                    phase = 7;
                }
                animStart = currentTime;
            }
        } else if (phase == 5) {
            if (currentTime - animStart >= 1000) {
                phase = 7;
            }
        } else {
            if (phase == 7 && currentTime - animStart >= 66) {
                int one = 1;
                // Height follows a parabola: ascendDecay falls by 10 every 66 ms, and landing
                // comes once bestTime2 reaches -32.
                distance += ascendStep;
                bestTime2 += ascendDecay;
                ascendDecay -= 10;
                maxPoints = bestTime2 << 16;
                int whole = distance / 100;
                int frac = distance % 100;
                // Distance is counted in hundredths, so 1205 shows as "12,05m".
                timeText = new StringBuffer().append(whole).append(',').append(
                        frac < 10 ? new StringBuffer("0").append(frac)
                                .toString() : new StringBuffer().append(frac)
                                .toString()).append('m').toString();

                if (bestTime2 <= -32) {
                    int jitter = 10 - nextRandom() % 20;
                    for (int k = 0; k < 27; k++) {
                        curveTable[k] -= jitter;
                    }
                    distance += jitter;
                    int whole2 = distance / 100;
                    int frac2 = distance % 100;
                    timeText = new StringBuffer().append(whole2).append(',')
                            .append(
                                    frac2 < 10 ? new StringBuffer("0").append(
                                            frac2).toString() : new StringBuffer()
                                            .append(frac2).toString()).append('m')
                            .toString();
                    // Bonus is 250 points per 2267 units, so a distance of 2267 gives 250.
                    bonus2 = distance * 250 / 2267;
                    playerRecords[currentUnit]
                            .update(distance, bonus2, timeText);
                    bestTime2 = -32;
                    phase = 8;
                    animFrame = 0;
                    animStart = currentTime;
                }
                for (int idx = 0; idx < 27; idx++) {
                    // Markers shift by the distance gained since the last step so that they scroll
                    // past.
                    curveTable[idx] -= distance - markerX;
                }
                markerX = distance;
                animStart = currentTime;
                angleIndex++;
                return;
            }
            if (phase == 8) {
                if (currentTime - animStart >= 66) {
                    if (++animFrame == frameIndices.length) {
                        phase = 9;
                    }
                    animStart = currentTime;
                }
            }
        }
    }
}
