/*
 * Runs one level on a full-screen canvas. onStart loads the sprites and level 1, points the camera
 * at the player array and starts a thread that ticks the message timer and repaints every 50 ms.
 * Play state lives in static fields, so pause, resume and getState work without an instance, and
 * paint draws nothing until the state leaves STATE_LOADING. Keys either change the player's
 * position and facing in GameState or switch between playing and paused. dispose stops the loop by
 * clearing the thread field and releases the sprites.
 */
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/** The game canvas: starts the level, repaints it, pauses and resumes it, and takes the keys. */
final class AppController extends FullScreenCanvas implements Runnable {
   public static final int STATE_LOADING = 0;
   public static final int STATE_PLAYING = 1;
   public static final int STATE_PAUSED = 6;
   public static int errorCode;
   private static int state = STATE_LOADING;
   private static int pauseCode;
   private final ProjectMain midlet;
   private Thread thread;

   public AppController(ProjectMain midlet) {
      this.midlet = midlet;
   }

   public static int getState() {
      return state;
   }

   public static void pause(int code) {
      state = STATE_PAUSED;
      pauseCode = code;
   }

   public static void resume(int code) {
      // A resume only takes effect for the code the pause was given: after pause(5), resume(0)
      // leaves the game paused.
      if (state == STATE_PAUSED && code == pauseCode) {
         state = STATE_PLAYING;
      }
   }

   /** Loads the graphics and starts level 1 the first time; later calls load nothing again. */
   public void onStart() {
      if (thread != null) {
         return;
      }

      MapRenderer.loadAssets(0);
      MapRenderer.loadAssets(1);
      try {
         GameState.loadLevel(1);
      } catch (IOException ex) {
         errorCode = 1;
      }
      // Any nonzero errorCode, not only one just set, ends the start before the thread runs.
      if (errorCode != 0) {
         midlet.exit();
         return;
      }

      MapRenderer.loadTiles(1);
      MapRenderer.loadRewardSprites(GameState.levelType);
      MapRenderer.initLayer(0, 0, 0, false, false);
      // The camera follows the player array itself, so moves made through keyPressed reach it
      // directly.
      MapRenderer.cameraPoints = GameState.player;
      MapRenderer.cameraIndex = 0;
      MapRenderer.cameraSnap = true;
      HudRenderer.message = "LEVEL 1";
      // 40 ticks of the 50 ms loop keep the message up for about two seconds.
      GameState.messageTimer = 40;
      state = STATE_PLAYING;
      thread = new Thread(this);
      thread.start();
   }

   public void run() {
      // The loop ends once dispose clears thread or another thread replaces it.
      while (thread == Thread.currentThread()) {
         if (GameState.messageTimer > 0) {
            GameState.messageTimer--;
         }
         repaint();
         try {
            Thread.sleep(50);
         } catch (InterruptedException ex) {
            return;
         }
      }
   }

   public void dispose() {
      thread = null;
      state = STATE_LOADING;
      MapRenderer.releaseSprites();
   }

   protected void paint(Graphics g) {
      if (state != STATE_LOADING) {
         MapRenderer.render(g);
      }
   }

   protected void keyPressed(int keyCode) {
      int action = getGameAction(keyCode);
      if (state == STATE_PAUSED) {
         if (action == FIRE) {
            resume(pauseCode);
         } else if (keyCode == KEY_NUM0) {
            midlet.exit();
         }
      } else if (state == STATE_PLAYING) {
         if (keyCode == KEY_NUM0) {
            GameState.characterIndex = (GameState.characterIndex + 1) % 4;
            MapRenderer.reloadPlayerSprites();
         } else if (action == FIRE) {
            pause(0);
         } else if (action == LEFT || action == RIGHT) {
            move(0, GameState.mapWidth, action == LEFT ? -1 : 1);
            // Facing is set even when move refuses the step at the map edge.
            GameState.player[12] = action == LEFT ? -1 : 1;
         } else if (action == UP || action == DOWN) {
            move(1, GameState.mapHeight, action == UP ? -1 : 1);
         }
      }
      repaint();
   }

   /** Moves the player one tile along an axis (0 is x, 1 is y) when that keeps it in the map. */
   private static void move(int axis, int tiles, int step) {
      // Gets the current tile from the fixed-point coordinate. At column 0 the x is (0 + 8) << 8 =
      // 2048, toPixel gives 8 and toTile gives 0, so a step of -1 gives -1 and is refused.
      int tile = GameState.toTile(GameState.toPixel(GameState.player[axis])) + step;
      if (tile >= 0 && tile < tiles) {
         GameState.player[axis] += GameState.tileToPixel(step) << GameState.FIXED_SHIFT;
      }
   }
}
