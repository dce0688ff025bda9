import java.lang.reflect.Field;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/** Starts the MIDlet in headless MicroEmulator and paints frames of it into an Image. */
final class Game {
   static AppController start() throws Exception {
      // The device size matches the 480 by 360 that the renderer assumes.
      org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "480", "360", "ProjectMain"});
      return (AppController) ProjectMain.display.getCurrent();
   }

   /** Hides the canvas, so that only the test paints, and paints one frame. */
   static int[] frame() throws Exception {
      // Stops the canvas from painting over the frame; the 200 ms wait lets the emulator switch.
      if (ProjectMain.display.getCurrent() instanceof AppController) {
         ProjectMain.display.setCurrent(new Form(""));
         Thread.sleep(200);
      }
      Image image = Image.createImage(480, 360);
      MapRenderer.render(image.getGraphics());
      int[] rgb = new int[480 * 360];
      image.getRGB(rgb, 0, 480, 0, 0, 480, 360);
      return rgb;
   }

   static int at(int[] frame, int x, int y) {
      // Masks off alpha, so colours compare as RGB only.
      return frame[y * 480 + x] & 0xffffff;
   }

   /** The colour of a placeholder image. */
   static int colour(String path) {
      int[] rgb = new int[1];
      // Reads pixel (0, 0) only.
      ResourceLoader.loadImage(path).getRGB(rgb, 0, 1, 0, 0, 1, 1);
      return rgb[0] & 0xffffff;
   }

   static Object field(Class owner, String name) throws Exception {
      Field field = owner.getDeclaredField(name);
      // Reads private fields; get(null) only works for static ones.
      field.setAccessible(true);
      return field.get(null);
   }
}
