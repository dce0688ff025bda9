import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class HudRenderer {
   // On screens 11 and 12 MapRenderer.render leaves the HUD out.
   public static int screenState;
   public static String message = "";

   /** Draws the first count chars of text; font 0 is the MIDP default font. */
   public static void drawText(Graphics g, int x, int y, int font, TextBuffer text, int count, int anchor) {
      // count past chars.length throws.
      g.setFont(Font.getDefaultFont());
      g.setColor(0xffffff);
      g.drawChars(text.chars, 0, count, x, y, anchor);
   }

   public static void drawMessage(Graphics g) {
      g.setFont(Font.getDefaultFont());
      g.setColor(0xffffff);
      // 240 centres the text on the 480-wide screen.
      g.drawString(message, 240, 100, Graphics.TOP | Graphics.HCENTER);
   }

   public static void drawOverlay(Graphics g) {
      // Resets the clip so the dim layer covers the whole screen, whatever clip earlier drawing
      // left.
      g.setClip(0, 0, 480, 360);
      EffectSprite.drawDim(g);
      g.setColor(0xffffff);
      g.drawString("PAUSED   FIRE: resume   0: exit", 240, 170, Graphics.TOP | Graphics.HCENTER);
   }
}
