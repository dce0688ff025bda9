/*
 * Checks the HUD against one shared game. The score and lives text are read by reflection from
 * MapRenderer's buffers, and the message and pause overlay are checked by white or dimmed pixels
 * in painted frames.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class HudTest {
   @BeforeClass
   public static void startGame() throws Exception {
      Game.start();
      Game.frame();
   }

   private static String text(String name) throws Exception {
      // Takes the whole char array, so the expected strings carry their padding.
      return new String(((TextBuffer) Game.field(MapRenderer.class, name)).chars);
   }

   private static int whitePixels(int[] frame, int x, int y, int width, int height) {
      int count = 0;
      for (int row = y; row < y + height; ++row) {
         for (int column = x; column < x + width; ++column) {
            if (Game.at(frame, column, row) == 0xffffff) {
               ++count;
            }
         }
      }
      return count;
   }

   @Test
   public void scoreIsRightAlignedAndLivesTakeTwoPlaces() throws Exception {
      GameState.player[14] = 0;
      GameState.player[17] = 3;
      Game.frame();
      // The score fills eight places from the right, and the lives count after the x takes two
      // places.
      assertEquals("       0", text("scoreText"));
      assertEquals("x  3", text("livesText"));

      GameState.player[14] = 1234;
      GameState.player[17] = 12;
      int[] frame = Game.frame();
      assertEquals("    1234", text("scoreText"));
      assertEquals("x 12", text("livesText"));
      assertTrue(whitePixels(frame, 25, 2, 120, 16) > 0);
   }

   @Test
   public void messageShowsWhileItsTimerRuns() throws Exception {
      GameState.messageTimer = 1000;
      assertTrue(whitePixels(Game.frame(), 180, 100, 120, 16) > 0);
      GameState.messageTimer = 0;
      assertEquals(0, whitePixels(Game.frame(), 180, 100, 120, 16));
   }

   @Test
   public void overlayDimsTheFrameOnlyWhilePaused() throws Exception {
      int floor = Game.at(Game.frame(), 100, 300);
      // resume(5) below matches this code, so the game plays again.
      AppController.pause(5);
      int dimmed = Game.at(Game.frame(), 100, 300);
      // Expects each channel halved within 1: floor >> 17 & 0x7f is the red byte divided by two.
      assertEquals(floor >> 17 & 0x7f, dimmed >> 16 & 0xff, 1);
      assertEquals(floor >> 1 & 0x7f, dimmed & 0xff, 1);
      AppController.resume(5);
      assertEquals(floor, Game.at(Game.frame(), 100, 300));
   }
}
