import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// Game state machine and round logic.
public final class GameState
{
   private static Animation[] panels;
   public static int stage;
   public static int mode;
   public static boolean transitioning;
   public static int offsetX;
   public static int offsetY;
   public static boolean showPending;
   public static boolean deferred;
   public static String pendingMessage;
   private static int savedValue;
   private static boolean messageQueued;
   public static boolean bonusActive;
   public static long timerStart;
   public static long timerEnd;
   public static int count;
   static int stepCounter;
   static int rotation;
   public static int timeLimit;
   public static int stateIndex;
   public static boolean enabled;

   public static final boolean testFlag(int flags, int mask)
   {
      return (flags & mask) != 0;
   }

   public static boolean handleCommand(int command)
   {
      boolean should_exit = false;

      switch(command)
      {
         case 0: // RESET_ROUND_STATE
            if(World.turnOrder == null)
               World.turnOrder = new short[32];
            World.resetStats();
            offsetX = World.worldWidth - DCTuxedo.screenWidth;
            offsetY = 0;
         break;
         case 1: // RESET_OBJECTS
            World.init();
            break;
         case 2: // LOAD_LEVEL
            try
            {
               DataInputStream data = Platform.openResource(65538);
               Object          buffer;
               buffer = null;
               World.loadLevel( data
                              , DCTuxedo.getLevelScore()
                              , false
                              , 2);
               Platform.closeResource();
            }
            catch (Exception e) {}
            break;
         case 3:
            break;
         case 4: // LOAD_MOVE_ANIM
            World.playerAnim = null;
            World.playerAnim = new Animation( new AnimatedSprite[] {
                                          World.sprites[39][0]
                                        , World.sprites[40][0]
                                        , World.sprites[41][0]
                                        , World.sprites[42][0]
                                        , World.sprites[43][0]
                                        , World.sprites[44][0]
                                        , World.sprites[45][0]
                                        , World.sprites[77][0]
                                        , World.sprites[46][0]
                                        , World.sprites[47][0]
                                   }
                                 , false);
            break;
         case 5: // LOAD_HUD_ASSETS
            panels = new Animation[12];
            World.cursorAnim = new Animation(World.sprites[34], false);
            panels[2] = new Animation(World.sprites[79], false);
            panels[3] = new Animation(World.sprites[80], false);
            panels[5] = new Animation(World.sprites[144], false);
            World.effectAnim = new Animation(World.sprites[32], false);
            World.effectAnim.skipTo(10000);
            World.effectAnim.advance(1);
            World.topBarAnim = new Animation(World.sprites[26], false);
            World.iconAnim = new Animation(World.sprites[19], false);
            if(World.overlayAnim == null)
               World.overlayAnim = new Animation(World.sprites[78], false);
            if(World.badgeAnim == null)
               World.badgeAnim = new Animation(World.sprites[33], false);
            panels[8] = new Animation(World.sprites[36], false);
            panels[9] = new Animation(World.sprites[35], false);
            break;
         case 6: // BUILD_HUD_TEXT
            World.buildHudText();
            break;
         case 7: // LOAD_BOSS_SPRITE_IF_NEEDED
         {
            if(World.territories[DCTuxedo.currentLevel][5] == 2)
               World.loadBossSprite();
            break;
         }
         case 8: // ENSURE_LEVEL_ROUND_READY
            World.maxSpeedX = World.tileWidth * 12 << 9;
            World.maxSpeedY = World.tileHeight * 12 << 9;
            int ground_type;
            if((ground_type = World.territories[DCTuxedo.currentLevel][5]) == 0 || ground_type == 3)
               ground_type = 2;
            else if(ground_type == 1 || ground_type == 4)
               ground_type = 1;
            else
               ground_type = 0;
            World.loadSpriteSet(ground_type);
            GameState.resetRound(true);
            World.clearPending();
            break;
         case 9: // PREPARE_SCROLL_TWEEN
            int i;
            i = (World.approxDistance(offsetX, offsetY) * 1000) / (World.tileWidth << 2);
            World.cameraX = offsetX;
            World.cameraY = offsetY;
            GameState.panCamera(i);
            showPending = false;
            break;
         case 10: // SHOW_LEVEL_HINTS
            deferred    = false;
            pendingMessage = null;
            messageQueued = false;
            if(!DCTuxedo.seenHints[2])
            {
               DCTuxedo.seenHints[2] = true;
               showMessage(Platform.getString(94));
            }
            if(!DCTuxedo.seenHints[29] && DCTuxedo.premium)
            {
               DCTuxedo.seenHints[29] = true;
               showMessage(Platform.getString(110));
               World.premiumHintShown = true;
            }
            if(!DCTuxedo.seenHints[31] && World.premiumHintShown)
            {
               DCTuxedo.seenHints[31] = true;
               showMessage(Platform.getString(107));
            }
            if(!DCTuxedo.seenHints[16] && testFlag(DCTuxedo.upgradeFlags, 16))
            {
               DCTuxedo.seenHints[16] = true;
               showMessage(Platform.getString(103));
            }
            if(!DCTuxedo.seenHints[17] && testFlag(DCTuxedo.upgradeFlags, 8))
            {
               DCTuxedo.seenHints[17] = true;
               showMessage(Platform.getString(104));
            }
            if(!DCTuxedo.seenHints[18] && testFlag(DCTuxedo.upgradeFlags, 1))
            {
               DCTuxedo.seenHints[18] = true;
               showMessage(Platform.getString(105));
            }
            if(!DCTuxedo.seenHints[19])
            {
               i = DCTuxedo.currentLevel;
               boolean    flag;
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
                  showMessage(Platform.getString(106));
               }
            }
            if(!DCTuxedo.seenHints[9] && testFlag(DCTuxedo.upgradeFlags, 32))
            {
               DCTuxedo.seenHints[9] = true;
               bonusActive = true;
               if(!messageQueued)
               {
                  showPending = true;
               } else
               {
                  deferred = true;
               }
               showMessage(Platform.getString(96));
            }
            mode = 0;
            DCTuxedo.transitionTimer = 0;
            break;
         case 11:
            World.completeCounter = 0;
            GameState.savedValue = World.goalValue;
            if(DCTuxedo.levelStars[DCTuxedo.currentLevel] >= 2)
               GameState.savedValue = World.sumEvenStats();
            break;
         case 12:
            should_exit = true;
            break;
      }

      return should_exit;
   }

   // Queue a message: show now if possible, otherwise defer.
   private static void showMessage(String msg)
   {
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
      int px = World.playerX >> 16;
      int py = World.playerY >> 16;
      World.marginX = DCTuxedo.screenWidth >> 3;
      World.marginY = DCTuxedo.screenHeight >> 3;
      World.startPan(px - World.marginX, py - World.marginY, time);
   }

   // Reset the per-round state after the player fails or succeeds.
   public static void resetRound(boolean decrement_life)
   {
      checkLevelComplete();
      if(count <= 0 && decrement_life && mode == 1)
      {
         GameState.tallyCombo();
         mode = 2;
         World.playerAnim.originX = World.playerX - (World.tileWidth >> 15);
         World.playerAnim.originY = World.playerY;
      } else
      {
         transitioning = false;
         if(!DCTuxedo.demoMode)
         {
            World.playerState = 0;
            World.playerAnim.setSequence(0, -1, false);
         } else
         {
            World.playerState = 1;
            World.playerAnim.setSequence(1, 1, false);
         }
         World.playerAnim.originX = World.playerX - (World.tileWidth >> 15);
         World.playerAnim.originY = World.playerY;
         World.shotPower = World.powerLevels[0];
         World.aimAngle = 0;
         World.aimTimer = 0;
         World.aimStep = 0;
         World.velocityX = 0;
         World.velocityY = 0;
         World.forceX = 0;
         World.forceY = 0;
         World.spinSpeed = 0;
         World.spinAngle = 0;
         World.targetIndex = -1;
         World.bounceCount = 0;
         GameState.timeLimit = 100;
         GameState.stateIndex = 0;
         stepCounter = 0;
         World.multiplier = 1;
         if(testFlag(DCTuxedo.upgradeFlags, 256))
            World.multiplier = 2;
         GameState.tallyCombo();
         if(decrement_life)
            count--;
         int i = World.livesTotal;
         if(testFlag(DCTuxedo.upgradeFlags, 16))
         {
            World.shieldActive = World.shieldFlags[i - (count + 1)];
            World.shieldCount = World.shieldFlags[i - (count + 1)] ? 1 : 0;
         } else
         {
            World.shieldActive = false;
            World.shieldCount = 0;
         }

      }

   }

   private static final void tallyCombo()
   {
      switch(World.comboCount = Math.min(World.comboCount, 4))
      {
         default:
            break;
         case 2:
            World.doubleCombos++;
            break;
         case 3:
            World.tripleCombos++;
            break;
         case 4:
            World.quadCombos++;
            break;
      }
      World.comboCount = 0;
   }

   static void paintOverlay(Graphics graphics)
   {
      int ox = World.marginX;
      int oy = World.marginY;
      if(World.cameraX == 0)
         ox = World.playerAnim.originX >> 16;
      if(World.cameraY == 0)
         oy = World.playerAnim.originY >> 16;
      if(World.cameraX + DCTuxedo.screenWidth - World.worldWidth == 0)
         ox = (World.playerAnim.originX >> 16) - World.cameraX;
      if(World.cameraY + DCTuxedo.screenHeight - World.worldHeight == 0)
         oy = (World.playerAnim.originY >> 16) - World.cameraY;

      if(World.playerState != 3)
         World.playerAnim.paint(graphics, ox, oy);

      if(World.playerState == 4)
      {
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
      if(World.sumEvenStats() == World.sumOddStats())
      {
         GameState.tallyCombo();
         if(DCTuxedo.premium)
         {
            stage = 0;
            mode = 5;
            int x = World.goalMarker.width;
            int y = World.goalMarker.height;
            World.startPan(x - (DCTuxedo.screenWidth >> 1), y - (DCTuxedo.screenHeight >> 1), 3500);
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
      int y2 = 0;
      int x2 = 0;
      int i = count;
      int j = (World.playerX >> 16) - World.cameraX + 15 - 8;
      int k = (World.playerY >> 16) - World.cameraY + 19;
      panels[2].paint(graphics, j, k);
      j += 8;
      k += 8;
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
         int value = World.meterValue;
         int max = World.meterMax;
         int barHeight = (DCTuxedo.screenHeight >> 1) - 1 - 1;
         int frameHeight = DCTuxedo.screenHeight >> 1;
         int emptyHeight = barHeight * (max - value) / max;
         int barX = DCTuxedo.screenWidth - 4 - 6;
         int barY = DCTuxedo.screenHeight - 4 - frameHeight;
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
         World.drawTopBar(graphics, World.sumOddStats(), savedValue, true, World.topBarAnim);
      }
   }


}
