package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.velritix.basiccore.Run;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameEngineTest {
	final GlStandIn gl = new GlStandIn();

	@After
	public void tearDown() {
		GameEngine.instance = null;
	}

	static GameEngine startEngine() {
		Run run = Robolectric.buildActivity(Run.class).create().get();
		GameEngine.designWidth = 480;
		GameEngine.designHeight = 320;
		GameEngine engine = new GameEngine(run);
		engine.setupViews();
		return engine;
	}

	@Test
	public void engineRendersFramesOverItsLayers() {
		GameEngine engine = startEngine();
		Tileset tiles = new Tileset(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
		tiles.setAtlas(new TilesetAtlas(128, 128));
		tiles.setGrid(2, 1);
		Sprite s = new Sprite(10, 10, 0, 0, tiles);
		engine.addSprite(s, 3);
		s.velocityX = 100;
		gl.start(engine.renderView, 480, 320);
		gl.frames(engine.renderView, 5, 20);
		assertTrue(gl.count("glDrawArrays") >= 5);
		assertTrue(s.posX > 10);
		assertEquals(1, gl.count("glTexImage2D") + 1);
	}
}
