/*
 * Checks MapRenderer's sprite loading and release on a game started once for the class, partly
 * through painted pixels compared with the placeholder images' colours.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
   @BeforeClass
   public static void startGame() throws Exception {
      Game.start();
      Game.frame();
   }

   @Test
   public void loadAssetsFillsTheSpritesAndTheHudShows() throws Exception {
      assertEquals(0, AppController.errorCode);
      assertNotNull(MapRenderer.charSprite);
      assertNotNull(MapRenderer.bubbleSprite);
      assertNotNull(MapRenderer.doorSprites[0]);
      assertNotNull(MapRenderer.doorSprites[5]);
      assertNotNull(MapRenderer.headEffectSprite);
      assertNotNull(MapRenderer.glowSprite);
      // The HUD backdrop strip shows at 150, 15.
      assertEquals(Game.colour("/strip.png"), Game.at(Game.frame(), 150, 15));
   }

   @Test
   public void frameNumbersPastTheEndWrap() throws Exception {
      GameState.timerActive = true;
      GameState.timerType = 1;
      // Three frames in a row with the timer on must each draw the HUD colour at 465, 28.
      for (int i = 0; i < 3; ++i) {
         assertEquals(Game.colour("/hud.png"), Game.at(Game.frame(), 465, 28));
      }
      GameState.timerActive = false;
   }

   @Test
   public void loadTilesFallsBackAndReloadsOnlyForAnotherLevel() {
      // The test expects a sprite for level 2, the same object when level 2 is asked for again,
      // and a new one for level 1.
      MapRenderer.loadTiles(2);
      Sprite fallback = MapRenderer.mapSprite;
      assertNotNull(fallback);
      MapRenderer.loadTiles(2);
      assertSame(fallback, MapRenderer.mapSprite);
      MapRenderer.loadTiles(1);
      assertNotSame(fallback, MapRenderer.mapSprite);
   }

   @Test
   public void rewardSpritesFollowTheLevelType() {
      // Level type 3 gives one reward sprite, type 6 gives four and an overlay, and type 0 gives
      // none.
      MapRenderer.loadRewardSprites(3);
      assertEquals(1, MapRenderer.rewardSprites.length);
      assertNotNull(MapRenderer.rewardSprites[0]);
      MapRenderer.loadRewardSprites(6);
      assertEquals(4, MapRenderer.rewardSprites.length);
      assertNotNull(MapRenderer.rewardSprites[3]);
      assertNotNull(MapRenderer.rewardOverlay);
      MapRenderer.loadRewardSprites(0);
      assertNull(MapRenderer.rewardSprites);
      assertNull(MapRenderer.rewardOverlay);
   }

   @Test
   public void releaseDropsTheSpritesAndTheNextLoadTilesLoadsAgain() {
      Sprite map = MapRenderer.mapSprite;
      MapRenderer.releaseSprites();
      assertNull(MapRenderer.charSprite);
      assertNull(MapRenderer.doorSprites);
      assertNull(MapRenderer.glowSprite);
      MapRenderer.loadTiles(1);
      assertNotSame(map, MapRenderer.mapSprite);

      // Loads the assets again and re-inits the layer so that later tests in the run still find
      // them.
      MapRenderer.loadAssets(0);
      MapRenderer.loadAssets(1);
      MapRenderer.initLayer(0, 0, 0, false, false);
   }
}
