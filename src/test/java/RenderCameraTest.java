/*
 * Checks where MapRenderer puts the view, read through its viewX and viewY fields, for bounds,
 * small maps and easing. Each test restores unset bounds and the 40 by 30 map, and snapTo makes
 * the camera jump straight to the player.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RenderCameraTest {
   @BeforeClass
   public static void startGame() throws Exception {
      Game.start();
      Game.frame();
   }

   @Before
   public void resetLevel() {
      GameState.cameraMinX = GameState.cameraMinY = GameState.cameraMaxX = GameState.cameraMaxY = -1;
      GameState.mapWidth = 40;
      GameState.mapHeight = 30;
   }

   /** Puts the player at a pixel position and paints the frame that the camera snaps to. */
   private static void snapTo(int x, int y) throws Exception {
      GameState.player[0] = x << GameState.FIXED_SHIFT;
      GameState.player[1] = y << GameState.FIXED_SHIFT;
      MapRenderer.cameraSnap = true;
      Game.frame();
   }

   private static int view(String axis) throws Exception {
      return ((Integer) Game.field(MapRenderer.class, "view" + axis)).intValue();
   }

   @Test
   public void boundsClampTheView() throws Exception {
      GameState.cameraMaxY = 400 << GameState.FIXED_SHIFT;
      snapTo(320, 456);
      // The view's bottom edge stops at the bound 400, so the top is 400 - 360 = 40.
      assertEquals(400 - 360, view("Y"));

      GameState.cameraMaxY = -1;
      GameState.cameraMinX = 100 << GameState.FIXED_SHIFT;
      GameState.cameraMinY = 50 << GameState.FIXED_SHIFT;
      snapTo(24, 24);
      assertEquals(100, view("X"));
      assertEquals(50, view("Y"));

      GameState.cameraMaxX = 560 << GameState.FIXED_SHIFT;
      snapTo(616, 248);
      assertEquals(560 - 480, view("X"));
   }

   @Test
   public void mapSmallerThanTheScreenIsCentred() throws Exception {
      GameState.mapWidth = 20;
      GameState.mapHeight = 10;
      // 20 by 10 tiles is 320 by 160 pixels, smaller than the 480 by 360 screen, so the view goes
      // negative to centre it: -80 and -100.
      snapTo(160, 80);
      assertEquals((320 - 480) / 2, view("X"));
      assertEquals((160 - 360) / 2, view("Y"));
   }

   @Test
   public void cameraSnapsOnItsFirstFrameThenEases() throws Exception {
      snapTo(328, 248);
      // 328 - 240 = 88 puts the player at the screen's centre column.
      assertEquals(88, view("X"));
      GameState.player[0] += 64 << GameState.FIXED_SHIFT;
      Game.frame();
      assertEquals(88 + 16, view("X"));
      Game.frame();
      // The steps of 16 and then 12 are each a quarter of the remaining gap, 64 and then 48.
      assertEquals(88 + 16 + 12, view("X"));
   }
}
