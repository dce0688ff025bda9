import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The screen effect that the pause overlay draws: a translucent black layer over the screen. */
final class EffectSprite {
   private static Image dimLayer;

   public static void drawDim(Graphics g) {
      // Built on the first draw, and again after release.
      if (dimLayer == null) {
         int[] argb = new int[480 * 360];
         for (int i = 0; i < argb.length; ++i) {
            // Black at alpha 0x80 halves each channel it covers.
            argb[i] = 0x80000000;
         }
         dimLayer = Image.createRGBImage(argb, 480, 360, true);
      }
      g.drawImage(dimLayer, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   public static void release() {
      dimLayer = null;
   }
}
