/*
 * Starts a game of its own, pauses it with FIRE and exits with key 0, then checks that the sprites
 * and main screen are released and the MIDlet is gone.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class ExitTest {
   @Test
   public void exitFromTheOverlayReleasesTheSpritesAndDestroysTheMidlet() throws Exception {
      AppController controller = Game.start();
      Game.frame();
      controller.keyPressed(controller.getKeyCode(Canvas.FIRE));
      assertEquals(AppController.STATE_PAUSED, AppController.getState());
      controller.keyPressed(Canvas.KEY_NUM0);
      assertNull(MapRenderer.charSprite);
      assertNull(MapRenderer.doorSprites);
      assertNull(Game.field(ProjectMain.class, "mainScreen"));
      assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof ProjectMain);
   }
}
