import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image of equal-height bands, one a variant (the HUD backdrop of each character), cut apart
 * at load; only the variants marked in keep are kept. Each variant is a single frame.
 */
final class ImageStrip {
   private Image[] variants;
   private int height;

   public static ImageStrip load(String path, boolean[] keep) {
      // The image must exist; a null here throws at getHeight.
      Image image = ResourceLoader.loadImage(path);
      ImageStrip strip = new ImageStrip();
      strip.variants = new Image[keep.length];
      // Integer division: a 100-pixel image with 3 variants gives 33-pixel bands and drops the
      // last row.
      strip.height = image.getHeight() / keep.length;
      for (int i = 0; i < keep.length; ++i) {
         if (keep[i]) {
            // Variants not kept stay null, and drawing one throws.
            strip.variants[i] = Image.createImage(image, 0, i * strip.height, image.getWidth(), strip.height, 0);
         }
      }
      return strip;
   }

   public int frameHeight(int frame) {
      return height;
   }

   public void draw(Graphics g, int x, int y, int frame, int variant, int transform, int anchor) {
      g.drawImage(variants[variant], x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
   }
}
