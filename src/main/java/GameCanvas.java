/*
 * Runs one race of a top-down racing game on a MIDP canvas. The constructor starts a game thread
 * that loads the tile set, level, floor and object data, sprites and sound players, then loops
 * with a 60 ms frame target. Each frame it calls handleInput, updatePhysics, centerView and
 * scrollView, then repaints. World positions are fixed point, with 1024 units per 32-pixel map
 * cell, and regionMap is filled by a flood from the start line so every cell holds its distance
 * along the lap for lap counting and ranking. The key callbacks set pendingKey, pendingAction and
 * related flags, which the game thread consumes, while paint draws from a wrap-around back buffer
 * that scrollView keeps current. When the race ends the thread releases the tables, writes results
 * into midlet and switches screens.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas {
   /**
    * Acceleration per vehicle type. It starts as a percentage, and the game thread converts it in
    * place into fixed-point speed added per frame, so the conversion must happen exactly once
    * before use.
    */
   int[] accelerations;
   int viewHeight;
   int viewWidth;
   int accel;
   int baseAccel;
   /**
    * Jump bonus added to accel while a jump lasts. The game thread rescales the initial 50 to half
    * of the player's maxSpeed, and does the same for offsetX, which is added to maxSpeed.
    */
   int offsetY;
   boolean jumping;
   int offsetX;
   /**
    * Number of frames a jump lasts. updatePhysics compares jumpTimer, counted up from 0, against
    * this value before incrementing it, so a value of 25 ends the jump on the 26th frame.
    */
   int jumpDuration;
   int maxSpeed;
   int baseMaxSpeed;
   /**
    * Rows for drawHudIcon: image index, source x and y within that image, then width and height.
    * Row 0 is drawn in the bottom-right corner, and rows 2, 1 and 3 come before the place, ammo
    * and lap numbers.
    */
   int[][] hudSprites;
   /**
    * Four corner probes, each a third of a cell (341 of 1024) from the centre. isAreaClear uses
    * them to test a vehicle's footprint.
    */
   int[][] cornerOffsets;
   public int[] menuItems;
   /**
    * Set when the player drives over a spin hazard. While it is set, updatePhysics holds speed at
    * 0 and lets the car slide, and touchObject applies spin damage once per spin. It is static,
    * and the constructor does not reset it.
    */
   private static boolean spinning;
   /**
    * Frame table for objects and effects, indexed by sprite id. Columns 0 to 6 give the image,
    * source offset, size and hotspot. Column 7 gives the next frame, or a negative value to stop.
    * Column 8 decides how touchObjectsAt reacts, and columns 9 and 10 give the hit size.
    */
   public static int[][] spriteTable;
   /**
    * Paint-driven animation counter. paint increments it and resets it to 0 on multiples of 4, so
    * object frames advance on every fourth paint and shot frames alternate on each paint.
    */
   private static byte animTick;
   /**
    * 8-by-8 bit masks, one int per row, with bit 7 as the leftmost column. A set bit marks a
    * blocked sub-cell for isFree, visitNeighbor and buildMinimap.
    */
   public static int[][] tileMasks;
   public static int[][] bulletSprites;
   /**
    * Row per tile for the chosen tile set. Columns 0 to 2 give the image and source offset. Column
    * 4 gives the tile that replaces it when animated, or -1 for none. Columns 5 and 6 give mask
    * indexes for the layer that caps speed and the layer that blocks movement.
    */
   public static int[][] tileInfo;
   public static int[][] easyTiles;
   public static int[][] normalTiles;
   public static int[][] hardTiles;
   /**
    * Eight neighbours in row-major order. Each row holds a column and row offset, then the mask
    * row and bit checked in the current cell and in the neighbour. For example, direction 4
    * (right) checks bit 0 of row 3 here and bit 7 of row 3 in the neighbour.
    */
   public static final int[][] neighborOffsets;
   int[] maxSpeeds;
   int[] opponentSpeeds;
   int mapWidth;
   int viewOffsetX;
   int viewOffsetY;
   int mapHeight;
   int mapCols;
   int mapRows;
   /**
    * Bit n requests sound player n for this frame, and playEvents plays the first requested bit in
    * soundEvents order. For example, soundFlags |= 16 sets bit 4, which requests slot 4.
    */
   int soundFlags;
   int introTimer;
   /**
    * Parallel arrays for animated map cells: cell column and row, a frame counter, and the count
    * at which the cell swaps to its next tile. A value of -1 marks an unused entry.
    */
   int[] tileTimers;
   int[] tileTimerLimits;
   int[] tileCols;
   int[] tileRows;
   /**
    * True while updatePhysics keeps the car speeding up on its own. Braking clears it and pressing
    * up sets it again; paint blinks a text while it is false.
    */
   boolean accelerating;
   /**
    * Wrap-around copy of the map view. The view's top-left map pixel sits at buffer point
    * (scrollX, scrollY), and the image continues from the buffer's left and top edges; paint
    * unwraps it into four pieces.
    */
   public Image backBuffer;
   Graphics backGraphics;
   public static int[][] carSprites;
   /**
    * Set by the key callbacks (1 for the menu key, 2 for the music toggle) and by selectMenuItem.
    * The game thread acts on values of 0 or above and resets the field to -1.
    */
   int pendingAction;
   int introLength;
   public int tick;
   int paintCount;
   Display display;
   /**
    * Byte size of each track's record in the floor file (row 0) and the level file (row 1). The
    * game thread sums the entries before the chosen track to find where its record starts.
    */
   short[][] levelOffsets = {{1602, 2402, 2402, 1602, 2002, 2002, 1202, 1502, 1502}, {1970, 2952, 2783, 2035, 2370, 2383, 1609, 2065, 1883}};
   /**
    * Distance from the start cell to the far end of the start line. The first call to
    * locateSpawnOnPath finds it and later calls reuse it; 0 means it has not been measured yet.
    */
   int searchOffset;
   /**
    * Ring of cells waiting to be expanded by buildRegionMap. A column value of -1 marks a free
    * entry.
    */
   short[][] floodQueue;
   short queueCapacity;
   int canvasHeight;
   /**
    * Two rectangles per heading, relative to the car centre, each given as x, y, width and height
    * in world units, where 512 is half a cell. noOverlap tests both.
    */
   int[][] collisionBoxes;
   int speed;
   /**
    * regionMap value under the player. prevRegion holds last frame's value, and countLap compares
    * the two.
    */
   int currentRegion;
   int health;
   /**
    * A value of 0 makes the next computeMovement use the intended motion directly, as after a wall
    * hit. A value of 1 makes the velocity ease towards it, which produces drift and knock-back.
    */
   int moveFlag;
   boolean crossingLine;
   int prevRegion;
   int slowSpeed;
   int friction;
   int baseFriction;
   /**
    * Player velocity in world units per frame. computeMovement eases it towards the heading-based
    * motion, and collisions nudge it.
    */
   int velX;
   int velY;
   int playerPlace;
   int jumpTimer;
   int moveX;
   int moveY;
   /**
    * Player position in world units: 1024 per map cell, 32 per screen pixel.
    */
   public static int playerX;
   public static int playerY;
   /**
    * Start-line crossings counted by countLap, starting at -1.
    */
   byte laps;
   int ammo;
   private byte opponentCount;
   /**
    * Player heading from 0 to 15, as used by directionVector. 0 points up and the value rises
    * clockwise: 4 is right, 8 down and 12 left.
    */
   public static byte facing;
   byte lastFacing;
   /**
    * Heading per cell, read from the floor file. Opponents pass it to followTrack and take it as
    * their new direction after hitting a wall.
    */
   public static byte[][] floorTiles;
   /**
    * Action code from mapKeyToAction, waiting for handleInput; -99999 means no action.
    */
   int pendingKey;
   /**
    * Counts frames while a key is held. Outside the menu, handleInput runs only on even values, so
    * a held key acts every second frame.
    */
   private byte shotTimer;
   boolean fired;
   private boolean keyUpPending;
   private boolean keyHeld;
   /**
    * Sound slots in the order playEvents prefers them. A bit index in soundFlags equals its slot
    * number.
    */
   public static final int[] soundEvents;
   /**
    * Game-loop frame count. paint draws a pulsing square around the player for the first 83
    * frames.
    */
   long frameTime;
   Image minimap;
   public int menuSelection;
   /**
    * Low and high tile ids of the start line for each tile set, indexed by midlet.track / 3. The
    * game thread copies them into pathTileLow and pathTileHigh.
    */
   private static final int[][] levelTileIds;
   int startFacing;
   private static int pathTileHigh;
   private static int spawnTileHigh;
   private static int pathTileLow;
   private static int spawnTileLow;
   int startCol;
   int startRow;
   /**
    * For each cell, the index of the level object loaded there, or -1. A cell holds one index,
    * that of the last object read for it.
    */
   public static byte[][] objectGrid;
   Image[] sprites;
   int[][] spriteEnabled;
   boolean showingIntro;
   int scrollX;
   int scrollY;
   short queueTail;
   boolean menuOpen;
   int[] slowSpeeds;
   public static byte[][] levelTiles;
   public Player[] musicPlayers;
   int viewLeft;
   int prevViewLeft;
   int viewTop;
   int prevViewTop;
   int[] frictions;
   int loadProgress;
   /**
    * Distance along the lap for each cell, measured from the start line; -1 marks cells the flood
    * did not reach. countLap and updateRank compare these values.
    */
   public static int[][] regionMap;
   /**
    * Each row holds x and y in world units (x is -1 when the slot is free), a sprite id in column
    * 3 and a parameter in column 4. Level objects come first, then the player's effect slot, then
    * one slot per opponent, with opponent 0 last.
    */
   int[][] objects;
   public static Random random;
   boolean firstScroll;
   boolean scrollFromTarget;
   int countdown;
   boolean noSound;
   /**
    * -1 before loading and after the race, 0 while loading, 1 while racing, and 2 once the race is
    * over. paint switches on this value.
    */
   int screenState;
   int bulletSpeed;
   int missileSpeed;
   int bulletHeight;
   int[][] bulletVelocities;
   int missileHeight;
   int[][] missileVelocities;
   /**
    * Opponent shots: x and y (x is -1 when the slot is free) and the heading used to pick the
    * frame. missileVelocities holds the step per frame, and bullets has the same layout for the
    * player's shots.
    */
   int[][] missiles;
   int[][] bullets;
   public static String[] texts;
   Thread gameThread;
   public static boolean showMinimap = true;
   boolean vibrateRequested;
   boolean running;
   int canvasWidth;
   boolean resumeMusic;
   /**
    * Opponents in grid order. Opponent e's effect slot is objects.length - 1 - e.
    */
   Sprite[] enemies;
   /**
    * Set when the player completes the laps or every opponent is out. Only then does the game
    * thread keep playerPlace as the race result.
    */
   boolean raceFinished;

   /**
    * Returns health reduced according to cause. Causes 0 and 1 take 10 and cause 2 takes 200, each
    * only above a fifth of this.maxSpeed, the player's field, for every caller. Cause 4 takes 200
    * and cause 3 takes 500 at any speed. A negative result is clamped to -1. Example: health 300
    * with cause 4 gives 100, and health 100 with cause 3 gives -1.
    */
   private int applyDamage(int health, final int cause, final int speed) {
      if (speed > this.maxSpeed * 20 / 100) {
         switch (cause) {
            case 0:
               health -= 10;
               break;
            case 1:
               health -= 10;
               break;
            case 2:
               health -= 200;
               break;
            default:
               break;
         }
      }

      if (cause == 4) {
         health -= 200;
      }

      if (cause == 3) {
         health -= 500;
      }

      if (health < 0) {
         health = -1;
      }

      return health;
   }

   // Counts a lap forward or backward when the region index wraps across the start line.
   private static byte[] countLap(boolean crossing, byte laps, int region, int previousRegion) {
      // Returns {crossing flag, laps}. Line cells are 0 and are not expanded, so cells just behind
      // the line are reached only after the flood goes round the lap and hold large values.
      // updateRank ranks a smaller region ahead, so moving from 0 onto a value above 10 is a
      // forward crossing and the reverse takes a lap away. Example: previous 0, region 57 and flag
      // false give laps + 1 with the flag set; the next frame, at 57 and 57, clears the flag.
      if (previousRegion == 0 && region > 10) {
         if (!crossing) {
            laps++;
            crossing = true;
         }
      } else if (region == 0 && previousRegion > 10) {
         if (!crossing) {
            laps--;
            crossing = true;
         }
      } else if (crossing) {
         crossing = false;
      }

      byte[] result = new byte[]{(byte)(crossing ? 1 : 0), laps};
      return result;
   }

   /**
    * Sets playerPlace, the player's place: 1 plus each opponent with more laps, with the same
    * laps and a smaller region value at its cell, or with a finishing serial already assigned.
    */
   private void updateRank() {
      this.playerPlace = 1;
      int index = this.enemies.length - 1;

      while(index >= 0) {
         // Cells are found by dividing world units by 1024. Example: with equal laps, an opponent
         // on region 3 while the player is on region 7 adds one to the player's place.
         if (this.laps == this.enemies[index].laps && regionMap[this.enemies[index].x / 1024][this.enemies[index].y / 1024] < regionMap[playerX / 1024][playerY / 1024] || this.laps < this.enemies[index].laps || this.enemies[index].serial > 0) {
            ++this.playerPlace;
         }

         --index;
      }

   }

   /**
    * Key 22 (either sign) asks for the menu, and the 1 key asks for a music toggle when sound is
    * enabled. Other keys become game actions that handleInput consumes on the game thread.
    */
   public final void keyPressed(int keyCode) {
      // Codes 22 and -22 are compared raw, before game-action mapping. Key 1 does nothing when
      // sound is off.
      if (Math.abs(keyCode) == 22) {
         this.pendingAction = 1;
      } else if (keyCode == Canvas.KEY_NUM1) {
         if (midlet.soundLevel != 0) {
            this.pendingAction = 2;
         }

      } else {
         // A key whose game action cannot be read clears keyHeld and leaves pendingKey unchanged.
         // Any other key becomes pendingKey, and keyHeld starts the repeat count in the game loop.
         keyCode = mapKeyToAction(keyCode, this);
         if (keyCode == -99999) {
            this.keyHeld = false;
         } else {
            this.keyHeld = true;
            this.keyUpPending = false;
            this.pendingKey = keyCode;
         }
      }
   }

   public final void keyReleased(int keyRel) {
      // A release that maps to an action clears pendingKey and the repeat count, and re-arms fire
      // so the next press can shoot. keyUpPending tells handleInput to clear pendingKey again
      // after its next pass.
      keyRel = mapKeyToAction(keyRel, this);
      if (keyRel == -99999) {
         this.keyUpPending = false;
      } else {
         this.keyHeld = false;
         this.keyUpPending = true;
         this.fired = false;
         this.pendingKey = -99999;
         this.shotTimer = 0;
      }
   }

   // Flood-fills the track from the start line so every cell holds its distance along the lap.
   final void buildRegionMap() {
      // Resets the queue entries to -1 (free) and every cell to -1 (not reached). visitNeighbor
      // relies on -1 to know which cells it may still claim.
      regionMap = new int[this.mapCols][this.mapRows];

      for(short index = 0; index < this.floodQueue.length; ++index) {
         this.floodQueue[index][0] = -1;
      }

      for(short row = 0; row < this.mapRows; ++row) {
         for(short col = 0; col < this.mapCols; ++col) {
            regionMap[col][row] = -1;
         }
      }

      // Finds the first start-line tile. A spawn-range tile means a vertical line with the lap
      // side to its left; a path-range tile means a horizontal line with the lap side below.
      // Setting row and col to their limits ends both loops after the first match.
      for(short row = 0; row < this.mapRows; ++row) {
         for(short col = 0; col < this.mapCols; ++col) {
            if (levelTiles[col][row] >= spawnTileLow && levelTiles[col][row] <= spawnTileHigh) {
               regionMap[col][row] = 0;
               regionMap[col - 1][row] = 1;
               this.floodQueue[this.queueTail][0] = (short)(col - 1);
               this.floodQueue[this.queueTail++][1] = row;
               this.floodStartLine(col, row, (byte)1);
               row = (short)this.mapRows;
               col = (short)this.mapCols;
            } else if (levelTiles[col][row] >= pathTileLow && levelTiles[col][row] <= pathTileHigh) {
               regionMap[col][row] = 0;
               regionMap[col][row + 1] = 1;
               this.floodQueue[this.queueTail][0] = col;
               this.floodQueue[this.queueTail++][1] = (short)(row + 1);
               this.floodStartLine(col, row, (byte)0);
               row = (short)this.mapRows;
               col = (short)this.mapCols;
            }
         }
      }

      // Each pass expands every queued cell by one step and frees its entry, so a cell at distance
      // 4 gives its open, unclaimed neighbours 5. The loop stops after a pass that finds nothing
      // queued.
      boolean changed = true;
      while(changed) {
         changed = false;

         for(short index = 0; index < this.floodQueue.length; ++index) {
            if (this.floodQueue[index][0] != -1) {
               this.expandRegion(this.floodQueue[index][0], this.floodQueue[index][1], regionMap[this.floodQueue[index][0]][this.floodQueue[index][1]] + 1);
               this.floodQueue[index][0] = -1;
               changed = true;
            }
         }
      }

   }

   /**
    * Keeps an effect sprite in slot objects.length - slot - 1 in step with a car. At health 0 or
    * below it starts sprite 28 and follows the car until the slot shows 32, which hides it. At
    * health up to limit it starts sprite 23 in an empty slot and follows the car while the slot
    * still shows 23. paint advances these sprites.
    */
   private void updateEffect(final int slot, final int x, final int y, final int health, final int limit) {
      final int index = this.objects.length - slot - 1;
      if (health <= 0) {
         if (this.objects[index][3] != 32 && (this.objects[index][3] < 28 || this.objects[index][3] > 32)) {
            this.objects[index][3] = 28;
            this.objects[index][0] = x;
            this.objects[index][1] = y;
         } else if (this.objects[index][3] == 32) {
            this.objects[index][0] = -1;
         } else {
            this.objects[index][0] = x;
            this.objects[index][1] = y;
         }
      } else if (health <= limit) {
         if (this.objects[index][0] == -1) {
            this.objects[index][3] = 23;
            this.objects[index][0] = x;
            this.objects[index][1] = y;
         } else if (this.objects[index][3] == 23) {
            this.objects[index][0] = x;
            this.objects[index][1] = y;
         }
      }

   }

   public final void paint(Graphics graphics) {
      // paint runs on the UI thread while the game thread changes state. paintCount is kept
      // non-negative after overflow because drawMenu blinks on paintCount % 8.
      ++this.paintCount;
      if (this.paintCount < 0) {
         this.paintCount = 0;
      }

      switch (this.screenState) {
         case 0: {
            // Loading bar: 15-pixel segments, one per 16 pixels of width minus one, centred, with
            // a share filled by loadProgress out of 27. Example: width 240 gives 14 segments
            // starting at x 8, and loadProgress 13 fills 13 * 14 / 27 = 6. Segments from the
            // filled count onwards switch to dark grey.
            graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight + 1);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight + 1);
            graphics.setColor(-12831439);
            int segments = this.canvasWidth / 16 - 1;
            int left = (this.canvasWidth - segments * 16) / 2;
            int filled = Math.min(this.loadProgress, 27) * segments / 27;

            for(int i = 0; i < segments; ++i) {
               if (i >= filled) {
                  graphics.setColor(20, 20, 20);
               }

               graphics.fillRect(left + i * 16, this.canvasHeight / 2 - 4, 15, 8);
            }

            return;
         }
         case 1:
         case 2: {
            // Skips drawing if paint runs before the game thread has created the buffer.
            if (this.backBuffer == null) {
               return;
            }

            // Unwraps the back buffer (anchor 20 is TOP | LEFT). Buffer columns from scrollX
            // onwards go to the left of the screen and the columns before scrollX go to the right;
            // rows split the same way at scrollY. Example: width 240 with scrollX 40 puts buffer
            // columns 40 to 239 at screen x 0 to 199.
            if (this.viewHeight - this.scrollY > 0) {
               graphics.setClip(0, 0, this.viewWidth - this.scrollX, this.viewHeight - this.scrollY);
               graphics.drawImage(this.backBuffer, 0 - this.scrollX, 0 - this.scrollY, 20);
               graphics.setClip(this.viewWidth - this.scrollX, 0, this.scrollX, this.viewHeight - this.scrollY);
               graphics.drawImage(this.backBuffer, this.viewWidth - this.scrollX, 0 - this.scrollY, 20);
            }

            if (this.scrollY > 0) {
               graphics.setClip(0, this.viewHeight - this.scrollY, this.viewWidth - this.scrollX, this.scrollY);
               graphics.drawImage(this.backBuffer, 0 - this.scrollX, this.viewHeight - this.scrollY, 20);
               graphics.setClip(this.viewWidth - this.scrollX, this.viewHeight - this.scrollY, this.scrollX, this.scrollY);
               graphics.drawImage(this.backBuffer, this.viewWidth - this.scrollX, this.viewHeight - this.scrollY, 20);
            }

            graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
            graphics.setColor(255, 255, 255);
            ++animTick;
            // Objects are found through objectGrid over the visible cells plus a margin, so
            // sprites near the edge still show. World units become screen pixels by * 32 / 1024
            // minus the view origin.
            int firstCol = this.viewLeft / 32;
            int firstRow = this.viewTop / 32;
            if (--firstCol < 0) {
               firstCol = 0;
            }

            if (--firstRow < 0) {
               firstRow = 0;
            }

            int col = Math.min(this.mapCols, firstCol + 3 + this.canvasWidth / 32);

            while(--col >= firstCol) {
               int row = Math.min(this.mapRows, firstRow + 3 + this.canvasHeight / 32);

               while(--row >= firstRow) {
                  byte index;
                  if ((index = objectGrid[col][row]) < 0 || this.objects[index][0] == -1) {
                     continue;
                  }

                  // On every fourth paint an object takes the next frame from spriteTable column
                  // 7. Sprites 8 to 10 wait until touchObject has set their parameter to a
                  // non-zero value.
                  if (animTick % 4 == 0 && spriteTable[this.objects[index][3]][7] >= 0) {
                     if (this.objects[index][3] >= 8 && this.objects[index][3] <= 10) {
                        if (this.objects[index][4] != 0) {
                           this.objects[index][3] = spriteTable[this.objects[index][3]][7];
                        }
                     } else {
                        this.objects[index][3] = spriteTable[this.objects[index][3]][7];
                     }
                  }

                  // Clips to the frame's size at its hotspot-adjusted position, then to the
                  // screen, and draws the whole sheet offset so that only this frame shows.
                  graphics.setClip(this.objects[index][0] * 32 / 1024 - this.viewLeft - spriteTable[this.objects[index][3]][5], this.objects[index][1] * 32 / 1024 - this.viewTop - spriteTable[this.objects[index][3]][6], spriteTable[this.objects[index][3]][3], spriteTable[this.objects[index][3]][4]);
                  graphics.clipRect(0, 0, this.canvasWidth, this.canvasHeight);
                  graphics.drawImage(this.sprites[spriteTable[this.objects[index][3]][0]], this.objects[index][0] * 32 / 1024 - this.viewLeft - spriteTable[this.objects[index][3]][5] - spriteTable[this.objects[index][3]][1], this.objects[index][1] * 32 / 1024 - this.viewTop - spriteTable[this.objects[index][3]][6] - spriteTable[this.objects[index][3]][2], 20);
               }
            }

            // Car frames come 17 per vehicle type: headings 0 to 15, then frame 16 for a wreck.
            // Example: vehicle 1 at heading 4 uses frame 21.
            for(int e = this.enemies.length - 1; e >= 0; --e) {
               int frame;
               if (this.enemies[e].health <= 0) {
                  frame = 16 + this.enemies[e].vehicle * 17;
               } else {
                  frame = this.enemies[e].direction + this.enemies[e].vehicle * 17;
               }

               int x = this.enemies[e].x * 32 / 1024 - this.viewLeft;
               int y = this.enemies[e].y * 32 / 1024 - this.viewTop;
               graphics.setClip(x - carSprites[frame][5], y - carSprites[frame][6], carSprites[frame][3], carSprites[frame][4]);
               graphics.clipRect(0, 0, this.canvasWidth, this.canvasHeight);
               graphics.drawImage(this.sprites[carSprites[frame][0]], x - carSprites[frame][5] - carSprites[frame][1], y - carSprites[frame][6] - carSprites[frame][2], 20);
               if (this.enemies[e].health > 0) {
                  this.drawBar(this.enemies[e].health, this.enemies[e].fullHealth, graphics, x, y, 1);
               }
            }

            graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
            graphics.setColor(255, 255, 255);

            for(int i = 0; i < this.bullets.length; ++i) {
               if (this.bullets[i][0] != -1) {
                  // Shot frames alternate between heading and heading + 16 on successive paints,
                  // and the sprite is lifted by half the shot height.
                  int frame = this.bullets[i][2] + 16 * (animTick % 2);
                  int x = this.bullets[i][0] * 32 / 1024 - this.viewLeft - bulletSprites[frame][5];
                  int y = this.bullets[i][1] * 32 / 1024 - this.viewTop - this.bulletHeight / 2 - bulletSprites[frame][6];
                  graphics.setClip(x, y, bulletSprites[frame][3], bulletSprites[frame][4]);
                  graphics.clipRect(0, 0, this.canvasWidth, this.canvasHeight);
                  graphics.drawImage(this.sprites[bulletSprites[frame][0]], x - bulletSprites[frame][1], y - bulletSprites[frame][2], 20);
               }
            }

            for(int i = 0; i < this.missiles.length; ++i) {
               if (this.missiles[i][0] != -1) {
                  int frame = this.missiles[i][2] + 16 * (animTick % 2);
                  int x = this.missiles[i][0] * 32 / 1024 - this.viewLeft - bulletSprites[frame][5];
                  int y = this.missiles[i][1] * 32 / 1024 - this.viewTop - this.missileHeight / 2 - bulletSprites[frame][6];
                  graphics.setClip(x, y, bulletSprites[frame][3], bulletSprites[frame][4]);
                  graphics.clipRect(0, 0, this.canvasWidth, this.canvasHeight);
                  graphics.drawImage(this.sprites[bulletSprites[frame][0]], x - bulletSprites[frame][1], y - bulletSprites[frame][2], 20);
               }
            }

            int playerFrame;
            // The player uses the same 17-frames-per-type layout, with the type taken from
            // midlet.playerCar.
            if (this.health <= 0) {
               playerFrame = 16 + midlet.playerCar * 17;
            } else {
               playerFrame = facing + midlet.playerCar * 17;
            }

            int screenX = playerX * 32 / 1024 - this.viewLeft;
            int screenY = playerY * 32 / 1024 - this.viewTop;
            graphics.setClip(screenX - carSprites[playerFrame][5], screenY - carSprites[playerFrame][6], carSprites[playerFrame][3], carSprites[playerFrame][4]);
            graphics.clipRect(0, 0, this.canvasWidth, this.canvasHeight);
            graphics.drawImage(this.sprites[carSprites[playerFrame][0]], screenX - carSprites[playerFrame][5] - carSprites[playerFrame][1], screenY - carSprites[playerFrame][6] - carSprites[playerFrame][2], 20);
            this.drawBar(this.health, 1000, graphics, screenX, screenY, 0);
            graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
            graphics.setColor(0, 0, 200);
            // For the first 83 game frames a square pulses around the player. Its half-size runs
            // from 48 down to 33: frameTime 5 gives 32 + 11 = 43.
            if (this.frameTime < 83L) {
               int size = 32 + (16 - (int)this.frameTime % 16);
               graphics.drawRect(screenX - size, screenY - size, 2 * size, 2 * size);
            }

            // Effect slots from the player's slot to the end animate on every fourth paint. A
            // sprite with no next frame frees its slot. For the player's slot the id is also reset
            // to -1, so updateEffect treats the slot as new; opponents' slots keep their last id,
            // which updateEffect checks against 32.
            for(int i = this.objects.length - this.enemies.length - 1; i < this.objects.length; ++i) {
               if (this.objects[i][0] != -1) {
                  if (animTick % 4 == 0) {
                     if (spriteTable[this.objects[i][3]][7] < 0) {
                        this.objects[i][0] = -1;
                        if (i == this.objects.length - this.enemies.length - 1) {
                           this.objects[i][3] = -1;
                        }
                        continue;
                     }

                     this.objects[i][3] = spriteTable[this.objects[i][3]][7];
                  }

                  graphics.setClip(this.objects[i][0] * 32 / 1024 - this.viewLeft - spriteTable[this.objects[i][3]][5], this.objects[i][1] * 32 / 1024 - this.viewTop - spriteTable[this.objects[i][3]][6], spriteTable[this.objects[i][3]][3], spriteTable[this.objects[i][3]][4]);
                  graphics.clipRect(0, 0, this.canvasWidth, this.canvasHeight);
                  graphics.drawImage(this.sprites[spriteTable[this.objects[i][3]][0]], this.objects[i][0] * 32 / 1024 - this.viewLeft - spriteTable[this.objects[i][3]][5] - spriteTable[this.objects[i][3]][1], this.objects[i][1] * 32 / 1024 - this.viewTop - spriteTable[this.objects[i][3]][6] - spriteTable[this.objects[i][3]][2], 20);
               }
            }

            // animTick takes the values 1 to 4 during paints, and the fourth value becomes 0 here.
            if (animTick % 4 == 0) {
               animTick = 0;
            }

            // HUD row: icon and place at x 90 and 112, ammo at 190 and 220, lap at 130 and 162.
            this.drawHudIcon(90, 2, 2, graphics);
            MenuCanvas.drawText(Integer.toString(this.playerPlace), 112, 2, graphics, true, true);
            this.drawHudIcon(190, 2, 1, graphics);
            MenuCanvas.drawText(Integer.toString(this.ammo), 220, 2, graphics, true, true);
            this.drawHudIcon(130, 2, 3, graphics);
            // laps starts at -1 before the first crossing, so the lap shown is never below 1.
            MenuCanvas.drawText(Integer.toString(1 + Math.max(this.laps, 0)), 162, 2, graphics, true, true);
            graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
            // The minimap at (2, 17) uses 2 pixels per cell (x * 2 / 1024). Opponents still racing
            // get 4-pixel squares, and the player's 4-pixel square is drawn last so it stays on
            // top.
            if (showMinimap) {
               graphics.drawImage(this.minimap, 2, 17, 20);
               graphics.setColor(255, 0, 0);
               graphics.fillRect(2 + playerX * 2 / 1024, 17 + playerY * 2 / 1024, 2, 2);

               for(int e = this.enemies.length - 1; e >= 0; --e) {
                  if (this.enemies[e].health > 0) {
                     graphics.fillRect(2 + this.enemies[e].x * 2 / 1024 - 2, 17 + this.enemies[e].y * 2 / 1024 - 2, 4, 4);
                  }
               }

               graphics.setColor(20, 255, 0);
               graphics.fillRect(2 + playerX * 2 / 1024 - 2, 17 + playerY * 2 / 1024 - 2, 4, 4);
            }

            if (this.showingIntro) {
               this.drawCountdown(graphics);
            }

            this.drawHudIcon(this.viewWidth - this.hudSprites[0][3], this.viewHeight - this.hudSprites[0][4], 0, graphics);
            if (this.menuOpen && this.screenState == 1) {
               this.drawMenu(graphics, this.menuItems, this.menuSelection);
            }

            // After the race, texts[8] is centred near the bottom over a highlight bar. The first
            // drawText call, with false, supplies the width used to centre the second.
            if (this.screenState == 2) {
               graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
               int width = MenuCanvas.drawText(texts[8], 0, 0, graphics, false, true);
               MenuCanvas.drawHighlight(graphics, 0, this.viewHeight - 34 - 8, this.canvasWidth);
               MenuCanvas.drawText(texts[8], (this.viewWidth - width) / 2, this.viewHeight - 34 - 8, graphics, true, true);
            }

            // While racing without auto-acceleration, texts[11] blinks in the middle of the
            // screen: shown for 8 ticks out of every 16.
            if (!this.accelerating && this.screenState == 1 && this.tick % 16 < 8) {
               int width = MenuCanvas.drawText(texts[11], 0, 0, graphics, false, true);
               MenuCanvas.drawText(texts[11], (this.viewWidth - width) / 2, this.viewHeight / 2 - 17 - 8, graphics, true, true);
               return;
            }

            break;
         }
         default:
            // Any other state clears the screen, including -1 before loading and after the race.
            // The game thread sets -1 before releaseResources so paint stops reading the released
            // tables.
            graphics.setColor(0, 0, 0);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight() + 1);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight() + 1);
            break;
      }
   }

   /**
    * Rows are drawn from y 152, 17 pixels apart. With noSound, item 1 (the music toggle) is left
    * out and later items move up, so rows 0, 1 and 2 show items 0, 2 and 3. The selected row gets
    * a highlight and a star that blinks every 4 paints.
    */
   private void drawMenu(Graphics graphics, int[] items, int selected) {
      int hidden = 0;
      if (this.noSound) {
         hidden = 1;
      }

      graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
      graphics.setColor(0, 0, 0);

      for(int row = 0; row < items.length - hidden; ++row) {
         graphics.setColor(0, 255, 0);
         int item = row;
         if (row > 0) {
            item += hidden;
         }

         if (item == selected) {
            graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
            MenuCanvas.drawHighlight(graphics, 0, 152 + row * 17, this.canvasWidth);
            graphics.setColor(0, 150, 0);
            if (this.paintCount % 8 < 4) {
               MenuCanvas.drawText("*", 15, 152 + row * 17, graphics, true, true);
            }
         }

         int text = items[item];
         // Item 1's text index follows midlet.musicSetting: items[1] + 1 when the setting is 0 and
         // items[1] when it is 1, so texts 4 or 3.
         if (item == 1) {
            text += 1 - midlet.musicSetting;
         }

         MenuCanvas.drawText(texts[text], 40, 152 + row * 17, graphics, true, item == selected);
      }
   }

   public final void showNotify() {
      // The game loop restarts music when it sees this flag.
      this.resumeMusic = true;
   }

   public final void hideNotify() {
      // Opening the menu pauses the race, because the game loop skips updatePhysics while menuOpen
      // is set.
      this.openMenu();
   }

   /**
    * Stops and deallocates every player but keeps them, so playSound can prefetch them again.
    */
   public final void pauseMusic() {
      // Does nothing when there are no players or sound is off. Slots are walked from 7 down to 0
      // and errors are ignored per step, so one failing player does not stop the rest.
      if (this.musicPlayers != null) {
         if (midlet.soundLevel != 0) {
            int index = 8;

            while(true) {
               --index;
               if (index < 0) {
                  break;
               }

               if (this.musicPlayers[index] != null) {
                  if (this.musicPlayers[index].getState() == Player.STARTED) {
                     try {
                        this.musicPlayers[index].stop();
                     } catch (Exception e) {
                     }
                  }

                  if (this.musicPlayers[index].getState() == Player.PREFETCHED) {
                     try {
                        this.musicPlayers[index].deallocate();
                     } catch (Exception e) {
                     }
                  }
               }
            }

         }
      }
   }

   public final void stopMusic() {
      // Unlike pauseMusic, closes every player, clears its slot and then drops the array, so
      // loadMusic must rebuild everything. After stopping a started player it waits 200 ms before
      // deallocating. An error on one slot moves on to the next.
      if (midlet.soundLevel > 0) {
         int index = 8;
         while (--index >= 0) {
            try {
               if (this.musicPlayers[index] != null) {
                  if (this.musicPlayers[index].getState() == Player.STARTED) {
                     this.musicPlayers[index].stop();
                     try {
                        Thread.sleep(200L);
                     } catch (Exception e) {
                     }
                  }

                  if (this.musicPlayers[index].getState() == Player.PREFETCHED) {
                     this.musicPlayers[index].deallocate();
                  }

                  this.musicPlayers[index].close();
                  this.musicPlayers[index] = null;
               }
            } catch (Exception e) {
            }
         }
      }

      this.musicPlayers = null;
   }

   public final void releaseResources() {
      // Drops the level, frame and shot tables, most of them static, so their memory can be
      // reclaimed. The game thread calls this only after setting screenState to -1 and serving a
      // repaint, so paint no longer reads them. Any later use of these tables needs a fresh load.
      this.sprites = null;
      levelTiles = null;
      floorTiles = null;
      objectGrid = null;
      regionMap = null;
      tileInfo = null;
      this.collisionBoxes = null;
      this.bullets = null;
      this.bulletVelocities = null;
      this.missiles = null;
      this.missileVelocities = null;
      bulletSprites = null;
      tileMasks = null;
      carSprites = null;
      spriteTable = null;
      System.gc();
   }

   public final void handlePendingAction() {
      // Called from the game loop when pendingAction is 0 or above. Once the race is over, any
      // pending action ends the loop. Otherwise action 2 toggles music, and any other action opens
      // the menu, or resumes the race through item 0 if the menu is already open.
      if (!this.running) {
         return;
      }

      if (this.screenState == 2) {
         this.running = false;
         return;
      }

      // Key 1 toggles the music on and off.
      if (this.pendingAction == 2 && !this.noSound) {
         // midlet.musicSetting 0 plays the looping music and 1 lets playEvents play effects.
         // Queued effects are dropped and the players paused before switching, and music restarts
         // when switching to 0.
         this.soundFlags = 0;
         if (midlet.musicSetting == 0) {
            midlet.musicSetting = 1;
         } else {
            midlet.musicSetting = 0;
         }

         this.pauseMusic();
         if (midlet.musicSetting == 0) {
            this.startMusic();
         }

         this.pendingAction = -1;
         return;
      }

      if (!this.menuOpen) {
         this.openMenu();
      } else {
         this.menuSelection = 0;
         this.selectMenuItem();
      }

      this.pendingAction = -1;
   }

   static int randomInt(final int bound) {
      // nextInt() % bound lies strictly between -bound and bound, so the result runs from 0 to
      // bound - 1; bound must not be 0. Example: bound 15 gives 0 to 14.
      return Math.abs(random.nextInt() % bound);
   }

   // Replaces the magenta key colour with a translucent shade and white with full transparency.
   public final void makeTransparent(final int index) {
      // Skipped when the minimap is off, so these sprites then keep their pixels as loaded.
      if (!showMinimap) {
         return;
      }

      int width = this.sprites[index].getWidth();
      int height = this.sprites[index].getHeight();
      int[] pixels = new int[width * height];
      // Copies the image into ARGB pixels and drops the old image reference before the new image
      // is built.
      this.sprites[index].getRGB(pixels, 0, width, 0, 0, width, height);
      this.sprites[index] = null;
      int length = pixels.length;

      while(--length >= 0) {
         if (pixels[length] == -65281) {
            pixels[length] = 1428168736;
         }

         // Any pixel whose colour bits are all set, whatever its alpha, becomes fully transparent.
         if ((pixels[length] & 16777215) == 16777215) {
            pixels[length] = 0;
         }
      }

      // processAlpha true makes createRGBImage keep the per-pixel alpha set above.
      this.sprites[index] = Image.createRGBImage(pixels, width, height, true);
   }

   final void centerView() {
      // viewOffsetX is half the view width times 1024, so viewLeft is playerX * 32 / 1024 -
      // viewWidth / 2 in pixels. Example: playerX 5120 and width 240 give 160 - 120 = 40. The
      // upper clamp is applied last, so a map narrower than the view gives a negative origin.
      this.viewLeft = (playerX * 32 - this.viewOffsetX) / 1024;
      this.viewTop = (playerY * 32 - this.viewOffsetY) / 1024;
      this.viewLeft = Math.max(0, this.viewLeft);
      this.viewTop = Math.max(0, this.viewTop);
      this.viewLeft = Math.min(this.viewLeft, this.mapWidth - this.viewWidth);
      this.viewTop = Math.min(this.viewTop, this.mapHeight - this.viewHeight);
   }

   private void playEvents() {
      // Runs once per game frame. A requested vibration lasts 500 ms, and the request is cleared
      // even if the device refuses it.
      if (midlet.vibration != 0 && this.vibrateRequested) {
         try {
            this.display.vibrate(500);
         } catch (Exception e) {
         }

         this.vibrateRequested = false;
      }

      // Effects play only when midlet.musicSetting is 1, and soundFlags is cleared only in that
      // case. With music selected, requests are just OR-ed together.
      if (midlet.soundLevel != 0) {
         if (midlet.musicSetting == 1) {
            int index = 0;

            // Only the highest-priority pending sound is played.
            while(index < soundEvents.length) {
               if ((this.soundFlags & 1 << soundEvents[index]) == 0) {
                  ++index;
               } else {
                  try {
                     // Example: soundFlags 0x28 has bits 3 and 5 set. Bit 5 comes first in
                     // soundEvents, so slot 5 plays and bit 3 is dropped when the flags are
                     // cleared.
                     this.playMusicAsync(soundEvents[index]);
                     break;
                  } catch (Exception e) {
                     break;
                  }
               }
            }

            this.soundFlags = 0;
         }
      }
   }

   /**
    * Fills any empty player slots: slot 0 is the looping music and slots 1..7 are effects. Then it
    * applies the volume for midlet.soundLevel, which must be at least 1 here.
    */
   public final void loadMusic() {
      // Only empty slots are loaded, so a slot whose load failed stays null and is retried on the
      // next call. playSound refills a single slot by nulling it first.
      if (this.musicPlayers == null) {
         this.musicPlayers = new Player[8];
      }

      if (this.musicPlayers[0] == null) {
         this.loadMidi("/m", 0);
      }

      if (this.musicPlayers[1] == null) {
         this.loadMidi("/f1", 1);
      }

      if (this.musicPlayers[2] == null) {
         this.loadMidi("/f2", 2);
      }

      if (this.musicPlayers[3] == null) {
         this.loadMidi("/f3", 3);
      }

      if (this.musicPlayers[4] == null) {
         this.loadWav("/f4", 4);
      }

      if (this.musicPlayers[5] == null) {
         this.loadMidi("/f5", 5);
      }

      if (this.musicPlayers[6] == null) {
         this.loadWav("/f6", 6);
      }

      if (this.musicPlayers[7] == null) {
         this.loadMidi("/f7", 7);
      }

      // The level comes from MenuCanvas.volumeLevels at soundLevel - 1, so soundLevel 0 must not
      // reach this code. Errors from a player without volume control are ignored.
      for(int index = 0; index < 8; ++index) {
         if (this.musicPlayers != null && this.musicPlayers[index] != null) {
            try {
               VolumeControl control;
               if ((control = (VolumeControl)this.musicPlayers[index].getControl("VolumeControl")) != null) {
                  control.setLevel(MenuCanvas.volumeLevels[midlet.soundLevel - 1]);
               }
            } catch (Exception e) {
            }
         }
      }

   }

   /**
    * Creates a player from the resource name + ".mid" and realizes it. If creation fails the slot
    * is left unchanged; if realize fails the unrealized player stays, and playSound realizes it
    * later.
    */
   private void loadMidi(String name, int index) {
      try {
         this.musicPlayers[index] = Manager.createPlayer(this.getClass().getResourceAsStream(name + ".mid"), "audio/midi");
         this.musicPlayers[index].realize();
      } catch (Exception e) {
      }

   }

   /**
    * Works like loadMidi, but for a ".wav" resource with the X-wav content type.
    */
   private void loadWav(String name, int index) {
      try {
         this.musicPlayers[index] = Manager.createPlayer(this.getClass().getResourceAsStream(name + ".wav"), "audio/X-wav");
         this.musicPlayers[index].realize();
      } catch (Exception e) {
      }

   }

   /**
    * Tests one point against its tile's mask for a layer, which is a column of tileInfo: mask 10
    * is open, 37 is solid, and other masks are looked up bit by bit. Example: x = 5 * 1024 + 700
    * lies in column 5 with bitX 700 * 8 / 1024 = 5, tested as bit 1 << 2. Coordinates must lie
    * inside the map, because the cell index is not range checked.
    */
   private static boolean isFree(int x, int y, int layer) {
      int col = x / 1024;
      int row = y / 1024;
      byte tile = levelTiles[col][row];
      int mask;
      if ((mask = tileInfo[tile][layer]) == 10) {
         return true;
      }

      if (mask == 37) {
         return false;
      }

      int bitX = x % 1024 * 8 / 1024;
      int bitY = y % 1024 * 8 / 1024;
      if ((tileMasks[mask][bitY] & 1 << 7 - bitX) != 0) {
         return false;
      }

      return true;
   }

   private boolean isAreaClear(int x, int y, int layer) {
      // Returns false at the first corner probe that isFree rejects, and true when all four pass.
      int corner = this.cornerOffsets.length;

      do {
         --corner;
         if (corner < 0) {
            return true;
         }
      } while(isFree(x + this.cornerOffsets[corner][0], y + this.cornerOffsets[corner][1], layer));

      return false;
   }

   /**
    * True when every opponent is wrecked, except when midlet.gameMode is 1.
    */
   private boolean allOpponentsOut() {
      int alive = 0;
      for (int e = this.enemies.length - 1; e >= 0; e--) {
         if (this.enemies[e].health > 0) {
            alive++;
         }
      }

      if (alive <= 0 && midlet.gameMode != 1) {
         return true;
      }

      return false;
   }

   public final void handleInput() {
      // Consumes pendingKey on the game thread. After the race, only fire (5) ends the loop. In
      // the menu, 2 and 8 move the selection and 5 selects, and the key is consumed. While racing,
      // the key stays pending while held, so it acts again on later calls.
      if (this.screenState == 2) {
         if (this.pendingKey == 5) {
            this.running = false;
         }

      } else if (this.menuOpen) {
         switch (this.pendingKey) {
            case 2:
               this.menuSelection = Math.max(0, --this.menuSelection);
               if (this.menuSelection == 1 && this.noSound) {
                  this.menuSelection = 0;
               }
               break;
            case 5:
               this.selectMenuItem();
               break;
            case 8:
               this.menuSelection = Math.min(this.menuItems.length - 1, ++this.menuSelection);
               if (this.menuSelection == 1 && this.noSound) {
                  this.menuSelection = 2;
               }
               break;
            default:
               break;
         }

         this.pendingKey = -99999;
         this.keyHeld = false;
      } else {
         // shotTimer is reset to 0 here and then counts up while a key is held. The next frame
         // sees 1 and skips input; the frame after sees 2 and handles it, so a held key acts every
         // second frame.
         this.shotTimer = 0;
         switch (this.pendingKey) {
            // Up adds accel, up to maxSpeed, and turns auto-acceleration back on.
            case 2:
               this.speed += this.accel;
               if (this.speed > this.maxSpeed) {
                  this.speed = this.maxSpeed;
               }

               this.accelerating = true;
               break;
            case 4:
               // Steering follows the sign of speed, so reversing turns the other way, and a
               // stopped car turns as if moving forward. The heading wraps within 0 to 15.
               if (this.speed != 0) {
                  facing -= Math.abs(this.speed) / this.speed;
               } else {
                  facing--;
               }

               if (facing < 0) {
                  facing = 15;
               }

               if (facing > 15) {
                  facing = 0;
               }
               break;
            case 5:
               // fired stays set until the key is released, which gives one shot per press.
               if (!this.fired) {
                  this.fire();
                  this.fired = true;
               }
               break;
            case 6:
               if (this.speed != 0) {
                  facing += Math.abs(this.speed) / this.speed;
               } else {
                  facing++;
               }

               if (facing < 0) {
                  facing = 15;
               }

               if (facing > 15) {
                  facing = 0;
               }
               break;
            case 8:
               // Down brakes at ten times accel while moving forward, then reverses at accel down
               // to -maxSpeed. Example: speed 100 and accel 11 give -10 after one press.
               if (this.speed > 0) {
                  this.speed -= 10 * this.accel;
               } else {
                  this.speed -= this.accel;
               }

               if (this.speed < -this.maxSpeed) {
                  this.speed = -this.maxSpeed;
               }

               this.accelerating = false;
               break;
            default:
               break;
         }

         if (this.keyUpPending) {
            this.keyUpPending = false;
            this.pendingKey = -99999;
         }

      }
   }

   /**
    * Sets defaults and starts the game thread, which does all the loading and runs the race; the
    * canvas itself records input and paints.
    */
   public GameCanvas(final midlet app) {
      this.hudSprites = new int[][]{{23, 0, 0, 13, 6}, {23, 13, 0, 13, 16}, {23, 26, 0, 19, 16}, {23, 45, 0, 28, 17}};
      // One row per value of midlet.track / 3. A 1 means sprite i is loaded for that tile set.
      this.spriteEnabled = new int[][]{{1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}};
      this.loadProgress = 0;
      this.raceFinished = false;
      this.tick = 0;
      this.running = true;
      this.backGraphics = null;
      this.viewLeft = 0;
      this.viewTop = 0;
      this.prevViewLeft = 0;
      this.prevViewTop = 0;
      this.speed = 0;
      this.slowSpeeds = new int[]{25, 50, 75};
      this.accelerations = new int[]{25, 23, 20};
      this.maxSpeeds = new int[]{45, 39, 33};
      this.opponentSpeeds = new int[]{45, 42, 41};
      this.offsetX = 50;
      this.offsetY = 50;
      this.jumpDuration = 25;
      this.jumpTimer = 0;
      this.jumping = false;
      this.frictions = new int[]{30, 20, 10};
      this.health = 1000;
      this.accelerating = true;
      this.velY = 0;
      this.velX = 0;
      this.lastFacing = 0;
      this.moveFlag = 0;
      this.playerPlace = 1;
      this.crossingLine = false;
      this.laps = -1;
      // Example: heading 0 has a box from (-341, -512) of size 682 by 512 and another from (-341,
      // 0) of the same size, together 682 wide and 1024 long. Headings 4 and 12 use boxes of 512
      // by 682.
      this.collisionBoxes = new int[][]{{-341, -512, 682, 512, -341, 0, 682, 512}, {-170, -512, 682, 512, -341, 0, 682, 512}, {-170, -512, 682, 512, -341, 0, 682, 512}, {-170, -512, 682, 512, -341, 0, 682, 512}, {-512, -341, 512, 682, 0, -341, 512, 682}, {-341, -512, 682, 512, -170, 0, 682, 512}, {-341, -512, 682, 512, -170, 0, 682, 512}, {-341, -512, 682, 512, -170, 0, 682, 512}, {-341, -512, 682, 512, -341, 0, 682, 512}, {-341, -512, 682, 512, -511, 0, 682, 512}, {-341, -512, 682, 512, -511, 0, 682, 512}, {-341, -512, 682, 512, -511, 0, 682, 512}, {-512, -341, 512, 682, 0, -341, 512, 682}, {-511, -512, 682, 512, -341, 0, 682, 512}, {-511, -512, 682, 512, -341, 0, 682, 512}, {-511, -512, 682, 512, -341, 0, 682, 512}};
      this.startFacing = -1;
      this.mapWidth = 0;
      this.mapHeight = 0;
      this.firstScroll = true;
      this.scrollFromTarget = true;
      this.scrollX = 0;
      this.scrollY = 0;
      // 99999 matches no action, so handleInput does nothing until a key is pressed.
      this.pendingKey = 99999;
      this.fired = false;
      this.enemies = null;
      this.bullets = null;
      this.bulletVelocities = null;
      this.bulletHeight = 3;
      this.bulletSpeed = 2;
      this.missiles = null;
      this.missileVelocities = null;
      this.missileHeight = 3;
      this.missileSpeed = 2;
      this.ammo = 0;
      this.queueCapacity = 50;
      // Ring capacity for the region flood fill; visitNeighbor wraps queueTail at this size.
      this.floodQueue = new short[this.queueCapacity][2];
      this.queueTail = 0;
      this.keyHeld = false;
      this.keyUpPending = false;
      this.shotTimer = 0;
      this.opponentCount = 6;
      this.searchOffset = 0;
      this.showingIntro = true;
      this.countdown = 3;
      this.introLength = 10;
      this.screenState = -1;
      this.paintCount = 0;
      this.frameTime = 0L;
      this.cornerOffsets = new int[][]{{-341, -341}, {341, -341}, {-341, 341}, {341, 341}};
      this.menuOpen = false;
      this.noSound = false;
      this.resumeMusic = true;
      this.pendingAction = -1;
      this.menuItems = new int[]{0, 3, 1, 2};
      this.menuSelection = 0;
      this.soundFlags = 0;
      this.vibrateRequested = false;
      this.musicPlayers = null;
      // With sound off, the music menu item is hidden and key 1 has no effect.
      if (midlet.soundLevel == 0) {
         this.noSound = true;
      }

      this.setFullScreenMode(true);
      this.display = Display.getDisplay(app);
      // Finishing serials restart at 1 for this race.
      Sprite.nextSerial = 1;
      this.gameThread = new Thread() {
         public final void run() {
            // Shows the loading screen first: five repaints 40 ms apart, re-reading the canvas
            // size after each one.
            screenState = 0;

            for(int i = 0; i < 5; ++i) {
               try {
                  Thread.sleep(40L);
               } catch (Exception e) {
               }

               repaint();
               serviceRepaints();
               canvasWidth = getWidth();
               canvasHeight = getHeight();
            }

            // midlet.track / 3 picks one of three tile sets. The other two tables are dropped to
            // free memory.
            switch (midlet.track / 3) {
               case 0:
                  tileInfo = easyTiles;
                  normalTiles = null;
                  hardTiles = null;
                  break;
               case 1:
                  easyTiles = null;
                  tileInfo = normalTiles;
                  hardTiles = null;
                  break;
               case 2:
                  easyTiles = null;
                  normalTiles = null;
                  tileInfo = hardTiles;
                  break;
               default:
                  break;
            }

            // Sets the start-line tile range for this tile set; the spawn range keeps its static
            // values.
            pathTileLow = levelTileIds[midlet.track / 3][0];
            pathTileHigh = levelTileIds[midlet.track / 3][1];
            canvasWidth = getWidth();
            canvasHeight = getHeight();

            // Friction is computed from the percentage maxSpeeds before the next loop converts
            // them, so this loop must run first. Example for type 0: 30 * 45 / 100 = 13.
            for(int i = 0; i < frictions.length; ++i) {
               frictions[i] = frictions[i] * maxSpeeds[i] / 100;
            }

            for(int i = 0; i < maxSpeeds.length; ++i) {
               // Values become fixed point. Example for type 0: maxSpeed 45 * 1024 / 100 = 460,
               // then slow speed 25 * 460 / 100 = 115 and acceleration 25 * 460 / 1000 = 11.
               maxSpeeds[i] = maxSpeeds[i] * 1024 / 100;
               opponentSpeeds[i] = opponentSpeeds[i] * 1024 / 100;
               slowSpeeds[i] = slowSpeeds[i] * maxSpeeds[i] / 100;
               accelerations[i] = accelerations[i] * maxSpeeds[i] / 1000;
            }

            // The baseFriction, baseMaxSpeed and baseAccel copies keep the unharmed values that
            // scaleStats scales from.
            friction = frictions[midlet.playerCar];
            baseFriction = friction;
            maxSpeed = maxSpeeds[midlet.playerCar];
            baseMaxSpeed = maxSpeed;
            slowSpeed = slowSpeeds[midlet.playerCar];
            accel = accelerations[midlet.playerCar];
            baseAccel = accel;
            // Jump bonuses become half of maxSpeed, and shot speeds become twice maxSpeed per
            // frame. Example for type 0: offsetX is 50 * 460 / 100 = 230 and bulletSpeed is 2 *
            // 460 = 920.
            offsetX = offsetX * maxSpeed / 100;
            offsetY = offsetY * maxSpeed / 100;
            bulletSpeed = bulletSpeed * maxSpeed;
            missileSpeed = missileSpeed * maxSpeed;
            // 20 player shot slots and 60 opponent shot slots; x set to -1 marks a free slot.
            bullets = new int[20][3];
            bulletVelocities = new int[20][2];
            missiles = new int[60][3];
            missileVelocities = new int[60][2];

            for(int i = 0; i < bullets.length; ++i) {
               bullets[i][0] = -1;
            }

            for(int i = 0; i < missiles.length; ++i) {
               missiles[i][0] = -1;
            }

            // Vehicle type for each of the ten opponents, one row per value of midlet.difficulty.
            int[][] classes = new int[][]{{0, 0, 0, 1, 1, 1, 2, 2, 2, 2}, {0, 0, 0, 1, 1, 1, 2, 2, 2, 2}, {0, 0, 0, 1, 1, 1, 2, 2, 2, 2}};

            // The first midlet.lastRacer opponents take their cars from the midlet's own table, where
            // entry 0 is the player's.
            for(int i = 0; i < midlet.lastRacer; ++i) {
               classes[midlet.difficulty][i] = midlet.racers[1][i + 1];
            }

            // Percentages of the vehicle type's converted acceleration, top speed and turn rate,
            // plus health as a percentage of 1000, per difficulty row and opponent slot.
            int[][] accelTable = new int[][]{{70, 70, 69, 68, 67, 66, 65, 64, 63, 62}, {80, 80, 78, 77, 76, 75, 74, 73, 72, 71}, {100, 98, 95, 92, 90, 85, 84, 83, 82, 81}};
            int[][] speedTable = new int[][]{{70, 70, 69, 68, 67, 66, 65, 64, 63, 62}, {80, 80, 79, 78, 77, 76, 75, 74, 73, 72}, {90, 90, 89, 88, 87, 86, 85, 84, 83, 82}};
            int[][] turnTable = new int[][]{{74, 72, 69, 68, 66, 65, 64, 63, 64, 65}, {70, 70, 69, 68, 66, 65, 64, 63, 65, 66}, {70, 70, 69, 68, 66, 65, 64, 63, 66, 66}};
            int[][] healthTable = new int[][]{{70, 70, 69, 68, 66, 65, 64, 63, 63, 63}, {80, 80, 80, 80, 80, 80, 80, 80, 80, 80}, {90, 90, 90, 90, 90, 90, 90, 90, 90, 90}};
            // Shuffle the opponents' starting order together with their stats.
            if (midlet.lastRacer > 1) {
               // Makes ten random swaps between opponent slots below midlet.lastRacer. Column 0 of
               // midlet.racers belongs to the player, hence the + 1. Each racers row and the
               // speed, acceleration and turn entries are swapped together; health and vehicle
               // class entries stay in place.
               for(int i = 0; i < 10; ++i) {
                  int first = randomInt(midlet.lastRacer);
                  int second = randomInt(midlet.lastRacer);

                  for(int row = 0; row < midlet.racers.length; ++row) {
                     byte entry = midlet.racers[row][first + 1];
                     midlet.racers[row][first + 1] = midlet.racers[row][second + 1];
                     midlet.racers[row][second + 1] = entry;
                  }

                  int value = speedTable[midlet.difficulty][first];
                  speedTable[midlet.difficulty][first] = speedTable[midlet.difficulty][second];
                  speedTable[midlet.difficulty][second] = value;
                  value = accelTable[midlet.difficulty][first];
                  accelTable[midlet.difficulty][first] = accelTable[midlet.difficulty][second];
                  accelTable[midlet.difficulty][second] = value;
                  value = turnTable[midlet.difficulty][first];
                  turnTable[midlet.difficulty][first] = turnTable[midlet.difficulty][second];
                  turnTable[midlet.difficulty][second] = value;
               }
            }

            // Per opponent: acceleration, top speed, turn rate, health (out of 1000) and vehicle
            // type. Percent tables scale the type's converted values. Example: 70 *
            // accelerations[0] / 100.
            int[][] stats = new int[classes[0].length][5];

            for(int i = 0; i < stats.length; ++i) {
               int vehicle = classes[midlet.difficulty][i];
               // Example for difficulty 0, opponent 0 of type 0: acceleration 70 * 11 / 100 = 7,
               // top speed 70 * 460 / 100 = 322, turn 74 * 13 / 100 = 9, health 700.
               stats[i][0] = accelTable[midlet.difficulty][i] * accelerations[vehicle] / 100;
               stats[i][1] = speedTable[midlet.difficulty][i] * opponentSpeeds[vehicle] / 100;
               stats[i][2] = turnTable[midlet.difficulty][i] * frictions[vehicle] / 100;
               stats[i][3] = healthTable[midlet.difficulty][i] * 1000 / 100;
               stats[i][4] = vehicle;
            }

            // Column 2 of midlet.racers accumulates points below, so it is reset here for this
            // mode.
            if (midlet.gameMode == 4) {
               for(int i = 0; i < midlet.racers[0].length; ++i) {
                  midlet.racers[2][i] = 0;
               }
            }

            if (midlet.soundLevel > 0) {
               loadMusic();
            }

            // Loads 26 sprite sheets named by index. Sheets disabled for this tile set stay null,
            // and a load error also leaves null. Sheets 14 to 16, 20 and 21 get transparency. Each
            // index advances the loading bar.
            sprites = new Image[26];

            for(int i = 0; i < sprites.length; ++i) {
               if (spriteEnabled[midlet.track / 3][i] > 0) {
                  try {
                     sprites[i] = Image.createImage("/" + i + ".png");
                     if (i >= 14 && i <= 16 || i == 21 || i == 20) {
                        makeTransparent(i);
                     }
                  } catch (Exception e) {
                  }
               }

               ++loadProgress;
               canvasWidth = getWidth();
               canvasHeight = getHeight();
               repaint();
               serviceRepaints();
            }

            // Level record layout: column and row counts as bytes, then tiles row by row, then the
            // object count and the objects.
            InputStream levelIn = getClass().getResourceAsStream("/lev.bin");
            DataInputStream levelData = new DataInputStream(levelIn);
            int animatedCount = 0;
            int objectCount = 0;
            int levelSkip = 0;

            // The level file holds the levels back to back. Summing the sizes before index
            // midlet.track gives the byte offset of this level.
            for(int i = 0; i < midlet.track; ++i) {
               levelSkip += levelOffsets[1][i];
            }

            try {
               try {
                  levelData.skip(levelSkip);
                  mapCols = levelData.readByte();
                  mapRows = levelData.readByte();
                  levelTiles = new byte[mapCols][mapRows];
                  objectGrid = new byte[mapCols][mapRows];

                  for(int col = 0; col < mapCols; ++col) {
                     for(int row = 0; row < mapRows; ++row) {
                        levelTiles[col][row] = 0;
                        objectGrid[col][row] = -1;
                     }
                  }

                  for(int row = 0; row < mapRows; ++row) {
                     for(int col = 0; col < mapCols; ++col) {
                        byte tile;
                        // A tile byte of -1 is stored as tile 4.
                        if ((tile = levelData.readByte()) == -1) {
                           tile = 4;
                        }

                        levelTiles[col][row] = tile;
                        // The first tile equal to the middle id of the path range marks a
                        // horizontal line, with the grid starting one row below. The middle id of
                        // the spawn range marks a vertical line, with the grid one column to the
                        // left. Example: path range 102 to 104 matches tile 103.
                        if (startFacing < 0) {
                           if (tile == (pathTileHigh + pathTileLow) / 2) {
                              startFacing = 0;
                              startCol = col;
                              startRow = row + 1;
                           } else if (tile == (spawnTileHigh + spawnTileLow) / 2) {
                              startFacing = 1;
                              startCol = col - 1;
                              startRow = row;
                           }
                        }

                        // Counts tiles that have a follow-on tile in tileInfo column 4, so the
                        // animation arrays can be sized.
                        if (tileInfo[levelTiles[col][row]][4] != -1) {
                           ++animatedCount;
                        }
                     }
                  }

                  objectCount = levelData.readInt();
                  opponentCount = (byte)midlet.lastRacer;
                  // One spare slot per opponent plus one for the player follows the file's
                  // objects; updateEffect uses them for effects.
                  objects = new int[objectCount + opponentCount + 1][5];

                  for(int i = 0; i < objectCount; ++i) {
                     // Each object is a sprite id byte, x and y in pixels converted to world units
                     // (times 32), and an int parameter. Example: pixel x 100 becomes 3200, which
                     // is cell 3.
                     objects[i][3] = levelData.readByte();
                     objects[i][0] = levelData.readInt() * 1024 / 32;
                     objects[i][1] = levelData.readInt() * 1024 / 32;
                     objects[i][4] = levelData.readInt();
                     objectGrid[objects[i][0] / 1024][objects[i][1] / 1024] = (byte)i;
                  }
               } finally {
                  levelData.close();
               }
            } catch (Exception e) {
            }

            // The spare effect slots after the level objects start out free.
            for(int i = objects.length - 1; i >= objectCount; --i) {
               objects[i][0] = -1;
            }

            tileCols = new int[animatedCount];
            tileRows = new int[animatedCount];
            tileTimerLimits = new int[animatedCount];
            tileTimers = new int[animatedCount];

            for(int i = 0; i < tileCols.length; ++i) {
               tileTimers[i] = -1;
               tileTimerLimits[i] = -1;
               tileRows[i] = -1;
               tileCols[i] = -1;
            }

            int animated = 0;

            // Collects animated cells in the same row-major order used for counting. Each starts
            // at counter 0 with limit 3, so animateTiles swaps it on every fourth call.
            for(int row = 0; row < mapRows; ++row) {
               for(int col = 0; col < mapCols; ++col) {
                  if (tileInfo[levelTiles[col][row]][4] != -1) {
                     tileCols[animated] = col;
                     tileRows[animated] = row;
                     tileTimerLimits[animated] = 3;
                     tileTimers[animated++] = 0;
                  }
               }
            }

            // Errors in the flood fill are ignored, which leaves regionMap as far as it was
            // filled.
            try {
               buildRegionMap();
            } catch (Exception e) {
            }

            ++loadProgress;
            canvasWidth = getWidth();
            canvasHeight = getHeight();
            repaint();
            serviceRepaints();
            // The floor record has the same layout as the level tiles and must have the same size,
            // because mapCols and mapRows are read again here.
            InputStream floorIn = getClass().getResourceAsStream("/kier.bin");
            DataInputStream floorData = new DataInputStream(floorIn);
            int floorSkip = 0;

            for(int i = 0; i < midlet.track; ++i) {
               floorSkip += levelOffsets[0][i];
            }

            try {
               try {
                  floorData.skip(floorSkip);
                  mapCols = floorData.readByte();
                  mapRows = floorData.readByte();
                  floorTiles = new byte[mapCols][mapRows];

                  for(int col = 0; col < mapCols; ++col) {
                     for(int row = 0; row < mapRows; ++row) {
                        floorTiles[col][row] = 0;
                     }
                  }

                  for(int row = 0; row < mapRows; ++row) {
                     for(int col = 0; col < mapCols; ++col) {
                        byte tile = floorData.readByte();
                        floorTiles[col][row] = tile;
                     }
                  }
               } finally {
                  floorData.close();
               }
            } catch (Exception e) {
            }

            // Map size in pixels, used for view clamping.
            mapWidth = mapCols * 32;
            mapHeight = mapRows * 32;
            // midlet.requiredPlace is the player's starting place on the grid.
            playerPlace = midlet.requiredPlace;
            int[] spawn;
            playerX = (spawn = locateSpawnOnPath(playerPlace, startCol, startRow, startFacing))[0];
            playerY = spawn[1];
            // currentRegion starts from the spawn cell, so the first countLap call compares real
            // values.
            currentRegion = regionMap[playerX / 1024][playerY / 1024];
            enemies = new Sprite[opponentCount];
            byte slot = 0;
            byte skipped = 0;

            // Opponents take the grid places left free by the player.
            for(byte racer = 1; racer <= opponentCount; ++racer) {
               // Example: with the player in place 3 and four opponents, racers 1 and 2 take
               // places 1 and 2, racer 3 takes place 4 and racer 4 takes place 5. Opponent stats
               // follow the racer number.
               if (racer == playerPlace) {
                  ++skipped;
               }

               int[] position = locateSpawnOnPath(racer + skipped, startCol, startRow, startFacing);
               enemies[slot] = new Sprite(position[0], position[1], stats[racer - 1][0], stats[racer - 1][1], stats[racer - 1][2], stats[racer - 1][3], stats[racer - 1][4]);
               enemies[slot++].region = regionMap[position[0] / 1024][position[1] / 1024];
            }

            ++loadProgress;
            canvasWidth = getWidth();
            canvasHeight = getHeight();
            repaint();
            serviceRepaints();
            if (showMinimap) {
               buildMinimap();
            }

            // Loading is done: the view fills the canvas and the back buffer matches it. One
            // physics step and a full scroll draw prepare the first frame.
            loadProgress = 27;
            viewWidth = canvasWidth;
            viewHeight = canvasHeight;
            viewOffsetX = viewWidth / 2 * 1024;
            viewOffsetY = viewHeight / 2 * 1024;
            backBuffer = Image.createImage(viewWidth, viewHeight);
            backGraphics = backBuffer.getGraphics();
            long lastFrame = System.currentTimeMillis();
            screenState = 1;
            introTimer = introLength;
            updatePhysics();
            centerView();
            scrollView();

            while(running) {
               frameTime += 1L;

               try {
                  // Frame pacing: sleeps for whatever is left of 60 ms since the last frame,
                  // between 0 and 60. Example: 25 ms of work gives a 35 ms sleep.
                  Thread.sleep(Math.max(0L, Math.min(60L, 60L - System.currentTimeMillis() + lastFrame)));
               } catch (Exception e) {
               }

               lastFrame = System.currentTimeMillis();
               if (resumeMusic) {
                  if (midlet.soundLevel > 0 && midlet.musicSetting == 0) {
                     startMusic();
                  }

                  resumeMusic = false;
               }

               playEvents();
               if (pendingAction >= 0) {
                  handlePendingAction();
               }

               // Input is handled on even shotTimer values, or on every frame while the menu is
               // open.
               if (shotTimer % 2 == 0 || menuOpen) {
                  handleInput();
               }

               if (keyHeld) {
                  ++shotTimer;
               }

               if (!menuOpen) {
                  // countdown counts the digits down from 3 with introTimer frames each. The race
                  // starts when it reaches 0. Bit 2 of soundFlags plays the beep.
                  if (showingIntro) {
                     if (countdown == 0) {
                        showingIntro = false;
                     }

                     if (introTimer < 0) {
                        introTimer = introLength;
                        --countdown;
                        soundFlags |= 2;
                     }

                     --introTimer;
                     speed = 0;
                     facing = 0;
                  } else {
                     updatePhysics();
                     centerView();
                     scrollView();
                  }
               } else if (objects[objects.length - enemies.length - 1][3] == 23) {
                  objects[objects.length - enemies.length - 1][0] = playerX;
                  objects[objects.length - enemies.length - 1][1] = playerY;
               }

               repaint();
               serviceRepaints();
            }

            // Frees the opponents' effect slots; the player's slot just before them is left as it
            // is.
            for(int i = objects.length - enemies.length; i < objects.length; ++i) {
               objects[i][0] = -1;
            }

            // Menu item 2 during the race means abandon. A race that is over (screenState 2) is
            // treated as item 2 without abandoning, which leads to results. Other exits fall
            // through to app.quit.
            boolean abandoned = menuSelection == 2;
            if (screenState == 2) {
               abandoned = false;
               menuSelection = 2;
            }

            midlet.requiredPlace = playerPlace;
            // playerPlace is kept only for a finished race. Otherwise -1 is stored as the result.
            if (!raceFinished) {
               playerPlace = -1;
               midlet.requiredPlace = -1;
            }

            // screenState -1 and a served repaint come before releaseResources so that paint stops
            // reading the tables. Music is paused, the tables dropped, and then the players
            // closed.
            screenState = -1;
            repaint();
            serviceRepaints();
            pauseMusic();
            releaseResources();
            stopMusic();
            if (menuSelection == 2) {
               if (!abandoned) {
                  midlet.gameInProgress = 0;
                  // Championship modes continue: mode 4 while round is below 2, and mode 3 while
                  // round is below 8.
                  if (midlet.gameMode == 4 && midlet.round < 2) {
                     midlet.gameInProgress = 1;
                  }

                  if (midlet.gameMode == 3 && midlet.round < 8) {
                     midlet.gameInProgress = 1;
                  }

                  // When the race was finished, one serial is skipped before the opponents still
                  // racing receive theirs in array order. Wrecked opponents without a serial keep
                  // 0 and score nothing.
                  if (raceFinished) {
                     ++Sprite.nextSerial;
                  }

                  for(int i = 0; i < enemies.length; ++i) {
                     if (enemies[i].serial < 1 && enemies[i].health > 0) {
                        enemies[i].serial = Sprite.nextSerial++;
                     }
                  }

                  // Index 0 is the player and index i is enemies[i - 1]. Places 1 to 5 score 10,
                  // 8, 5, 2 and 1. Row 2 of midlet.racers adds them up, row 4 keeps this race's
                  // points and row 3 the place. Example: an opponent with serial 3 adds 5 points.
                  for(int i = 0; i <= enemies.length; ++i) {
                     int points = 0;
                     int place;
                     if (i == 0) {
                        place = playerPlace;
                     } else {
                        place = enemies[i - 1].serial;
                     }

                     switch (place) {
                        case 1:
                           points = 10;
                           break;
                        case 2:
                           points = 8;
                           break;
                        case 3:
                           points = 5;
                           break;
                        case 4:
                           points = 2;
                           break;
                        case 5:
                           points = 1;
                           break;
                        default:
                           break;
                     }

                     midlet.racers[2][i] += points;
                     midlet.racers[4][i] = (byte)points;
                     midlet.racers[3][i] = (byte)place;
                  }

                  // In mode 4 the series ends when the player did not finish or came last.
                  if (midlet.gameMode == 4 && (playerPlace == -1 || playerPlace == midlet.lastRacer + 1)) {
                     midlet.gameInProgress = 0;
                  }

                  midlet.saveSettings();
                  MenuCanvas.screen = 6;
               } else {
                  MenuCanvas.screen = 0;
               }

               app.showScreen(1);
               return;
            }

            app.quit();
         }
      };
      this.gameThread.start();
   }

   /**
    * Brings the wrap-around buffer from prevViewLeft and prevViewTop to viewLeft and viewTop by
    * drawing only the newly exposed strips, then steps the tile animations. The first call draws
    * the whole view and resets scrollX and scrollY to 0.
    */
   public final void scrollView() {
      if (this.firstScroll) {
         if (this.scrollFromTarget) {
            this.prevViewLeft = this.viewLeft;
            this.prevViewTop = this.viewTop;
         } else {
            this.viewLeft = this.prevViewLeft;
            this.viewTop = this.prevViewTop;
         }

         this.scrollFromTarget = true;
         this.scrollX = 0;
         this.scrollY = 0;
         this.drawTiles(this.backGraphics, this.prevViewLeft, this.prevViewTop, this.scrollX, this.scrollY, this.viewWidth, this.viewHeight);
         this.firstScroll = false;
      } else {
         // The back buffer wraps around; only the newly exposed strips are redrawn.
         int deltaX = this.viewLeft - this.prevViewLeft;
         boolean moreX = true;
         int remainder = 0;
         // Horizontal scrolling comes first. New columns are drawn at buffer column scrollX, which
         // held the columns that just left the view. A move past the right edge is split into
         // chunks. Example: width 240, scrollX 230 and a move of 20 draw 10 columns at 230 and 10
         // at 0, leaving scrollX at 10.
         if (deltaX != 0) {
            do {
               if (!moreX) {
                  break;
               }

               if (deltaX > 0) {
                  if (this.scrollX + deltaX > this.viewWidth) {
                     remainder = deltaX - (this.viewWidth - this.scrollX);
                     deltaX = this.viewWidth - this.scrollX;
                  } else {
                     moreX = false;
                  }

                  // Two calls are needed because buffer rows split at scrollY. Rows above scrollY
                  // hold map rows from prevViewTop + viewHeight - scrollY, and rows below it hold
                  // map rows from prevViewTop.
                  this.drawTiles(this.backGraphics, this.prevViewLeft + this.viewWidth, this.prevViewTop + this.viewHeight - this.scrollY, this.scrollX, 0, deltaX, this.scrollY);
                  this.drawTiles(this.backGraphics, this.prevViewLeft + this.viewWidth, this.prevViewTop, this.scrollX, this.scrollY, deltaX, this.viewHeight - this.scrollY);
                  this.scrollX += deltaX;
                  if (this.scrollX == this.viewWidth) {
                     this.scrollX = 0;
                  }
               } else {
                  // A leftward move first draws back to buffer column 0, then wraps scrollX to the
                  // full width for the rest. Example: scrollX 5 and a move of -12 draw 5 columns
                  // at 0 to 4, then 7 columns at 233 to 239 of a 240-wide buffer.
                  if (this.scrollX + deltaX < 0) {
                     remainder = deltaX + this.scrollX;
                     deltaX = -this.scrollX;
                     if (deltaX == 0) {
                        this.scrollX += this.viewWidth;
                        deltaX = remainder;
                        moreX = false;
                     }
                  } else {
                     moreX = false;
                  }

                  this.scrollX += deltaX;
                  if (deltaX < 0) {
                     this.drawTiles(this.backGraphics, this.prevViewLeft + deltaX, this.prevViewTop + this.viewHeight - this.scrollY, this.scrollX, 0, -deltaX, this.scrollY);
                     this.drawTiles(this.backGraphics, this.prevViewLeft + deltaX, this.prevViewTop, this.scrollX, this.scrollY, -deltaX, this.viewHeight - this.scrollY);
                  }
               }

               this.prevViewLeft += deltaX;
               if (moreX) {
                  deltaX = remainder;
               }
            } while(deltaX != 0);
         }

         int deltaY;
         // Vertical scrolling follows, using the updated prevViewLeft, so new rows match the final
         // horizontal position. These strips split by column at scrollX.
         if ((deltaY = this.viewTop - this.prevViewTop) != 0) {
            boolean moreY = true;
            do {
               if (!moreY) {
                  break;
               }

               if (deltaY > 0) {
                  if (this.scrollY + deltaY > this.viewHeight) {
                     remainder = deltaY - (this.viewHeight - this.scrollY);
                     deltaY = this.viewHeight - this.scrollY;
                  } else {
                     moreY = false;
                  }

                  this.drawTiles(this.backGraphics, this.prevViewLeft + this.viewWidth - this.scrollX, this.prevViewTop + this.viewHeight, 0, this.scrollY, this.scrollX, deltaY);
                  this.drawTiles(this.backGraphics, this.prevViewLeft, this.prevViewTop + this.viewHeight, this.scrollX, this.scrollY, this.viewWidth - this.scrollX, deltaY);
                  this.scrollY += deltaY;
                  if (this.scrollY == this.viewHeight) {
                     this.scrollY = 0;
                  }
               } else {
                  if (this.scrollY + deltaY < 0) {
                     remainder = deltaY + this.scrollY;
                     deltaY = -this.scrollY;
                     if (deltaY == 0) {
                        this.scrollY += this.viewHeight;
                        deltaY = remainder;
                        moreY = false;
                     }
                  } else {
                     moreY = false;
                  }

                  this.scrollY += deltaY;
                  if (deltaY < 0) {
                     this.drawTiles(this.backGraphics, this.prevViewLeft + this.viewWidth - this.scrollX, this.prevViewTop + deltaY, 0, this.scrollY, this.scrollX, -deltaY);
                     this.drawTiles(this.backGraphics, this.prevViewLeft, this.prevViewTop + deltaY, this.scrollX, this.scrollY, this.viewWidth - this.scrollX, -deltaY);
                  }
               }

               this.prevViewTop += deltaY;
               if (moreY) {
                  deltaY = remainder;
               }
            } while(deltaY != 0);
         }
      }

      // animateTiles receives viewLeft and viewTop, which now equal the previous values, as
      // drawTileAt assumes.
      this.animateTiles(this.backGraphics, this.viewLeft, this.viewTop, this.viewWidth, this.viewHeight);
   }

   /**
    * Redraws one map cell into the wrap-around buffer. The cell can fall into any of the four
    * buffer quarters split at scrollX and scrollY, and each quarter has its own map-to-buffer
    * offset, so the cell is drawn up to four times, each clipped to one quarter. It needs viewLeft
    * and viewTop to match the buffer.
    */
   private void drawTileAt(final Graphics graphics, final int col, final int row) {
      final byte tile;
      if ((tile = levelTiles[col][row]) >= 0) {
         if (this.scrollX > 0 && this.scrollY > 0) {
            this.drawTileCell(0 + col * 32 - (this.viewLeft + this.viewWidth - this.scrollX), 0 + row * 32 - (this.viewTop + this.viewHeight - this.scrollY), 0, 0, this.scrollX, this.scrollY, tile, graphics);
         }

         if (this.scrollX < this.viewWidth && this.scrollY > 0) {
            this.drawTileCell(this.scrollX + col * 32 - this.viewLeft, 0 + row * 32 - (this.viewTop + this.viewHeight - this.scrollY), this.scrollX, 0, this.viewWidth - this.scrollX, this.scrollY, tile, graphics);
         }

         if (this.scrollX > 0 && this.scrollY < this.viewHeight) {
            this.drawTileCell(0 + col * 32 - (this.viewLeft + this.viewWidth - this.scrollX), this.scrollY + row * 32 - this.viewTop, 0, this.scrollY, this.scrollX, this.viewHeight - this.scrollY, tile, graphics);
         }

         if (this.scrollX < this.viewWidth && this.scrollY < this.viewHeight) {
            this.drawTileCell(this.scrollX + col * 32 - this.viewLeft, this.scrollY + row * 32 - this.viewTop, this.scrollX, this.scrollY, this.viewWidth - this.scrollX, this.viewHeight - this.scrollY, tile, graphics);
         }

      }
   }

   /**
    * Advances animated cells near the view, with exclusive bounds from left / 32 - 32 to (left +
    * width + 32) / 32, and rows alike. The counter is compared before it increments, so with limit
    * 3 the cell takes its tileInfo column 4 tile on the fourth call and is redrawn.
    */
   private void animateTiles(final Graphics graphics, final int left, final int top, final int width, final int height) {
      if (width != 0 && height != 0) {
         final int minCol = left / 32 - 32;
         final int minRow = top / 32 - 32;
         final int maxCol = (left + width + 32) / 32;
         final int maxRow = (top + height + 32) / 32;

         int index = this.tileTimers.length - 1;

         while(true) {
            if (index < 0) {
               return;
            }

            if (this.tileTimers[index] >= 0 && this.tileCols[index] > minCol && this.tileCols[index] < maxCol && this.tileRows[index] > minRow && this.tileRows[index] < maxRow && this.tileTimers[index]++ == this.tileTimerLimits[index]) {
               this.tileTimers[index] = 0;
               levelTiles[this.tileCols[index]][this.tileRows[index]] = (byte)tileInfo[levelTiles[this.tileCols[index]][this.tileRows[index]]][4];
               this.drawTileAt(graphics, this.tileCols[index], this.tileRows[index]);
            }

            --index;
         }
      }
   }

   /**
    * Draws the map rectangle at pixel (left, top) into the buffer at (targetX, targetY), cell by
    * cell, each clipped to its cell and the target area. Example: left 245 with width 20 covers
    * columns 7 and 8. A zero width or height draws nothing.
    */
   private void drawTiles(final Graphics graphics, final int left, final int top, final int targetX, final int targetY, final int width, final int height) {
      if (width != 0 && height != 0) {
         final int firstCol = left / 32;
         final int firstRow = top / 32;
         final int lastCol = (left + width - 1) / 32;
         final int lastRow = (top + height - 1) / 32;

         for(int col = firstCol; col <= lastCol; ++col) {
            for(int row = firstRow; row <= lastRow; ++row) {
               byte tile = levelTiles[col][row];
               graphics.setClip(targetX + col * 32 - left, targetY + row * 32 - top, 32, 32);
               graphics.clipRect(targetX, targetY, width, height);
               graphics.drawImage(this.sprites[tileInfo[tile][0]], targetX + col * 32 - left - tileInfo[tile][1], targetY + row * 32 - top - tileInfo[tile][2], 20);
            }
         }

      }
   }

   /**
    * Clips to the cell and to one buffer quarter; a tile with a negative image index is not drawn.
    */
   private void drawTileCell(int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int tile, Graphics graphics) {
      graphics.setClip(x, y, 32, 32);
      graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
      if (tileInfo[tile][0] >= 0) {
         graphics.drawImage(this.sprites[tileInfo[tile][0]], x - tileInfo[tile][1], y - tileInfo[tile][2], 20);
      }
   }

   /**
    * Spends one round of ammo, requests sound slot 4, and puts a shot in the first free bullet
    * slot at the player, moving at bulletSpeed along facing. With no ammo nothing happens.
    */
   private void fire() {
      if (this.ammo > 0) {
         --this.ammo;
         this.soundFlags |= 16;

         for(int i = 0; i < this.bullets.length; ++i) {
            if (this.bullets[i][0] == -1) {
               this.bullets[i][0] = playerX;
               this.bullets[i][1] = playerY;
               int[] velocity = directionVector(this.bulletSpeed, this.bulletVelocities[i][0], this.bulletVelocities[i][1], facing);
               this.bulletVelocities[i][0] = velocity[0];
               this.bulletVelocities[i][1] = velocity[1];
               this.bullets[i][2] = facing;
               return;
            }
         }

      }
   }

   // Splits a speed into x/y components for one of 16 headings (fixed-point sine table).
   public static int[] directionVector(final int magnitude, int dx, int dy, final int heading) {
      // Heading 0 points up (negative y), and headings step clockwise in sixteenths of a turn.
      // Example: magnitude 460 at heading 2 gives dx 460 * 1414 / 2000 = 325 and dy -325. A
      // heading outside 0 to 15 returns dx and dy as passed.
      switch (heading) {
         case 0:
            dy = -magnitude;
            dx = 0;
            break;
         case 1:
            dy = -(magnitude * 9238) / 10000;
            dx = magnitude * 3826 / 10000;
            break;
         case 2:
            dy = -(magnitude * 1414) / 2000;
            dx = magnitude * 1414 / 2000;
            break;
         case 3:
            dy = -(magnitude * 3826) / 10000;
            dx = magnitude * 9238 / 10000;
            break;
         case 4:
            dx = magnitude;
            dy = 0;
            break;
         case 5:
            dy = magnitude * 3826 / 10000;
            dx = magnitude * 9238 / 10000;
            break;
         case 6:
            dy = magnitude * 1414 / 2000;
            dx = magnitude * 1414 / 2000;
            break;
         case 7:
            dy = magnitude * 9238 / 10000;
            dx = magnitude * 3826 / 10000;
            break;
         case 8:
            dy = magnitude;
            dx = 0;
            break;
         case 9:
            dy = magnitude * 9238 / 10000;
            dx = -(magnitude * 3826) / 10000;
            break;
         case 10:
            dy = magnitude * 1414 / 2000;
            dx = -(magnitude * 1414) / 2000;
            break;
         case 11:
            dy = magnitude * 3826 / 10000;
            dx = -(magnitude * 9238) / 10000;
            break;
         case 12:
            dx = -magnitude;
            dy = 0;
            break;
         case 13:
            dy = -(magnitude * 3826) / 10000;
            dx = -magnitude * 9238 / 10000;
            break;
         case 14:
            dy = -(magnitude * 1414) / 2000;
            dx = -(magnitude * 1414) / 2000;
            break;
         case 15:
            dy = -(magnitude * 9238) / 10000;
            dx = -(magnitude * 3826) / 10000;
            break;
         default:
            break;
      }

      return new int[]{dx, dy};
   }

   // Grid position of the given starting place; alternate places are staggered across the track.
   private int[] locateSpawnOnPath(int place, int col, final int row, int orientation) {
      // For a horizontal line (orientation 0), the first call scans right along the line's row
      // until pathTileHigh and stores the distance. Odd places use col, even places col +
      // searchOffset, and place n sits n rows past row. Example: col 10, row 6 and offset 3 put
      // place 1 at cell (10, 7) and place 2 at (13, 8). Orientation 1 mirrors this down a column
      // and leftwards.
      int x = 0;
      int y = 0;
      if (orientation == 0) {
         if (this.searchOffset == 0) {
            while(levelTiles[col + this.searchOffset++][row - 1] != pathTileHigh) {
            }

            this.searchOffset--;
         }

         if (place % 2 == 0) {
            x = (col + this.searchOffset) * 1024;
         } else {
            x = col * 1024;
         }

         y = (row + place) * 1024;
      } else if (orientation == 1) {
         if (this.searchOffset == 0) {
            while(levelTiles[col + 1][row + this.searchOffset++] != spawnTileHigh) {
            }

            this.searchOffset--;
         }

         if (place % 2 == 0) {
            y = (row + this.searchOffset) * 1024;
         } else {
            y = row * 1024;
         }

         x = (col - place) * 1024;
      }

      return new int[]{x, y};
   }

   /**
    * With moveFlag 0 the intended motion is used directly. Otherwise the velocity moves 1/turnRate
    * of the way towards it, so a larger turnRate drifts longer; once both steps round to 0 the
    * motion snaps to the target and lastHeading becomes heading. Example: target 460, velocity 0
    * and turnRate 13 give 35. turnRate must not be 0.
    */
   private static int[] computeMovement(int moveX, int moveY, final int heading, int lastHeading, final int pushX, final int pushY, final int turnRate, final int moveFlag) {
      int resultX;
      int resultY;
      if (moveFlag == 0) {
         resultX = moveX;
         resultY = moveY;
      } else {
         int deltaX = (moveX - pushX) / turnRate;
         int deltaY = (moveY - pushY) / turnRate;
         resultX = pushX + deltaX;
         resultY = pushY + deltaY;
         if (deltaX == 0 && deltaY == 0) {
            lastHeading = heading;
            resultX = moveX;
            resultY = moveY;
         }
      }

      return new int[]{resultX, resultY, lastHeading, resultX, resultY, moveFlag};
   }

   private void playMusicAsync(final int index) {
      // Plays on a new thread so the game loop does not wait for the player to load or start.
      new Thread() {
         public final void run() {
            playSound(index);
         }
      }.start();
   }

   public final void startMusic() {
      this.playSound(0);
   }

   public final void playSound(int index) {
      // Stops every started player and closes every one except index; index -1 closes them all. A
      // closed target is nulled and reloaded through loadMusic, which fills only that slot because
      // the others are still non-null. The target then steps through realize and prefetch to
      // start, with slot 0 looping forever. musicPlayers must not be null.
      int player = 8;
      while (--player >= 0) {
         if (this.musicPlayers[player] == null) {
            continue;
         }

         if (this.musicPlayers[player].getState() == Player.STARTED) {
            try {
               this.musicPlayers[player].stop();
            } catch (Exception e) {
            }
         }

         if (index == player) {
            continue;
         }

         if (this.musicPlayers[player].getState() == Player.PREFETCHED && index != player) {
            try {
               this.musicPlayers[player].deallocate();
            } catch (Exception e) {
            }
         }

         try {
            this.musicPlayers[player].close();
         } catch (Exception e) {
         }
      }

      if (index >= 0) {
         // A closed player is reloaded before it can be played again.
         try {
            // The slot is cleared so loadMusic creates a new player.
            if (this.musicPlayers[index].getState() == Player.CLOSED) {
               this.musicPlayers[index] = null;
               this.loadMusic();
            }
         } catch (Exception e) {
         }

         try {
            if (this.musicPlayers[index].getState() == Player.UNREALIZED) {
               this.musicPlayers[index].realize();
            }
         } catch (Exception e) {
         }

         try {
            if (this.musicPlayers[index].getState() == Player.REALIZED) {
               this.musicPlayers[index].prefetch();
            }
         } catch (Exception e) {
         }

         try {
            if (this.musicPlayers[index].getState() == Player.PREFETCHED) {
               if (index == 0) {
                  try {
                     this.musicPlayers[0].setLoopCount(-1);
                  } catch (Exception e) {
                  }
               }

               this.musicPlayers[index].start();
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Maps keys to keypad-style codes: UP 2, LEFT 4, RIGHT 6, DOWN 8, FIRE 5. Other keys give their
    * digit, 10 for * and 11 for #, or else the raw game action. A digit key without a game action
    * therefore acts as the matching direction. -99999 means getGameAction threw.
    */
   private static int mapKeyToAction(int keyCode, final Canvas canvas) {
      int gameAction;

      try {
         gameAction = canvas.getGameAction(keyCode);
      } catch (Exception e) {
         return -99999;
      }

      switch (gameAction) {
         case Canvas.UP:
            keyCode = 2;
            break;
         case Canvas.LEFT:
            keyCode = 4;
            break;
         case Canvas.RIGHT:
            keyCode = 6;
            break;
         case Canvas.DOWN:
            keyCode = 8;
            break;
         case Canvas.FIRE:
            keyCode = 5;
            break;
         default:
            switch (keyCode) {
               case Canvas.KEY_POUND:
                  keyCode = 11;
                  break;
               case Canvas.KEY_STAR:
                  keyCode = 10;
                  break;
               case Canvas.KEY_NUM0:
                  keyCode = 0;
                  break;
               case Canvas.KEY_NUM1:
                  keyCode = 1;
                  break;
               case Canvas.KEY_NUM2:
                  keyCode = 2;
                  break;
               case Canvas.KEY_NUM3:
                  keyCode = 3;
                  break;
               case Canvas.KEY_NUM4:
                  keyCode = 4;
                  break;
               case Canvas.KEY_NUM5:
                  keyCode = 5;
                  break;
               case Canvas.KEY_NUM6:
                  keyCode = 6;
                  break;
               case Canvas.KEY_NUM7:
                  keyCode = 7;
                  break;
               case Canvas.KEY_NUM8:
                  keyCode = 8;
                  break;
               case Canvas.KEY_NUM9:
                  keyCode = 9;
                  break;
               default:
                  keyCode = gameAction;
                  break;
            }
            break;
      }

      return keyCode;
   }

   private void drawBar(final int value, final int maximum, final Graphics graphics, final int x, final int y, final int style) {
      // The bar is 21 pixels wide, starts 10 pixels left of x and sits 32 pixels above y. Style 0
      // (the player) is 5 pixels tall, blue over yellow; style 1 (opponents) is 3 pixels, green
      // over red. Example: 400 of 1000 fills 8 pixels, and a value of 0 or -1 fills none.
      final int barHeight = 3 + (1 - style) * 2;
      final int left = x - 10;
      final int top = y - 32;
      final int filled = value * 21 / maximum;
      graphics.setClip(left, top, 21, barHeight);
      graphics.clipRect(0, 0, this.canvasWidth, this.canvasHeight);
      if (style == 0) {
         graphics.setColor(0, 0, 255);
      } else {
         graphics.setColor(0, 255, 0);
      }

      graphics.fillRect(left, top, filled, barHeight);
      if (value < maximum) {
         if (style == 0) {
            graphics.setColor(255, 255, 0);
         } else {
            graphics.setColor(255, 0, 0);
         }

         graphics.fillRect(left + filled, top, 21 - filled, barHeight);
      }

   }

   private void drawHudIcon(int x, int y, int icon, Graphics graphics) {
      // Draws one hudSprites frame at (x, y) by clipping to its size and offsetting the sheet by
      // the frame's source position.
      graphics.setClip(x, y, this.hudSprites[icon][3], this.hudSprites[icon][4]);
      graphics.drawImage(this.sprites[this.hudSprites[icon][0]], x - this.hudSprites[icon][1], y - this.hudSprites[icon][2], 20);
   }

   // Draws the big start countdown digit.
   private void drawCountdown(Graphics graphics) {
      // The digit shrinks and brightens as introTimer counts down: introTimer 10 gives size 58 in
      // colour (230, 230, 0), and 0 gives size 48 in (250, 250, 0). countdown 0 draws nothing.
      graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
      graphics.setColor(250 - 2 * this.introTimer, 250 - 2 * this.introTimer, 0);
      int size = 48 + this.introTimer;
      switch (this.countdown) {
         case 1:
            graphics.fillRect(this.canvasWidth / 2, this.canvasHeight / 2 - size, size, 2 * size);
            graphics.fillRect(this.canvasWidth / 2 - size / 2, this.canvasHeight / 2 - size, size / 2, size / 2);
            return;
         case 2:
            graphics.fillRect(this.canvasWidth / 2 + size / 2, this.canvasHeight / 2 - size, size / 2, 5 * size / 4);
            graphics.fillRect(this.canvasWidth / 2 - size / 2, this.canvasHeight / 2 - size, size, size / 2);
            graphics.fillRect(this.canvasWidth / 2 - size / 2, this.canvasHeight / 2 - size / 4, size, size / 2);
            graphics.fillRect(this.canvasWidth / 2 - size / 2, this.canvasHeight / 2 + size / 2, 3 * size / 2, size / 2);
            graphics.fillRect(this.canvasWidth / 2 - size / 2, this.canvasHeight / 2 + size / 4, size / 2, size / 4 + 2);
            return;
         case 3:
            graphics.fillRect(this.canvasWidth / 2 + size / 2, this.canvasHeight / 2 - size, size / 2, 2 * size);
            graphics.fillRect(this.canvasWidth / 2 - size / 2, this.canvasHeight / 2 - size, size, size / 2);
            graphics.fillRect(this.canvasWidth / 2 - size / 2, this.canvasHeight / 2 - size / 4, size, size / 2);
            graphics.fillRect(this.canvasWidth / 2 - size / 2, this.canvasHeight / 2 + size / 2, size, size / 2);
            break;
         default:
            break;
      }
   }

   // Applies the effect of an item or hazard the player has driven over.
   private void touchObject(int index) {
      switch (this.objects[index][3]) {
         case 0: {
            // Boost pad: while both velocity components are below maxSpeed, each grows by about
            // 4/3 of friction in its own direction and speed drops by 5%. Example: friction 13
            // gives boost 17, so velX 100 gains 17 * 100 / 101 = 16.
            int boost = 4 * this.friction / 3;
            if (this.maxSpeed > Math.abs(this.velX) && this.maxSpeed > Math.abs(this.velY)) {
               this.velX += boost * this.velX / (Math.abs(this.velX) + 1);
               this.velY += boost * this.velY / (Math.abs(this.velY) + 1);
               this.speed = this.speed * 95 / 100;
               return;
            }
            break;
         }
         case 1:
         case 17:
            // Jump ramp: the bonus is added once per jump and removed when jumpDuration runs out
            // or when a move is largely blocked.
            if (!this.jumping) {
               this.jumping = true;
               this.jumpTimer = 0;
               this.maxSpeed += this.offsetX;
               this.accel += this.offsetY;
            }

            this.soundFlags |= 4;
            return;
         case 2:
            // Ammo pickup adds the object's parameter, or five times that in mode 5.
            if (midlet.gameMode == 5) {
               this.ammo += 5 * this.objects[index][4];
            } else {
               this.ammo += this.objects[index][4];
            }

            this.soundFlags |= 4;
            return;
         case 3:
         case 18:
            // Spin hazard: the heading is randomised to 0 to 14 on each touch, but damage 500 and
            // stat scaling happen only when no spin is already in progress. The static spinning
            // flag then makes updatePhysics hold speed at 0 until the slide dies down.
            this.accelerating = false;
            facing = (byte)randomInt(15);
            if (!spinning) {
               facing = (byte)randomInt(15);
               int damaged = this.applyDamage(this.health, 3, this.speed);
               if (this.health != damaged) {
                  this.health = damaged;
                  if (this.jumping) {
                     this.maxSpeed -= this.offsetX;
                     this.accel -= this.offsetY;
                  }

                  // scaleStats works from the base values alone, so the jump bonus is added back
                  // afterwards to stay in force until the jump ends.
                  int[] stats = scaleStats(this.maxSpeed, this.accel, this.friction, this.health, 1000, this.baseMaxSpeed, this.baseAccel, this.baseFriction);
                  this.maxSpeed = stats[0];
                  this.accel = stats[1];
                  this.friction = stats[2];
                  if (this.jumping) {
                     this.maxSpeed += this.offsetX;
                     this.accel += this.offsetY;
                  }

                  // Passing health 0 starts sprites from 28 in the player's effect slot.
                  this.updateEffect(this.enemies.length, playerX, playerY, 0, 400);
               }
            }

            this.vibrateRequested = true;
            this.soundFlags |= 8;
            spinning = true;
            return;
         case 8:
         case 9:
         case 10:
            // Breakables (sprites 8 to 10) react above a fifth of maxSpeed. The parameter becomes
            // 1, which lets paint animate the sprite, and the player takes 200 damage.
            if (this.speed > this.maxSpeed * 20 / 100) {
               this.objects[index][4] = 1;
               int damaged = this.applyDamage(this.health, 2, this.speed);
               if (this.health != damaged) {
                  this.health = damaged;
                  if (this.jumping) {
                     this.maxSpeed -= this.offsetX;
                     this.accel -= this.offsetY;
                  }

                  int[] stats = scaleStats(this.maxSpeed, this.accel, this.friction, this.health, 1000, this.baseMaxSpeed, this.baseAccel, this.baseFriction);
                  this.maxSpeed = stats[0];
                  this.accel = stats[1];
                  this.friction = stats[2];
                  if (this.jumping) {
                     this.maxSpeed += this.offsetX;
                     this.accel += this.offsetY;
                  }
               }

               this.vibrateRequested = true;
               this.soundFlags |= 8;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Checks objects in the 3-by-3 cells around the point. An object is touched when the point lies
    * within spriteTable columns 9 and 10 times 16, plus 341, on each axis. Column 8 then decides:
    * 0 touches, 1 touches and removes the object, and 2 touches and returns false, so the caller
    * treats the point as blocked.
    */
   private boolean touchObjectsAt(int x, int y) {
      int left = x / 1024 - 1;
      int right = Math.min(this.mapCols - 1, left + 2);
      int top = y / 1024 - 1;
      int bottom = Math.min(this.mapRows - 1, top + 2);
      if (left < 0) {
         left = 0;
      }

      if (top < 0) {
         top = 0;
      }

      for (int col = left; col <= right; col++) {
         for (int row = top; row <= bottom; row++) {
            byte index;
            if ((index = objectGrid[col][row]) >= 0 && this.objects[index][0] != -1 && Math.abs(this.objects[index][0] - x) < spriteTable[this.objects[index][3]][9] * 16 + 341 && Math.abs(this.objects[index][1] - y) < spriteTable[this.objects[index][3]][10] * 16 + 341) {
               switch ((byte)spriteTable[this.objects[index][3]][8]) {
                  case 0:
                     this.touchObject(index);
                     break;
                  case 1:
                     this.touchObject(index);
                     this.objects[index][0] = -1;
                     break;
                  case 2:
                     this.touchObject(index);
                     return false;
                  default:
                     break;
               }
            }
         }
      }

      return true;
   }

   // Returns true when the two vehicles' collision boxes do not intersect.
   private boolean noOverlap(int x, int y, int direction, int otherX, int otherY, int otherDirection) {
      // Cars more than two cells apart on either axis cannot touch. Otherwise each of one car's
      // two boxes is tested against each of the other's as axis-aligned rectangles, and any
      // overlap returns false.
      if (Math.abs(x - otherX) > 2048) {
         return true;
      }

      if (Math.abs(y - otherY) > 2048) {
         return true;
      }

      for (int box = 0; box < 5; box += 4) {
         for (int otherBox = 0; otherBox < 5; otherBox += 4) {
            if (otherX + this.collisionBoxes[otherDirection][0 + otherBox] - x - this.collisionBoxes[direction][0 + box] <= this.collisionBoxes[direction][2 + box]
                  && otherX + this.collisionBoxes[otherDirection][0 + otherBox] + this.collisionBoxes[otherDirection][2 + otherBox] - x - this.collisionBoxes[direction][0 + box] >= 0
                  && otherY + this.collisionBoxes[otherDirection][1 + otherBox] - y - this.collisionBoxes[direction][1 + box] <= this.collisionBoxes[direction][3 + box]
                  && otherY + this.collisionBoxes[otherDirection][1 + otherBox] + this.collisionBoxes[otherDirection][3 + otherBox] - y - this.collisionBoxes[direction][1 + box] >= 0) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * One game frame. It moves shots and tests their hits, updates the player's speed and velocity,
    * moves the player in sub-steps with object, wall and car checks, counts laps and ends the
    * race, then does the same for each opponent and finally ranks the player. tick advances only
    * once the countdown is over.
    */
   public final void updatePhysics() {
      if (!this.showingIntro) {
         this.tick++;
      }

      for (int i = 0; i < this.bullets.length; i++) {
         if (this.bullets[i][0] != -1) {
            int target = 0;
            while (target < this.enemies.length) {
               int frame = this.enemies[target].direction + this.enemies[target].vehicle * 17;
               // A bullet hits an opponent when it lies within the opponent frame's hotspot
               // offsets converted to world units. A hit quarters the target's speed, frees the
               // bullet and deals 200.
               if (this.bullets[i][0] < this.enemies[target].x - carSprites[frame][5] * 1024 / 32
                     || this.bullets[i][0] > this.enemies[target].x + carSprites[frame][5] * 1024 / 32
                     || this.bullets[i][1] < this.enemies[target].y - carSprites[frame][6] * 1024 / 32
                     || this.bullets[i][1] > this.enemies[target].y + carSprites[frame][6] * 1024 / 32) {
                  target++;
                  continue;
               }

               this.enemies[target].speed /= 4;
               this.bullets[i][0] = -1;
               int damaged = this.applyDamage(this.enemies[target].health, 4, this.enemies[target].speed);
               if (this.enemies[target].health != damaged) {
                  this.enemies[target].health = damaged;
                  int[] stats = scaleStats(this.enemies[target].maxSpeed, this.enemies[target].accel, this.enemies[target].turnRate, this.enemies[target].health, this.enemies[target].fullHealth, this.enemies[target].baseMaxSpeed, this.enemies[target].baseAccel, this.enemies[target].baseTurnRate);
                  this.enemies[target].maxSpeed = stats[0];
                  this.enemies[target].accel = stats[1];
                  this.enemies[target].turnRate = stats[2];
               }
               break;
            }

            if (this.bullets[i][0] != -1) {
               this.bullets[i][0] += this.bulletVelocities[i][0];
               this.bullets[i][1] += this.bulletVelocities[i][1];
               // A shot is removed once it leaves the view or reaches a point blocked on layer 6.
               if (this.bullets[i][0] * 32 / 1024 - this.viewLeft >= 0 && this.bullets[i][0] * 32 / 1024 - this.viewLeft <= this.viewWidth
                     && this.bullets[i][1] * 32 / 1024 - this.viewTop >= 0 && this.bullets[i][1] * 32 / 1024 - this.viewTop <= this.viewHeight) {
                  if (isFree(this.bullets[i][0], this.bullets[i][1], 6)) {
                     continue;
                  }

                  this.bullets[i][0] = -1;
                  continue;
               }

               this.bullets[i][0] = -1;
            }
         }
      }

      for (int i = 0; i < this.missiles.length; i++) {
         if (this.missiles[i][0] != -1) {
            // Missiles hit only a player with health left, using the player's current frame as the
            // box.
            if (this.health > 0) {
               int frame = facing + midlet.playerCar * 17;
               if (this.missiles[i][0] >= playerX - carSprites[frame][5] * 1024 / 32 && this.missiles[i][0] <= playerX + carSprites[frame][5] * 1024 / 32
                     && this.missiles[i][1] >= playerY - carSprites[frame][6] * 1024 / 32 && this.missiles[i][1] <= playerY + carSprites[frame][6] * 1024 / 32) {
                  this.speed /= 4;
                  this.missiles[i][0] = -1;
                  int damaged = this.applyDamage(this.health, 4, this.speed);
                  if (this.health != damaged) {
                     this.health = damaged;
                     if (this.jumping) {
                        this.maxSpeed -= this.offsetX;
                        this.accel -= this.offsetY;
                     }

                     int[] stats = scaleStats(this.maxSpeed, this.accel, this.friction, this.health, 1000, this.baseMaxSpeed, this.baseAccel, this.baseFriction);
                     this.maxSpeed = stats[0];
                     this.accel = stats[1];
                     this.friction = stats[2];
                     if (this.jumping) {
                        this.maxSpeed += this.offsetX;
                        this.accel += this.offsetY;
                     }
                  }
                  break;
               }
            }

            if (this.missiles[i][0] != -1) {
               this.missiles[i][0] += this.missileVelocities[i][0];
               this.missiles[i][1] += this.missileVelocities[i][1];
               if (this.missiles[i][0] * 32 / 1024 - this.viewLeft >= 0 && this.missiles[i][0] * 32 / 1024 - this.viewLeft <= this.viewWidth
                     && this.missiles[i][1] * 32 / 1024 - this.viewTop >= 0 && this.missiles[i][1] * 32 / 1024 - this.viewTop <= this.viewHeight) {
                  if (!isFree(this.missiles[i][0], this.missiles[i][1], 6)) {
                     this.missiles[i][0] = -1;
                  }
               } else {
                  this.missiles[i][0] = -1;
               }
            }
         }
      }

      this.prevRegion = this.currentRegion;
      // jumpTimer is compared before it increments, so with jumpDuration 25 the jump ends on the
      // 26th frame and the bonus is taken off.
      if (this.jumping && this.jumpTimer++ == this.jumpDuration) {
         this.jumping = false;
         this.maxSpeed -= this.offsetX;
         this.accel -= this.offsetY;
      }

      if (this.accelerating) {
         if (this.speed < this.maxSpeed) {
            this.speed += this.accel;
         } else {
            this.speed = this.maxSpeed;
         }
      }

      // While spinning, speed stays 0 and moveFlag 1 keeps the velocity easing, so the car slides
      // until its velocity falls below friction on both axes.
      if (spinning) {
         this.speed = 0;
         this.moveFlag = 1;
      }

      // The intended motion comes from speed and facing, and computeMovement eases the velocity
      // towards it at friction as the rate.
      int[] velocity = directionVector(this.speed, this.moveX, this.moveY, facing);
      this.moveX = velocity[0];
      this.moveY = velocity[1];
      int[] motion = computeMovement(this.moveX, this.moveY, facing, this.lastFacing, this.velX, this.velY, this.friction, this.moveFlag);
      this.moveX = motion[0];
      this.moveY = motion[1];
      this.lastFacing = (byte)motion[2];
      this.velX = motion[3];
      this.velY = motion[4];
      this.moveFlag = 1;
      if (spinning && Math.abs(this.velX) < this.friction && Math.abs(this.velY) < this.friction) {
         spinning = false;
      }

      // Move the player in small steps, first along x and then along y.
      boolean hitVehicle = false;
      boolean hitWall = false;
      // Sub-steps are at most a quarter cell: max(|moveX|, |moveY|) * 32 / 8192 + 1 of them.
      // Example: moveX 460 gives 14720 / 8192 + 1 = 2 steps of 230. Any remainder left by the
      // division is not moved.
      int steps = Math.max(Math.abs(this.moveX * 32), Math.abs(this.moveY * 32)) / 8192 + 1;
      int totalX = this.moveX;
      int totalY = this.moveY;
      int stepX = totalX / steps;
      int stepY = totalY / steps;
      int stepsTakenX = 0;
      int xIndex = 1;
      // Each step is tested at its candidate point. The position is committed after the last step,
      // or up to the step before a block.
      while (xIndex <= steps) {
         // The x pass keeps playerY fixed.
         if (this.touchObjectsAt(playerX + stepX * xIndex, playerY) && this.isAreaClear(playerX + stepX * xIndex, playerY, 6)) {
            // Ground on layer 5 caps speed at slowSpeed.
            if (this.speed > this.slowSpeed && !this.isAreaClear(playerX + stepX * xIndex, playerY, 5)) {
               this.speed = this.slowSpeed;
            }

            boolean stopped = false;
            for (int e = this.enemies.length - 1; e >= 0; e--) {
               // An opponent flagged collided is passed over once and the flag cleared, so an
               // opponent hit on one check is skipped on the next. This also counts as a vehicle
               // hit for the slowdown below.
               if (!this.enemies[e].collided) {
                  if (!this.noOverlap(playerX + stepX * xIndex, playerY, facing, this.enemies[e].x, this.enemies[e].y, this.enemies[e].direction)) {
                     if (this.moveX == 0 && this.moveY == 0) {
                        break;
                     }

                     // On contact the opponent is pushed by a quarter of the player's move and the
                     // player recoils by half, each only while below half the base top speed. The
                     // player takes contact damage and the x pass ends.
                     this.enemies[e].collided = true;
                     if (Math.abs(this.enemies[e].pushX) < this.baseMaxSpeed / 2) {
                        this.enemies[e].pushX += this.moveX / 4;
                     }

                     this.enemies[e].moveFlag = 1;
                     if (Math.abs(this.velX) < this.baseMaxSpeed / 2) {
                        this.velX -= this.moveX / 2;
                     }

                     this.moveFlag = 1;
                     playerX += stepX * (xIndex - 1);
                     xIndex = steps + 1;
                     int damaged = this.applyDamage(this.health, 1, this.speed);
                     if (this.health != damaged) {
                        this.health = damaged;
                        if (this.jumping) {
                           this.maxSpeed -= this.offsetX;
                           this.accel -= this.offsetY;
                        }

                        int[] stats = scaleStats(this.maxSpeed, this.accel, this.friction, this.health, 1000, this.baseMaxSpeed, this.baseAccel, this.baseFriction);
                        this.maxSpeed = stats[0];
                        this.accel = stats[1];
                        this.friction = stats[2];
                        if (this.jumping) {
                           this.maxSpeed += this.offsetX;
                           this.accel += this.offsetY;
                        }
                     }

                     stopped = true;
                     break;
                  }
               } else {
                  this.enemies[e].collided = false;
                  hitVehicle = true;
               }
            }

            if (stopped) {
               break;
            }

            if (xIndex == steps) {
               playerX += stepX * xIndex;
            }

            stepsTakenX++;
            xIndex++;
            continue;
         }

         // Wall on the x pass: the position stops before the blocked step, moveFlag 0 removes
         // drift for the next frame, and wall damage applies above a fifth of maxSpeed.
         this.lastFacing = facing;
         this.moveFlag = 0;
         playerX += stepX * (xIndex - 1);
         hitWall = true;
         int damaged = this.applyDamage(this.health, 0, this.speed);
         if (this.health != damaged) {
            this.health = damaged;
            if (this.jumping) {
               this.maxSpeed -= this.offsetX;
               this.accel -= this.offsetY;
            }

            int[] stats = scaleStats(this.maxSpeed, this.accel, this.friction, this.health, 1000, this.baseMaxSpeed, this.baseAccel, this.baseFriction);
            this.maxSpeed = stats[0];
            this.accel = stats[1];
            this.friction = stats[2];
            if (this.jumping) {
               this.maxSpeed += this.offsetX;
               this.accel += this.offsetY;
            }
         }
         break;
      }

      int stepsTakenY = 0;
      int yIndex = 1;
      // The y pass repeats the x pass from the new playerX, and hitVehicle keeps a second car
      // contact in the same frame from being handled.
      while (yIndex <= steps) {
         if (this.touchObjectsAt(playerX, playerY + stepY * yIndex) && this.isAreaClear(playerX, playerY + stepY * yIndex, 6)) {
            if (this.speed > this.slowSpeed && !this.isAreaClear(playerX, playerY + stepY * yIndex, 5)) {
               this.speed = this.slowSpeed;
            }

            boolean stopped = false;
            for (int e = this.enemies.length - 1; e >= 0; e--) {
               if (!this.enemies[e].collided) {
                  if (!hitVehicle && !this.noOverlap(playerX, playerY + stepY * yIndex, facing, this.enemies[e].x, this.enemies[e].y, this.enemies[e].direction)) {
                     if (this.moveX == 0 && this.moveY == 0) {
                        break;
                     }

                     hitVehicle = true;
                     this.enemies[e].collided = true;
                     if (Math.abs(this.enemies[e].pushY) < this.baseMaxSpeed / 2) {
                        this.enemies[e].pushY += this.moveY / 4;
                     }

                     this.enemies[e].moveFlag = 1;
                     this.velY -= this.moveY / 2;
                     this.moveFlag = 1;
                     if (Math.abs(this.velY) < this.baseMaxSpeed / 2) {
                        playerY += stepY * (yIndex - 1);
                     }

                     yIndex = steps + 1;
                     int damaged = this.applyDamage(this.health, 1, this.speed);
                     if (this.health != damaged) {
                        this.health = damaged;
                        if (this.jumping) {
                           this.maxSpeed -= this.offsetX;
                           this.accel -= this.offsetY;
                        }

                        int[] stats = scaleStats(this.maxSpeed, this.accel, this.friction, this.health, 1000, this.baseMaxSpeed, this.baseAccel, this.baseFriction);
                        this.maxSpeed = stats[0];
                        this.accel = stats[1];
                        this.friction = stats[2];
                        if (this.jumping) {
                           this.maxSpeed += this.offsetX;
                           this.accel += this.offsetY;
                        }
                     }

                     stopped = true;
                     break;
                  }
               } else {
                  this.enemies[e].collided = false;
               }
            }

            if (stopped) {
               break;
            }

            if (yIndex == steps) {
               playerY += stepY * yIndex;
            }

            stepsTakenY++;
            yIndex++;
            continue;
         }

         this.lastFacing = facing;
         this.moveFlag = 0;
         playerY += stepY * (yIndex - 1);
         hitWall = true;
         int damaged = this.applyDamage(this.health, 0, this.speed);
         if (this.health != damaged) {
            this.health = damaged;
            if (this.jumping) {
               this.maxSpeed -= this.offsetX;
               this.accel -= this.offsetY;
            }

            int[] stats = scaleStats(this.maxSpeed, this.accel, this.friction, this.health, 1000, this.baseMaxSpeed, this.baseAccel, this.baseFriction);
            this.maxSpeed = stats[0];
            this.accel = stats[1];
            this.friction = stats[2];
            if (this.jumping) {
               this.maxSpeed += this.offsetX;
               this.accel += this.offsetY;
            }
         }
         break;
      }

      // Slow down or stop depending on how much of the intended move was blocked.
      if (hitVehicle || hitWall) {
         long ratio;
         // ratio is the share of the intended distance actually moved, times 1024. At 700 or below
         // the car stops and any jump ends; below 1000 a jump ends and a speed above half of
         // maxSpeed drops by 20 * accel. Example: totalX 460 in 2 steps with 1 taken and totalY 0
         // gives (1 + 230) * 1024 / 461 = 513, which stops the car.
         if ((ratio = (1 + Math.abs(totalX * stepsTakenX / steps) + Math.abs(totalY * stepsTakenY / steps)) * 1024 / (1 + Math.abs(totalX) + Math.abs(totalY))) <= 700L) {
            if (this.jumping) {
               this.jumping = false;
               this.maxSpeed -= this.offsetX;
               this.accel -= this.offsetY;
            }

            this.speed = 0;
            this.lastFacing = facing;
         } else if (ratio < 1000L) {
            if (this.jumping) {
               this.jumping = false;
               this.maxSpeed -= this.offsetX;
               this.accel -= this.offsetY;
            }

            if (this.speed > this.maxSpeed / 2) {
               this.speed -= 20 * this.accel;
            }

            if (this.speed < 0) {
               this.speed = 0;
            }
         }
      }

      // A wrecked player drops to last place, requests sound slot 7 and vibration, and the race
      // ends with the menu open. Finishing, or every opponent being out, requests slot 5 instead.
      this.currentRegion = regionMap[playerX / 1024][playerY / 1024];
      byte[] lap;
      if ((lap = countLap(this.crossingLine, this.laps, this.currentRegion, this.prevRegion))[0] == 0) {
         this.crossingLine = false;
      } else {
         this.crossingLine = true;
      }

      this.laps = lap[1];
      if (this.health <= 0) {
         this.playerPlace = this.opponentCount + 1;
         this.soundFlags |= 0x80;
         this.vibrateRequested = true;
         this.screenState = 2;
         this.openMenu();
      }

      // Finishing needs midlet.lapCount crossings, since laps starts at -1 and the first crossing
      // brings it to 0.
      if (this.laps >= midlet.lapCount || this.allOpponentsOut()) {
         this.soundFlags |= 0x20;
         this.raceFinished = true;
         this.screenState = 2;
         this.openMenu();
      }

      // Passing health with limit 400 keeps the player's damage effect in step with the car.
      this.updateEffect(this.enemies.length, playerX, playerY, this.health, 400);

      for (int e = this.enemies.length - 1; e >= 0; e--) {
         this.enemies[e].prevRegion = this.enemies[e].region;
         // Each opponent takes the floor heading of its cell, then eases its velocity at its own
         // turnRate.
         this.enemies[e].followTrack(floorTiles[this.enemies[e].x / 1024][this.enemies[e].y / 1024]);
         int[] enemyMotion = computeMovement(this.enemies[e].moveX, this.enemies[e].moveY, this.enemies[e].direction, this.enemies[e].lastDirection, this.enemies[e].pushX, this.enemies[e].pushY, this.enemies[e].turnRate, this.enemies[e].moveFlag);
         this.enemies[e].moveX = enemyMotion[0];
         this.enemies[e].moveY = enemyMotion[1];
         this.enemies[e].lastDirection = (byte)enemyMotion[2];
         this.enemies[e].pushX = enemyMotion[3];
         this.enemies[e].pushY = enemyMotion[4];
         this.enemies[e].moveFlag = 1;
         // Opponents occasionally fire at a nearby player.
         if (this.enemies[e].health > 0 && this.tick % 50 == 5 * e && this.tick > 200
               && Math.abs(this.enemies[e].x - playerX) + Math.abs(this.enemies[e].y - playerY) < 6 * this.missileSpeed && this.enemies[e].canShoot(this.missileSpeed)) {
            // Firing happens when tick % 50 equals 5 * e, which gives opponent e its own tick in
            // each cycle of 50 (opponent 2 fires on ticks 10, 60 and 110). It also needs a tick
            // above 200 and a Manhattan distance below 6 * missileSpeed. The missile takes the
            // first free slot.
            for (int m = 0; m < this.missiles.length; m++) {
               if (this.missiles[m][0] == -1) {
                  this.missiles[m][0] = this.enemies[e].x;
                  this.missiles[m][1] = this.enemies[e].y;
                  int[] shot = directionVector(this.missileSpeed, 0, 0, this.enemies[e].direction);
                  this.missileVelocities[m][0] = shot[0];
                  this.missileVelocities[m][1] = shot[1];
                  this.missiles[m][2] = this.enemies[e].direction;
                  break;
               }
            }
         }

         // Opponents step like the player, limited to a quarter cell per step, but move along both
         // axes together.
         int enemySteps = Math.max(Math.abs(this.enemies[e].moveX * 32), Math.abs(this.enemies[e].moveY * 32)) / 8192 + 1;
         int enemyMoveX = this.enemies[e].moveX;
         int enemyMoveY = this.enemies[e].moveY;
         int enemyStepX = enemyMoveX / enemySteps;
         int enemyStepY = enemyMoveY / enemySteps;
         int targetX = this.enemies[e].x + this.enemies[e].moveX;
         int targetY = this.enemies[e].y + this.enemies[e].moveY;
         boolean movingAway = false;
         // movingAway lets an opponent keep going after touching the player if its move takes it
         // further away from the player.
         if (Math.abs(targetX - playerX) + Math.abs(targetY - playerY) > Math.abs(this.enemies[e].x - playerX) + Math.abs(this.enemies[e].y - playerY)) {
            movingAway = true;
         }

         int enemyStep = 1;
         while (enemyStep <= enemySteps) {
            if (this.isAreaClear(this.enemies[e].x + enemyStepX * enemyStep, this.enemies[e].y + enemyStepY * enemyStep, 6)) {
               if (!this.enemies[e].collided) {
                  // Contact with the player pushes the player by a quarter of the opponent's move
                  // and the opponent back by half, with the same caps as the player's pushes, and
                  // deals contact damage. An opponent moving towards the player stops for this
                  // frame.
                  if (!this.noOverlap(this.enemies[e].x + enemyStepX * enemyStep, this.enemies[e].y + enemyStepY * enemyStep, this.enemies[e].direction, playerX, playerY, facing)) {
                     if (this.enemies[e].moveX == 0 && this.enemies[e].moveY == 0) {
                        break;
                     }

                     this.enemies[e].collided = true;
                     if (Math.abs(this.velX) < this.baseMaxSpeed / 2) {
                        this.velX += this.enemies[e].moveX / 4;
                     }

                     if (Math.abs(this.velY) < this.baseMaxSpeed / 2) {
                        this.velY += this.enemies[e].moveY / 4;
                     }

                     this.moveFlag = 1;
                     if (Math.abs(this.enemies[e].pushX) < this.baseMaxSpeed / 2) {
                        this.enemies[e].pushX -= this.enemies[e].moveX / 2;
                     }

                     if (Math.abs(this.enemies[e].pushY) < this.baseMaxSpeed / 2) {
                        this.enemies[e].pushY -= this.enemies[e].moveY / 2;
                     }

                     this.enemies[e].moveFlag = 1;
                     int damaged = this.applyDamage(this.enemies[e].health, 1, this.enemies[e].speed);
                     if (this.enemies[e].health != damaged) {
                        this.enemies[e].health = damaged;
                        int[] stats = scaleStats(this.enemies[e].maxSpeed, this.enemies[e].accel, this.enemies[e].turnRate, this.enemies[e].health, this.enemies[e].fullHealth, this.enemies[e].baseMaxSpeed, this.enemies[e].baseAccel, this.enemies[e].baseTurnRate);
                        this.enemies[e].maxSpeed = stats[0];
                        this.enemies[e].accel = stats[1];
                        this.enemies[e].turnRate = stats[2];
                     }

                     if (!movingAway) {
                        break;
                     }
                  }
               } else {
                  this.enemies[e].collided = false;
               }

               boolean pushed = false;
               // Between opponents: when one is closing on another and not avoiding, an overlap
               // pushes the other by half the move, recoils this one by half, adds 2 to bumpCount
               // and stops this frame. At 8 + 3 * e bumps the opponent starts avoiding, ignoring
               // the others until bumpCount falls below half of that. Example: e 1 gives 11 and 5.
               for (int other = this.enemies.length - 1; other >= 0; other--) {
                  if (other != e) {
                     if (!this.enemies[e].avoiding && Math.abs(targetX - this.enemies[other].x) + Math.abs(targetY - this.enemies[other].y)
                           <= Math.abs(this.enemies[e].x - this.enemies[other].x) + Math.abs(this.enemies[e].y - this.enemies[other].y)) {
                        if (this.enemies[e].bumpCount < 8 + e * 3 && !this.noOverlap(this.enemies[e].x + enemyStepX * enemyStep, this.enemies[e].y + enemyStepY * enemyStep, this.enemies[e].direction, this.enemies[other].x, this.enemies[other].y, this.enemies[other].direction)) {
                           this.enemies[other].pushX += this.enemies[e].moveX / 2;
                           this.enemies[other].pushY += this.enemies[e].moveY / 2;
                           this.enemies[other].moveFlag = 1;
                           this.enemies[e].pushX -= this.enemies[e].moveX / 2;
                           this.enemies[e].pushY -= this.enemies[e].moveY / 2;
                           this.enemies[e].moveFlag = 1;
                           this.enemies[e].bumpCount += 2;
                           pushed = true;
                           break;
                        }

                        this.enemies[e].avoiding = true;
                     }

                     if (other == 0) {
                        this.enemies[e].bumpCount--;
                     }

                     if (this.enemies[e].avoiding && this.enemies[e].bumpCount < (8 + e * 3) / 2) {
                        this.enemies[e].avoiding = false;
                     }
                  }
               }

               if (pushed) {
                  break;
               }

               if (enemyStep == enemySteps) {
                  this.enemies[e].x += enemyStepX * enemyStep;
                  this.enemies[e].y += enemyStepY * enemyStep;
               }

               enemyStep++;
               continue;
            }

            // Wall: the opponent stops before the blocked step, loses 6 * accel of speed (not
            // below 0), takes its cell's floor heading without drift, and takes wall damage.
            this.enemies[e].x += enemyStepX * (enemyStep - 1);
            this.enemies[e].y += enemyStepY * (enemyStep - 1);
            this.enemies[e].speed -= 6 * this.enemies[e].accel;
            if (this.enemies[e].speed < 0) {
               this.enemies[e].speed = 0;
            }

            this.enemies[e].direction = floorTiles[this.enemies[e].x / 1024][this.enemies[e].y / 1024];
            this.enemies[e].lastDirection = this.enemies[e].direction;
            this.enemies[e].moveFlag = 0;
            int damaged = this.applyDamage(this.enemies[e].health, 0, this.enemies[e].speed);
            if (this.enemies[e].health != damaged) {
               this.enemies[e].health = damaged;
               int[] stats = scaleStats(this.enemies[e].maxSpeed, this.enemies[e].accel, this.enemies[e].turnRate, this.enemies[e].health, this.enemies[e].fullHealth, this.enemies[e].baseMaxSpeed, this.enemies[e].baseAccel, this.enemies[e].baseTurnRate);
               this.enemies[e].maxSpeed = stats[0];
               this.enemies[e].accel = stats[1];
               this.enemies[e].turnRate = stats[2];
            }
            break;
         }

         // Opponent lap counting mirrors the player's.
         this.enemies[e].region = regionMap[this.enemies[e].x / 1024][this.enemies[e].y / 1024];
         byte[] enemyLap;
         if ((enemyLap = countLap(this.enemies[e].crossingLine, this.enemies[e].laps, this.enemies[e].region, this.enemies[e].prevRegion))[0] == 0) {
            this.enemies[e].crossingLine = false;
         } else {
            this.enemies[e].crossingLine = true;
         }

         this.enemies[e].laps = enemyLap[1];
         // On the first frame a wreck is seen, maxSpeed goes to 0 and turnRate quadruples, which
         // slows computeMovement's easing; sound slot 6 is requested. maxSpeed 0 then marks the
         // wreck as handled.
         if (this.enemies[e].health <= 0 && this.enemies[e].maxSpeed != 0) {
            this.enemies[e].maxSpeed = 0;
            this.enemies[e].turnRate *= 4;
            this.soundFlags |= 0x40;
         }

         this.updateEffect(e, this.enemies[e].x, this.enemies[e].y, this.enemies[e].health, 400);
      }

      // A wrecked player keeps the last place given above.
      if (this.health > 0) {
         this.updateRank();
      }
   }

   /**
    * Builds an ARGB image at 2 pixels per cell. Each of a cell's 64 mask bits maps to one of its
    * 2-by-2 pixels (bit * 2 / 8), and a pixel is coloured when the bit is open on both the slow
    * and the blocking layer. Start-line cells use a second colour constant. Example: a 40-by-30
    * map gives an 80-by-60 image.
    */
   public final void buildMinimap() {
      int[] pixels;
      int length = (pixels = new int[this.mapCols * this.mapRows * 2 * 2]).length;
      while (--length >= 0) {
         pixels[length] = 0;
      }

      for (int col = 0; col < this.mapCols; col++) {
         for (int row = 0; row < this.mapRows; row++) {
            byte tile = levelTiles[col][row];
            boolean startLine = false;
            if (tile >= pathTileLow && tile <= pathTileHigh) {
               startLine = true;
            }

            int floorMask = tileInfo[tile][5];
            int wallMask = tileInfo[tile][6];
            for (int bitX = 0; bitX < 8; bitX++) {
               for (int bitY = 0; bitY < 8; bitY++) {
                  if (((tileMasks[floorMask][bitY] | tileMasks[wallMask][bitY]) & 1 << 7 - bitX) == 0) {
                     int pixel = (row * 2 + bitY * 2 / 8) * this.mapCols * 2 + col * 2 + bitX * 2 / 8;
                     if (!startLine) {
                        pixels[pixel] = 1728053247;
                     } else {
                        pixels[pixel] = -1426124527;
                     }
                  }
               }
            }
         }
      }

      // Outline the track with black pixels next to empty ones.
      int width = this.mapCols * 2;
      int height = this.mapRows * 2;
      // In-place pass in which each empty pixel blackens its non-empty neighbours, outlining the
      // track. Border pixels are not visited.
      for (int y = 1; y < height - 1; y++) {
         for (int x = 1; x < width - 1; x++) {
            int pixel = y * width + x;
            if (pixels[pixel] == 0) {
               if (pixels[pixel - 1] != 0) {
                  pixels[pixel - 1] = -16777216;
               }

               if (pixels[pixel + 1] != 0) {
                  pixels[pixel + 1] = -16777216;
               }

               if (pixels[pixel - width] != 0) {
                  pixels[pixel - width] = -16777216;
               }

               if (pixels[pixel + width] != 0) {
                  pixels[pixel + width] = -16777216;
               }
            }
         }
      }

      this.minimap = Image.createRGBImage(pixels, this.mapCols * 2, this.mapRows * 2, true);
   }

   private void openMenu() {
      // Clearing keyHeld stops the held-key count while the menu is up.
      this.keyHeld = false;
      this.menuOpen = true;
   }

   private void selectMenuItem() {
      // Item 0 resumes the race. Item 1 closes the menu and queues the music toggle for
      // handlePendingAction on the next frame. Items 2 to 4 end the game loop, whose exit code
      // reads menuSelection.
      switch (this.menuSelection) {
         case 1:
            this.pendingAction = 2;
            this.menuOpen = false;
            return;
         case 2:
         case 3:
         case 4:
            this.running = false;
            return;
         default:
            this.menuOpen = false;
            return;
      }
   }

   // Seeds the flood fill along the whole start line in both directions.
   private void floodStartLine(short col, short row, byte orientation) {
      // Walks along the line from the start cell, first in the negative direction and then the
      // positive one. At each cell it claims the next line cell with region 0, rolling back its
      // queue entry so line cells are not expanded. It also claims the current cell's lap-side
      // neighbour (below for orientation 0, left for orientation 1) with region 1. A walk stops at
      // the first neighbour that is blocked or already claimed.
      if (orientation == 0) {
         short direction = 1;
         do {
            direction *= -1;
            boolean extending = true;
            int offset = 0;
            while (extending) {
               short tail = this.queueTail;
               int neighbor = 4;
               if (direction < 0) {
                  neighbor = 3;
               }

               this.visitNeighbor(col + offset * direction, row, 0, neighbor);
               if (tail != this.queueTail) {
                  this.queueTail = tail;
                  this.visitNeighbor(col + offset * direction, row, 1, 6);
                  offset++;
                  continue;
               }

               extending = false;
            }
         } while (direction < 0);
         return;
      }

      short direction = 1;
      do {
         direction *= -1;
         boolean extending = true;
         int offset = 0;
         while (extending) {
            short tail = this.queueTail;
            int neighbor = 6;
            if (direction < 0) {
               neighbor = 1;
            }

            this.visitNeighbor(col, row + offset * direction, 0, neighbor);
            if (tail != this.queueTail) {
               this.queueTail = tail;
               this.visitNeighbor(col, row + offset * direction, 1, 3);
               offset++;
               continue;
            }

            extending = false;
         }
      } while (direction < 0);
   }

   private void expandRegion(int col, int row, int distance) {
      // Offers all eight neighbours the given distance; visitNeighbor claims only the open,
      // unclaimed ones.
      for (int direction = 0; direction < 8; direction++) {
         this.visitNeighbor(col, row, distance, direction);
      }
   }

   private void visitNeighbor(int col, int row, int distance, int direction) {
      // Claims the neighbour when it lies inside the map, is still -1, and both facing edge bits
      // are clear on the blocking layer (tileInfo column 6). A claim sets the distance and queues
      // the cell. queueTail wraps to 0 at queueCapacity, and buildRegionMap scans the whole ring
      // on each pass. floodStartLine detects a claim by comparing queueTail.
      int nextCol = col + neighborOffsets[direction][0];
      int nextRow = row + neighborOffsets[direction][1];
      if (nextCol >= 0 && nextRow >= 0 && nextCol < regionMap.length && nextRow < regionMap[0].length) {
         int fromMask = tileInfo[levelTiles[col][row]][6];
         int toMask = tileInfo[levelTiles[nextCol][nextRow]][6];
         if (regionMap[nextCol][nextRow] < 0 && (tileMasks[fromMask][neighborOffsets[direction][2]] & 1 << neighborOffsets[direction][3]) == 0 && (tileMasks[toMask][neighborOffsets[direction][4]] & 1 << neighborOffsets[direction][5]) == 0) {
            regionMap[nextCol][nextRow] = distance;
            this.floodQueue[this.queueTail][0] = (short)nextCol;
            this.floodQueue[this.queueTail++][1] = (short)nextRow;
            if (this.queueTail == this.queueCapacity) {
               this.queueTail = 0;
            }
         }
      }
   }

   // Scales speed, acceleration and turn rate down with remaining health.
   private static int[] scaleStats(int maxSpeed, int accel, int turnRate, int health, int maxHealth, int baseMaxSpeed, int baseAccel, int baseTurnRate) {
      // Each value becomes base * (3 + health / maxHealth) / 4, from 75% at 0 health to 100% at
      // full health. Example: base 460 at 600 of 1000 gives (1380 + 276) / 4 = 414. The turn rate
      // stays at least 1 because computeMovement divides by it.
      int scaledSpeed = (3 * baseMaxSpeed + baseMaxSpeed * health / maxHealth) / 4;
      int scaledAccel = (3 * baseAccel + baseAccel * health / maxHealth) / 4;
      int scaledTurn;
      if ((scaledTurn = (3 * baseTurnRate + baseTurnRate * health / maxHealth) / 4) <= 0) {
         scaledTurn = 1;
      }

      return new int[]{scaledSpeed, scaledAccel, scaledTurn};
   }

   static {
      // The game thread replaces pathTileLow and pathTileHigh per tile set, while spawnTileLow and
      // spawnTileHigh keep 99 to 101. random is shared by randomInt.
      random = new Random();
      levelTileIds = new int[][]{{102, 104}, {94, 96}, {98, 100}};
      pathTileLow = 98;
      pathTileHigh = 100;
      spawnTileLow = 99;
      spawnTileHigh = 101;
      facing = 0;
      tileInfo = null;
      animTick = 3;
      spinning = false;
      neighborOffsets = new int[][]{{-1, -1, 0, 7, 7, 0}, {0, -1, 0, 3, 7, 3}, {1, -1, 0, 0, 7, 7}, {-1, 0, 3, 7, 3, 0}, {1, 0, 3, 0, 3, 7}, {-1, 1, 7, 7, 0, 0}, {0, 1, 7, 3, 0, 3}, {1, 1, 7, 0, 0, 7}};
      soundEvents = new int[]{5, 7, 6, 2, 3, 1, 4};
   }
}
