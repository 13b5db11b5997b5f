/*
 * Keeps all round state in static fields and runs numbered setup steps through handleCommand.
 * These steps reset stats and the camera start, load the level, build animations and HUD assets,
 * pick a sprite set, and queue hint messages. Only command 12 returns true. Order matters: command
 * 4 creates the player that command 8 (through resetRound) and the painters use, command 5 fills
 * panels for paintHud and paintOverlay, and command 9 pans from the offset set by command 0.
 * resetRound checks for level completion, then either ends the round or resets aim and physics
 * values and uses up one count. finish and beginFinish switch the finishing flag around a camera
 * pan.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// Game state machine and round logic.
public final class GameState
{
   /**
    * Sparse array of 12 slots. Command 5 fills only indices 2, 3, 5, 8 and 9; paintHud uses 2 and
    * 3, and paintOverlay uses 8 and 9.
    */
   private static Animation[] panels;
   public static int stage;
   /**
    * This file sets it to 0 after hints, to 2 when a round or level ends without premium, and to 5
    * on a premium level completion. resetRound reads 1.
    */
   public static int mode;
   public static boolean transitioning;
   public static int offsetX;
   public static int offsetY;
   public static boolean showPending;
   public static boolean deferred;
   /**
    * Holds only the latest message that arrived while another was shown; each new one overwrites
    * the last.
    */
   public static String pendingMessage;
   private static int savedValue;
   /**
    * True once a message has been shown in the current hint pass. Later messages are then stored
    * in pendingMessage instead of being shown.
    */
   private static boolean messageQueued;
   public static boolean bonusActive;
   public static long timerStart;
   public static long timerEnd;
   /**
    * Remaining attempts. resetRound(true) decrements it, paintHud shows it as digits, and it
    * selects the penaltyMarks entry.
    */
   public static int count;
   static int effectTimer;
   static int rotation;
   public static int timeLimit;
   public static int boostTimer;
   public static boolean hitRegistered;
   private static boolean finishing;

   public static final boolean testFlag(int flags, int mask)
   {
      return (flags & mask) != 0;
   }

   public static boolean handleCommand(int command)
   {
      // Commands 0–12 are handled, with 3 doing nothing. Any other value also does nothing and
      // returns false.
      boolean should_exit = false;

      switch(command)
      {
         case 0: // RESET_ROUND_STATE
            // The stats array is allocated once and then reset on every later call.
            if(GameWorld.stats == null)
               GameWorld.stats = new short[32];
            GameWorld.resetStats();
            // Places the start offset one screen width left of the world's right edge, with y at
            // 0. Command 9 pans from this point.
            offsetX = GameWorld.worldWidth - DCTuxedo.screenWidth;
            offsetY = 0;
         break;
         case 1: // RESET_OBJECTS
            GameWorld.init();
            break;
         case 2: // LOAD_LEVEL
            try
            {
               // If any part of opening or loading throws, the exception is dropped, cleanUp is
               // skipped, and the command still returns false.
               DataInputStream data = DeviceInput.openResource(65538);
               GameWorld.loadLevel( data
                              , DCTuxedo.getLevelScore()
                              , false
                              , 2);
               DeviceInput.cleanUp();
            }
            catch (Exception e) {}
            break;
         case 3:
            break;
         case 4: // LOAD_MOVE_ANIM
            // Clearing the field first makes the old animation unreachable before the new one is
            // allocated.
            GameWorld.player = null;
            // The array order fixes the sequence indices. Frame set 77 sits at position 7, between
            // sets 45 and 46.
            GameWorld.player = new Animation( new AnimatedSprite[] {
                                          DCTuxedo.frameSets[39][0]
                                        , DCTuxedo.frameSets[40][0]
                                        , DCTuxedo.frameSets[41][0]
                                        , DCTuxedo.frameSets[42][0]
                                        , DCTuxedo.frameSets[43][0]
                                        , DCTuxedo.frameSets[44][0]
                                        , DCTuxedo.frameSets[45][0]
                                        , DCTuxedo.frameSets[77][0]
                                        , DCTuxedo.frameSets[46][0]
                                        , DCTuxedo.frameSets[47][0]
                                   }
                                 , false);
            break;
         case 5: // LOAD_HUD_ASSETS
            panels = new Animation[12];
            GameWorld.cursorAnim = new Animation(DCTuxedo.frameSets[34], false);
            panels[2] = new Animation(DCTuxedo.frameSets[79], false);
            panels[3] = new Animation(DCTuxedo.frameSets[80], false);
            panels[5] = new Animation(DCTuxedo.frameSets[144], false);
            GameWorld.effectAnim = new Animation(DCTuxedo.frameSets[32], false);
            GameWorld.effectAnim.skipTo(10000);
            GameWorld.effectAnim.advance(1);
            GameWorld.topBarAnim = new Animation(DCTuxedo.frameSets[26], false);
            GameWorld.iconAnim = new Animation(DCTuxedo.frameSets[19], false);
            // The pointer and shadow sprites are created only once and survive later reloads. The
            // other animations here are rebuilt each time.
            if(GameWorld.pointerSprite == null)
               GameWorld.pointerSprite = new Animation(DCTuxedo.frameSets[78], false);
            if(GameWorld.shadowSprite == null)
               GameWorld.shadowSprite = new Animation(DCTuxedo.frameSets[33], false);
            panels[8] = new Animation(DCTuxedo.frameSets[36], false);
            panels[9] = new Animation(DCTuxedo.frameSets[35], false);
            break;
         case 6: // BUILD_HUD_TEXT
            GameWorld.buildHudText();
            break;
         case 7: // LOAD_BOSS_SPRITE_IF_NEEDED
         {
            // The boss sprite loads only when column 5 of the current territory row equals 2.
            if(GameWorld.territories[DCTuxedo.currentLevel][5] == 2)
               GameWorld.loadBossSprite();
            break;
         }
         case 8: // ENSURE_LEVEL_ROUND_READY
            // Tile size × 12, shifted left by 9 (× 512). For example, tileWidth 16 gives 16 × 12 =
            // 192, and 192 << 9 = 98304.
            GameWorld.scaleX = GameWorld.tileWidth * 12 << 9;
            GameWorld.scaleY = GameWorld.tileHeight * 12 << 9;
            int ground_type;
            // Maps column 5 to a sprite set: 0 or 3 → 2, 1 or 4 → 1, and anything else (including
            // 2) → 0.
            if((ground_type = GameWorld.territories[DCTuxedo.currentLevel][5]) == 0 || ground_type == 3)
               ground_type = 2;
            else if(ground_type == 1 || ground_type == 4)
               ground_type = 1;
            else
               ground_type = 0;
            GameWorld.loadSpriteSet(ground_type);
            // Passing true also decrements count. resetRound needs GameWorld.player from command
            // 4.
            GameState.resetRound(true);
            GameWorld.clearPending();
            break;
         case 9: // PREPARE_SCROLL_TWEEN
            int i;
            // The pan time grows with distance: distance × 1000 / (tileWidth × 4). For example,
            // distance 256 with tileWidth 16 gives 256000 / 64 = 4000.
            i = (GameWorld.approxDistance(offsetX, offsetY) * 1000) / (GameWorld.tileWidth << 2);
            GameWorld.cameraX = offsetX;
            GameWorld.cameraY = offsetY;
            GameState.panCamera(i);
            showPending = false;
            break;
         case 10: // SHOW_LEVEL_HINTS
            // Clearing the queue state first means the first hint due in this pass is shown
            // immediately.
            deferred    = false;
            pendingMessage = null;
            messageQueued = false;
            if(!DCTuxedo.seenHints[2])
            {
               DCTuxedo.seenHints[2] = true;
               showMessage(DeviceInput.getString(94));
            }
            // Showing hint 29 sets premiumHintShown, which lets hint 31 fire in the same pass.
            // Swapping these two blocks would delay hint 31.
            if(!DCTuxedo.seenHints[29] && DCTuxedo.premium)
            {
               DCTuxedo.seenHints[29] = true;
               showMessage(DeviceInput.getString(110));
               GameWorld.premiumHintShown = true;
            }
            if(!DCTuxedo.seenHints[31] && GameWorld.premiumHintShown)
            {
               DCTuxedo.seenHints[31] = true;
               showMessage(DeviceInput.getString(107));
            }
            // Upgrade bits 16, 8 and 1 each trigger their own one-time hint. Each hint is marked
            // seen before it is shown.
            if(!DCTuxedo.seenHints[16] && testFlag(DCTuxedo.upgradeFlags, 16))
            {
               DCTuxedo.seenHints[16] = true;
               showMessage(DeviceInput.getString(103));
            }
            if(!DCTuxedo.seenHints[17] && testFlag(DCTuxedo.upgradeFlags, 8))
            {
               DCTuxedo.seenHints[17] = true;
               showMessage(DeviceInput.getString(104));
            }
            if(!DCTuxedo.seenHints[18] && testFlag(DCTuxedo.upgradeFlags, 1))
            {
               DCTuxedo.seenHints[18] = true;
               showMessage(DeviceInput.getString(105));
            }
            if(!DCTuxedo.seenHints[19])
            {
               i = DCTuxedo.currentLevel;
               boolean    flag;
               // Hint 19 needs advancedUnlocked and a current level from the listed set. Showing
               // it also clears advancedUnlocked.
               if(DCTuxedo.advancedUnlocked)
               switch(i)
               {
                   case 2:
                   case 4:
                   case 5:
                   case 9:
                   case 12:
                   case 15:
                   case 20:
                   case 23:
                   case 27:
                   case 30:
                   case 31:
                   case 34:
                   case 35:
                   case 38:
                   case 40:
                   case 41:
                   case 42:
                   case 47:
                   case 48:
                   case 49:
                   case 53:
                   case 54:
                      flag = true;
                      break;

                   default:
                      flag = false;
                      break;
               }
               else
               flag = false;
               if(flag)
               {
                  DCTuxedo.seenHints[19] = true;
                  DCTuxedo.advancedUnlocked = false;
                  showMessage(DeviceInput.getString(106));
               }
            }
            if(!DCTuxedo.seenHints[9] && testFlag(DCTuxedo.upgradeFlags, 32))
            {
               DCTuxedo.seenHints[9] = true;
               bonusActive = true;
               // By this point messageQueued is true if any earlier hint in this pass was shown.
               // That decides whether showPending or deferred is set for the bonus message.
               if(!messageQueued)
               {
                  showPending = true;
               } else
               {
                  deferred = true;
               }
               showMessage(DeviceInput.getString(96));
            }
            // mode and transitionTimer are reset whether or not any hint fired.
            mode = 0;
            DCTuxedo.transitionTimer = 0;
            break;
         case 11:
            GameWorld.completeCounter = 0;
            // The saved target is levelTarget, or the even-stat sum once the level has two or more
            // stars. paintHud draws it in the non-premium top bar.
            GameState.savedValue = GameWorld.levelTarget;
            if(DCTuxedo.levelStars[DCTuxedo.currentLevel] >= 2)
               GameState.savedValue = GameWorld.sumEvenStats();
            break;
         case 12:
            // The only command that returns true.
            should_exit = true;
            break;
      }

      return should_exit;
   }

   // Queue a message: show now if possible, otherwise defer.
   private static void showMessage(String msg)
   {
      // The first message in a pass is shown and slides in; later ones only replace
      // pendingMessage. For example, if hints 2, 16 and 17 all fire, string 94 is shown and
      // pendingMessage ends up as string 104.
      if(!messageQueued)
      {
         DCTuxedo.showMessage(msg);
         DCTuxedo.startSlideIn();
         messageQueued = true;
      } else
         pendingMessage = msg;
   }

   // Pan the camera to track the player position.
   static final void panCamera(int time)
   {
      // Player positions are 16.16 fixed point, so >> 16 gives whole pixels. The pan target sits
      // an eighth of a screen up and left of the player: a 240 × 320 screen gives offsets of 30
      // and 40.
      int px = GameWorld.playerX >> 16;
      int py = GameWorld.playerY >> 16;
      GameWorld.viewOffsetX = DCTuxedo.screenWidth >> 3;
      GameWorld.viewOffsetY = DCTuxedo.screenHeight >> 3;
      GameWorld.startPan(px - GameWorld.viewOffsetX, py - GameWorld.viewOffsetY, time);
   }

   // Reset the per-round state after the player fails or succeeds.
   public static void resetRound(boolean decrement_life)
   {
      // checkLevelComplete may set mode to 2 or 5 first. The round-end branch below then only runs
      // if mode is still 1, no attempts remain, and a decrement was requested.
      checkLevelComplete();
      if(count <= 0 && decrement_life && mode == 1)
      {
         GameState.tallyCombo();
         mode = 2;
         // tileWidth << 15 is half a tile in 16.16 units. For example, tileWidth 16 gives 524288,
         // which is 8.0 pixels, so the player is drawn half a tile left of its position.
         GameWorld.player.originX = GameWorld.playerX - (GameWorld.tileWidth << 15);
         GameWorld.player.originY = GameWorld.playerY;
      } else
      {
         transitioning = false;
         if(!DCTuxedo.demoMode)
         {
            // In demo mode the player starts in state 1 with sequence 1 instead of state 0 and
            // sequence 0.
            GameWorld.playerState = 0;
            GameWorld.player.setSequence(0, -1, false);
         } else
         {
            GameWorld.playerState = 1;
            GameWorld.player.setSequence(1, 1, false);
         }
         GameWorld.player.originX = GameWorld.playerX - (GameWorld.tileWidth << 15);
         GameWorld.player.originY = GameWorld.playerY;
         GameWorld.shotPower = GameWorld.powerLevels[0];
         GameWorld.aimAngle = 0;
         GameWorld.aimTimer = 0;
         GameWorld.aimStep = 0;
         GameWorld.velX = 0;
         GameWorld.velY = 0;
         GameWorld.forceX = 0;
         GameWorld.forceY = 0;
         GameWorld.spinSpeed = 0;
         GameWorld.spinAngle = 0;
         GameWorld.targetIndex = -1;
         GameWorld.bounceCount = 0;
         GameState.timeLimit = 100;
         GameState.boostTimer = 0;
         effectTimer = 0;
         GameWorld.multiplier = 1;
         // Upgrade bit 256 doubles the score multiplier for the round.
         if(testFlag(DCTuxedo.upgradeFlags, 256))
            GameWorld.multiplier = 2;
         GameState.tallyCombo();
         if(decrement_life)
            count--;
         int i = GameWorld.livesTotal;
         if(testFlag(DCTuxedo.upgradeFlags, 16))
         {
            // Index = livesTotal − (count + 1). With livesTotal 5 and count 4 after the decrement,
            // the index is 0; with count 0 it is 4. count must stay between 0 and livesTotal − 1
            // to remain in bounds.
            GameWorld.shieldActive = GameWorld.penaltyMarks[i - (count + 1)];
            GameWorld.shieldCount = GameWorld.penaltyMarks[i - (count + 1)] ? 1 : 0;
         } else
         {
            GameWorld.shieldActive = false;
            GameWorld.shieldCount = 0;
         }

      }

   }

   private static final void tallyCombo()
   {
      // The combo is capped at 4 and written back. Values 2, 3 and 4 add to one tier counter each,
      // and 0 or 1 add nothing. The combo is then cleared.
      switch(GameWorld.comboCount = Math.min(GameWorld.comboCount, 4))
      {
         default:
            break;
         case 2:
            GameWorld.tierOneHits++;
            break;
         case 3:
            GameWorld.tierTwoHits++;
            break;
         case 4:
            GameWorld.tierThreeHits++;
            break;
      }
      GameWorld.comboCount = 0;
   }

   static void paintOverlay(Graphics graphics)
   {
      int ox = GameWorld.viewOffsetX;
      int oy = GameWorld.viewOffsetY;
      // At a left or top world edge (camera 0) the player's own pixel origin is used. At a right
      // or bottom edge, the camera position is subtracted from it. Otherwise the fixed view offset
      // is used.
      if(GameWorld.cameraX == 0)
         ox = GameWorld.player.originX >> 16;
      if(GameWorld.cameraY == 0)
         oy = GameWorld.player.originY >> 16;
      if(GameWorld.cameraX + DCTuxedo.screenWidth - GameWorld.worldWidth == 0)
         ox = (GameWorld.player.originX >> 16) - GameWorld.cameraX;
      if(GameWorld.cameraY + DCTuxedo.screenHeight - GameWorld.worldHeight == 0)
         oy = (GameWorld.player.originY >> 16) - GameWorld.cameraY;

      // State 3 hides the player. State 4 adds the rotating indicator from panels 9 and 8.
      if(GameWorld.playerState != 3)
         GameWorld.player.paint(graphics, ox, oy);

      if(GameWorld.playerState == 4)
      {
         // The integer part of rotation is in 256 steps per turn: × 360 >> 8 turns it into
         // degrees, 90 is added, and the result is taken mod 360. For example, 64 → 90°, + 90 =
         // 180, and (360 − 180) / 11 gives frame 16. A sweep of 0 gives 32, which is clamped to
         // 31.
         int sweep = (90 + ((rotation >> 16) * 360 >> 8)) % 360;
         int panelIndex = (360 - Math.abs(sweep)) / 11;
         if(panelIndex < 0)
            panelIndex = 0;
         if(panelIndex > 31)
            panelIndex = 31;
         panels[9].setFrame(panelIndex);
         panels[9].paint(graphics, ox, oy);
         panels[8].paint(graphics, ox, oy);
      }
   }

   public static final boolean checkLevelComplete()
   {
      // The level is complete when the even-stat and odd-stat sums match. The combo is tallied
      // either way. Premium levels pan to the point given by the target sprite's width and height
      // over 3500 and set mode 5; other levels set mode 2.
      if(GameWorld.sumEvenStats() == GameWorld.sumOddStats())
      {
         GameState.tallyCombo();
         if(DCTuxedo.premium)
         {
            stage = 0;
            mode = 5;
            int x = GameWorld.targetSprite.width;
            int y = GameWorld.targetSprite.height;
            GameWorld.startPan(x - (DCTuxedo.screenWidth >> 1), y - (DCTuxedo.screenHeight >> 1), 3500);
         } else
         {
            mode = 2;
         }
         return true;
      } else
      {
         return false;
      }
   }

   public static final void paintHud(Graphics graphics)
   {
      int i = count;
      // The counter is placed relative to the player's screen position: 7 pixels right and 19
      // down, then another 8 each way for the digits.
      int j = (GameWorld.playerX >> 16) - GameWorld.cameraX + 15 - 8;
      int k = (GameWorld.playerY >> 16) - GameWorld.cameraY + 19;
      panels[2].paint(graphics, j, k);
      j += 8;
      k += 8;
      // The tens digit is drawn only from 10 upward. The ones digit is always drawn, one panel
      // width plus 8 further right.
      if(i >= 10)
      {
         panels[3].setFrame(i / 10);
         panels[3].paint(graphics, j, k);
      }
      j += panels[3].getBoundsWidth() + 8;
      panels[3].setFrame(i % 10);
      panels[3].paint(graphics, j, k);
      if(DCTuxedo.premium)
      {
         int value = GameWorld.meterValue;
         int max = GameWorld.meterMax;
         // The frame is half the screen tall and the inner bar is 2 pixels shorter. The empty part
         // scales with max − value, so max must be nonzero. For example, height 320, value 50 and
         // max 100 give frameHeight 160, barHeight 158 and emptyHeight 79.
         int barHeight = (DCTuxedo.screenHeight >> 1) - 1 - 1;
         int frameHeight = DCTuxedo.screenHeight >> 1;
         int emptyHeight = barHeight * (max - value) / max;
         int barX = DCTuxedo.screenWidth - 4 - 6;
         int barY = DCTuxedo.screenHeight - 4 - frameHeight;
         // The colour runs from (249, 209, 0) when empty to (219, 98, 37) when full. At 50 of 100
         // it is (234, 154, 18), because −5550 / 100 truncates to −55.
         int red = 249 + value * -30 / max;
         int green = 209 + value * -111 / max;
         int blue = 0 + value * 37 / max;
         graphics.setColor(5517086);
         graphics.fillRect(barX, barY, 6, frameHeight);
         graphics.setColor(3215616);
         graphics.fillRect(barX + 1, barY + 1, 4, frameHeight - 1 - 1);
         graphics.setColor(red, green, blue);
         graphics.fillRect(barX + 1, barY + 1 + emptyHeight, 4, barHeight - emptyHeight);
      } else
      {
         // Without premium, the top bar shows the odd-stat sum against savedValue from command 11.
         GameWorld.drawTopBar(graphics, GameWorld.sumOddStats(), savedValue, true, GameWorld.topBarAnim);
      }
   }



   // The penguin's round is over (crashed, or slid off the ramp's end): the next one starts.
   public static void finish(boolean crashed)
   {
      // Both outcomes clear finishing and reset the round with a decrement, so count drops by one.
      finishing = false;
      resetRound(true);
   }

   // The camera heads back to the start while the crash plays out.
   public static void beginFinish(int time)
   {
      // isFinishing reports true from here until finish is called. The pan aims at the player
      // view, as in panCamera.
      finishing = true;
      panCamera(time);
   }

   public static boolean isFinishing()
   {
      return finishing;
   }
}
