import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of animations of equal-sized frames. The resource at the sprite's path is its frame table:
 * the animation count, then each animation's frame count, frame width and frame height, all
 * unsigned bytes. The image puts each animation in a band of its own, top to bottom, with the
 * frames side by side; it is the path plus ".png", or plus the set member or variant number.
 */
final class Sprite {
   private Image[] images;
   private int[] frames;
   private int[] widths;
   private int[] heights;
   private int[] tops;

   public static Sprite load(String path) {
      Sprite sprite = readTable(path, 1);
      if (sprite != null) {
         // A missing png still returns the table, with a null image that throws when drawn.
         sprite.images[0] = ResourceLoader.loadImage(path + ".png");
      }
      return sprite;
   }

   /** Loads count images that share the frame table at path. */
   public static Sprite loadSet(String path, int count) {
      Sprite sprite = readTable(path, count);
      for (int i = 0; sprite != null && i < count; ++i) {
         // A path "/char" loads "/char0.png", "/char1.png" and so on.
         sprite.images[i] = ResourceLoader.loadImage(path + i + ".png");
      }
      return sprite;
   }

   /** Makes room for count variants and loads only the one at index. */
   public static Sprite loadVariant(String path, int index, int count) {
      Sprite sprite = readTable(path, count);
      if (sprite != null) {
         // The other variant slots stay null and cannot be drawn.
         sprite.images[index] = ResourceLoader.loadImage(path + index + ".png");
      }
      return sprite;
   }

   /**
    * Null when the table resource is absent or ends early.
    */
   private static Sprite readTable(String path, int imageCount) {
      InputStream stream = Sprite.class.getResourceAsStream(path);
      if (stream == null) {
         return null;
      }

      try {
         DataInputStream in = new DataInputStream(stream);
         // A count of 0 gives empty arrays, so any animation index throws.
         int count = in.readUnsignedByte();
         Sprite sprite = new Sprite();
         sprite.images = new Image[imageCount];
         sprite.frames = new int[count];
         sprite.widths = new int[count];
         sprite.heights = new int[count];
         sprite.tops = new int[count];
         for (int anim = 0; anim < count; ++anim) {
            sprite.frames[anim] = in.readUnsignedByte();
            sprite.widths[anim] = in.readUnsignedByte();
            sprite.heights[anim] = in.readUnsignedByte();
            if (anim > 0) {
               // Bands stack: heights 16 and 24 give tops 0, 16 and 40.
               sprite.tops[anim] = sprite.tops[anim - 1] + sprite.heights[anim - 1];
            }
         }
         in.close();
         return sprite;
      } catch (IOException ex) {
         return null;
      }
   }

   public int frameWidth(int anim) {
      return widths[anim];
   }

   public int frameHeight(int anim) {
      return heights[anim];
   }

   public int frameCount(int anim) {
      return frames[anim];
   }

   public void draw(Graphics g, int x, int y, int anim, int frame) {
      drawAnchored(g, x, y, anim, frame, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   public void drawTransformed(Graphics g, int x, int y, int anim, int frame, int transform, int variant) {
      drawAnchored(g, x, y, anim, frame, transform, variant, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Frame numbers wrap within the animation. Transform 4 mirrors the frame; every other value
    * (the callers pass 0, 3 and 6) draws it as it is. Anchor 0 is taken as TOP|LEFT.
    */
   public void drawAnchored(Graphics g, int x, int y, int anim, int frame, int transform, int variant, int anchor) {
      int width = widths[anim];
      // Frame 5 of 3 draws frame 2 at x 2 * width; a negative frame gives a negative x that
      // drawRegion rejects, and 0 frames throws ArithmeticException.
      g.drawRegion(images[variant], frame % frames[anim] * width, tops[anim], width, heights[anim],
            transform == 4 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
            x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
   }
}
