/*
 * Runs a vertical bounce game in which the player slides and swings a paddle near the bottom of a
 * 1161 pixel tall world to knock a falling chicken upward into sideways-moving bricks for points.
 * start or loadState set up the viewport and call setupLevel, which spawns the bricks, chicken and
 * paddle and leaves the shared static state at 0. update then advances that state each tick
 * through play (1), the pause after a fall (3), game over (4), the next mission level (5) and
 * mission finished (6). paint draws height marks, row labels, brick overlays and engine sprites
 * from the same static fields. Positions and speeds are fixed point with 10 fractional bits, so
 * 1024 is one pixel.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ChickenLickin extends BaseScreen {
   private static int screenWidth = Device.screenWidth;
   /**
    * Height of the play area under a 22 pixel HUD strip; setViewport starts the view at y 22 and
    * paint clips to this height.
    */
   private static int viewHeight = Device.screenHeight - 22;
   /**
    * Score needed to clear each mission level, indexed by level 0 to 2.
    */
   private static final int[] targetScores = new int[]{1000, 2500, 5000};
   /**
    * Horizontal middle of the screen, where paint centres the row markers and their labels.
    */
   private static final int centerX = 0 + (screenWidth >> 1);
   /**
    * World y of the seven row markers, 140 pixels apart from 910 up to 70; filled on the first
    * update, which therefore has to run before the first paint.
    */
   private static int[] rowYs = null;
   /**
    * Sprite index returned by SpriteEngine.spawn in setupLevel; -1 until then.
    */
   private static int chickenIndex = -1;
   private static int paddleIndex = -1;
   /**
    * Game phase read by update: 0 waiting to launch, 1 in play, 3 pause after a fall, 4 game over,
    * 5 next mission level, 6 mission done.
    */
   private static int state = 0;
   /**
    * Hit box for each pair of paddle swing frames, chosen by frame >> 1, as {x offset, y offset,
    * width, height} in fixed point; row 1, for example, is a 19 by 13 pixel box 7 pixels right of
    * and 12 below the paddle position. A width of -1, as in row 0, means that frame pair cannot
    * hit.
    */
   private static final int[][] paddleHitBoxes = new int[][]{
      {-1, -1, -1, -1},
      {7168, 12288, 19456, 13312},
      {1024, 15360, 25600, 9216},
      {5120, 2048, 21504, 23552},
      {0, 10240, 24576, 31744},
      {6144, 16384, 28672, 25600},
      {16384, 18432, 25600, 23552},
      {17408, 4096, 24576, 21504}
   };
   /**
    * Brick hit box, 16 by 20 pixels set 4 right and 3 down from the brick position, tested against
    * the chicken's 24 by 28 pixel box.
    */
   private static final int[] brickHitBox = new int[]{4096, 3072, 16384, 20480};
   /**
    * Asks for a burst of feathers on the next play tick: 1 around the chicken at launch, 2
    * starting 28 pixels above it after a paddle hit, 0 for none.
    */
   private static int featherBurst;
   /**
    * Set once the chicken first moves upward after a launch; until then the camera stays at its
    * lowest and no height points are given.
    */
   private static boolean climbing;
   /**
    * Sprite index held by each of 12 feather slots, -1 when the slot is free.
    */
   private static int[] featherSprites = null;
   /**
    * Sine phase of each feather slot, kept in 0 to 255.
    */
   private static int[] featherPhases = null;
   /**
    * Chicken start x, centred for its 24 pixel width.
    */
   private static final int chickenStartX = screenWidth - 24 >> 1 << 10;
   /**
    * Chicken start y, which puts its 28 pixel body just above the top of the lowest view so it
    * falls into sight.
    */
   private static final int chickenStartY = 1161 - viewHeight - 28 << 10;
   /**
    * Largest x for the chicken before the side wall bounce in update.
    */
   private static final int chickenMaxX = screenWidth - 24 << 10;
   /**
    * Offset from a brick's position to where paint draws its overlay sprite 65: the horizontal
    * middle and bottom row of the brick frame, set in setupLevel.
    */
   private static int brickOffsetX;
   private static int brickOffsetY;
   /**
    * Paddle start x, centred for its 41 pixel width; paddleMaxX keeps its right end on screen.
    */
   private static final int paddleStartX = screenWidth - 41 >> 1 << 10;
   private static final int paddleMaxX = screenWidth - 41 << 10;
   /**
    * A quarter of the view height, added to the chicken's y to give the camera target while
    * climbing.
    */
   private static final int cameraLead = viewHeight >> 2 << 10;
   /**
    * Lowest camera target, half a view above the world bottom; used before climbing and as the
    * clamp afterward.
    */
   private static final int cameraMaxY = 1161 - (viewHeight >> 1) << 10;
   private static String[] rowLabels = null;
   /**
    * True only during the tick in which the paddle hit the chicken; hit bricks can reset only on
    * such a tick.
    */
   private static boolean bounced;

   /**
    * Allocates the shared static arrays only once, since they outlive instances, then rebuilds the
    * labels x1 to x7 and sets the HUD colours, help page and default high score table.
    */
   public ChickenLickin() {
      if (featherSprites == null) {
         featherSprites = new int[12];
      }

      if (featherPhases == null) {
         featherPhases = new int[12];
      }

      if (rowLabels == null) {
         rowLabels = new String[7];
      }

      for(int row = 0; row < 7; ++row) {
         rowLabels[row] = new StringBuffer().append("x").append(row + 1).toString();
      }

      this.softKeyIcon = 0;
      this.softKeyStyle = 0;
      this.scale = 8192;
      this.needsRefresh = true;
      this.hudBackColor = -6399;
      this.colorGood = 2132000;
      this.colorFair = 16772096;
      this.colorWarn = -1;
      this.colorDanger = 16711680;
      this.bar1Back = -256;
      this.bar1Good = 2132000;
      this.bar1Fair = 16772096;
      this.bar1Warn = -1;
      this.bar1Danger = 16711680;
      this.bar3Back = -254;
      this.bar3Good = 2132000;
      this.bar3Fair = 16772096;
      this.bar3Warn = -1;
      this.bar3Danger = 16711680;
      this.nameText = 73;
      this.firstHelpPage = 49;
      this.lastHelpPage = 49;
      this.enabledInGame = true;
      this.enabledInMenu = false;
      this.namesShort = new String[]{"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
      this.scoresText = new String[]{"25000", "23000", "21000", "19000", "17000", "15000", "13000", "11000", "9000", "7000"};
      this.names = new String[]{"KID", "ALN", "TOM", "FBI", "DAN", "KGB", "KEN", "EML", "JON", "EXS"};
      this.scores = new String[]{"25000", "23000", "21000", "19000", "17000", "15000", "13000", "11000", "9000", "7000"};
   }

   /**
    * Sets a viewport under the 22 pixel HUD and a world as wide as the view and 1161 pixels tall
    * with no auto scroll. Only a new game resets lives to 3, level and score to 0 and builds the
    * level; false is returned only when setupLevel fails.
    */
   public final boolean start(boolean newGame, boolean mission, int mode) {
      BaseScreen.missionMode = mission;
      SpriteEngine.setViewport(22, screenWidth, viewHeight);
      SpriteEngine.worldWidth = SpriteEngine.viewWidth;
      SpriteEngine.worldHeight = 1161;
      SpriteEngine.autoScroll = false;
      if (newGame) {
         this.lives = 3;
         this.level = 0;
         this.score = 0;
         if (!this.setupLevel()) {
            return false;
         }
      }

      return true;
   }

   /**
    * Builds a fresh level and leaves state at 0, so the chicken is launched only once update sees
    * the engine idle. Returns false if the chicken or paddle cannot be spawned.
    */
   private boolean setupLevel() {
      SpriteEngine.clearSprites();
      SpriteEngine.gravity = -512;
      state = 1;
      // Random brick x stays within this range so the whole frame fits in the world width.
      int spawnRange = SpriteEngine.worldWidth - SpriteEngine.frames[SpriteEngine.typeInfo[64][2]][4];
      short brickHeight = SpriteEngine.frames[SpriteEngine.typeInfo[64][2]][5];
      int row = 7;
      int band = 0;

      // each 140 pixel band gets row / 2 bricks, spread evenly over its height
      while(--row > 1) {
         int bandTop = band * 140 + 41;
         int count = row >> 1;
         int spawned = 0;
         // Equal spacing above, between and below the bricks; if bricks were 20 pixels high, a
         // band of 3 would get (140 - 60) / 4 = 20.
         int gap = (140 - count * brickHeight) / (count + 1);
         int y = bandTop + gap;

         for(int n = 0; n < count; ++n) {
            int brick = SpriteEngine.spawn(64, Device.randomInt(spawnRange), y, 0, 0, 0, 0);
            // Neighbouring bricks in a band start in opposite directions at one pixel per tick.
            SpriteEngine.velX[brick] = n % 2 == 0 ? 1024 : -1024;
            y += gap + brickHeight;
         }

         ++band;
      }

      short frameWidth = SpriteEngine.frames[SpriteEngine.typeInfo[64][2]][4];
      short frameHeight = SpriteEngine.frames[SpriteEngine.typeInfo[64][2]][5];
      short frameX = SpriteEngine.frames[SpriteEngine.typeInfo[64][2]][0];
      short frameY = SpriteEngine.frames[SpriteEngine.typeInfo[64][2]][1];
      brickOffsetX = (frameWidth >> 1) + frameX;
      brickOffsetY = frameHeight + frameY - 1;
      if ((chickenIndex = SpriteEngine.spawn(58, chickenStartX >> 10, chickenStartY >> 10, 0, 268435456, 0, 0)) < 0) {
         return false;
      }

      // The paddle sits at y 1120, 41 pixels above the world bottom.
      if ((paddleIndex = SpriteEngine.spawn(60, paddleStartX >> 10, 1120, 0, 0, 0, 0)) < 0) {
         return false;
      }

      SpriteEngine.velX[chickenIndex] = SpriteEngine.velY[chickenIndex] = 0;

      // clearSprites has removed any old feathers, so each slot is marked free again.
      for(int slot = 0; slot < 12; ++slot) {
         featherSprites[slot] = -1;
      }

      climbing = false;
      SpriteEngine.focus(SpriteEngine.posX[chickenIndex], cameraMaxY, false);

      // Flag 0x10 is set on every sprite here and cleared by update in state 0 once the start
      // message is gone.
      for(int index = SpriteEngine.firstSprite; index > -1; index = SpriteEngine.nextSprite[index]) {
         SpriteEngine.flags[index] |= 0x10;
      }

      state = 0;
      this.displayedLives = this.lives;
      this.dirtyMask |= 1;
      this.displayedScore = 50;
      this.dirtyMask |= 2;
      // Dirty bits 1 and 4 mark lives and score for a HUD redraw, the same bits update sets when
      // those values change.
      this.targetCount = this.score;
      this.dirtyMask |= 4;
      // Text buffer 3 names the target score in mission mode and ends with string 121, the same
      // text shown after a lost life.
      Device.textBuffers[3].delete(0, Device.textBuffers[3].length());
      if (BaseScreen.missionMode) {
         Device.textBuffers[3].append(GameStrings.strings[122]);
         Device.textBuffers[3].append(targetScores[this.level]);
         Device.textBuffers[3].append(GameStrings.strings[123]);
      }

      Device.textBuffers[3].append(GameStrings.strings[121]);
      SpriteEngine.showMessage(42, 16, Device.screenHeight, 16, -1, 1, true);
      SpriteEngine.flashHud(-1, 2);
      return true;
   }

   /**
    * Draws the background, the height marks, seven row markers with labels, an overlay on each
    * unhidden brick, all engine sprites, and finally a paddle marker at the bottom edge once the
    * paddle has scrolled below the view.
    */
   public final void paint(Graphics graphics) {
      graphics.setColor(10921688);
      graphics.setClip(0, 22, screenWidth, viewHeight);
      graphics.fillRect(0, 22, screenWidth, viewHeight);
      // Marks start at y 1120, the paddle's height, and repeat every 14 pixels upward.
      int markY = 1120;
      int markCount = 0;

      // skip the height marks below the visible area
      for(; markY > SpriteEngine.cameraY + SpriteEngine.viewHeight; markY -= 14) {
         ++markCount;
      }

      // World y becomes screen y by subtracting cameraY and adding viewTop; marks are drawn over
      // one view height.
      for(int y = markY; y > markY - SpriteEngine.viewHeight; y -= 14) {
         int screenY = y - SpriteEngine.cameraY + SpriteEngine.viewTop;
         if (markCount % 10 == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, screenY - 1, screenWidth, 2);
         } else {
            graphics.setColor(14540253);
            graphics.drawLine(0, screenY, 8, screenY);
            graphics.drawLine(screenWidth - 8, screenY, screenWidth, screenY);
         }

         ++markCount;
      }

      for(int row = 0; row < 7; ++row) {
         int screenY = rowYs[row] - SpriteEngine.cameraY + SpriteEngine.viewTop;
         SpriteEngine.drawSprite(graphics, 61, 0, centerX, screenY, 0, false, 0, 22, screenWidth, viewHeight);
      }

      for(int row = 0; row < 7; ++row) {
         Device.drawText(graphics, null, rowLabels[row], centerX, rowYs[row] - SpriteEngine.cameraY + SpriteEngine.viewTop, 3, 3, 22, 22 + viewHeight);
      }

      for(int index = SpriteEngine.firstSprite; index > -1; index = SpriteEngine.nextSprite[index]) {
         if (SpriteEngine.type[index] == 64 && (SpriteEngine.flags[index] & 8) == 0) {
            // Frames 0 or 1 for bricks moving right and 2 or 3 otherwise, picked at random each
            // paint so the overlay flickers; bricks with flag 8 get none.
            SpriteEngine.drawSprite(graphics, 65, (SpriteEngine.velX[index] > 0 ? 0 : 2) + Device.randomInt(2), (SpriteEngine.posX[index] >> 10) + brickOffsetX - SpriteEngine.cameraX, (SpriteEngine.posY[index] >> 10) + brickOffsetY - SpriteEngine.cameraY + SpriteEngine.viewTop, 0, false, 0, 22, screenWidth, viewHeight);
         }
      }

      SpriteEngine.drawSprites(graphics, 0, 22, screenWidth, viewHeight);
      if (SpriteEngine.cameraY < 1161 - viewHeight - 41) {
         // x + 20 is about the middle of the 41 pixel paddle; the very large clip values leave the
         // marker unclipped.
         SpriteEngine.drawSprite(graphics, 63, 0, (SpriteEngine.posX[paddleIndex] >> 10) + 20, 22 + viewHeight, 0, false, 268435455, 268435455, 268435455, 268435455);
      }

   }

   /**
    * Advances one tick: paddle movement, the current state, feathers, camera, mission target, soft
    * key and HUD dirty bits, in that order. State 4 returns early on the tick it leaves the game.
    */
   public final void update() {
      bounced = false;
      SpriteEngine.gravity = -512;
      if (rowYs == null) {
         int first = 0;
         rowYs = new int[7];
         int y = 910;

         for(int row = 0; row < 7; ++row) {
            rowYs[row] = y;
            y -= 140;
         }
      }

      if (!SpriteEngine.isBusy()) {
         // The 0x1000 key wins over 0x2000; each moves the paddle 8 pixels, then x is clamped to 0
         // through paddleMaxX.
         if ((Device.keys & 0x1000) != 0) {
            SpriteEngine.posX[paddleIndex] -= 8192;
         } else if ((Device.keys & 0x2000) != 0) {
            SpriteEngine.posX[paddleIndex] += 8192;
         }

         if (SpriteEngine.posX[paddleIndex] < 0) {
            SpriteEngine.posX[paddleIndex] = 0;
         } else if (SpriteEngine.posX[paddleIndex] > paddleMaxX) {
            SpriteEngine.posX[paddleIndex] = paddleMaxX;
         }
      }

      if (state == 0) {
         if (!SpriteEngine.isBusy()) {
            // Launch: clear flag 0x10 set by setupLevel, put the chicken back at its start with no
            // speed, and ask for a launch burst of feathers.
            for(int index = SpriteEngine.firstSprite; index > -1; index = SpriteEngine.nextSprite[index]) {
               SpriteEngine.flags[index] &= ~0x10;
            }

            SpriteEngine.posX[chickenIndex] = chickenStartX;
            SpriteEngine.posY[chickenIndex] = chickenStartY;
            SpriteEngine.velX[chickenIndex] = SpriteEngine.velY[chickenIndex] = 0;
            featherBurst = 1;
            climbing = false;
            state = 1;
         }
      } else if (state == 1) {
         // A swing starts only when the paddle is idle (anim 0), a key in 0x24000 is down and
         // timer 2 has run out; consumeKeys(147456), which is 0x24000, takes those keys and timer
         // 2 is re-armed with 1000 as a cooldown.
         if (SpriteEngine.anim[paddleIndex] == 0 && (Device.keys & 0x24000) != 0 && SpriteEngine.getTimer(paddleIndex, 2) <= 0) {
            Device.consumeKeys(147456);
            SpriteEngine.setAnimation(paddleIndex, SpriteEngine.swingAnim, 0, true);
            SpriteEngine.setTimer(paddleIndex, 2, 1000);
         }

         for(int index = SpriteEngine.firstSprite; index > -1; index = SpriteEngine.nextSprite[index]) {
            // Only bricks still at anim 0 can be hit, so a brick scores once until it is reset
            // after a later paddle bounce.
            if (SpriteEngine.type[index] == 64 && SpriteEngine.anim[index] == 0 && SpriteEngine.overlaps(brickHitBox[0] + SpriteEngine.posX[index], brickHitBox[1] + SpriteEngine.posY[index], brickHitBox[2], brickHitBox[3], SpriteEngine.posX[chickenIndex], SpriteEngine.posY[chickenIndex], 24576, 28672)) {
               SpriteEngine.setAnimation(index, SpriteEngine.hitAnim, 0, true);
               SpriteEngine.setTimer(index, 1, 10000);
               // Zeroing the vertical speed stops the climb at the brick, so the chicken falls
               // back.
               SpriteEngine.velY[chickenIndex] = 0;
               // Debris starts at random points in the brick frame, thrown up at 6 pixels per tick
               // with a random sideways speed whose sign alternates.
               int debrisCount = Device.randomRange(4, 8);

               for(int n = 0; n < debrisCount; ++n) {
                  int debris = SpriteEngine.spawn(62, (SpriteEngine.posX[index] >> 10) + Device.randomInt(SpriteEngine.frames[SpriteEngine.typeInfo[64][2]][4]), (SpriteEngine.posY[index] >> 10) + Device.randomInt(SpriteEngine.frames[SpriteEngine.typeInfo[64][2]][5]), SpriteEngine.debrisAnim + Device.randomInt(3), 268435456, 0, 0);
                  SpriteEngine.velX[debris] = Device.randomInt(n % 2 == 0 ? 5120 : -5120);
                  SpriteEngine.velY[debris] = -6144;
               }

               // higher bricks are worth more
               this.score += 1000 * (8 - (SpriteEngine.posY[index] >> 10) / 140 - 1);
            }
         }

         // The paddle only hits during a swing and while the chicken is falling (velY above 0).
         if (SpriteEngine.anim[paddleIndex] == SpriteEngine.swingAnim && SpriteEngine.velY[chickenIndex] > 0) {
            int box = SpriteEngine.frame[paddleIndex] >> 1;
            if (paddleHitBoxes[box][2] > -1 && SpriteEngine.overlaps(SpriteEngine.posX[paddleIndex] + paddleHitBoxes[box][0], SpriteEngine.posY[paddleIndex] + paddleHitBoxes[box][1], paddleHitBoxes[box][2], paddleHitBoxes[box][3], SpriteEngine.posX[chickenIndex], SpriteEngine.posY[chickenIndex], 24576, 28672)) {
               featherBurst = 2;
               // where the chicken hit the paddle, in percent from its left edge
               int hitPercent = ((SpriteEngine.posX[chickenIndex] - SpriteEngine.posX[paddleIndex] >> 10) + 24) * 100 / 65;
               int push = 0;
               // Hits in the outer 40 percent push sideways by up to 5 pixels per tick, and the
               // middle 20 percent adds no push. At 10 percent the push is -(5 * 30) / 40 = -3,
               // and at 90 percent it is 5 * 30 / 40 = 3.
               if (hitPercent < 40) {
                  push = -(5 * (40 - hitPercent)) / 40;
               } else if (hitPercent > 60) {
                  push = 5 * (40 - (100 - hitPercent)) / 40;
               }

               // The push plus -4 + randomInt(8) pixels per tick is added to the chicken's x speed
               // after the shift into fixed point.
               int kick = push + (-4 + Device.randomInt(8));
               SpriteEngine.velX[chickenIndex] += kick << 10;
               // Reverses the fall with 10 percent more speed, so each hit sends it higher: a fall
               // at 4096 becomes -4505.
               SpriteEngine.velY[chickenIndex] = -(110 * SpriteEngine.velY[chickenIndex] / 100);
               bounced = true;
               Device.sound.play((byte)9, 128, 1);
            }
         }

         // Only a chicken moving outward bounces, at half speed; checking the direction stops it
         // flipping every tick while still past the edge.
         if (SpriteEngine.posX[chickenIndex] < 0 && SpriteEngine.velX[chickenIndex] < 0 || SpriteEngine.posX[chickenIndex] > chickenMaxX && SpriteEngine.velX[chickenIndex] > 0) {
            SpriteEngine.velX[chickenIndex] = -(50 * SpriteEngine.velX[chickenIndex] / 100);
         }

         // 1188864 is 1161 << 10, the world bottom: falling past it starts the state 3 pause on
         // paddle timer 1 and costs a life unless the invincibility cheat is on.
         if (SpriteEngine.posY[chickenIndex] > 1188864) {
            state = 3;
            SpriteEngine.setTimer(paddleIndex, 1, 1000);
            if (!Progress.cheatsEnabled || !Progress.cheatInvincible) {
               this.lives--;
            }
         } else {
            if (SpriteEngine.posY[chickenIndex] < 0) {
               SpriteEngine.posY[chickenIndex] = 0;
               SpriteEngine.velY[chickenIndex] = 0;
            }

            if (climbing) {
               // While climbing, each tick adds 10 points per 140 pixel band above y 1120: at y
               // 500 that is (1161 - 500 - 41) / 140 = 4, so 40 points.
               int height = (1161 - (SpriteEngine.posY[chickenIndex] >> 10) - 41) / 140;
               this.score += height * 10;
            }
         }

         // The request is cleared before spawning so it fires once; up to 10 feathers are placed,
         // fewer when the 12 slots fill, each living 1000 to 2000 on timer 1.
         if (featherBurst != 0) {
            int offsetY = -28;
            if (featherBurst == 1) {
               offsetY = 0;
            }

            featherBurst = 0;

            for(int n = 0; n < 10; ++n) {
               int slot;
               if ((slot = freeFeatherSlot()) != -1) {
                  featherSprites[slot] = SpriteEngine.spawn(59, (SpriteEngine.posX[chickenIndex] >> 10) + Device.randomInt(48), (SpriteEngine.posY[chickenIndex] >> 10) + offsetY + Device.randomInt(56), SpriteEngine.featherAnim + Device.randomInt(4), 65, 0, 0);
                  SpriteEngine.setTimer(featherSprites[slot], 1, Device.randomRange(1000, 2000));
                  featherPhases[slot] = Device.randomInt(256);
               }
            }
         }

         // Minus binds before the shift, so this is (worldWidth - brick frame width) << 10.
         int maxBrickX = SpriteEngine.worldWidth - SpriteEngine.frames[SpriteEngine.typeInfo[64][2]][4] << 10;

         for(int index = SpriteEngine.firstSprite; index > -1; index = SpriteEngine.nextSprite[index]) {
            if (SpriteEngine.type[index] == 64) {
               // A hit brick with flag 8 whose timer 1 has run out comes back only on a tick with
               // a paddle bounce.
               if (bounced && (SpriteEngine.flags[index] & 8) != 0 && SpriteEngine.getTimer(index, 1) <= 0) {
                  SpriteEngine.setAnimation(index, 0, 0, true);
                  SpriteEngine.flags[index] &= ~8;
               }

               // Bricks reverse at the walls and are clamped back inside.
               if (SpriteEngine.velX[index] < 0 && SpriteEngine.posX[index] < 0) {
                  SpriteEngine.posX[index] = 0;
                  SpriteEngine.velX[index] = -SpriteEngine.velX[index];
               } else if (SpriteEngine.velX[index] > 0 && SpriteEngine.posX[index] > maxBrickX) {
                  SpriteEngine.posX[index] = maxBrickX;
                  SpriteEngine.velX[index] = -SpriteEngine.velX[index];
               }
            }
         }
      } else if (state == 3) {
         // When the fall pause ends, lives decide between game over (state 4, showing the score
         // outside mission mode) and a relaunch (state 0, paddle recentred, same ready text as
         // setupLevel).
         if (SpriteEngine.getTimer(paddleIndex, 1) <= 0) {
            Device.textBuffers[3].delete(0, Device.textBuffers[3].length());
            int unused = 0;
            boolean showContinue = true;
            int messageType;
            if (this.lives <= 0) {
               state = 4;
               if (BaseScreen.missionMode) {
                  Device.textBuffers[3].append(GameStrings.strings[78]);
               } else {
                  Device.textBuffers[3].append(GameStrings.strings[79]);
                  Device.textBuffers[3].append(this.score);
               }

               messageType = BaseScreen.missionMode ? 2 : 3;
               showContinue = false;
            } else {
               state = 0;
               Device.textBuffers[3].append(GameStrings.strings[121]);
               messageType = 1;
               SpriteEngine.posX[paddleIndex] = paddleStartX;
            }

            SpriteEngine.showMessage(42, 16, Device.screenHeight, 16, -1, messageType, showContinue);
         }
      } else if (state == 4) {
         boolean leaving;
         // Once the message is gone, mission mode leaves through Progress.jumpTo with sound off,
         // other modes through Progress.showMessage, and the rest of update is skipped.
         if (!SpriteEngine.isBusy()) {
            if (BaseScreen.missionMode) {
               Device.soundEnabled = false;
               Progress.jumpTo(-1, -1);
            } else {
               Progress.showMessage(125, 124, true, false);
            }

            leaving = true;
         } else {
            leaving = false;
         }

         if (leaving) {
            return;
         }
      } else if (state == 5) {
         // setupLevel rebuilds the field and sets state 0; lives and score then restart because
         // each mission target counts from zero.
         if (BaseScreen.missionMode && !SpriteEngine.isBusy()) {
            this.setupLevel();
            this.lives = 3;
            this.score = 0;
         }
      } else if (state == 6 && BaseScreen.missionMode && !SpriteEngine.isBusy()) {
         SpriteEngine.finish();
      }

      // Outside state 0, each time paddle timer 3 runs out it is re-armed with randomRange(250,
      // 500) and one feather drops from the chicken's middle, if a slot is free.
      if (state != 0 && SpriteEngine.getTimer(paddleIndex, 3) <= 0) {
         SpriteEngine.setTimer(paddleIndex, 3, Device.randomRange(250, 500));
         int slot;
         if ((slot = freeFeatherSlot()) != -1) {
            featherSprites[slot] = SpriteEngine.spawn(59, (SpriteEngine.posX[chickenIndex] >> 10) + 12, (SpriteEngine.posY[chickenIndex] >> 10) + 14, SpriteEngine.featherAnim + Device.randomInt(4), 65, 0, 0);
            SpriteEngine.setTimer(featherSprites[slot], 1, Device.randomRange(1000, 2000));
            featherPhases[slot] = Device.randomInt(256);
         }
      }

      // feathers drift down in a sine wave until their timer runs out
      for(int slot = 0; slot < 12; ++slot) {
         // Live feathers shift by sinOf(phase) and fall one pixel per tick, the phase wrapping to
         // 0 at 256; once timer 1 runs out the sprite is removed and its slot freed.
         if (featherSprites[slot] != -1) {
            if (SpriteEngine.getTimer(featherSprites[slot], 1) > 0) {
               SpriteEngine.posX[featherSprites[slot]] += SpriteEngine.sinOf(featherPhases[slot]);
               featherPhases[slot] += 12;
               if (featherPhases[slot] >= 256) {
                  featherPhases[slot] = 0;
               }

               SpriteEngine.posY[featherSprites[slot]] += 1024;
            } else {
               SpriteEngine.remove(featherSprites[slot]);
               featherSprites[slot] = -1;
            }
         }
      }

      // climbing stays on until the next launch clears it.
      if (!climbing && SpriteEngine.velY[chickenIndex] < 0) {
         climbing = true;
      }

      // The camera follows the chicken a quarter view ahead but never below cameraMaxY, and stays
      // at cameraMaxY before climbing.
      int cameraY = climbing && SpriteEngine.posY[chickenIndex] + cameraLead <= cameraMaxY ? SpriteEngine.posY[chickenIndex] + cameraLead : cameraMaxY;
      SpriteEngine.focus(SpriteEngine.posX[chickenIndex], cameraY, false);
      if (BaseScreen.missionMode && state == 1) {
         boolean skip = false;
         // With the level skip cheat, key 0x8000, consumed as 32768, counts as reaching the
         // target.
         if (Progress.cheatsEnabled && Progress.cheatSkipLevels && (Device.keys & 0x8000) != 0 && !SpriteEngine.isBusy()) {
            Device.consumeKeys(32768);
            skip = true;
         }

         // Reaching the target score, or a skip, raises the level. After the third target the
         // level is marked done in completedMask and play returns to the menu.
         if (this.score >= targetScores[this.level] || skip) {
            Device.textBuffers[3].delete(0, Device.textBuffers[3].length());
            int messageType = 0;
            boolean showContinue = true;
            // level indexes targetScores, so it has to stay below 3 whenever it is read in
            // play.
            if (++this.level >= 3) {
               if ((Progress.completedMask & 1 << this.modeIndex) == 0) {
                  Progress.completedMask |= 1 << this.modeIndex;
               }

               SpriteEngine.recordCompletion();
               Device.textBuffers[3].append(GameStrings.strings[75]);
               state = 6;
               messageType = 6;
               showContinue = false;
            } else {
               Device.textBuffers[3].append(GameStrings.strings[76]);
               state = 5;
            }

            SpriteEngine.showMessage(42, 16, Device.screenHeight, 16, -1, messageType, showContinue);
         }
      }

      // In play the soft key shows icon 53 with style 1, otherwise 0 and 0; needsInit is set only
      // when the pair changes while the engine is idle.
      if (state == 1) {
         if (!SpriteEngine.isBusy() && (this.softKeyIcon != 53 || this.softKeyStyle != 1)) {
            this.softKeyIcon = 53;
            this.softKeyStyle = 1;
            this.needsInit = true;
         }
      } else if (!SpriteEngine.isBusy() && (this.softKeyIcon != 0 || this.softKeyStyle != 0)) {
         this.softKeyIcon = 0;
         this.softKeyStyle = 0;
         this.needsInit = true;
      }

      if (this.displayedLives != this.lives) {
         this.displayedLives = this.lives;
         this.dirtyMask |= 1;
      }

      if (this.targetCount != this.score) {
         this.targetCount = this.score;
         this.dirtyMask |= 4;
      }

   }

   /**
    * Returns the first free feather slot, or -1 when all 12 are taken.
    */
   private static final int freeFeatherSlot() {
      for(int slot = 0; slot < 12; ++slot) {
         if (featherSprites[slot] == -1) {
            return slot;
         }
      }

      return -1;
   }

   /**
    * Writes lives then score, the order loadState reads them; a null stream writes nothing.
    */
   public final void saveState(DataOutputStream stream) throws IOException {
      if (stream != null) {
         stream.writeInt(this.lives);
         stream.writeInt(this.score);
      }

   }

   /**
    * Repeats the viewport and world setup of start, then restores lives and score and builds a
    * fresh level; with a null stream no level is built.
    */
   public final void loadState(DataInputStream stream) throws IOException {
      SpriteEngine.setViewport(22, screenWidth, viewHeight);
      SpriteEngine.worldWidth = SpriteEngine.viewWidth;
      SpriteEngine.worldHeight = 1161;
      SpriteEngine.autoScroll = false;
      if (stream != null) {
         this.lives = stream.readInt();
         this.score = stream.readInt();
         this.needsInit = true;
         this.setupLevel();
      }

   }
}
