/*
 * Runs one hole of a swing-and-launch stage, with all of its state held in static fields that
 * every method reads and writes. runStage builds the scene in numbered steps and returns true only
 * at step 12; initHole resets the hole; update drives a state machine (0 wipe-in, 1 play, 2
 * restart dialog, 3 transition, 4 build results, 5 and 6 panels). During play, updateBall swings
 * an arm around the pivot ballStartX/ballStartY and launches the waiting ball when the arm's end
 * touches it. It then moves the ball with gravity through GameWorld sweeps, reflects it off a
 * first hit and ends the shot on the next hit or when the ball leaves the map. restartHole decides
 * after each shot whether a new ball spawns after a 700-unit countdown or the hole ends, and paint
 * draws the current state from the same fields.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so one copy of this state serves the whole scene, and runStage and
 * initHole must run before update or paint touch hudSprites, splashData or GameWorld.ballAnim.
 */
public final class RaceScene
{
    public static final byte  WATER_TILE = 27;
    public static final byte GRASS_TILE = 7;
    public static final byte SAND_TILE = 26;
    public static final byte ROCK_TILE = 28;
    public static final byte FENCE_TILE = 29;
    public static final byte HOLE_TILE = 30;
    /**
     * Shares WATER_TILE's value, so updateWater's check of the tile under a drifting splash
     * matches water tiles.
     */
    public static final int LIMIT_TILE = WATER_TILE;
    public static final int EXIT_TILE = 31;
    public static final byte MARKER_TILE = 17;
    public static final byte EDGE_TILE = 14;
    public static final byte[][] TILE_TABLE = {{ 0, 5, 1},
    { 1, 6, 1},
    { 2, 7, 1},
    { 3, 8, 1},
    { 4, 9, 1},
    { 5, WATER_TILE, 1},
    { 6, WATER_TILE, 1},
    { 7, 10, 1},
    { 8, WATER_TILE, 1},
    { 9, WATER_TILE, 1},
    { 10, WATER_TILE, 0},
    {WATER_TILE, WATER_TILE, 0},
    {SAND_TILE, WATER_TILE, 0},
    {FENCE_TILE, WATER_TILE, 0},
    {HOLE_TILE, WATER_TILE, 0},
    };
    public static final short[] SPEED_LIMITS = {0, 0, 0, 0, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 2, 0};
    public static final int[] ANIM_FRAMES = {
        18, 8, 3, -1, -1, 12, 0, 5, 20, -1,
        1, 6, 13, 21, -1, 19, 4, 9, -1, -1
    };
    public static final int[] SEQUENCE_DATA = {
        22, 9, 10, 23, 9, 10, 24, 9, 10, 20, 17, 18, 21, 17, 18, 14, 13, 14, 15, 13, 14, 16, 13, 14, 17,
        13, 14, 18, 21, 22, 19, 21, 22, 12, 21, 22, 13, 21, 22, 2, 11, 12, 7, 11, 12, 10, 11, 12, 0, 11, 12, 1,
        11, 12, 3, 11, 12, 4, 11, 12, 5, 11, 12, 6, 11, 12, 8, 11, 12, 9, 11, 12,
    };

    /**
     * Scales launch power in updateBall as power = maxPower * approxDistance(ballDx, ballDy) /
     * 100; runStage step 0 sets 200, doubling the measured speed.
     */
    public static int maxPower;
    /**
     * Pivot of the swinging arm in 16.16 fixed point; every use shifts it right by 16 to get world
     * pixels.
     */
    public static int ballStartX, ballStartY;

    // Ends the current shot: either the hole is over (menu / result) or a new ball is brought in
    private static void restartHole(boolean countStroke)
    {
        // This check does not return, so with DCTuxedo.locked and every target hit the state
        // becomes 4 while the stroke test below can still arm overTimer.
        if (DCTuxedo.locked && GameWorld.getTargetCount() == GameWorld.getTargetsHit())
        {
            state = 4;
        }
        // Running out only matters for a counted shot; strokes reaches 0 when the last ball spawns
        // in updateBall, so the shot made with that ball ends up here.
        if (strokes == 0 && countStroke)
        {
            // With no penalties the restart dialog (state 2) opens unless locked; phaseTimer
            // restarts so drawMenu and update's shared tail animate it from zero.
            if (GameWorld.penalties == 0)
            {
                if (DCTuxedo.locked)
                {
                    state = 4;
                    return;
                }
                restartMenu = DCTuxedo.createDialog(null, DeviceInput.getString(111));
                restartMenu.setSoftKeyAction(202, 0);
                restartMenu.setSoftKeyAction(203, 1);
                phaseTimer = 0;
                restartMenu.resetState();
                state = 2;
                return;
            }
            // The penalty count is handed to GameState.count before moving to results (locked) or
            // to the transition state 3.
            GameState.count = GameWorld.penalties;
            if (DCTuxedo.locked)
            {
                state = 4;
                return;
            }
            state = 3;
            return;
        }
        // Arms the respawn countdown that updateBall consumes; ballOnRoad remembers whether that
        // spawn costs a ball, so an unlaunched ball that leaves the map (countStroke false) is
        // replaced for free.
        overTimer = 700;
        ballOnRoad = countStroke;
    }

    /**
     * Called from runStage step 5 and from the restart dialog; it ends in state 0 with no live
     * ball, because ballInHole and ballMoving stay true until the first spawn.
     */
    public static final void initHole()
    {
        phaseTimer = 0;
        // Fixed start phase for updateWind, so the launch point begins each hole at the same spot
        // on its path.
        windAngle = 256;
        // Twenty splash slots of four ints each: x and y in 16.16, a type code where 0 means free,
        // and a fall speed used by updateWater.
        splashData = new int[80];
        for (int iter = 0; iter < 80; iter++)
        {
            splashData[iter] = 0;
        }
        GameWorld.clearEffects();
        GameWorld.clearPending();
        if(DCTuxedo.locked)
        {
            GameWorld.viewMode = 3;
        }
        else
        {
         GameWorld.viewMode = 2;   
        }
        
        // The else-if chain shows at most one hint per hole start, and each only once because its
        // seenHints entry is set before showing; locked play uses its own hint in place of the
        // others.
        if (DCTuxedo.locked)
        {
            if (DCTuxedo.seenHints[28] != true)
            {
                DCTuxedo.seenHints[28] = true;
                DCTuxedo.showMessage(DeviceInput.getString(109));
                DCTuxedo.startSlideIn();
            }
        }
        else if (DCTuxedo.seenHints[1] != true)
        {
            DCTuxedo.seenHints[1] = true;
            DCTuxedo.showMessage(DeviceInput.getString(95));
            DCTuxedo.startSlideIn();
        }
        else if (DCTuxedo.seenHints[13] != true && GameState.testFlag(DCTuxedo.upgradeFlags, UPGRADE_RIBBON))
        {
            DCTuxedo.seenHints[13] = true;
            DCTuxedo.showMessage(DeviceInput.getString(100));
            DCTuxedo.startSlideIn();
        }
        else if (DCTuxedo.seenHints[14] != true && GameState.testFlag(DCTuxedo.upgradeFlags, 0x4))
        {
            DCTuxedo.seenHints[14] = true;
            DCTuxedo.showMessage(DeviceInput.getString(101));
            DCTuxedo.startSlideIn();
        }
        else if (DCTuxedo.seenHints[15] != true && GameState.testFlag(DCTuxedo.upgradeFlags, UPGRADE_CAKE))
        {
            DCTuxedo.seenHints[15] = true;
            DCTuxedo.showMessage(DeviceInput.getString(102));
            DCTuxedo.startSlideIn();
        }
        state = 0;
        DCTuxedo.holdTimer = 0;

        // strokes counts balls left: 7 base, 2 more with UPGRADE_RIBBON and 3 more with flag 0x4,
        // so between 7 and 12.
        strokes = 7;

        if (GameState.testFlag(DCTuxedo.upgradeFlags, UPGRADE_RIBBON) == true)
        {
            strokes += 2;
        }
        if (GameState.testFlag(DCTuxedo.upgradeFlags, 0x4) == true)
        {
            strokes += 3;
        }
        GameWorld.penalties = 0;
        GameWorld.penaltyMarks = null;
        // One mark per ball; updateBall writes it at the current penalty count when the ball
        // touches the aim target.
        GameWorld.penaltyMarks = new boolean[strokes];
        // The arm starts at rest: holeDepth<<16 is the angle updateBall clamps to, with zero
        // angular velocity.
        ballSpeedZ = holeDepth << 16;
        ballVelY = 0;
        bounceTimer = 0;
        // Arm length is a quarter of courseWidth tiles; courseWidth 8 with tileWidth 16 gives
        // (8*16)>>2 = 32 pixels.
        pendulumLength = (courseWidth * GameWorld.tileWidth) >> 2;
        // ballScaleY plus ballRadius is the contact distance between arm end and ball; with
        // tileWidth 16 that is 16 + 8 = 24 pixels.
        ballScaleY = GameWorld.tileWidth - 0;
        ballRadius = (GameWorld.tileWidth - 0) >> 1;
        // Arm end = pivot + length * sin/cos of the angle, with >>10 rescaling the product;
        // updateBall recomputes it the same way each frame.
        ballScreenX = (ballStartX >> 16) + ((pendulumLength * GameWorld.sin(ballSpeedZ >> 16)) >> 10);
        ballScreenY = (ballStartY >> 16) + ((pendulumLength * GameWorld.cos(ballSpeedZ >> 16)) >> 10);
        // Delta 0 places the launch point without advancing windAngle.
        updateWind(0);
        // Arms the 700 countdown with ballOnRoad set, so the first spawned ball also costs one
        // from strokes.
        restartHole(true);
        // No live ball yet: updateBall skips sweeps and bounds tests and paintHud skips drawing it
        // while ballInHole is true.
        ballInHole = true;
        ballMoving = true;
        // With overTimer 0, the next updateBall with a positive delta drives it below zero and
        // spawns the ball at once, skipping the 700 wait.
        if (gameMode == 1)
        {
            overTimer = 0;
        }
        resultShown = false;
        // While set, the ball's origin is clamped at 0, so it can only leave through the right or
        // bottom edge until the first ball is charged.
        if (gameMode == 0)
        {
            isSoftCourse = true;
        }
    }
    /**
     * Builds the scene one step per param, from 0 to 11, returning false, and returns true only
     * for 12; other values do nothing. Steps rely on tileSprites from step 0 and on hudSprites
     * allocated in step 3, so they must run in increasing order.
     */
    public static final boolean runStage(int param)
    {
        if (param == 0)
        {
            if (GameWorld.stats == null)
            {
                GameWorld.stats = new short[32];
            }
            GameWorld.resetStats();
            maxPower = 200;
            messageIndex = 0;

            // tileSprites refers to DCTuxedo.frameSets; every later step indexes into it.
            tileSprites = DCTuxedo.frameSets;
            phaseTimer = 0;
        }
        else if (param == 1)
        {
            try
            {
                // Only while levelData is null does a first load with arguments (0, true, 0) run
                // before the level picked by getLevelScore is loaded with (false, 1).
                if (GameWorld.levelData == null)
                {
                    GameWorld.loadLevel(DeviceInput.openResource(0x10002), 0, true, 0);
                }
                GameWorld.loadLevel(DeviceInput.openResource(0x10002), DCTuxedo.getLevelScore(), false, 1);
            }
            catch (Exception exception)
            {
            }
        }
        else if (param == 2)
        {
            // Velocity scale for updateBall, where sweep = ballDx * ((startX * delta) >> 16);
            // tileWidth 16 gives 16*12<<9 = 98304, and delta 20 then gives 30 per unit of ballDx.
            GameWorld.startX = (GameWorld.tileWidth * 12) << 9;
            GameWorld.startY = (GameWorld.tileHeight * 12) << 9;
            // True matches the STATE_FALL sequence; paintHud and the launch code flip it together
            // with the sequence.
            windowFlag = true;
            // Seven sprite sets; setSequence is later called with 0 and with STATE_RIGHT through
            // STATE_FALL (1 to 6), one index per entry.
            GameWorld.ballAnim = new Animation(new AnimatedSprite[]
                {
                    tileSprites[58][0],
                    tileSprites[56][0],
                    tileSprites[76][0],
                    tileSprites[69][0],
                    tileSprites[45][0],
                    tileSprites[75][0],
                    tileSprites[57][0],
                }, false);
        }
        else if (param == 3)
        {
            // Allocated only on the first run; step 4 writes into this array and must follow this
            // step.
            if (hudSprites == null)
            {
                hudSprites = new Animation[24];
            }
            // Slot use below: 1 and 12/13 at the pivot, 3 and 4 by paintSplashes, 5 and 15 in the
            // ball row while resetTimer runs, 6 in the idle row, 20 to 22 by paintMessage.
            hudSprites[1] = new Animation(tileSprites[59], false);
            hudSprites[3] = new Animation(tileSprites[61], false);
            hudSprites[4] = new Animation(tileSprites[62], false);
            hudSprites[6] = new Animation(tileSprites[50], false);
            hudSprites[12] = new Animation(tileSprites[70], true);
            hudSprites[13] = new Animation(tileSprites[71], false);
            hudSprites[20] = new Animation(tileSprites[113], false);
            hudSprites[21] = new Animation(tileSprites[115], false);
            hudSprites[22] = new Animation(tileSprites[114], false);
            GameWorld.bannerAnim = new Animation(DCTuxedo.frameSets[34], false);

            // paintFence tiles frame 1 to the left and draws frame 0 once at startLimit.
            fenceSprite = new Animation(tileSprites[20], false);
            hudSprites[5] = new Animation(tileSprites[58], false);
        }
        else if (param == 4)
        {
            // 17, 18, 19, 7 and 16 are the slots pickBounceFrame cycles through; 11 draws the
            // guide dots, 8 and 9 the stroke counter, 14 the aim target and 23 the arm end.
            hudSprites[7] = new Animation(tileSprites[55], false);
            hudSprites[16] = new Animation(tileSprites[54], false);
            hudSprites[17] = new Animation(tileSprites[53], false);
            hudSprites[18] = new Animation(tileSprites[52], false);
            hudSprites[19] = new Animation(tileSprites[51], false);
            hudSprites[11] = new Animation(tileSprites[74], false);
            hudSprites[8] = new Animation(tileSprites[79], false);
            hudSprites[9] = new Animation(tileSprites[80], false);
            hudSprites[14] = new Animation(tileSprites[23], true);
            hudSprites[15] = new Animation(tileSprites[72], true);
            hudSprites[23] = new Animation(tileSprites[37], false);
        }
        else if (param == 5)
        {
            initHole();
        }
        else if (param == 6)
        {
            GameWorld.loadSpriteSet(3);
        }
        else if (param == 7)
        {
            GameWorld.loadHudImages();
        }
        else if (param == 8)
        {
            GameWorld.holeAnim = new Animation(tileSprites[32], false);
            // skipTo and advance run once here; update in state 1 keeps advancing it only while
            // isFinished returns false.
            GameWorld.holeAnim.skipTo(10000);
            GameWorld.holeAnim.advance(1);
            GameWorld.flagAnim = new Animation(tileSprites[19], false);
            GameWorld.splashAnim = new Animation(tileSprites[78], false);
            GameWorld.windAnim = new Animation(tileSprites[33], false);
            GameWorld.overlayAnim = null;
            
            if (DCTuxedo.locked)
            {
                GameWorld.buildHudText();
            }
        }
        else if (param == 9)
        {
            ballSprite = new Animation(tileSprites[1], true);
            ballMoving = false;
            ballInHole = false;
            bouncedOnce = false;
            // Centres the camera target on the ball origin with delta 0; state 1 repeats this each
            // frame with the real delta.
            int xc = GameWorld.ballAnim.originX >> 16;
            int yc = GameWorld.ballAnim.originY >> 16;
            GameWorld.updateCamera(0, xc - (DCTuxedo.screenWidth >> 1), yc - (DCTuxedo.screenHeight >> 1));
        }
        else if (param == 10)
        {
            DCTuxedo.rebuildPauseMenu();
            GameWorld.tallyTimer = 0;
            // A level already holding two or more stars shows the full target count instead of
            // levelTarget.
            scoreDisplay = GameWorld.levelTarget;
            if (DCTuxedo.levelStars[DCTuxedo.currentLevel] >= 2)
            {
                scoreDisplay = GameWorld.getTargetCount();
            }
        }
        else if (param == 11)
        {
            // Locales other than these three codes draw messages as DeviceInput strings instead of
            // sprites; paintMessage reads localeUsesText.
            if ((DeviceInput.getLocale().compareTo("en") != 0) && (DeviceInput.getLocale().compareTo("us") != 0) && (DeviceInput.getLocale().compareTo("xx") != 0))
            {
                localeUsesText = true;
                messageTextB = DeviceInput.getString(2);
                messageTextA = DeviceInput.getString(51);
                messageTextC = DeviceInput.getString(22);
            }
            else
            {
                localeUsesText = false;
            }
        }
        else if (param == 12)
        {
            // Last step and the only param that returns true.
            return true;
        }
        return false;
    }
    /**
     * Per-frame step, with param passed to every timer and animation. States 0, 1 and 4 to 6
     * return inside the switch; only 2 and 3 break out to the shared tail, which keeps the scene
     * animating behind the dialog or transition.
     */
    public static final void update(int param)
    {
        DCTuxedo.updateSlide(param);
        int delta = param;
        if (DCTuxedo.locked != true)
        {
            // The aim-target sprite animates only with UPGRADE_CAKE and not locked, the same test
            // paintHud uses to draw it.
            if (GameState.testFlag(DCTuxedo.upgradeFlags, UPGRADE_CAKE) == true)
            {
                hudSprites[14].advance(delta);
            }
        }
        hudSprites[12].advance(delta);
        hudSprites[13].advance(delta);
        delta = param;
        hudSprites[20].advance(delta);
        hudSprites[21].advance(delta);
        hudSprites[22].advance(delta);
        switch (state)
        {
        case 0:
            if ((gameMode == 1) || (gameMode == 2))
            {
                updateWind(param);
            }
            GameWorld.ballAnim.advance(param);
            updateBall(param);
            // DCTuxedo.holdTimer counts up to 800 while paint draws the wipe, then play starts in
            // state 1.
            if (DCTuxedo.holdTimer < 800)
            {
                DCTuxedo.holdTimer += param;
            }
            else
            {
                state = 1;
            }
            return;
        case 1:
            if ((gameMode == 1) || (gameMode == 2))
            {
                updateWind(param);
            }
            GameWorld.ballAnim.advance(param);
            updateBall(param);
            // Only state 1 lets the camera follow the ball and runs splashes, effects and
            // holeAnim.
            int xc = GameWorld.ballAnim.originX >> 16;
            int yc = GameWorld.ballAnim.originY >> 16;
            GameWorld.updateCamera(param, xc - (DCTuxedo.screenWidth >> 1), yc - (DCTuxedo.screenHeight >> 1));
            updateWater(param);
            GameWorld.updateEffects(param);
            if (GameWorld.holeAnim.isFinished() != true)
            {
                GameWorld.holeAnim.advance(param);
            }
            return;
        // State 5 also advances the tally clock, then shares state 6's menu update.
        case 5:
            GameWorld.tallyTimer += param;
            // falls through
        case 6:
            GameWorld.menuTimer += param;
            DCTuxedo.updateSlide(param);
            if (state == 6)
            {
                GameWorld.statsMenu.update(param);
            }
            else
            {
                GameWorld.resultMenu.update(param);
            }
            // resultShown leaves the scene through finishLevel here; in state 1 updateBall reads
            // the same flag to start a swing.
            if (resultShown)
            {
                DeviceInput.clearSoftKeys();
                DCTuxedo.finishLevel(0);
            }
            return;
        case 2:                  //Restart Menu
            restartMenu.update(param);
            // Either of the two input bits restarts the hole unless penalties were taken; initHole
            // sets state 0, and both bits are cleared so the same press is not handled twice.
            if((DCTuxedo.inputFlags & 0x0010) != 0 || (DCTuxedo.inputFlags & 0x0200) != 0)
            {
                if(GameWorld.penalties != 0) break;
                DeviceInput.clearSoftKeys();
                DeviceInput.setSoftKey(9, 0);
                initHole();
                DCTuxedo.inputFlags = DCTuxedo.inputFlags & ~0x0010;
                DCTuxedo.inputFlags = DCTuxedo.inputFlags & ~0x0200;
            }
            break;
        case 3:
            break;
        // Builds the result panel once and moves straight on to state 5.
        case 4:
            GameWorld.buildResults(GameWorld.getTargetsHit(), GameWorld.levelTarget, GameWorld.getTargetCount());
            state = 5;
            GameWorld.resultMenu.resetState();
            return;
        default:
            return;
        }
        // phaseTimer drives drawMenu and the state 3 animation; it stops growing once it reaches
        // 2500, and from then on each update in state 3 calls loadScreenAssets(1002).
        if (phaseTimer < 2500)
        {
            phaseTimer += param;
        }
        else if (state == 3)
        {
            DCTuxedo.loadScreenAssets(1002);
        }
        ballSprite.advance(param);
        GameWorld.updateEffects(param);
        updateWater(param);
        // This target puts world point (0, 0) mid-screen, the same centring formula state 1 uses
        // for the ball.
        GameWorld.updateCamera(param, 0 - (DCTuxedo.screenWidth >> 1), 0 - (DCTuxedo.screenHeight >> 1));
    }
    /**
     * Play logic in a fixed order: idle row animation, spawn countdown, arm swing, ball motion
     * with gravity, sweep and bounce, bounds test, arm-to-ball contact in five sub-steps, then the
     * aim-target check and trail effects. Contact runs after the ball has moved, from the pre-move
     * position saved in oldX/oldY.
     */
    private static final void updateBall(int param)
    {
        int animFrame;
        int delta = param;
        if (DCTuxedo.locked != true)
        {
            // This holdTimer, separate from DCTuxedo.holdTimer, waits 2000 before the current slot
            // plays; when that slot finishes, bounceIndex moves on and wraps after 4, so
            // pickBounceFrame never returns -1 here.
            holdTimer += delta;
            if (holdTimer > 2000)
            {
                animFrame = pickBounceFrame();
                hudSprites[animFrame].advance(delta);
            }
            if (hudSprites[pickBounceFrame()].isFinished())
            {
                holdTimer = 0;
                hudSprites[pickBounceFrame()].setFrame(0);
                bounceIndex++;
                if (bounceIndex > 4)
                {
                    bounceIndex = 0;
                }
                hudSprites[pickBounceFrame()].setFrame(0);
            }
        }
        // While the row slide (resetTimer) or respawn (overTimer) runs, the idle animation is held
        // at frame 0.
        if (resetTimer >= 0)
        {
            holdTimer = 0;
            hudSprites[pickBounceFrame()].setFrame(0);
            resetTimer -= delta;
        }
        if (overTimer >= 0)
        {
            holdTimer = 0;
            hudSprites[pickBounceFrame()].setFrame(0);
            overTimer -= delta;
            // The countdown just crossed zero: a ball spawns at startLimit, centred half its
            // height above bottomLimit.
            if (overTimer < 0)
            {
                GameWorld.ballAnim.originX = startLimit << 16;
                GameWorld.ballAnim.originY = (bottomLimit - (GameWorld.ballAnim.getBoundsHeight() >> 1)) << 16;
                ballDx = 0;
                // Vertical start speed is random(|windSpeedX|) with windSpeedX's sign, plus
                // windSpeedY, times 32; a draw of 3 with windSpeedX -5 and windSpeedY 10 gives (-3
                // + 10) << 5 = 224.
                animFrame = GameWorld.random(Math.abs(windSpeedX));
                if (windSpeedX < 0)
                {
                    animFrame = -animFrame;
                }
                ballDy = (animFrame + windSpeedY) << 5;
                ballMoving = false;
                ballInHole = false;
                bouncedOnce = false;
                if (gameMode == 1)
                {
                    GameWorld.ballAnim.setSequence(STATE_DOWN, -1, false);
                }
                else
                {
                    GameWorld.ballAnim.setSequence(0, 0, false);
                }
                // resetTimer 750 makes paintHud slide the remaining-ball row back into place.
                resetTimer = 750;
                ballInWater = false;
                // Only a spawn armed by a counted shot uses up a ball, and the first such spawn
                // turns off isSoftCourse's edge clamp.
                if (ballOnRoad)
                {
                    strokes--;
                    ballOnRoad = false;
                    if (isSoftCourse)
                    {
                        isSoftCourse = false;
                    }
                }
            }
        }
        if (bounceTimer > 0)
        {
            bounceTimer -= param;
        }
        // A swing starts only from rest in state 1, once per resultShown; swingImpulse<<13 gives a
        // positive angular velocity, and hudSprites[13] replays at the pivot.
        if ((state == 1) && (ballSpeedZ == (holeDepth << 16)) && (resultShown == true))
        {
            ballVelY = swingImpulse << 13;
            hudSprites[13].restart();
            resultShown = false;
            DCTuxedo.startSlideOut();
        }
        // bounceTimer freezes the arm after contact; otherwise friction lowers the angular
        // velocity each frame, so the angle falls, turns and climbs back.
        if (bounceTimer <= 0)
        {
            ballVelY = ballVelY - (friction * param);
            ballSpeedZ = ballSpeedZ - (ballVelY * param);
        }
        // Past the rest angle the arm clamps and stops, so each impulse yields a single swing.
        if ((ballSpeedZ >> 16) > holeDepth)
        {
            ballSpeedZ = holeDepth << 16;
            ballVelY = 0;
        }
        int oldY;
        int oldX;
        // Saved before the move, because the contact sub-steps interpolate from this position.
        GameWorld.prevBallX = oldX = GameWorld.ballAnim.originX;
        GameWorld.prevBallY = oldY = GameWorld.ballAnim.originY;
        delta = param;
        // Gravity adds 8 per delta unit to the vertical speed.
        ballDy += delta << 3;
        int sweepX = ballDx * ((GameWorld.startX * delta) >> 16);
        int sweepY = ballDy * ((GameWorld.startY * delta) >> 16);

        int moving = 0;

        // Before launch the ball rides the launch point, on both axes in mode 1 and only
        // vertically in mode 2. Its speed resets to (0, 7000) and this frame's sweep is zeroed, so
        // launch power is measured from 7000.
        if (gameMode == 1)
        {
            if (ballMoving != true)
            {
                GameWorld.ballAnim.originX = windPosX << 16;
                GameWorld.ballAnim.originY = windPosY << 16;
                ballDx = 0;
                ballDy = 7000;
                moving = 1;
            }
        }
        else if ((gameMode == 2) && (ballMoving != true))
        {
            GameWorld.ballAnim.originY = windPosY << 16;
            ballDx = 0;
            ballDy = 7000;
            moving = 1;
        }

        if (moving != 0)
        {
            sweepX = 0;
            sweepY = 0;
        }

        int shotEnded = 0;
        if (ballInHole != true)
        {
            GameWorld.hitDirX = 0;
            GameWorld.hitDirY = 0;
            GameWorld.hitSide = -1;
            // The sweep box is half the radius wide and sits a quarter radius up and left of the
            // origin.
            int half = ballRadius >> 1;
            int hit = 0;
            // An unlaunched ball, or one that touched the aim target (ballInWater), sweeps nothing
            // and passes through walls.
            if ((ballInWater != true) && (ballMoving == true))
            {
                hit = GameWorld.sweepBall(GameWorld.ballAnim.originX - ((half >> 1) << 16), GameWorld.ballAnim.originY - ((half >> 1) << 16), half, half, sweepX, sweepY, 2);
            }
            // Codes 0 and 3 from sweepBall count as no blocking hit and let the ball move freely.
            if ((hit != 0) && (hit != 3))
            {
                // The shot ends on the second hit, or on the first when not locked and the normal
                // is axis-aligned (a component of plus or minus 256).
                if ((bouncedOnce == true) || ((DCTuxedo.locked != true) && ((Math.abs(GameWorld.hitDirX) == 256) || (Math.abs(GameWorld.hitDirY) == 256))))
                {
                    int sx = (GameWorld.ballAnim.originX + GameWorld.ballOffsetX) >> 16;
                    int sy = (GameWorld.ballAnim.originY + GameWorld.ballOffsetY) >> 16;
                    // Contact x steps half the box back, against the normal's x direction.
                    if (GameWorld.hitDirX < 0)
                    {
                        sx = sx + half;
                    }
                    else
                    {
                        sx = sx - half;
                    }
                    // hitSide above 11 leaves a splash in the first free slot; with all 20 slots
                    // busy nothing is recorded.
                    if (GameWorld.hitSide > 11)
                    {
                        int dx = GameWorld.hitDirX;
                        int dy = GameWorld.hitDirY;

                        for (int s = 0; s < 20; s++)
                        {
                            int idx = s << 2;
                            if (splashData[idx + 2] == 0)
                            {
                                splashData[idx] = sx << 16;
                                splashData[idx + 1] = sy << 16;
                                splashData[idx + 3] = 0;
                                // Maps the eight normals GameWorld reports to 0 to 7; any other
                                // pair falls back to 0.
                                int dirIndex = (dx == 0 && dy == 256) ? 0 :
                                               (dx == -160 && dy == 200) ? 1 :
                                               (dx == -256 && dy == 0) ? 2 :
                                               (dx == -160 && dy == -200) ? 3 :
                                               (dx == 0 && dy == -256) ? 4 :
                                               (dx == 160 && dy == -200) ? 5 :
                                               (dx == 256 && dy == 0) ? 6 :
                                               (dx == 160 && dy == 200) ? 7 : 0;
                                // Type code = direction + 1, plus 8 for the second splash set
                                // except for direction 0; readers undo it with (code-1)%8 and
                                // (code-1)/8. Direction 6 with a random 1 gives 15, frame 6 of set
                                // 1.
                                if (dirIndex == 0)
                                {
                                    splashData[idx + 2] = (short)(dirIndex + 1);
                                }
                                else
                                {
                                    splashData[idx + 2] = (short)(dirIndex + 1 + (GameWorld.random(2) * 8));
                                }
                                break;
                            }
                        }
                    }
                    else
                    {
                        GameWorld.spawnEffect(sx, sy, 6);
                        GameWorld.spawnEffect(sx, sy, 3);
                    }

                    // Shot over: rewind the message sprites, pick message 3, let restartHole
                    // choose between respawn and end, and mark no live ball.
                    hideArrows();
                    messageIndex = 3;
                    restartHole(true);
                    ballInHole = true;
                    GameWorld.spawnSparkle(sx, sy);
                    shotEnded = 1;
                }
                else
                {
                    // First hit: remember it and apply v -= 2(v·n)n, with n scaled to length 256.
                    // For n = (0, 256) and v = (300, 800), dot = 800, so v becomes (300, -800).
                    bouncedOnce = true;
                    int len = GameWorld.sqrt((GameWorld.hitDirX * GameWorld.hitDirX) + (GameWorld.hitDirY * GameWorld.hitDirY));
                    int nx = (GameWorld.hitDirX << 8) / len;
                    int ny = (GameWorld.hitDirY << 8) / len;

                    // reflect the velocity about the hit normal
                    int dot = ((ballDx * nx) >> 8) + ((ballDy * ny) >> 8);
                    ballDx -= ((dot << 1) * nx) >> 8;
                    ballDy -= ((dot << 1) * ny) >> 8;
                    GameWorld.spawnSparkle((GameWorld.ballAnim.originX + GameWorld.ballOffsetX) >> 16, (GameWorld.ballAnim.originY + GameWorld.ballOffsetY) >> 16);
                }
            }
            else
            {
                // No blocking hit, so the ball moves by the full sweep.
                GameWorld.ballAnim.originX += sweepX;
                GameWorld.ballAnim.originY += sweepY;
                if (isSoftCourse)
                {
                    if (GameWorld.ballAnim.originX < 0)
                    {
                        GameWorld.ballAnim.originX = 0;
                    }
                    if (GameWorld.ballAnim.originY < 0)
                    {
                        GameWorld.ballAnim.originY = 0;
                    }
                }
            }

            // Leaving the map rectangle also ends the shot, unless a hit already ended it this
            // frame.
            if ((shotEnded == 0) && ((GameWorld.ballAnim.originX < 0) || (GameWorld.ballAnim.originX > (GameWorld.boundsWidth << 16)) || (GameWorld.ballAnim.originY < 0) || (GameWorld.ballAnim.originY > (GameWorld.boundsHeight << 16))))
            {
                ballInHole = true;
                // An unlaunched ball that falls out shows no message, and restartHole(false)
                // replaces it without charging a ball; a launched one adds a penalty and shows
                // message 1 if it touched the aim target, else 2.
                if (ballMoving != true)
                {
                    hideArrows();
                    messageIndex = 0;

                }
                else
                {
                    GameWorld.penalties++;
                    if (ballInWater == true)
                    {
                        hideArrows();
                        messageIndex = 1;
                    }
                    else
                    {
                        hideArrows();
                        messageIndex = 2;
                    }
                }
                restartHole(ballMoving);

                shotEnded = 1;
            }
        }
        // Arm end before and after this frame's swing; fixDX/fixDY hold one fifth of its move in
        // 16.16 for the sub-steps.
        int x0 = ballScreenX;
        int y0 = ballScreenY;
        ballScreenX = (ballStartX >> 16) + ((pendulumLength * GameWorld.sin(ballSpeedZ >> 16)) >> 10);
        ballScreenY = (ballStartY >> 16) + ((pendulumLength * GameWorld.cos(ballSpeedZ >> 16)) >> 10);
        int fixDX = (((ballScreenX - x0) << 16) / 5);
        int fixDY = (((ballScreenY - y0) << 16) / 5);
        int hitZ = 0;
        // Contact is tested only while no shot ended this frame, the ball is waiting, and the arm
        // is off its rest angle.
        if ((shotEnded == 0) && (ballMoving != true) && (ballSpeedZ != (holeDepth << 16)))
        {
            int dx;
            int dy;
            dx = (GameWorld.ballAnim.originX - oldX) / 5;
            dy = (GameWorld.ballAnim.originY - oldY) / 5;
            // check the club sweep in five sub-steps
            for (int i = 0; i < 5; i++)
            {
                int radius = ballScaleY + ballRadius;
                int dx0 = x0 - (oldX >> 16);
                int dy0 = y0 - (oldY >> 16);
                // Compares the squared distance from arm end to ball with (ballScaleY +
                // ballRadius) squared; at 24 pixels a squared distance under 576 is a hit.
                hitZ = (((dx0 * dx0) + (dy0 * dy0)) < (radius * radius)) ? 1 : 0;
                if (hitZ != 0)
                {
                    int cx = x0;
                    int cy = y0;
                    int cox = oldX;
                    int coy = oldY;

                    int dist = GameWorld.approxDistance(ballDx, ballDy);
                    // Power scales the ball's speed just before contact; in modes 1 and 2 that is
                    // (0, 7000), so if approxDistance returns 7000, maxPower 200 gives 14000.
                    int power = (maxPower * dist) / 100;

                    dx0 = ((cox >> 16) - cx);
                    dy0 = ((coy >> 16) - cy);
                    int len = GameWorld.sqrt(dx0 * dx0 + dy0 * dy0);
                    if (len == 0)
					{
						len = 1;
					}
                    // Launch direction points from the arm end to the ball, scaled to 256, so n =
                    // (256, 0) with power 14000 gives ballDx = 14000 and ballDy = 0.
                    int nx = (dx0 << 8) / len;
                    int ny = (dy0 << 8) / len;

                    ballDx = (nx * power) >> 8;
                    ballDy = (ny * power) >> 8;
                    // Ball and arm snap to the touching sub-step, so flight starts at the contact
                    // point.
                    GameWorld.ballAnim.originX = cox;
                    GameWorld.ballAnim.originY = coy;
                    ballScreenX = x0;
                    ballScreenY = y0;
                    ballMoving = true;
                    // The swing stops here, and bounceTimer 256 below keeps the arm frozen for a
                    // while after the hit.
                    ballVelY = 0;

                    if (ballDx > 0)
                    {
                        windowFlag = false;
                        GameWorld.ballAnim.setSequence(STATE_RIGHT, 100000, false);
                    }
                    else
                    {
                        windowFlag = true;
                        GameWorld.ballAnim.setSequence(STATE_FALL, 100000, false);
                    }
                    bounceTimer = 256;

                    GameWorld.spawnEffect(GameWorld.ballAnim.originX >> 16, GameWorld.ballAnim.originY >> 16, 9);
                    break;
                }
                // Both ends advance one fifth per sub-step; the arm's step drops its fraction
                // through >>16.
                oldX += dx;
                oldY += dy;
                x0 += (fixDX >> 16);
                y0 += (fixDY >> 16);
            }
        }

        // Touching the aim target (only with UPGRADE_CAKE and not locked) marks the ball, starts
        // its trail and sets the mark at the current penalty index.
        if ((DCTuxedo.locked != true) && (GameState.testFlag(DCTuxedo.upgradeFlags, UPGRADE_CAKE) == true))
        {
            int diameter = ballRadius << 1;
            if (GameWorld.isVisible((GameWorld.ballAnim.originX >> 16) - ballRadius, (GameWorld.ballAnim.originY >> 16) - ballRadius, diameter, diameter, aimTargetX, aimTargetY, hudSprites[14]))
            {
                GameWorld.spawnEffect(aimTargetX, aimTargetY, 16);
                ballInWater = true;
                waterTimer = 0;

                GameWorld.penaltyMarks[GameWorld.penalties] = true;
            }
        }
        if (ballInWater == true)
        {
            // Trail effect 15 spawns whenever waterTimer has run down to 0 or below, then waits 10
            // again.
            if (waterTimer <= 0)
            {
                GameWorld.spawnEffect(GameWorld.ballAnim.originX >> 16, GameWorld.ballAnim.originY >> 16, 15);
                waterTimer = 10;
            }
            else
            {
                waterTimer -= param;
            }
        }
    }
    /**
     * Draws by state: 0 and 1 the play view, 2 and 3 the play view plus dialog or transition, 5
     * and 6 panels over a solid fill; state 4 lasts one update and draws nothing.
     */
    public final static void paint(Graphics graphics)
    {
        switch (state)
        {
        case 0:
        case 1:
            Object buffer = null;
            GameWorld.render(graphics);
            paintFence(graphics);
            paintSplashes(graphics);
            paintScore(graphics);
            paintHud(graphics);
            GameWorld.renderEffects(graphics);
            if (DCTuxedo.locked)
            {
                GameWorld.drawTopBar(graphics, GameWorld.getTargetsHit(),
                                     scoreDisplay, true, GameWorld.overlayAnim);
            }
            DCTuxedo.paintSlide(graphics);
            if (state == 0)
            {
                // Wipe progress runs from 0 to 256; a holdTimer of 400 gives (400<<8)/800 = 128.
                DCTuxedo.paintWipe(graphics, (DCTuxedo.holdTimer << 8) / 800, 1);
			}
            break;
        case 2:
        case 3:
            buffer = null;
            GameWorld.render(graphics);
            paintFence(graphics);
            paintSplashes(graphics);
            paintScore(graphics);
            paintHud(graphics);
            GameWorld.renderEffects(graphics);
            if (DCTuxedo.locked)
            {
                GameWorld.drawTopBar(graphics, GameWorld.getTargetsHit(),
                                     scoreDisplay, true, GameWorld.overlayAnim);
            }
            if (state == 2)
            {
                GameWorld.drawMenu(graphics, restartMenu, phaseTimer);
            }
            else if (state == 3)
            {
                // For the first 2048 of phaseTimer a band grows down from the top with ballSprite
                // at its lower edge; sprite height 40 and screen height 320 at phaseTimer 1024
                // give (360*1024 >> 11) - 40 = 140.
                if (phaseTimer < 2048)
                {
                    graphics.setColor(362173);
                    int hh = (ballSprite.getBoundsHeight() + DCTuxedo.screenHeight);
                    hh = (hh * phaseTimer) >> 11;
                    hh -= ballSprite.getBoundsHeight();
                    if (hh > 0)
                    {
                        graphics.fillRect(0, 0, DCTuxedo.screenWidth, hh);
                    }
                    ballSprite.paint(graphics, DCTuxedo.screenWidth >> 1, hh);
                }
                else
                {
                    // Then each colour channel ramps over the 452 left before phaseTimer stops at
                    // 2500, clamped at 255.
                    int c = (phaseTimer - 2048);
                    graphics.setColor(Math.min(255, 5 + ((c * 74) / 452)), Math.min(255, 134 + ((c * 59) / 452)), Math.min(255, 189 + ((c * 51) / 452)));
                    graphics.fillRect(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
                }
            }
            break;
        case 4:
            break;
        case 5:
        case 6:
            graphics.setColor(8237251);
            graphics.fillRect(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
            if (state == 5)
            {
                // The tally starts 512 after state 5 begins and is given the time since then.
                if (GameWorld.tallyTimer > 512)
                {
                    GameWorld.tally(GameWorld.getTargetsHit(), GameWorld.levelTarget, GameWorld.getTargetCount(), GameWorld.tallyTimer - 512, false);
                }
                GameWorld.drawPanel(graphics, GameWorld.resultMenu, GameWorld.menuTimer, true, false);
                DCTuxedo.paintSlide(graphics);
            }
            else
            {
                GameWorld.drawPanel(graphics, GameWorld.statsMenu, GameWorld.menuTimer, true, false);
            }
            break;
        }
    }
    /**
     * Tiles fence frame 1 leftwards to past the screen's left edge, then draws frame 0 at
     * startLimit itself. A screen x of 100 with width 16 starts at 84 and draws 84/16 + 2 = 7
     * tiles, the last at -12.
     */
    private final static void paintFence(Graphics graphics)
    {
        int width = fenceSprite.getBoundsWidth();
        int x = (startLimit - GameWorld.cameraX);
        x -= width;
        int startX = x;
        int drawcount = (startX / width);
        drawcount += 2;
        int y = (bottomLimit - GameWorld.cameraY);
        fenceSprite.setFrame(1);
        for (int i = 0; i < drawcount; i++)
        {
            fenceSprite.paint(graphics, x, y);
            x -= width;
        }
        fenceSprite.setFrame(0);
        x = (startLimit - GameWorld.cameraX);
        fenceSprite.paint(graphics, x, y);
    }
    /**
     * Shows the balls left as a counter one tile (mode 0) or two tiles left of startLimit:
     * background sprite 8, a tens digit only from 10, and units one digit width plus 8 to the
     * right; 12 draws frames 1 and 2.
     */
    private static void paintScore(Graphics graphics)
    {
        int count = strokes;
        int offset = gameMode == 0 ? -GameWorld.tileWidth : -(GameWorld.tileWidth << 1);
        int x = startLimit - GameWorld.cameraX + offset;
        int y = bottomLimit - GameWorld.cameraY + 4;
        hudSprites[8].paint(graphics, x, y);
        x += 8;
        y += 8;
        if (count >= 10)
        {
            hudSprites[9].setFrame(count / 10);
            hudSprites[9].paint(graphics, x, y);
        }
        int unitsX = x + (hudSprites[9].getBoundsWidth() + 8);
        hudSprites[9].setFrame(count % 10);
        hudSprites[9].paint(graphics, unitsX, y);
    }
    /**
     * Draws each used slot at its 16.16 position minus the camera, with frame (code-1)&7 from
     * hudSprites[3] or [4].
     */
    private final static void paintSplashes(Graphics graphics)
    {
        for (int i = 0; i < 20; i++)
        {
            int idx = i << 2;
            int x = (splashData[idx] >> 16) - GameWorld.cameraX;
            int y = (splashData[idx + 1] >> 16) - GameWorld.cameraY;
            int value = splashData[idx + 2];
            if (value != 0)
            {
                int frame = (value - 1) & 7;
                int set = (value - 1) / 8;
                hudSprites[set + 3].setFrame(frame);
                hudSprites[set + 3].paint(graphics, x, y);
            }
        }
    }
    /**
     * Maps bounceIndex 0 to 4 onto hudSprites slots 17, 18, 19, 7 and 16; any other value gives
     * -1.
     */
    private final static int pickBounceFrame()
    {
        if (bounceIndex == 0)
        {
            return 17;
        }
        if (bounceIndex == 1)
        {
            return 18;
        }
        if (bounceIndex == 2)
        {
            return 19;
        }
        if (bounceIndex == 3)
        {
            return 7;
        }
        if (bounceIndex == 4)
        {
            return 16;
        }
        return -1;
    }
    /**
     * Draws play overlays in order: pivot, arm, arm end, launch guide dots in modes 1 and 2, the
     * ball moving to the launch point, the row of balls left, a ball sliding in to refill the row,
     * the aim target, the live ball and the current message.
     */
    private static void paintHud(Graphics graphics)
    {
        int scroll;
        // hudSprites[13] plays after each swing impulse; otherwise 12 is drawn at the pivot.
        if (hudSprites[13].isFinished() != true)
        {
            hudSprites[13].paint(graphics, (ballStartX >> 16) - GameWorld.cameraX, (ballStartY >> 16) - GameWorld.cameraY);
        }
        else
        {
            hudSprites[12].paint(graphics, (ballStartX >> 16) - GameWorld.cameraX, (ballStartY >> 16) - GameWorld.cameraY);
        }
        // The arm is drawn as stacked lines offset up and left to give it thickness.
        graphics.setColor(1117966);
        graphics.drawLine((ballStartX >> 16) - GameWorld.cameraX, (ballStartY >> 16) - GameWorld.cameraY, ballScreenX - GameWorld.cameraX, ballScreenY - GameWorld.cameraY);
        graphics.setColor(4010021);
        graphics.drawLine(((ballStartX >> 16) - 1) - GameWorld.cameraX, (ballStartY >> 16) - GameWorld.cameraY, (ballScreenX - 1) - GameWorld.cameraX, ballScreenY - GameWorld.cameraY);
        graphics.drawLine((ballStartX >> 16) - GameWorld.cameraX, ((ballStartY >> 16) - 1) - GameWorld.cameraY, ballScreenX - GameWorld.cameraX, (ballScreenY - 1) - GameWorld.cameraY);
        graphics.setColor(5981741);
        graphics.drawLine((ballStartX >> 16) - GameWorld.cameraX, ((ballStartY >> 16) - 2) - GameWorld.cameraY, ballScreenX - GameWorld.cameraX, (ballScreenY - 2) - GameWorld.cameraY);
        graphics.drawLine((ballStartX >> 16) - GameWorld.cameraX, ((ballStartY >> 16) - 2) - GameWorld.cameraY, ballScreenX - GameWorld.cameraX, (ballScreenY - 2) - GameWorld.cameraY);
        hudSprites[1].paint(graphics, (ballStartX >> 16) - GameWorld.cameraX, (ballStartY >> 16) - GameWorld.cameraY);
        // Converts the angle with 256 units per turn, then picks one of 32 frames by distance from
        // 270 degrees: angle 192 gives 270, so frame 2, and angle 0 gives |-270|/12 + 2 = 24.
        // Java's % keeps the sign, hence the abs.
        int deg = ((ballSpeedZ >> 16) * 360) >> 8;
        int deg1 = (((deg - 270) % 360));
        scroll = Math.abs(deg1) / 12;
        scroll += 2;
        if (scroll < 0)
        {
            scroll = 0;
        }
        if (scroll > 31)
        {
            scroll = 31;
        }
        hudSprites[23].setFrame(scroll);
        hudSprites[23].paint(graphics, ballScreenX - GameWorld.cameraX, ballScreenY - GameWorld.cameraY);
        // Mode 2 guide: 15 dots whose x comes from cubicSpline over gradientBuf and whose y steps
        // from bottomLimit toward windPosY in fifteenths, in 8.8 fixed point.
        if (gameMode == 2)
        {
            int speed = 0;
            int camX = GameWorld.cameraX;
            int camY = GameWorld.cameraY;
            int startY = bottomLimit - camY;
            // Step per dot: windPosY 30 pixels below bottomLimit gives (-30<<8)/15 = -512, two
            // pixels down per dot.
            startY = ((startY - (windPosY - camY)) << 8) / 15;
            int movement = (bottomLimit - camY) << 8;
            int endX = startLimit - camX;
            int offsetX = startLimit - camX;
            GameWorld.gradientBuf[0] = endX;
            GameWorld.gradientBuf[1] = offsetX;
            GameWorld.gradientBuf[2] = endX;
            GameWorld.gradientBuf[3] = GameWorld.gradientBuf[2];

            int xOffsetMod = 1;
            if (!ballMoving)
            {
                xOffsetMod = 3;
            }
            GameWorld.gradientBuf[0] += offsetX;
            GameWorld.gradientBuf[0] = (GameWorld.gradientBuf[0] >> 1);
            speed = GameWorld.cos((windAngle >> 1) & 0xFF);
            // The curve's end bends by an amount that grows as overTimer counts down from 700,
            // three times as much while the ball waits.
            int offsetY = (7 + ((xOffsetMod * 13 * speed) >> 10)) * (700 - overTimer) / 700;
            GameWorld.gradientBuf[3] -= offsetY;
            for (int i = 0; i < 15; i++)
            {
                int index = i;
                if (!ballMoving)
                {
                    index = Math.min(i, 15);
                }
                // The spline parameter advances 256 per dot.
                speed = GameWorld.cubicSpline(((index << 12) >> 4));
                movement -= startY;
                hudSprites[11].paint(graphics, speed, movement >> 8);
            }
        }
        else if (gameMode == 1)
        {
            int speed = 0;
            int camX = GameWorld.cameraX;
            int camY = GameWorld.cameraY;
            int startY = bottomLimit - camY;
            startY = ((startY - (windPosY - camY)) << 8) / 15;
            int startSub = (bottomLimit - camY) << 8;
            int movement = startLimit - camX;
            int endX = (windPosX - camX);
            GameWorld.gradientBuf[0] = endX;
            GameWorld.gradientBuf[1] = movement;
            GameWorld.gradientBuf[2] = endX;
            GameWorld.gradientBuf[3] = GameWorld.gradientBuf[2];
            // Mode 1 bends the curve only while the ball waits, and then draws three extra dots
            // that reuse the last spline point while y keeps stepping.
            if (!ballMoving)
            {
                GameWorld.gradientBuf[0] = (movement + GameWorld.gradientBuf[0]);
                GameWorld.gradientBuf[0] = (GameWorld.gradientBuf[0] >> 1);
                speed = GameWorld.cos((windAngle >> 1) & 0xFF);
                int offsetY = (25 + ((speed * 50) >> 10)) * (700 - overTimer) / 700;
                GameWorld.gradientBuf[3] -= offsetY;
            }
            int i;
            int speedMult = !ballMoving ? 3 : 0;
            for (i = 0; i < (15 + speedMult); i++)
            {
                int index = i;
                if (!ballMoving)
                {
                    index = Math.min(i, 15);
                }
                speed = GameWorld.cubicSpline(((index << 12) >> 4));
                startSub -= startY;
                hudSprites[11].paint(graphics, speed, startSub >> 8);
            }
        }
        // Row spacing is 1.5 tiles; drawn slots are capped both by strokes and by how many fit to
        // the left edge plus two.
        int hubcount = GameWorld.tileWidth * 30 / 20;
        int drawCount = ((startLimit - GameWorld.cameraX) / hubcount) + 2;
        int visibleCount = Math.min(drawCount, strokes);
        int triLeft = 0;
        int triShift = 0;
        int triF = 0;
        int triY = 0;
        int startVis = 0;
        // During the spawn countdown in modes 1 and 2, slot 0 is skipped and the ball travels from
        // 22 above bottomLimit at startLimit to the launch point: at overTimer 700 it is at the
        // start, at 0 on the point, with frame 2 - overTimer/234 going from 0 to 2.
        if (((gameMode == 1) || (gameMode == 2)) && (overTimer >= 0))
        {
            startVis = 1;
            int offY;
            int offX;
            if (gameMode == 2)
            {
                offX = startLimit - GameWorld.cameraX;
            }
            else
            {
                offX = windPosX - GameWorld.cameraX;
            }
            offY = windPosY - GameWorld.cameraY;
            int offX2 = startLimit - GameWorld.cameraX;
            int offY2 = bottomLimit - GameWorld.cameraY;
            offY2 -= 22;
            int fInd = 2 - (overTimer / 234);
            offX += (offX2 - offX) * overTimer / 700;
            offY += (offY2 - offY) * overTimer / 700;
            GameWorld.ballAnim.setSequence(STATE_SPIN, 1, false);
            GameWorld.ballAnim.setFrame(fInd);
            GameWorld.ballAnim.paint(graphics, offX, offY);
        }

        // While resetTimer runs from 750 to 0, the row starts one slot left and slides back, using
        // frames resetTimer/126 (5 down to 0).
        if (resetTimer >= 0)
        {
            triY = resetTimer / 126;
            triF = 1;
            triShift = resetTimer / 126;
            triLeft = hubcount * resetTimer / 750;
        }
        for (int i = startVis; i < visibleCount; i++)
        {
            int xPos = startLimit - ((hubcount * i));
            xPos -= triLeft;
            if ((gameMode == 1) || (gameMode == 2))
            {
                xPos -= 8;
            }
            int yPos = bottomLimit - GameWorld.cameraY;
            xPos = xPos - GameWorld.cameraX;
			
            // triF 0 lets every third slot, counted by i + strokes, play the idle animation once
            // holdTimer passes 2000; triF 1 alternates pairs of slots between sprites 5 and 15.
            switch (triF)
            {
            case 0:
                if ((((i + strokes) % 3 == 0) && (holdTimer > 2000)))
                {
                    int frame = pickBounceFrame();
                    hudSprites[frame].paint(graphics, xPos, yPos);
                }
                else
                {
                    hudSprites[6].paint(graphics, xPos, yPos);
                }
                break;
            case 1:
                if (((i + strokes) & 2) == 0)
                {
                    hudSprites[5].setFrame(triY);
                    hudSprites[5].paint(graphics, xPos, yPos);
                }
                else
                {
                    hudSprites[15].setFrame(triShift);
                    hudSprites[15].paint(graphics, xPos, yPos);
                }
                break;
            default:
                break;
            }
        }
        // When the shot did not cost a ball, a replacement slides from just off the left edge to
        // the slot after the row as overTimer runs out.
        if ((overTimer >= 0) && (ballOnRoad != true))
        {
            int defaultY = bottomLimit - GameWorld.cameraY;
            int maxX = GameWorld.cameraX - hubcount;
            int minX = startLimit - ((visibleCount) * hubcount);
            minX -= triLeft;
            if (minX > maxX)
            {
                minX -= ((minX - maxX) * overTimer) / 700;
                minX -= GameWorld.cameraX;
                GameWorld.ballAnim.setSequence(STATE_LEFT, 1, false);
                GameWorld.ballAnim.paint(graphics, minX, defaultY - 8);
            }
        }
        if ((DCTuxedo.locked != true) && (GameState.testFlag(DCTuxedo.upgradeFlags, UPGRADE_CAKE) == true))
        {
            hudSprites[14].paint(graphics, aimTargetX - GameWorld.cameraX, aimTargetY - GameWorld.cameraY);
        }
        if (ballInHole != true)
        {
            // A waiting ball's frame follows the launch point's phase: mode 1 folds windIndex
            // around 128, divides by 19 and adds 3 (3 to 9); mode 2 shifts by 64, maps the upper
            // half to 0 and the rest to 1 to 6.
            if ((gameMode == 1) && (ballMoving != true))
            {
                int q = windIndex;
                if (q > 128)
                {
                    q = 255 - q;
                }
                q /= 19;
                GameWorld.ballAnim.setSequence(STATE_DOWN, 0, false);
                GameWorld.ballAnim.setFrame(q + 3);
            }
            else if ((gameMode == 2) && (ballMoving != true))
            {
                int q = windIndex;
                q += 64;
                q &= 0xFF;
                if (q > 128)
                {
                    q = 0;
                }
                else
                {
                    q /= 22;
                    q++;
                }
                GameWorld.ballAnim.setSequence(STATE_UP, 0, false);
                GameWorld.ballAnim.setFrame(q);
            }
            else
            {
                // A moving ball changes sequence only when ballDx changes sign, as tracked by
                // windowFlag, so setSequence is not called again every frame.
                if (ballMoving == true)
                {
                    if (ballDx > 0)
                    {
                        if (windowFlag == true)
                        {
                            windowFlag = false;
                            GameWorld.ballAnim.setSequence(STATE_RIGHT, 100000, false);
                        }
                    }
                    else
                    {
                        if (windowFlag == false)
                        {
                            windowFlag = true;
                            GameWorld.ballAnim.setSequence(STATE_FALL, 100000, false);
                        }
                    }
                }
            }

            GameWorld.ballAnim.paint(graphics, (GameWorld.ballAnim.originX >> 16) - GameWorld.cameraX, (GameWorld.ballAnim.originY >> 16) - GameWorld.cameraY);
        }
        // Messages appear only while the respawn countdown runs or in state 3, and not when
        // locked; index 0 shows nothing.
        if ((DCTuxedo.locked != true) && ((overTimer > 0) || (state == 3)))
        {
            switch (messageIndex)
            {
            case 0:
                return;
            case 1:
                paintMessage(graphics, hudSprites[20], messageTextA);
                break;
            case 2:
                paintMessage(graphics, hudSprites[21], messageTextC);
                return;
            case 3:
                paintMessage(graphics, hudSprites[22], messageTextB);
                return;
            }
        }
    }
    /**
     * Draws above the pivot: a string raised one tile when localeUsesText, otherwise the sprite
     * until it finishes.
     */
    private final static void paintMessage(Graphics graphics, Animation sprite, String str)
    {
        int ballx = (ballStartX >> 16) - GameWorld.cameraX;
        int bally = ((ballStartY >> 16) - GameWorld.cameraY) - (localeUsesText ? GameWorld.tileHeight : 0);
        if (localeUsesText)
        {
            DCTuxedo.textStyles[0].drawString(graphics, str, ballx, bally, Graphics.HCENTER | Graphics.BASELINE);
        }
        else
        {
            if (sprite.isFinished() == false)
            {
                sprite.paint(graphics, ballx, bally);
            }
        }
    }
    /**
     * Rewinds the three message sprites so the next message plays from its first frame.
     */
    private final static void hideArrows()
    {
        hudSprites[20].setFrame(0);
        hudSprites[21].setFrame(0);
        hudSprites[22].setFrame(0);
    }
    /**
     * Moves the launch point on an ellipse around (startLimit, bottomLimit + 2 tiles). The phase
     * is windAngle*windSpeedY/100 masked to 0 to 255, and the x and y radii are 1.5 tiles and one
     * tile, both scaled by windSpeedX/100; tileWidth 16 and windSpeedX 100 give 24 by 16. Mode 1
     * keeps the y offset non-negative, so the point never rises above the centre.
     */
    private static void updateWind(int delta)
    {
        windAngle += delta;
        int width = (GameWorld.tileWidth >> 1) * 3 * windSpeedX / 100;
        int height = GameWorld.tileWidth * windSpeedX / 100;
        int i = (windAngle * windSpeedY / 100);
        i &= 0xFF;
        int offset = GameWorld.tileHeight << 1;
        int speed = (width * GameWorld.cos(i)) >> 10;
        windPosX = startLimit + speed;
        speed = (height * GameWorld.sin(i)) >> 10;
        if ((gameMode == 1) && (speed < 0))
        {
            speed = -speed;
        }
        windPosY = (bottomLimit + offset) + speed;
        windIndex = i;
    }

    /**
     * Only splashes from horizontal normals (types 2 and 6) move. Speed grows by 4 per delta unit
     * and is held at 10000 until the splash is over a LIMIT_TILE (columns 1 to mapCols-2), which
     * sets 160000; from then it gains 30 per unit. y advances by (speed>>4)*delta in 16.16, so
     * 10000 with delta 20 moves 12500, about 0.19 pixel. Past boundsHeight the slot is zeroed and
     * free again.
     */
    private static final void updateWater(int delta)
    {
        for (int i = 0; i < 20; i++)
        {
            int idx = (i << 2);
            if (splashData[idx + 2] != 0)
            {
                int animIndex = (splashData[idx + 2] - 1);
                int type = animIndex % 8;

                if ((type == 2) || (type == 6))
                {
                    splashData[idx + 3] += (delta << 2);
                    if ((splashData[idx + 3] > 10000) && (splashData[idx + 3] < 80000))
                    {
                        splashData[idx + 3] = 10000;
                    }
                    if (splashData[idx + 3] < 160000)
                    {
                        int worldX = (splashData[idx] >> 16) / GameWorld.tileWidth;
                        int worldY = (splashData[idx + 1] >> 16) / GameWorld.tileHeight;
                        if ((worldX >= 1) && (worldX < GameWorld.mapCols - 1) && (worldY >= 0) && (worldY < GameWorld.mapRows))
                        {
                            int tile = GameWorld.getTile(worldX, worldY);
                            if (tile == LIMIT_TILE)
                            {
                                splashData[idx + 3] = 160000;
                            }
                        }
                    }
                    else if (splashData[idx + 3] > 160000)
                    {
                        splashData[idx + 3] += (delta * 30);
                    }

                    splashData[idx + 1] += ((splashData[idx + 3] >> 4) * delta);

                    if ((splashData[idx + 1] >> 16) > GameWorld.boundsHeight)
                    {
                        for (int j = 0; j < 4; j++)
                        {
                            splashData[idx + j] = 0;
                        }
                    }
                }
            }
        }
    }
    /**
     * Counts down from 750 after each spawn; a value of 0 or more means the row slide is running.
     */
    private static int resetTimer;
    /**
     * 24 slots filled in runStage steps 3 and 4; slots 0, 2 and 10 are never filled here.
     */
    private static Animation hudSprites[];
    private static Animation fenceSprite;
    private static Animation ballSprite;
    /**
     * Sequence indices into GameWorld.ballAnim's seven sets from runStage step 2.
     */
    private static final int STATE_RIGHT = 1;
    private static final int STATE_UP = 2;
    private static final int STATE_DOWN = 3;
    private static final int STATE_LEFT = 4;
    private static final int STATE_SPIN = 5;
    private static final int STATE_FALL = 6;
    // swing angle and angular velocity, 16.16 fixed point
    private static int ballSpeedZ;
    private static int ballVelY;
    /**
     * Arm length in pixels, set in initHole.
     */
    private static int pendulumLength;
    /**
     * Added to ballRadius to give the arm-to-ball contact distance.
     */
    private static int ballScaleY;
    /**
     * Arm end in world pixels, not fixed point.
     */
    private static int ballScreenX;
    private static int ballScreenY;
    /**
     * Rest angle of the arm in whole units; the swing clamps there and never passes it.
     */
    public static int holeDepth;
    /**
     * Arm freeze time after contact; the swing is skipped while this is positive.
     */
    private static int bounceTimer;
    public static int courseWidth;
    /**
     * True while the ball shows STATE_FALL, false for STATE_RIGHT.
     */
    private static boolean windowFlag;
    /**
     * Start angular velocity of a swing, applied as swingImpulse<<13.
     */
    public static int swingImpulse;
    /**
     * Taken from the angular velocity, times delta, every unfrozen frame.
     */
    public static int friction;
    private static final int UPGRADE_CAKE = 16;
    private static final int UPGRADE_RIBBON = 2;

    public static MenuList restartMenu;
    /**
     * Shared by the restart dialog and the state 3 transition; capped near 2500 by update.
     */
    private static int phaseTimer;
    /**
     * World x of the launch area, fence end and counter; together with bottomLimit it fixes the
     * spawn point.
     */
    public static int startLimit;
    public static int bottomLimit;
    /**
     * Ball velocity, turned into 16.16 movement through GameWorld.startX/startY and delta.
     */
    private static int ballDx;
    private static int ballDy;
    /**
     * Scales the launch point's ellipse and sets the spread of the random spawn speed.
     */
    public static int windSpeedX;
    /**
     * Scales the launch point's phase rate and adds to the spawn speed.
     */
    public static int windSpeedY;
    private static int windPosX;
    private static int windPosY;
    /**
     * Accumulates delta; only windAngle*windSpeedY/100 masked to 0 to 255 is used as the phase.
     */
    private static int windAngle;
    /**
     * Last phase from updateWind, read by paintHud for the waiting ball's frame.
     */
    private static int windIndex;
    private static int splashData[];
    /**
     * Ranges 0 to 4 and picks the idle slot through pickBounceFrame.
     */
    private static int bounceIndex;
    private static int holdTimer;
    public static int gameMode;
    /**
     * Respawn countdown from 700; negative means idle, and paintHud interpolates positions by
     * overTimer/700.
     */
    private static int overTimer;
    private static int ballRadius;
    private static int waterTimer;
    /**
     * True from launch until the shot ends; initHole also sets it so the contact test stays off
     * before the first spawn.
     */
    public static boolean ballMoving;
    public static int aimTargetX;
    /**
     * True when there is no live ball: set by initHole, on shot end and on leaving the map, and
     * cleared on spawn.
     */
    private static boolean ballInHole;
    /**
     * Set by the first blocking hit; the next blocking hit ends the shot.
     */
    private static boolean bouncedOnce;
    /**
     * Set when the ball touches the aim target; it turns off wall sweeps and selects message 1.
     */
    private static boolean ballInWater;
    /**
     * 0 shows nothing; 1 to 3 pick sprite 20 to 22 or strings A, C and B.
     */
    private static int messageIndex;
    private static boolean localeUsesText;
    private static String messageTextB;
    private static String messageTextA;
    private static String messageTextC;
    public static int aimTargetY;
    private static int scoreDisplay;
    /**
     * Balls left, shown by paintScore and the ball row; restartHole ends the hole when it is 0.
     */
    public static int strokes;
    /**
     * Whether the pending spawn costs a ball; paintHud slides in a replacement when it does not.
     */
    private static boolean ballOnRoad;
    /**
     * Clamps the ball origin at 0 until the first ball is charged.
     */
    private static boolean isSoftCourse;
    public static int state;
    /**
     * This class only clears it; in state 1 it triggers a swing, and in states 5 and 6 it finishes
     * the level.
     */
    public static boolean resultShown;
    private static AnimatedSprite[][] tileSprites;
}
