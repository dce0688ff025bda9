/*
 * Loads level 1 over dirty state and checks the map header, the cell layout, the start position
 * and that actor state is reset.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameStateTest {
   @Test
   public void levelOneHoldsItsMapAndStartAndClearsTheRest() throws Exception {
      GameState.objectCount = 5;
      GameState.player = new int[23];
      // A nonzero value proves that loadLevel replaces the player array.
      GameState.player[14] = 99;
      GameState.loadLevel(1);

      assertEquals(0, GameState.levelType);
      assertEquals(40, GameState.mapWidth);
      assertEquals(30, GameState.mapHeight);
      int[] cells = GameState.tileLayers[0];
      assertEquals(40, cells[0]);
      assertEquals(30, cells[1]);
      assertEquals(2 + 40 * 30, cells.length);
      assertEquals(1, cells[2]);
      // 2 + 29 * 40 + 39 = 1201, the last cell.
      assertEquals(1, cells[2 + 29 * 40 + 39]);
      assertEquals(0, cells[2 + 40 + 1]);
      assertNull(GameState.heightLayers[0]);
      assertEquals(-1, GameState.cameraMaxY);
      // Start column 20 gives 20 * 16 + 8 = 328 pixels.
      assertEquals(20 * 16 + 8, GameState.toPixel(GameState.player[0]));
      assertEquals(15 * 16 + 8, GameState.toPixel(GameState.player[1]));
      assertEquals(0, GameState.player[14]);
      assertEquals(0, GameState.objectCount);
   }
}
