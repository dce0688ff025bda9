import java.io.IOException;
import javax.microedition.lcdui.Image;

final class ResourceLoader {
   /** The image at a resource path, or null where there is none. */
   public static Image loadImage(String path) {
      try {
         // Also null when the data cannot be decoded as an image.
         return Image.createImage(path);
      } catch (IOException ex) {
         return null;
      }
   }
}
