/*
 * Drives one game, started once for the whole class, through its keys, lifecycle calls and events,
 * reading state back from statics and pixels from Game.frame. The tests share that game, so each
 * leaves it playable and near where it began. The @Before step puts the canvas back on screen
 * because Game.frame replaces it with a Form.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import net.rim.device.api.system.Application;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AppControllerTest {
   private static AppController controller;
   private static ProjectMain midlet;

   @BeforeClass
   public static void startGame() throws Exception {
      controller = Game.start();
      midlet = (ProjectMain) org.microemu.MIDletBridge.getCurrentMIDlet();
   }

   @Before
   public void showGame() throws Exception {
      ProjectMain.display.setCurrent(controller);
      // Gives the run thread time to repaint the canvas now shown.
      Thread.sleep(200);
   }

   @Test
   public void startShowsTheLevelWithThePlayer() throws Exception {
      assertSame(controller, ProjectMain.display.getCurrent());
      assertEquals(AppController.STATE_PLAYING, AppController.getState());
      int[] frame = Game.frame();
      assertEquals(Game.colour("/char0.png"), Game.at(frame, 240, 170));
      assertEquals(0x808080, Game.at(frame, 255, 210));
      assertEquals(0x1e285a, Game.at(frame, 100, 300));
   }

   @Test
   public void pauseAppShowsTheOverlayAndStartAppResumes() throws Exception {
      midlet.pauseApp();
      assertEquals(AppController.STATE_PAUSED, AppController.getState());
      // The dim layer's alpha of 0x80 halves each channel of the floor colour 0x1e285a, giving
      // 0x0f142d.
      assertEquals(0x0f142d, Game.at(Game.frame(), 100, 300));
      midlet.startApp();
      assertEquals(AppController.STATE_PLAYING, AppController.getState());
   }

   @Test
   public void backgroundEventPausesUntilThePlayerResumes() {
      Application device = Application.getApplication();
      int requests = device.backgroundRequests;
      // This event guid leaves the game playing and asks for no background.
      controller.eventOccurred(1L, 0, 0, null, null);
      assertEquals(AppController.STATE_PLAYING, AppController.getState());
      assertEquals(requests, device.backgroundRequests);

      controller.eventOccurred(5961289116197897667L, 0, 0, null, null);
      assertEquals(AppController.STATE_PAUSED, AppController.getState());
      assertEquals(requests + 1, device.backgroundRequests);
      // startApp leaves this pause in place; the FIRE key, which resumes with the stored code,
      // ends it.
      midlet.startApp();
      assertEquals(AppController.STATE_PAUSED, AppController.getState());
      controller.keyPressed(controller.getKeyCode(Canvas.FIRE));
      assertEquals(AppController.STATE_PLAYING, AppController.getState());
   }

   @Test
   public void directionKeysMoveThePlayerWithinTheMapAndTheCameraFollows() throws Exception {
      int x = GameState.player[0];
      Game.frame();
      int view = ((Integer) Game.field(MapRenderer.class, "viewX")).intValue();
      controller.keyPressed(controller.getKeyCode(Canvas.RIGHT));
      // One tile is 16 pixels, or 16 << 8 in fixed point.
      assertEquals(x + (16 << GameState.FIXED_SHIFT), GameState.player[0]);
      assertEquals(1, GameState.player[12]);
      for (int i = 0; i < 10; ++i) {
         Game.frame();
      }
      // Ten frames give the eased camera time to move more than eight pixels toward the player.
      assertTrue(((Integer) Game.field(MapRenderer.class, "viewX")).intValue() - view > 8);
      assertEquals(Game.colour("/char0.png"), Game.at(Game.frame(), 240, 170));

      // From column 21, twenty-one presses reach column 0 and the other nine are refused, leaving
      // the facing at -1.
      for (int i = 0; i < 30; ++i) {
         controller.keyPressed(controller.getKeyCode(Canvas.LEFT));
      }
      assertEquals(-1, GameState.player[12]);
      assertEquals(0, GameState.toTile(GameState.toPixel(GameState.player[0])));
      // Twenty steps right bring the player back to the start column 20 for later tests.
      for (int i = 0; i < 20; ++i) {
         controller.keyPressed(controller.getKeyCode(Canvas.RIGHT));
      }
   }

   @Test
   public void characterKeySwapsThePlayersSprite() throws Exception {
      Sprite sprite = MapRenderer.charSprite;
      controller.keyPressed(Canvas.KEY_NUM0);
      assertEquals(1, GameState.characterIndex);
      assertNotSame(sprite, MapRenderer.charSprite);
      assertEquals(Game.colour("/char1.png"), Game.at(Game.frame(), 240, 170));
      // Index 1 goes to 2, then 3, then wraps to 0 under % 4.
      for (int i = 0; i < 3; ++i) {
         controller.keyPressed(Canvas.KEY_NUM0);
      }
      assertEquals(0, GameState.characterIndex);
   }
}
