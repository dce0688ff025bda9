/*
 * Draws one frame of a tile-map game on a 480x360 screen. The camera eases toward a target point
 * and is clamped to the map. The tile layer is repainted incrementally in a wrapping off-screen
 * buffer, and then objects, pickups, enemies, bubbles, the player, boss parts, chase lines and the
 * HUD are drawn from GameState's flat int arrays. loadAssets (stages 0 and 1), loadTiles,
 * initLayer and, for some level types, loadRewardSprites must run before render. render reads
 * cameraPoints, layerData, tileImages and the sprites those calls set. releaseSprites drops
 * everything and resets loadedLevel, so the next loadTiles reloads from scratch.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MapRenderer {
   /**
    * Row stride of GameState.heightLayers[0], taken from GameState.mapStride in initLayer. It is
    * shared by every layer, so the last initLayer call decides it.
    */
   private static int iMapRowStride;
   public static Sprite charSprite;
   public static Sprite bubbleSprite;
   private static Sprite[] enemySprites;
   private static Sprite itemSprite;
   private static Sprite pickupSprite;
   public static Sprite[] doorSprites;
   private static Sprite headSprite;
   public static Sprite headEffectSprite;
   public static Sprite glowSprite;
   public static Sprite[] rewardSprites;
   public static Sprite rewardOverlay;
   private static ImageStrip hudStrip;
   private static Sprite switchSprite;
   private static Sprite hudSprite;
   public static Sprite mapSprite;
   public static Sprite chaseSprite;
   /**
    * Advanced once per frame that draws a chase line. It offsets the chase-sprite frames so they
    * animate.
    */
   private static int scrollTicks;
   /**
    * Advanced once per HUD draw and used as the frame for the animated HUD icons.
    */
   private static int hudTicks;
   /**
    * Flat x,y pairs in GameState position units. cameraIndex points at the x of the pair the
    * camera follows.
    */
   public static int[] cameraPoints;
   public static int cameraIndex;
   /**
    * While true, the next render jumps straight to the target instead of easing, except during the
    * actions handled separately there.
    */
   public static boolean cameraSnap = true;
   /**
    * Unclamped camera position in pixels. It keeps its own easing state from frame to frame.
    */
   private static int cameraX;
   private static int cameraY;
   /**
    * Camera after clamping to the map. Every sprite is drawn at its world pixel minus this, and it
    * may be negative when the map is smaller than the screen.
    */
   private static int viewX;
   private static int viewY;
   /**
    * Fixed-length text buffers that are filled digit by digit in place each frame, then handed to
    * HudRenderer.drawText.
    */
   private static TextBuffer scoreText;
   private static TextBuffer livesText;
   private static TextBuffer countText;
   private static TextBuffer valueText;
   /**
    * When set, the next render repaints the whole tile buffer and then clears the flag.
    */
   public static boolean forceRedraw;
   /**
    * The screen size plus 15, passed through alignTile, so the width and height are rounded up to
    * whole tiles.
    */
   private static final int alignedScreenWidth;
   private static final int alignedScreenHeight;
   /**
    * One tile larger than the aligned screen on each axis, so that a view starting mid-tile still
    * fits, with partial tiles at both edges.
    */
   private static final int layerBufferWidth;
   private static final int layerBufferHeight;
   /**
    * Records of 12 ints per layer (base index*12): 0 is the tile layer index (-1 unused), 1 holds
    * the flags, 2 and 3 the map size in tiles, 4 and 5 the scroll drawn last, 6 and 7 the viewport
    * origin on screen, 8 and 9 the viewport size, and 10 and 11 the wrap buffer size.
    */
   private static int[] layerData;
   private static Image[] layerImages;
   private static Graphics[] layerGraphics;
   private static int tileImageCount;
   /**
    * Two slots, but loadTiles fills only slot 0. Cell values pick a vertical offset into this
    * image.
    */
   private static Image[] tileImages;
   /**
    * Level whose tile image and map sprite are loaded. -1 means none, which forces the next
    * loadTiles to load.
    */
   private static int loadedLevel;

   static {
      forceRedraw = false;
      // 495 is 480+15, so the aligned width covers the whole screen even when rounding up.
      alignedScreenWidth = GameState.alignTile(495);
      alignedScreenHeight = GameState.alignTile(375);
      layerBufferWidth = alignedScreenWidth + 16;
      layerBufferHeight = alignedScreenHeight + 16;
      layerData = null;
      loadedLevel = -1;
   }

   /**
    * Stage 0 loads every sprite and then falls into the inner switch, where it only runs the
    * garbage collector and returns. It therefore never builds the text buffers. Stage 1 skips the
    * loads and builds only the text buffers, and any other stage does nothing. Both stages must
    * run before render. Any Exception or Error, out-of-memory included, is caught and reported as
    * AppController.errorCode = 1 instead of being thrown.
    */
   public static void loadAssets(int stage) {
      try {
         switch (stage) {
            case 0:
               hudSprite = Sprite.load("/hud");
               hudStrip = ImageStrip.load("/strip.png", new boolean[]{true, true, true, true});
               itemSprite = Sprite.load("/items");
               pickupSprite = Sprite.load("/pck");
               doorSprites = new Sprite[6];
               doorSprites[0] = Sprite.loadSet("/door", 5);
               doorSprites[5] = Sprite.load("/de");
               // Player and bubble sprites are chosen by GameState.characterIndex.
               // reloadPlayerSprites repeats these two loads when it changes.
               charSprite = Sprite.load("/char" + GameState.characterIndex);
               bubbleSprite = Sprite.load("/bb" + GameState.characterIndex);
               enemySprites = new Sprite[9];

               for(int i = 0; i < 9; ++i) {
                  enemySprites[i] = Sprite.load("/en0" + i);
               }

               headSprite = Sprite.load("/hd");
               headEffectSprite = Sprite.load("/hde");
               switchSprite = Sprite.load("/b_sw");
               glowSprite = Sprite.load("/cg");
            default:
               try {
                  switch (stage) {
                     case 0:
                        System.gc();
                        return;
                     case 1:
                        scoreText = new TextBuffer(8, 8);
                        scoreText.setLength(8);
                        livesText = new TextBuffer(4, 4);
                        livesText.setLength(4);
                        // The first two characters of the lives and count texts stay as "x ";
                        // render writes only the last two positions, for example "x 12".
                        livesText.setChar(0, 'x');
                        livesText.setChar(1, ' ');
                        countText = new TextBuffer(4, 4);
                        countText.setLength(4);
                        countText.setChar(0, 'x');
                        countText.setChar(1, ' ');
                        valueText = new TextBuffer(6, 6);
                        valueText.setLength(6);
                     default:
                  }
               } catch (Exception ex) {
                  AppController.errorCode = 1;
               } catch (OutOfMemoryError oom) {
                  AppController.errorCode = 1;
               } catch (Error err) {
                  AppController.errorCode = 1;
               }
         }
      } catch (Exception ex) {
         AppController.errorCode = 1;
      } catch (OutOfMemoryError oom) {
         AppController.errorCode = 1;
      } catch (Error err) {
         AppController.errorCode = 1;
      }

   }

   /**
    * Drops the references to every sprite, tile image, text buffer and layer buffer, then asks for
    * garbage collection. Resetting loadedLevel makes the next loadTiles reload its images.
    * loadAssets and loadTiles must run again before render.
    */
   public static void releaseSprites() {
      hudSprite = null;
      hudStrip = null;
      itemSprite = null;
      pickupSprite = null;
      doorSprites = null;
      charSprite = null;
      bubbleSprite = null;
      if (enemySprites != null) {
         for(int i = 0; i < 9; ++i) {
            enemySprites[i] = null;
         }
      }

      enemySprites = null;
      headSprite = null;
      headEffectSprite = null;
      switchSprite = null;
      glowSprite = null;
      if (tileImages != null) {
         tileImages[1] = null;
         tileImages[0] = null;
      }

      tileImages = null;
      loadedLevel = -1;
      scoreText = null;
      livesText = null;
      countText = null;
      valueText = null;
      releaseLayers();
      rewardSprites = null;
      System.gc();
   }

   public static void render(Graphics g) {
      // The target point is converted to pixels, then offset by half the screen (240, 180) so that
      // it sits at the screen centre.
      int targetX = GameState.toPixel(cameraPoints[cameraIndex]);
      int targetY = GameState.toPixel(cameraPoints[cameraIndex + 1]);
      int desiredX = targetX - 240;
      int desiredY = targetY - 180;
      // Each bound applies only when it is non-negative and the bounded window still fits inside
      // the map. For example, with cameraMinX at pixel 100 and a map 800 wide, a desired x of 40
      // becomes 100 because 100+480 < 800.
      if (GameState.cameraMinX >= 0 && desiredX < GameState.toPixel(GameState.cameraMinX) && GameState.toPixel(GameState.cameraMinX) + 480 < GameState.tileToPixel(GameState.mapWidth)) {
         desiredX = GameState.toPixel(GameState.cameraMinX);
      }

      if (GameState.cameraMinY >= 0 && desiredY < GameState.toPixel(GameState.cameraMinY) && GameState.toPixel(GameState.cameraMinY) + 360 < GameState.tileToPixel(GameState.mapHeight)) {
         desiredY = GameState.toPixel(GameState.cameraMinY);
      }

      if (GameState.cameraMaxX >= 0 && desiredX + 480 > GameState.toPixel(GameState.cameraMaxX) && GameState.toPixel(GameState.cameraMaxX) - 480 >= 0) {
         desiredX = GameState.toPixel(GameState.cameraMaxX) - 480;
      }

      if (GameState.cameraMaxY >= 0 && desiredY + 360 > GameState.toPixel(GameState.cameraMaxY) && GameState.toPixel(GameState.cameraMaxY) - 360 >= 0) {
         desiredY = GameState.toPixel(GameState.cameraMaxY) - 360;
      }

      if (cameraSnap) {
         // While the snap is pending and the action is 47, 48 or 28, the camera instead eases by
         // 1/32 of the gap. Shifts bind looser than subtraction, so this is (desired-camera)>>5.
         // Setting desired to the eased value makes the 1/4 step below a no-op, and the snap stays
         // pending.
         if (GameState.currentAction == 47 || GameState.currentAction == 48 || GameState.currentAction == 28) {
            if (cameraX != desiredX) {
               cameraX += desiredX - cameraX >> 5;
            }

            if (cameraY != desiredY) {
               cameraY += desiredY - cameraY >> 5;
            }

            desiredY = cameraY;
            desiredX = cameraX;
         } else {
            cameraX = desiredX;
            cameraY = desiredY;
            cameraSnap = false;
         }
      }

      // Normal easing closes a quarter of the gap per frame: from 0 toward 100 it goes to 25, then
      // 43 (75>>2 = 18). A positive gap of 1 to 3 pixels gives 0 and stays, while a negative gap
      // still moves by at least -1 because the shift rounds down.
      if (cameraX != desiredX) {
         cameraX += desiredX - cameraX >> 2;
      }

      if (cameraY != desiredY) {
         cameraY += desiredY - cameraY >> 2;
      }

      viewX = cameraX;
      viewY = cameraY;
      // Clamping to 0 happens first, so for maps at least one screen wide the right-edge clamp
      // below wins when both apply.
      if (viewX < 0) {
         viewX = 0;
      }

      if (viewY < 0) {
         viewY = 0;
      }

      // A map narrower than the screen gets a negative view, centring it: a 320-pixel map gives
      // (320-480)>>1 = -80, so the map spans screen x 80 to 400.
      if (GameState.tileToPixel(GameState.mapWidth) < 480) {
         viewX = GameState.tileToPixel(GameState.mapWidth) - 480;
         viewX >>= 1;
      } else if (viewX + 480 > GameState.tileToPixel(GameState.mapWidth)) {
         viewX = GameState.tileToPixel(GameState.mapWidth) - 480;
      }

      if (GameState.tileToPixel(GameState.mapHeight) < 360) {
         viewY = GameState.tileToPixel(GameState.mapHeight) - 360;
         viewY >>= 1;
      } else if (viewY + 360 > GameState.tileToPixel(GameState.mapHeight)) {
         viewY = GameState.tileToPixel(GameState.mapHeight) - 360;
      }

      // The screen is cleared to black first, so areas outside the map or not covered by tiles
      // stay black.
      g.setColor(0);
      g.setClip(0, 0, 480, 360);
      g.fillRect(0, 0, 480, 360);

      // Any exception in the tile pass is swallowed, so the sprites and HUD below are still drawn
      // that frame.
      try {
         g.setClip(0, 0, 480, 360);
         int scrollX = viewX;
         int scrollY = viewY;
         Graphics screen = g;
         boolean direct = false;
         Graphics target;
         int offsetX;
         int offsetY;
         int columns;
         int rows;
         int wrapWidth;
         int wrapHeight;
         // Only layer record 0 (layerData indices 0 to 11) is rendered here. In the direct branch,
         // columns = 9 always triggers the full-redraw rule below, so every row is drawn to the
         // screen each frame.
         if ((target = layerGraphics[0]) == null) {
            // No cached layer buffer: draw the whole view straight to the screen
            offsetX = layerData[6] - GameState.tileOffset(scrollX);
            offsetY = layerData[7] - GameState.tileOffset(scrollY);
            columns = 9;
            rows = 0;
            target = screen;
            direct = true;
            wrapWidth = layerData[8];
            wrapHeight = GameState.tileToPixel(GameState.toTile(layerData[9] + 16 - 1)) + 1;
         } else {
            // In buffered mode the view origin maps to scroll modulo the buffer size, and columns
            // and rows count the whole tiles scrolled since the last frame, as absolute values.
            offsetX = scrollX % layerData[10];
            offsetY = scrollY % layerData[11];
            columns = GameState.toTile(scrollX) - GameState.toTile(layerData[4]);
            rows = GameState.toTile(scrollY) - GameState.toTile(layerData[5]);
            if (columns < 0) {
               columns = -columns;
            }

            if (rows < 0) {
               rows = -rows;
            }

            wrapWidth = layerData[10];
            wrapHeight = layerData[11];
         }

         if (forceRedraw) {
            columns = 9;
            forceRedraw = false;
         }

         // A jump of more than 8 tiles, a forced redraw or direct mode switches to repainting
         // every row covering the wrap height, and the column pass is skipped.
         if (columns > 8 || rows > 8) {
            columns = 0;
            rows = GameState.toTile(wrapHeight + 16 - 1);
         }

         // Redraw the tile columns that scrolled into the wrapped buffer
         if (columns > 0) {
            // Tile indices address the map arrays with a +2 offset, skipping two leading entries,
            // and the height layer uses its own row stride.
            int drawX = GameState.alignTile(offsetX);
            int drawY = GameState.alignTile(offsetY);
            int tileX = GameState.toTile(scrollX);
            int tileY = GameState.toTile(scrollY);
            int mapIndex = tileY * layerData[2] + tileX;
            int heightIndex = tileY * iMapRowStride + tileX;
            // When scrolling right, the new columns sit at the right edge of the view. With
            // 16-pixel tiles and a 480 viewport, 30 tiles fit; for columns = 2 the skip is 30 - 1
            // = 29, so tile columns +29 and +30 (the partial one) are redrawn. When scrolling
            // left, the new columns start at the view's left edge with no skip.
            if (scrollX > layerData[4]) {
               drawX += GameState.alignTile(layerData[8] + 16 - 1) - GameState.tileToPixel(columns - 1);
               if (drawX >= layerData[10]) {
                  drawX -= layerData[10];
               }

               int skip = GameState.toTile(layerData[8] + 16 - 1) - (columns - 1);
               mapIndex += skip;
               heightIndex += skip;
               tileX += skip;
            }

            int tileImage = layerData[1] & 0x3f;
            // Bit 0x80 of the flags means cells of height 0 are left untouched. The low six bits
            // only seed the image index.
            boolean skipEmpty = (layerData[1] & 0x80) != 0;
            int columnMapIndex = mapIndex;
            int columnHeightIndex = heightIndex;
            int startTileY = tileY;
            int column = 0;

            while(column < columns) {
               int cellMapIndex = columnMapIndex - layerData[2];
               int cellHeightIndex = columnHeightIndex - iMapRowStride;
               int cellTileY = startTileY - 1;

               // Each new column is repainted over the full buffer height, starting from the top
               // visible tile row. drawY wraps back to 0 at the buffer height.
               for(int remaining = GameState.toTile(layerData[11]); remaining > 0; remaining--) {
                  cellMapIndex += layerData[2];
                  cellHeightIndex += iMapRowStride;
                  cellTileY++;
                  int lowerHeight = 0;
                  int height;
                  // Cells outside the map get height 0, so with the 0x80 flag they are skipped.
                  // Inside the map, image 0 is used.
                  if (tileX >= 0 && cellTileY >= 0 && tileX < layerData[2] && cellTileY < layerData[3]) {
                     if (GameState.heightLayers[0] != null) {
                        lowerHeight = GameState.tileToPixel(GameState.heightLayers[0][cellHeightIndex + 2]);
                     }

                     height = GameState.tileToPixel(GameState.tileLayers[layerData[0]][cellMapIndex + 2]);
                     tileImage = 0;
                  } else {
                     lowerHeight = 0;
                     height = 0;
                  }

                  if (height > 0 || !skipEmpty) {
                     // Clipping to the 16x16 slot and shifting the image up by the cell value in
                     // pixels selects one 16-pixel band of the tile image. A non-zero height layer
                     // value first draws a band underneath.
                     target.setClip(drawX, drawY, 16, 16);
                     if (lowerHeight > 0) {
                        target.drawImage(tileImages[tileImage], drawX, drawY - lowerHeight, Graphics.TOP | Graphics.LEFT);
                     }

                     target.drawImage(tileImages[tileImage], drawX, drawY - height, Graphics.TOP | Graphics.LEFT);
                  }

                  drawY += 16;
                  if (drawY >= layerData[11]) {
                     drawY = 0;
                  }
               }

               // Columns advance one tile right and wrap to buffer x 0 at the buffer width.
               tileX++;
               drawX += 16;
               if (drawX >= layerData[10]) {
                  drawX = 0;
               }

               column++;
               columnMapIndex++;
               columnHeightIndex++;
            }
         }

         // Redraw the tile rows that scrolled into the wrapped buffer
         if (rows > 0) {
            int wrapStartX;
            int wrapStartY;
            int startX;
            int drawY;
            // In direct mode the row starts at the screen offset (possibly mid-tile) and wraps at
            // the 480-pixel viewport. In buffered mode it starts at the tile-aligned buffer
            // position and wraps to 0.
            if (direct) {
               wrapStartX = offsetX;
               wrapStartY = offsetY;
               startX = wrapStartX;
               drawY = wrapStartY;
            } else {
               wrapStartX = 0;
               wrapStartY = 0;
               startX = GameState.tileToPixel(GameState.toTile(offsetX));
               drawY = GameState.tileToPixel(GameState.toTile(offsetY));
            }

            int tileX = GameState.toTile(scrollX);
            int tileY = GameState.toTile(scrollY);
            int mapIndex = tileY * layerData[2] + tileX;
            int heightIndex = tileY * iMapRowStride + tileX;
            // When scrolling down, only the bottom rows are new, which mirrors the column skip.
            // Direct mode always redraws all rows from the top.
            if (scrollY > layerData[5] && !direct) {
               drawY += GameState.alignTile(layerData[9] + 16 - 1) - GameState.tileToPixel(rows - 1);
               if (drawY >= layerData[11]) {
                  drawY -= layerData[11];
               }

               int skip = GameState.toTile(layerData[9] + 16 - 1) - (rows - 1);
               mapIndex += skip * layerData[2];
               heightIndex += skip * iMapRowStride;
               tileY += skip;
            }

            int tileImage = layerData[1] & 0x3f;
            boolean skipEmpty = (layerData[1] & 0x80) != 0;
            int rowStartX = startX;
            // A negative start (view left of the map) becomes the wrap point, so that the row loop
            // can still come back to where it began.
            if (wrapStartX != rowStartX && rowStartX < 0) {
               wrapStartX = rowStartX;
            }

            int rowMapIndex = mapIndex;
            int rowHeightIndex = heightIndex;
            int startTileX = tileX;
            int row = 0;

            while(row < rows) {
               int cellMapIndex = rowMapIndex - 1;
               int cellHeightIndex = rowHeightIndex - 1;
               int drawX = rowStartX;
               int cellTileX = startTileX - 1;

               // Draws one full row around the wrap width. The loop ends only when drawX lands
               // exactly on rowStartX again, which depends on the start and wrap points being 16
               // pixels apart in steps.
               do {
                  cellMapIndex++;
                  cellHeightIndex++;
                  cellTileX++;
                  int lowerHeight = 0;
                  int height;
                  if (cellTileX >= 0 && tileY >= 0 && cellTileX < layerData[2] && tileY < layerData[3]) {
                     if (GameState.heightLayers[0] != null) {
                        lowerHeight = GameState.tileToPixel(GameState.heightLayers[0][cellHeightIndex + 2]);
                     }

                     height = GameState.tileToPixel(GameState.tileLayers[layerData[0]][cellMapIndex + 2]);
                     tileImage = 0;
                  } else {
                     lowerHeight = 0;
                     height = 0;
                  }

                  if (height > 0 || !skipEmpty) {
                     target.setClip(drawX, drawY, 16, 16);
                     if (lowerHeight > 0) {
                        target.drawImage(tileImages[tileImage], drawX, drawY - lowerHeight, Graphics.TOP | Graphics.LEFT);
                     }

                     target.drawImage(tileImages[tileImage], drawX, drawY - height, Graphics.TOP | Graphics.LEFT);
                  }

                  // In direct mode, reaching 480 jumps back to wrapStartX, which equals rowStartX,
                  // so each row is drawn once across the screen.
                  drawX += 16;
                  if (drawX >= wrapWidth) {
                     drawX = wrapStartX;
                  }
               } while(drawX != rowStartX);

               // Rows move down one tile in the map and one tile in the buffer, and drawY wraps to
               // wrapStartY at the wrap height.
               tileY++;
               drawY += 16;
               if (drawY >= wrapHeight) {
                  drawY = wrapStartY;
               }

               row++;
               rowMapIndex += layerData[2];
               rowHeightIndex += iMapRowStride;
            }
         }

         // Blit the wrapped layer buffer as four quadrants
         if (!direct) {
            // The view starts at (offsetX, offsetY) inside the wrapping buffer, so four copies
            // offset by the buffer size fill the viewport. For example, with offsetX 100, the
            // first copy shows buffer x 100 onward at screen 0, and the copies shifted by the
            // width supply buffer x 0 to 100 at the right.
            screen.setClip(layerData[6], layerData[7], layerData[8], layerData[9]);
            screen.drawImage(layerImages[0], layerData[6] - offsetX, layerData[7] - offsetY, Graphics.TOP | Graphics.LEFT);
            screen.drawImage(layerImages[0], layerData[6] - offsetX + layerData[10], layerData[7] - offsetY, Graphics.TOP | Graphics.LEFT);
            screen.drawImage(layerImages[0], layerData[6] - offsetX, layerData[7] - offsetY + layerData[11], Graphics.TOP | Graphics.LEFT);
            screen.drawImage(layerImages[0], layerData[6] - offsetX + layerData[10], layerData[7] - offsetY + layerData[11], Graphics.TOP | Graphics.LEFT);
         }

         // The scroll drawn is stored even in direct mode, and the next frame's column and row
         // counts are measured from it.
         layerData[4] = scrollX;
         layerData[5] = scrollY;
      } catch (Exception ignored) {
      }

      g.setClip(0, 0, 480, 360);
      // In chase levels, sprites are clipped to the side of the chase line away from it: right of
      // it for type 1, above it for type 2.
      if (GameState.levelType == 1) {
         g.setClip(GameState.toPixel(GameState.chaseLine) - viewX, 0, 480 - (GameState.toPixel(GameState.chaseLine) - viewX), 360);
      }

      if (GameState.levelType == 2) {
         g.setClip(0, 0, 480, GameState.toPixel(GameState.chaseLine) - viewY);
      }

      // Objects use 22-int records: 0 and 1 hold the position, 4 the frame, 6 the animation, 16
      // the kind, 17 a state for the door sprite set, 15 a sign animation and 21 a segment count.
      for(int index = 0; index < GameState.objectCount; ++index) {
         int base = index * 22;
         int x = GameState.toPixel(GameState.objects[base]);
         int y = GameState.toPixel(GameState.objects[base + 1]);
         int frame = GameState.objects[base + 4];
         int anim = GameState.objects[base + 6];
         // Kinds 9 and up use mapSprite; kinds 5 to 8 show a pickup frame only while field 13 is
         // 0. Kinds below 5 and kind 14 go to the door sprite set.
         if (GameState.objects[base + 16] >= 5 && GameState.objects[base + 16] != 14) {
            if (GameState.objects[base + 16] >= 9) {
               if (GameState.objects[base + 16] == 9 || GameState.objects[base + 16] == 12) {
                  x += 8;
               }

               if (GameState.objects[base + 16] == 11) {
                  x -= 16;
                  y += 8;
               }

               if (anim != 0) {
                  mapSprite.drawAnchored(g, x - viewX + 32 - 8, y - viewY + 32, anim, frame, 6, 0, 0);
               }

               // A segment count of n draws n-1 extra pieces, each 16 pixels further right, after
               // the first piece.
               if (GameState.objects[base + 21] > 0) {
                  for(int part = 0; part < GameState.objects[base + 21] - 1; ++part) {
                     x += 16;
                     mapSprite.drawAnchored(g, x - viewX + 32 - 8, y - viewY + 32, anim, frame, 6, 0, Graphics.TOP | Graphics.LEFT);
                  }
               }
            } else if (GameState.objects[base + 13] == 0) {
               pickupSprite.draw(g, x - viewX - 12, y - viewY - 24, frame, 0);
            }
         } else if (GameState.objects[base + 17] != 0) {
            // State 5 maps to 0, but outside level type 7 the state is always replaced by 4. A
            // sign value of 12 is shown with animation 7.
            int doorState = GameState.objects[base + 17] - 1;
            if (doorState == 4) {
               doorState = 0;
            }

            if (GameState.levelType != 7) {
               doorState = 4;
            }

            doorSprites[0].drawAnchored(g, x - viewX + 4, y - viewY + 6 - 48, anim, frame, 6, doorState, Graphics.TOP | Graphics.HCENTER);
            if (GameState.objects[base + 15] > 0) {
               int sign = GameState.objects[base + 15];
               if (sign == 12) {
                  sign = 7;
               }

               doorSprites[0].drawAnchored(g, x - viewX, y - viewY + 6 - 48 - 48, sign, frame, 6, doorState, Graphics.TOP | Graphics.HCENTER);
            }
         } else if (GameState.objects[base + 16] == 14) {
            // Kind 14 without a door state is drawn left-anchored 24 pixels to the left, always
            // with state 4.
            doorSprites[0].drawAnchored(g, x - viewX + 4 - 24, y - viewY + 6 - 48, anim, frame, 6, 4, Graphics.TOP | Graphics.LEFT);
            if (GameState.objects[base + 15] > 0) {
               int sign = GameState.objects[base + 15];
               if (sign == 12) {
                  sign = 7;
               }

               doorSprites[0].drawAnchored(g, x - viewX, y - viewY + 6 - 48 - 48, sign, frame, 6, 4, Graphics.TOP | Graphics.HCENTER);
            }
         } else {
            // Kinds below 5 with door state 0 use the single sprite from "/de".
            doorSprites[5].drawAnchored(g, x - viewX + 4, y - viewY + 6 - 48, anim, frame, 6, 0, Graphics.TOP | Graphics.HCENTER);
         }
      }

      // Level type 3 draws a glow and a reward at fixed indices of the objects array. The
      // post-increments advance frame counters as they draw, so render itself drives these
      // animations.
      if (GameState.levelType == 3) {
         int glowX = GameState.toPixel(GameState.objects[678]) - viewX;
         int glowY = GameState.toPixel(GameState.objects[679]) - GameState.tileToPixel(2) - viewY;
         glowSprite.draw(g, glowX, glowY, 0, 0);
         int rewardX = GameState.toPixel(GameState.objects[660]) - viewX;
         int rewardY = GameState.toPixel(GameState.objects[661]) - viewY - 5;
         int anim = GameState.objects[666];
         int frame = GameState.objects[664]++;
         if (anim != 0) {
            rewardY -= 9;
         }

         rewardSprites[0].draw(g, rewardX, rewardY, anim, frame);
         int bossX = GameState.toPixel(GameState.objects[678]) - viewX;
         int bossY = GameState.toPixel(GameState.objects[679]) - GameState.tileToPixel(2) - viewY;
         // bossData[16] picks the glow animation: below 2 gives 1, 2 gives 2, and above 2 keeps
         // the reward animation value.
         if (GameState.bossData[16] < 2) {
            anim = 1;
         } else if (GameState.bossData[16] == 2) {
            anim = 2;
         }

         glowSprite.draw(g, bossX, bossY, anim, GameState.bossData[17]++);
         // The overlay phase runs 0 then 1. In phase 1, once its counter reaches the animation's
         // frame count, the phase becomes 2, both counters reset, and the overlay stops drawing.
         if (GameState.bossData[16] < 1) {
            anim = 3;
         } else if (GameState.bossData[16] == 1) {
            anim = 4;
            if (GameState.bossData[18] >= glowSprite.frameCount(4)) {
               GameState.bossData[16] = 2;
               GameState.bossData[18] = 0;
               GameState.bossData[17] = 0;
            }
         }

         if (GameState.bossData[16] < 2) {
            glowSprite.draw(g, bossX, bossY, anim, GameState.bossData[18]++);
         }
      }

      // There are 20 pickup slots of 17 ints. Field 13 is 0 when the slot is empty and 3 when it
      // shows a score value, and field 14 is the kind.
      for(int index = 0; index < 20; ++index) {
         int base = index * 17;
         if (GameState.pickups[base + 13] != 0) {
            int x = GameState.toPixel(GameState.pickups[base]);
            int y = GameState.toPixel(GameState.pickups[base + 1]);
            int kind = GameState.pickups[base + 14];
            if (GameState.pickups[base + 13] != 3) {
               // Kinds 50 to 99 use a fixed frame and lift, so kind 53, for example, draws frame 8
               // lifted 13 pixels. Any other kind in that range gets frame 7 and lift 24. Kinds of
               // 100 and above draw nothing, and kinds below 50 use the item frame equal to the
               // kind.
               if (kind >= 50) {
                  if (kind < 100) {
                     int frame;
                     int lift;
                     if (kind == 51) {
                        frame = 4;
                        lift = 14;
                     } else if (kind == 52) {
                        frame = 6;
                        lift = 16;
                     } else if (kind == 50) {
                        frame = 5;
                        lift = 16;
                     } else if (kind == 53) {
                        frame = 8;
                        lift = 13;
                     } else {
                        frame = 7;
                        lift = 24;
                     }

                     pickupSprite.draw(g, x - viewX - 6, y - viewY - lift, frame, 0);
                  }
               } else {
                  itemSprite.draw(g, x - viewX - 12, y - viewY - 24, kind, 0);
               }
            } else {
               int value = GameState.pickups[base + 16];

               // Right-aligned digits with leading blanks: 250 becomes "   250". The units digit
               // is always written, so 0 shows as "0".
               for(int digit = 0; digit < 6; ++digit) {
                  char ch = value <= 0 && digit != 0 ? ' ' : (char)('0' + value % 10);
                  valueText.setChar(valueText.length() - digit - 1, ch);
                  value /= 10;
               }

               HudRenderer.drawText(g, x - viewX - 16, y - viewY - 28, 0, valueText, 6, Graphics.TOP | Graphics.HCENTER);
            }
         }
      }

      // There are 4 switch slots of 12 ints. Field 8 equal to 2 hides a switch.
      if (GameState.levelType == 6) {
         for(int index = 0; index < 4; ++index) {
            int base = index * 12;
            int x = GameState.toPixel(GameState.switches[base]);
            int y = GameState.toPixel(GameState.switches[base + 1]);
            int frame = GameState.switches[base + 4];
            if (GameState.switches[base + 8] != 2) {
               switchSprite.draw(g, x - viewX, y - viewY, GameState.switches[base + 6], frame);
            }
         }
      }

      // Enemy records hold 21 ints. State 3 (field 13) hides an enemy, field 12 equal to -1
      // selects flip 4, and state 20 draws with the next sprite in enemySprites.
      for(int index = 0; index < GameState.enemyCount; ++index) {
         int base = index * 21;
         if (GameState.enemies[base + 13] != 3) {
            int x = GameState.toPixel(GameState.enemies[base]);
            int y = GameState.toPixel(GameState.enemies[base + 1]);
            int frame = GameState.enemies[base + 4];
            int flip = 0;
            int type = GameState.enemies[base + 14];
            if (GameState.enemies[base + 12] == -1) {
               flip = 4;
            }

            if (GameState.enemies[base + 13] == 20) {
               ++type;
            }

            // In states 2 and 5, the sprite is lowered by a fraction of a frame height, chosen by
            // the enemy's own type rather than the adjusted sprite index.
            if (GameState.enemies[base + 13] == 2 || GameState.enemies[base + 13] == 5) {
               if (GameState.enemies[base + 14] == 1) {
                  y += enemySprites[type].frameHeight(4) / 3;
               } else if (GameState.enemies[base + 14] != 0) {
                  if (GameState.enemies[base + 14] == 4 || GameState.enemies[base + 14] == 2 || GameState.enemies[base + 14] == 3) {
                     y += enemySprites[type].frameHeight(4) / 2;
                  } else if (GameState.enemies[base + 14] == 6 || GameState.enemies[base + 14] == 7) {
                     y += enemySprites[type].frameHeight(5) / 2;
                  }
               }
            }

            enemySprites[type].drawTransformed(g, x - viewX - 16, y - viewY - 27, GameState.enemies[base + 6], frame, flip, 0);
         }
      }

      // There are 10 bubble slots of 18 ints. Bit 0 of field 13 marks a bubble as visible.
      for(int index = 0; index < 10; ++index) {
         int base = index * 18;
         if ((GameState.bubbles[base + 13] & 1) != 0) {
            int frame = GameState.bubbles[base + 4];
            int x = GameState.toPixel(GameState.bubbles[base]);
            int y = GameState.toPixel(GameState.bubbles[base + 1]);
            bubbleSprite.draw(g, x - viewX - 16, y - viewY - 27, GameState.bubbles[base + 6], frame);
         }
      }

      int playerX = GameState.toPixel(GameState.player[0]);
      int playerY = GameState.toPixel(GameState.player[1]);
      int playerFrame = GameState.player[4];
      int playerFlip = 0;
      if (GameState.player[12] == -1) {
         playerFlip = 4;
      }

      // While player[22] is positive, the player is hidden whenever bit 2 is set. Values 4 to 7
      // hide it and 8 to 11 show it, giving a blink every 4 counts.
      if (GameState.player[22] <= 0 || (GameState.player[22] >> 2 & 1) == 0) {
         charSprite.drawTransformed(g, playerX - viewX - 16, playerY - viewY - 27, GameState.player[6], playerFrame, playerFlip, 0);
      }

      // Stage mode 2 pins the head at the screen centre with animation 1. Otherwise it follows the
      // boss position and animation, and a negative animation hides it.
      if (GameState.stageMode == 2 || GameState.levelType == 3 || GameState.levelType == 6) {
         int headX;
         int headY;
         int headAnim;
         if (GameState.stageMode == 2) {
            headX = 240;
            headY = 180;
            headAnim = 1;
         } else {
            headX = GameState.toPixel(GameState.bossData[0]) - viewX;
            headY = GameState.toPixel(GameState.bossData[1]) - viewY;
            headAnim = GameState.bossData[6];
         }

         if (headAnim >= 0) {
            headSprite.draw(g, headX, headY, headAnim, GameState.bossData[4]++);
         }

         // There are 30 head effect slots of 16 ints (index<<4). Field 14 non-zero marks a slot as
         // active.
         for(int index = 0; index < 30; ++index) {
            int base = index << 4;
            if (GameState.headEffects[base + 14] != 0) {
               int x = GameState.toPixel(GameState.headEffects[base]);
               int y = GameState.toPixel(GameState.headEffects[base + 1]);
               int anim = GameState.headEffects[base + 6];
               int frame = GameState.headEffects[base + 4];
               headEffectSprite.drawAnchored(g, x - viewX, y - viewY, anim, frame, 6, 0, Graphics.VCENTER | Graphics.HCENTER);
            }
         }
      }

      // Level type 6 indexes rewardSprites by the entity's kind, so loadRewardSprites(6) must have
      // filled all four entries. There are 15 particle slots of 15 ints.
      if (GameState.levelType == 6) {
         if (GameState.rewardEntity[14] != 0) {
            int kind = GameState.rewardEntity[13];
            int x = GameState.toPixel(GameState.rewardEntity[0]) - viewX;
            int y = GameState.toPixel(GameState.rewardEntity[1]) - viewY;
            int frame = GameState.rewardEntity[4];
            int anim = GameState.rewardEntity[6];
            rewardSprites[kind].draw(g, x, y - 12, anim, frame);
         }

         for(int index = 0; index < 15; ++index) {
            int base = index * 15;
            if (GameState.rewardParticles[base + 13] != 0) {
               int x = GameState.toPixel(GameState.rewardParticles[base]) - viewX;
               int y = GameState.toPixel(GameState.rewardParticles[base + 1]) - viewY;
               int frame = GameState.rewardParticles[base + 4];
               int anim = GameState.rewardParticles[base + 6];
               rewardOverlay.drawTransformed(g, x, y, anim, frame, 3, 0);
            }
         }
      }

      int drawPos = 0;
      int frameOffset = 0;
      // The clip is reset to the map area, centred when the map is smaller than the screen, so the
      // chase line and chasers are drawn there regardless of the earlier clip.
      if (GameState.levelType == 1 || GameState.levelType == 2) {
         int clipX = 0;
         int clipY = 0;
         int clipW = 480;
         int clipH = 360;
         if (GameState.tileToPixel(GameState.mapWidth) < 480) {
            clipX = (480 - GameState.tileToPixel(GameState.mapWidth)) / 2;
            clipW = GameState.tileToPixel(GameState.mapWidth);
         }

         if (GameState.tileToPixel(GameState.mapHeight) < 360) {
            clipY = (360 - GameState.tileToPixel(GameState.mapHeight)) / 2;
            clipH = GameState.tileToPixel(GameState.mapHeight);
         }

         g.setClip(clipX, clipY, clipW, clipH);
         ++scrollTicks;
         // The line is tiled down the screen (type 1) or across it (type 2) by one frame size per
         // piece until it passes the screen edge. Each piece's frame is offset by 2 more than the
         // last, so the pieces animate out of step.
         if (GameState.levelType == 1) {
            int step = chaseSprite.frameHeight(1);
            int lineX = GameState.toPixel(GameState.chaseLine) - viewX;

            do {
               chaseSprite.drawTransformed(g, lineX, drawPos, 1, scrollTicks + frameOffset, 6, GameState.characterIndex);
               drawPos += step;
               frameOffset += 2;
            } while(drawPos < step + 360);
         } else if (GameState.levelType == 2) {
            int lineY = GameState.toPixel(GameState.chaseLine) - viewY;
            int step = chaseSprite.frameWidth(0);

            do {
               chaseSprite.drawTransformed(g, drawPos, lineY, 0, scrollTicks + frameOffset, 6, GameState.characterIndex);
               drawPos += step;
               frameOffset += 2;
            } while(drawPos <= step + 480);
         }

         // There are 30 chaser slots of 22 ints. Field 13 non-zero marks a chaser as active.
         for(int index = 0; index < 30; ++index) {
            int base = index * 22;
            if (GameState.chasers[base + 13] != 0) {
               int x = GameState.toPixel(GameState.chasers[base]) - viewX;
               int y = GameState.toPixel(GameState.chasers[base + 1]) - viewY;
               chaseSprite.drawTransformed(g, x, y, GameState.chasers[base + 6], GameState.chasers[base + 4], 6, GameState.characterIndex);
            }
         }
      }

      // The HUD is skipped while HudRenderer's screen state is 11 or 12.
      if (HudRenderer.screenState != 11 && HudRenderer.screenState != 12) {
         int barY = 20;
         ++hudTicks;
         hudStrip.draw(g, 0, 0, 0, GameState.characterIndex, 0, 0);
         int score = GameState.player[14];

         // The score uses all 8 positions; the lives and count texts fill only positions 3 and 2.
         // For example, 7 lives gives "x  7".
         for(int digit = 0; digit < 8; ++digit) {
            char ch = score <= 0 && digit != 0 ? ' ' : (char)('0' + score % 10);
            scoreText.setChar(scoreText.length() - digit - 1, ch);
            score /= 10;
         }

         HudRenderer.drawText(g, 25, 2, 0, scoreText, 8, Graphics.TOP | Graphics.LEFT);
         int lives = GameState.player[17];

         for(int digit = 0; digit < 2; ++digit) {
            char ch = lives <= 0 && digit != 0 ? ' ' : (char)('0' + lives % 10);
            livesText.setChar(livesText.length() - digit - 1, ch);
            lives /= 10;
         }

         int livesY = hudStrip.frameHeight(0) + 5;
         // Level type 8 hides the lives icon and number, and GameState.livesBlink blinks the
         // number with the same bit-2 pattern used for the player.
         if (GameState.levelType != 8) {
            hudSprite.drawAnchored(g, 30, livesY + 10, 5 + GameState.characterIndex, 0, 6, 0, Graphics.TOP | Graphics.LEFT);
            if (GameState.livesBlink <= 0 || (GameState.livesBlink >> 2 & 1) == 0) {
               HudRenderer.drawText(g, 22 + hudSprite.frameWidth(5 + GameState.characterIndex), livesY, 0, livesText, 4, Graphics.TOP | Graphics.LEFT);
            }
         }

         // An active timer is shown by type: 0 draws an icon with a two-digit count, 1 and 3 draw
         // icons, and 2 draws a gauge.
         if (GameState.timerActive) {
            switch(GameState.timerType) {
            case 0:
               hudSprite.drawAnchored(g, 456, 24, 3, hudTicks, 6, 0, Graphics.TOP | Graphics.LEFT);
               int count = GameState.timerCount;

               for(int digit = 0; digit < 2; ++digit) {
                  char ch = count <= 0 && digit != 0 ? ' ' : (char)('0' + count % 10);
                  countText.setChar(countText.length() - digit - 1, ch);
                  count /= 10;
               }

               HudRenderer.drawText(g, 446, 19 + hudSprite.frameHeight(3) + 3, 0, countText, 4, Graphics.TOP | Graphics.LEFT);
               break;
            case 1:
               hudSprite.drawAnchored(g, 461, 24, 3, hudTicks, 6, 0, Graphics.TOP | Graphics.LEFT);
               hudSprite.drawAnchored(g, 461, 24, 4, hudTicks, 6, 0, Graphics.TOP | Graphics.LEFT);
               break;
            case 2:
               hudSprite.drawAnchored(g, 461, 24, 0, hudTicks, 6, 0, Graphics.TOP | Graphics.LEFT);
               // The gauge frame runs from 0 when full to 8 when empty. A timerValue of 262 gives
               // 8 - 2096/525 = 8 - 3 = 5.
               int timerFrame = 8 - 8 * GameState.timerValue / 525;
               hudSprite.drawAnchored(g, 461, 24, 1, timerFrame, 6, 0, Graphics.TOP | Graphics.LEFT);
               break;
            case 3:
               hudSprite.drawAnchored(g, 461, 24, 2, hudTicks, 6, 0, Graphics.TOP | Graphics.LEFT);
            }
         } else if (GameState.powerTimer > 0) {
            hudSprite.drawAnchored(g, 461, 24, 0, hudTicks, 6, 0, Graphics.TOP | Graphics.LEFT);
            // Same gauge scaled to 200: a powerTimer of 100 gives frame 8 - 4 = 4.
            int timerFrame = 8 - 8 * GameState.powerTimer / 200;
            hudSprite.drawAnchored(g, 461, 24, 1, timerFrame, 6, 0, Graphics.TOP | Graphics.LEFT);
         }

         if (GameState.levelType == 6) {
            g.setClip(0, 0, 480, 360);
            g.setColor(0xff0000);

            // The boss bar draws bossData[20] full 80-pixel segments, then a partial one of width
            // 80*bossData[19]/50. With [20] = 1 and [19] = 25, segments sit at x 10 and 92, with a
            // 40-pixel piece at 174.
            for(int segment = -1; segment <= GameState.bossData[20]; ++segment) {
               int width;
               if (segment < GameState.bossData[20]) {
                  width = 80;
               } else {
                  width = 80 * GameState.bossData[19] / 50;
               }

               g.fillRect(10 + (segment + 1) * 82, barY, width, 10);
            }
         }

         if (GameState.messageTimer > 0) {
            HudRenderer.drawMessage(g);
         }
      }

      // The pause overlay is drawn last, over the scene and the HUD.
      if (AppController.getState() == AppController.STATE_PAUSED) {
         HudRenderer.drawOverlay(g);
      }

   }

   /**
    * On first use, storage for 4 layer records is allocated and every record is marked unused with
    * layer -1. Setting the last scroll to Integer.MAX_VALUE leaves no valid previous position, so
    * the first render sees a large tile distance and repaints fully. The off-screen buffer is
    * created and cleared to black only the first time for each index, so its size fields are set
    * only then.
    */
   public static void initLayer(int index, int flags, int layer, boolean unusedFlag, boolean unusedOption) {
      if (layerData == null) {
         layerData = new int[48];

         for(int i = 0; i < 48; i += 12) {
            layerData[i] = -1;
         }

         layerImages = new Image[4];
         layerGraphics = new Graphics[4];
      }

      int base = index * 12;
      layerData[base + 1] = flags;
      layerData[base] = layer;
      layerData[base + 2] = GameState.layerWidths[layer] & 255;
      layerData[base + 3] = GameState.layerHeights[layer] & 255;
      layerData[base + 4] = Integer.MAX_VALUE;
      layerData[base + 5] = Integer.MAX_VALUE;
      layerData[base + 6] = 0;
      layerData[base + 7] = 0;
      layerData[base + 8] = 480;
      layerData[base + 9] = 360;
      // Only the low 8 bits of the width, height and stride are kept.
      iMapRowStride = GameState.mapStride & 255;
      int width = layerBufferWidth;
      int height = layerBufferHeight;
      if (layerImages[index] == null) {
         layerData[base + 10] = width;
         layerData[base + 11] = height;
         layerImages[index] = Image.createImage(width, height);
         layerGraphics[index] = layerImages[index].getGraphics();
         layerGraphics[index].setClip(0, 0, width, height);
         layerGraphics[index].setColor(0);
         layerGraphics[index].fillRect(0, 0, width, height);
      }
   }

   /**
    * After this call, initLayer must run again before render, because layerData becomes null and
    * the next initLayer reallocates it.
    */
   public static void releaseLayers() {
      if (layerData != null) {
         for(int i = 0; i < 4; ++i) {
            layerGraphics[i] = null;
            layerImages[i] = null;
         }

         layerData = null;
      }
   }

   /**
    * The tile array is allocated once with two slots. The chase sprite is reloaded on every call,
    * but the tile image and map sprite only when the level differs from loadedLevel.
    */
   public static void loadTiles(int level) {
      tileImageCount = 2;
      if (tileImages == null) {
         tileImages = new Image[tileImageCount];
      }

      chaseSprite = Sprite.loadVariant("/chase", GameState.characterIndex, 4);
      if (loadedLevel != level) {
         tileImages[0] = null;
         tileImages[0] = ResourceLoader.loadImage("/tiles" + level + ".png");
         mapSprite = Sprite.load("/ma" + level);
         // If no map sprite exists for the level, the level-1 map sprite is used instead.
         if (mapSprite == null) {
            mapSprite = Sprite.load("/ma1");
         }

         loadedLevel = level;
      }

   }

   /**
    * Each old sprite reference is dropped before its replacement loads, so the old one can be
    * collected first. This is needed after GameState.characterIndex changes.
    */
   public static void reloadPlayerSprites() {
      charSprite = null;
      charSprite = Sprite.load("/char" + GameState.characterIndex);
      bubbleSprite = null;
      bubbleSprite = Sprite.load("/bb" + GameState.characterIndex);
   }

   /**
    * Type 3 loads one reward sprite for the current character. Type 6 loads four reward sprites
    * plus the overlay. Any other type clears both.
    */
   public static void loadRewardSprites(int levelType) {
      if (levelType == 3) {
         rewardSprites = new Sprite[1];
         rewardSprites[0] = Sprite.load("/rs" + GameState.characterIndex);
      } else if (levelType == 6) {
         rewardSprites = new Sprite[4];

         for(int i = 0; i < 4; ++i) {
            rewardSprites[i] = Sprite.load("/rs" + i);
         }

         rewardOverlay = Sprite.load("/rso");
      } else {
         rewardSprites = null;
         rewardOverlay = null;
      }

   }
}
