/*
 * Holds the current level as static fields shared by the controller and renderer: one tile layer,
 * camera bounds, the player, the fixed-size actor arrays and the timers. loadLevel fills them from
 * a level resource and replaces every actor array, so it must run before anything reads them. The
 * helpers convert between tiles of 16 pixels, pixels and fixed-point values.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class GameState {
   // Actor, camera and bound positions are fixed point with this many fraction bits.
   public static final int FIXED_SHIFT = 8;
   public static int levelType;
   public static int stageMode;
   public static int mapWidth;
   public static int mapHeight;
   /**
    * Each layer keeps its width and height at indices 0 and 1 and its cells row by row from index
    * 2.
    */
   public static int[][] tileLayers;
   public static int[][] heightLayers;
   public static int[] layerWidths;
   public static int[] layerHeights;
   public static int mapStride;
   /**
    * loadLevel sets all four to -1.
    */
   public static int cameraMinX;
   public static int cameraMinY;
   public static int cameraMaxX;
   public static int cameraMaxY;
   public static int chaseLine;
   /**
    * Indices 0 and 1 hold x and y in fixed point; AppController writes the facing, -1 or 1, to
    * index 12.
    */
   public static int[] player;
   public static int[] objects;
   public static int objectCount;
   public static int[] enemies;
   public static int enemyCount;
   public static int[] bubbles;
   public static int[] pickups;
   public static int[] switches;
   public static int[] headEffects;
   public static int[] chasers;
   public static int[] rewardEntity;
   public static int[] rewardParticles;
   public static int[] bossData;
   public static int currentAction;
   public static int characterIndex;
   public static boolean timerActive;
   public static int timerType;
   public static int timerCount;
   public static int timerValue;
   public static int powerTimer;
   public static int livesBlink;
   public static int messageTimer;

   public static int tileToPixel(int tile) {
      return tile << 4;
   }

   /**
    * The shift floors, so negative pixels map to negative tiles: -1 gives -1, not 0.
    */
   public static int toTile(int pixel) {
      return pixel >> 4;
   }

   /**
    * Clears the low four bits: 37 gives 32, and tileOffset(37) gives 5.
    */
   public static int alignTile(int pixel) {
      return pixel & ~15;
   }

   public static int tileOffset(int pixel) {
      return pixel & 15;
   }

   public static int toPixel(int value) {
      return value >> FIXED_SHIFT;
   }

   /**
    * Reads "/level<level>" and clears every actor. Layout, all unsigned bytes: level type, map
    * width and height in tiles, the player's start column and row, then the cells row by row.
    */
   public static void loadLevel(int level) throws IOException {
      DataInputStream in = new DataInputStream(GameState.class.getResourceAsStream("/level" + level));
      try {
         levelType = in.readUnsignedByte();
         mapWidth = in.readUnsignedByte();
         mapHeight = in.readUnsignedByte();
         int startX = in.readUnsignedByte();
         int startY = in.readUnsignedByte();
         // Two header ints plus one per cell: a 40 by 30 map gives 1202.
         int[] cells = new int[2 + mapWidth * mapHeight];
         cells[0] = mapWidth;
         cells[1] = mapHeight;
         for (int i = 2; i < cells.length; ++i) {
            cells[i] = in.readUnsignedByte();
         }

         tileLayers = new int[][]{cells};
         heightLayers = new int[1][];
         layerWidths = new int[]{mapWidth};
         layerHeights = new int[]{mapHeight};
         mapStride = mapWidth;
         cameraMinX = cameraMinY = cameraMaxX = cameraMaxY = -1;
         stageMode = 0;
         chaseLine = 0;
         // A fresh zeroed array drops any earlier values; only x and y are set below.
         player = new int[23];
         // Addition binds tighter than the shift, so this is the tile centre in fixed point:
         // column 20 gives (320 + 8) << 8 = 83968.
         player[0] = tileToPixel(startX) + 8 << FIXED_SHIFT;
         player[1] = tileToPixel(startY) + 8 << FIXED_SHIFT;
         objects = new int[22 * 31];
         objectCount = 0;
         enemies = new int[21 * 9];
         enemyCount = 0;
         bubbles = new int[10 * 18];
         pickups = new int[20 * 17];
         switches = new int[4 * 12];
         headEffects = new int[30 * 16];
         chasers = new int[30 * 22];
         rewardEntity = new int[15];
         rewardParticles = new int[15 * 15];
         bossData = new int[21];
         currentAction = 0;
         timerActive = false;
         timerType = timerCount = timerValue = powerTimer = livesBlink = messageTimer = 0;
      } finally {
         in.close();
      }
   }
}
