/*
 * Checks that the buffered map layer, once scrolled, paints the same pixels as a forced full
 * repaint, over both small and long moves.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RenderLayerTest {
   /** Moves the player, paints the scrolled frame, and compares it with a full repaint there. */
   private static void assertScrollMatchesRepaint(int tilesX, int tilesY) throws Exception {
      GameState.player[0] += GameState.tileToPixel(tilesX) << GameState.FIXED_SHIFT;
      GameState.player[1] += GameState.tileToPixel(tilesY) << GameState.FIXED_SHIFT;
      MapRenderer.cameraSnap = true;
      int[] scrolled = Game.frame();
      MapRenderer.forceRedraw = true;
      assertArrayEquals(Game.frame(), scrolled);
   }

   @Test
   public void bufferedLayerMatchesAFullRepaintAfterScrolling() throws Exception {
      Game.start();
      Game.frame();
      GameState.messageTimer = 0;
      int[] cells = GameState.tileLayers[0];
      for (int i = 2; i < cells.length; ++i) {
         // Every third cell is set, so any wrong scroll shows in the pixels.
         cells[i] = i % 3 == 0 ? 1 : 0;
      }
      MapRenderer.forceRedraw = true;
      Game.frame();
      assertScrollMatchesRepaint(1, 1);
      assertScrollMatchesRepaint(1, 1);
      // From column 22, row 17 this goes to the map's corner at 0, 0; the next move reaches 39,
      // 29.
      assertScrollMatchesRepaint(-22, -17);
      assertScrollMatchesRepaint(39, 29);
   }
}
