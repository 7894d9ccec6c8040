/*
 * Runs small programs through RunTest so that the sprite engine is built and driven the way a
 * program reaches it. start writes a fixed prelude of variables, handlers and NEW, SET and INVOKE
 * lines, appends the test's body and a WAIT, and returns the engine. frames then draws frames with
 * GlStandIn, 20 ms apart, and runs the main looper, so posted handler calls print to the console
 * that console() reads. Engine and sprite-grid state are static, so tearDown resets them.
 */
package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import app.basic.runtime.SaveBuffer;
import app.basic.runtime.TaggedValue;
import app.basic.runtime.Value;
import app.basic.runtime.sprite.modifiers.AnimationModifier;
import app.basic.runtime.sprite.modifiers.Behavior;

import com.velritix.basiccore.Run;
import com.velritix.basiccore.RunTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The engine as a program reaches it through Run: frames are drawn with the GL10 stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteEngineTest {
	/**
	 * Prefixes that begin declaration lines, in the same form as VariableStoreTest's DECLARATIONS.
	 */
	static final String STR = "\u03ea", NUM = "\u03eb", SUB = "\u03f0";
	final GlStandIn gl = new GlStandIn();
	Run run;

	@After
	public void tearDown() {
		GameEngine.instance = null;
		GameEngine.lastFrameTime = 0;
		Sprite.gridReady = false;
		Sprite.gridCellSize = 0;
	}

	/**
	 * Slot n is written as the character with code 1000 + n, so v(4) names slot 1004.
	 */
	static String v(int n) {
		return String.valueOf((char) (1000 + n));
	}

	static String line(String... parts) {
		return String.join("\t", parts);
	}

	/** A sub at line taking numbers (or objects) in the given slots. */
	static String sub(int slot, int line, int... params) {
		StringBuilder b = new StringBuilder(SUB + v(slot) + "1" + line + ",");
		for (int p : params) b.append(NUM).append(v(p));
		return b.toString();
	}

	/**
	 * Writes a blank w by h PNG to a temp file and returns its absolute path for Tileset to load.
	 */
	static String png(int w, int h) throws Exception {
		File f = File.createTempFile("tiles", ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getAbsolutePath();
	}

	/**
	 * Runs a program that makes the engine (v0), a 64x32 tileset of two 32x32 tiles (v1) in a
	 * 256x256 atlas (v2) and three handlers: v4(v5, v6) prints its code v6, v7(v5) and v9(v5, v6)
	 * print "-"; then the body, then WAIT.
	 */
	GameEngine start(String... body) throws Exception {
		ArrayList<String> icode = new ArrayList<String>(Arrays.asList(
				NUM + v(0) + "0", NUM + v(1) + "0", NUM + v(2) + "0", STR + v(3) + "1" + png(64, 32),
				sub(4, 14, 5, 6), sub(7, 16, 5), STR + v(8) + "1-",
				line("NEW", v(0), "app.sprite.GameEngine", "@"), line("SET", v(0), "designWidth", "480"),
				line("SET", v(0), "designHeight", "320"), line("INVOKE", "-", v(0), "setupViews"),
				line("NEW", v(1), "app.sprite.Tileset", v(3)), line("NEW", v(2), "app.sprite.TilesetAtlas", "256", "256"),
				"GOTO\t18", line("PRINT", v(6)), "RETURN", line("PRINT", v(8)), "RETURN",
				line("INVOKE", "-", v(1), "setAtlas", v(2)), line("INVOKE", "-", v(1), "setGrid", "2", "1"),
				sub(9, 16, 5, 6)));
		icode.addAll(Arrays.asList(body));
		icode.add("WAIT");
		// On error, the text and message go into the failure output instead of a bare flag.
		run = RunTest.start(false, icode.toArray(new String[0]));
		assertEquals("", Run.hasError() ? Run.getErrorText(Run.lastError) + Run.lastErrorMessage : "");
		GameEngine engine = GameEngine.getInstance();
		gl.start(engine.renderView, 480, 320);
		return engine;
	}

	/** Lines making sprite v(n) at x, y on the tileset, on layer 0. */
	static String[] sprite(int n, int x, int y) {
		// Three lines per sprite: its declaration, a NEW at x, y with two zeros and tileset v(1),
		// and addSprite on layer 0.
		return new String[] {NUM + v(n) + "0", line("NEW", v(n), "app.sprite.Sprite", "" + x, "" + y, "0", "0", v(1)),
				line("INVOKE", "-", v(0), "addSprite", v(n), "0")};
	}

	/**
	 * Flattens single lines and line arrays into one array, in order.
	 */
	static String[] body(Object... parts) {
		ArrayList<String> l = new ArrayList<String>();
		for (Object p : parts) {
			if (p instanceof String[]) l.addAll(Arrays.asList((String[]) p));
			else l.add((String) p);
		}
		return l.toArray(new String[0]);
	}

	/** SET v(n) field value. */
	static String set(int n, String field, String value) {
		return line("SET", v(n), field, value);
	}

	@Test
	public void engineStartsFromAProgramAndRendersFramesOverItsLayers() throws Exception {
		// Sprite 11 is added again, this time to layer 5, where it is the first body; velocityX
		// 100 carries it right over the frames.
		GameEngine e = start(body(sprite(10, 10, 10), sprite(11, 100, 10), line("INVOKE", "-", v(0), "addSprite", v(11), "5"),
				set(11, "velocityX", "100")));
		frames(e, 5);
		Sprite a = (Sprite) var(10), b = (Sprite) var(11);
		assertSame(a, e.layers[0].bodies[0]);
		assertSame(b, e.layers[5].bodies[0]);
		assertTrue(b.posX > 100);
		// two sprites and the two letterbox bars a frame
		assertEquals(5 * 4, gl.count("glDrawArrays"));
		// what the program drew on the overlay shows
		assertTrue(shadowOf(run.graphicsView).wasInvalidated());
	}

	@Test
	public void tilesetIsPackedIntoTheAtlasAndUploaded() throws Exception {
		// a path relative to the storage folder
		String path = "tiles.png";
		// Relative tileset paths are looked up in a folder under the app's files dir, so the 32x32
		// PNG is moved there first.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "PatinhoAcessivel");
		dir.mkdirs();
		java.nio.file.Files.move(new File(png(32, 32)).toPath(), new File(dir, path).toPath());
		GameEngine e = start(body(NUM + v(10) + "0", STR + v(11) + "1" + path, line("NEW", v(10), "app.sprite.Tileset", v(11)),
				line("INVOKE", "-", v(10), "setAtlas", v(2)), NUM + v(12) + "0",
				line("NEW", v(12), "app.sprite.Sprite", "0", "0", "0", "0", v(10)), line("INVOKE", "-", v(0), "addSprite", v(12), "0")));
		frames(e, 1);
		Tileset second = (Tileset) var(10);
		TilesetAtlas atlas = (TilesetAtlas) var(2);
		// The prelude's 64x32 tileset fills atlas x 0 to 63, so this second tileset is packed at x
		// 64, y 0.
		assertEquals(64, second.offsetX);
		assertEquals(0, second.offsetY);
		assertSame(second, Tileset.tilesetCache.get(path));
		assertTrue(atlas.uploaded);
		assertEquals(32, second.loadBitmap().getWidth());
		assertSame(atlas, TextureManager.loadedAtlases[0]);
		// The last texture bound is the atlas's own id.
		assertEquals(atlas.textureId, gl.last("glBindTexture")[1]);
		// The left texture coordinate is 64 / 256 = 0.25 of the atlas width.
		assertEquals(0.25f, ((Sprite) var(12)).texLeft, 0f);
	}

	@Test
	public void spriteMovesToAPointAndItsHandlerGetsTheEvent() throws Exception {
		// moveTo(100, 50, 1) takes 1 s: after three 20 ms frames the sprite is part way, and after
		// a 1 s sleep two more frames finish the move. Handler v(4) then prints the code it gets,
		// 8.
		GameEngine e = start(body(sprite(10, 0, 0), set(10, "onDeathListener", v(4)), line("INVOKE", "-", v(10), "moveTo", "100", "50", "1")));
		Sprite s = (Sprite) var(10);
		frames(e, 3);
		assertTrue(s.posX > 0 && s.posX < 100);
		Thread.sleep(1000);
		frames(e, 2);
		assertEquals(100f, s.posX, 0f);
		assertEquals(50f, s.posY, 0f);
		assertEquals("8\n", console());
	}

	@Test
	public void tweensAnimationTimersAndCountersEndWithTheirEvents() throws Exception {
		// Sprites 10 to 15 each start a different timed change with listeners that print the event
		// code they get; sprite 15's handler v(7) prints "-".
		GameEngine e = start(body(sprite(10, 0, 0), sprite(11, 0, 40), sprite(12, 0, 80), sprite(13, 0, 120), sprite(14, 0, 160),
				sprite(15, 0, 200), set(10, "onDeathListener", v(4)), set(11, "onDeathListener", v(4)), set(12, "onDeathListener", v(4)),
				set(13, "onDeathListener", v(4)), set(14, "onDeathListener", v(4)), set(14, "onStopListener", v(4)),
				set(15, "onCollideListener", v(7)), line("INVOKE", "-", v(10), "startTurn", "270", "0.05"),
				set(11, "spinning", "1"), set(11, "angleA", "7200"), set(11, "hitCount", "1"),
				set(12, "knockedBack", "1"), set(12, "knockY", "20"),
				set(13, "glowing", "1"), set(13, "pulseX", "2"), set(13, "bounceVelX", "20"), set(13, "pulseY", "1"),
				set(14, "effectDuration", "100"), set(14, "effectDuration2", "100"),
				line("INVOKE", "-", v(14), "setMaxDuration", "5"), line("INVOKE", "-", v(14), "consumeDuration", "5"),
				set(15, "pendingReset", "1"), set(15, "animEnd", "2"), set(15, "animSpeed", "1"), set(15, "scaleX", "10"),
				set(15, "priority", "1")));
		// Fifteen frames of 20 ms, 0.3 s in all, in which each change here ends.
		frames(e, 15);
		String[] events = console().split("\n");
		// Sorting makes the check independent of the order in which events arrive.
		Arrays.sort(events);
		// 7 turn, 6 spin, 3 colour, 4 scale, 1 and 2 timers, 1 counter, - animation
		assertEquals("[-, 1, 1, 2, 3, 4, 6, 7]", Arrays.toString(events));
		assertEquals(270f, ((Sprite) var(10)).rotation, 0f);
		assertEquals(2f, ((Sprite) var(13)).sizeScaleX, 0f);
		assertEquals(1, ((Sprite) var(15)).getTileIndex());
	}

	@Test
	public void twoSpritesCollideAndBothHitHandlersRun() throws Exception {
		// initGrid with 80-unit cells turns on the collision grid; the sprites at x 100 and 160,
		// radius 16, close in at 100 each per second, and both velocities reverse on the hit.
		GameEngine e = start(body(line("INVOKE", "-", "app.sprite.Sprite", "initGrid", "480", "320", "480", "320", "80", "-1"),
				sprite(10, 100, 100), sprite(11, 160, 100), set(10, "radius", "16"), set(11, "radius", "16"),
				set(10, "velocityX", "100"), set(11, "velocityX", "-100"), set(10, "onHitListener", v(9)), set(11, "onHitListener", v(9))));
		frames(e, 15);
		assertEquals("-\n-\n", console());
		assertTrue(((Sprite) var(10)).velocityX < 0);
		assertTrue(((Sprite) var(11)).velocityX > 0);
	}

	@Test
	public void aSpriteFindsTheOneInTheCellBelowRightOfIt() throws Exception {
		// centres (64, 64) and (90, 90) in cells (0, 0) and (1, 1) of 80, radii 20
		start(body(line("INVOKE", "-", "app.sprite.Sprite", "initGrid", "480", "320", "480", "320", "80", "-1"),
				sprite(10, 48, 48), sprite(11, 74, 74), set(10, "radius", "20"), set(11, "radius", "20")));
		Sprite a = (Sprite) var(10), b = (Sprite) var(11);
		// a updates first, before b is in the grid; on a's second update b is in its cell (1, 1),
		// so a finds it as partner.
		a.updateGridCell();
		b.updateGridCell();
		a.updateGridCell();
		assertSame(b, a.partner);
	}

	@Test
	public void aModifierReplacesOnlyOneOfItsOwnType() {
		Sprite s = new Sprite(null);
		Behavior other = new Behavior() {
			@Override
			public int getType() {
				return 2;
			}
		};
		AnimationModifier pulse = new AnimationModifier(2);
		s.addModifier(other);
		s.addModifier(new AnimationModifier(1));
		s.addModifier(pulse);
		// The second AnimationModifier takes the first one's slot, while the Behavior added
		// earlier keeps slot 0.
		assertSame(other, s.modifiers[0]);
		assertSame(pulse, s.modifiers[1]);
	}

	@Test
	public void edgeModesReportWrapBounceAndStop() throws Exception {
		ArrayList<Object> b = new ArrayList<Object>();
		// Four locked sprites in groups 1 to 4, all moving right at 300 with accelY 440 and dragX
		// 320. The asserts show what each group does at the edge: group 2 wraps to the left, group
		// 3 reverses to -300, group 4 stops at centre x 440. Each reports code 6 to v(4).
		for (int g = 1; g <= 4; g++) {
			int n = 9 + g;
			b.addAll(Arrays.asList(sprite(n, 400, 40 * g), set(n, "locked", "1"), set(n, "group", "" + g), set(n, "accelY", "440"),
					set(n, "dragX", "320"), set(n, "velocityX", "300"), set(n, "onIdleListener", v(4))));
		}
		GameEngine e = start(body(b.toArray()));
		frames(e, 8);
		assertTrue(console().startsWith("6\n6\n6\n6\n"));
		assertTrue(((Sprite) var(10)).getCenterX() > 440);
		assertTrue(((Sprite) var(11)).getCenterX() < 100);
		assertEquals(-300f, ((Sprite) var(12)).velocityX, 0f);
		assertEquals(0f, ((Sprite) var(13)).velocityX, 0f);
		assertEquals(440f, ((Sprite) var(13)).getCenterX(), 0f);
	}

	@Test
	public void textLabelDrawsABitmapFontAndReportsItsTweens() throws Exception {
		// The BitmapFont has no image file ("none"), 16-pixel glyphs and the characters " HI". The
		// label "HI!" is added to the first entry of the layers array through Array.get. Its tag
		// is v(4), so the finished scale tween prints 4.
		GameEngine e = start(body(NUM + v(10) + "0", STR + v(11) + "1none", STR + v(12) + "1 HI", NUM + v(13) + "0", STR + v(14) + "1HI!",
				NUM + v(15) + "0", NUM + v(16) + "0", line("NEW", v(10), "app.sprite.BitmapFont", v(11), "16", "1", "16", v(12)),
				line("INVOKE", "-", v(10), "setAtlas", v(2)), line("NEW", v(13), "app.sprite.TextLabel", v(14), v(10), "100", "100", "400", "-1"),
				line("GET", v(15), v(0), "layers"), line("INVOKE", v(16), "java.lang.reflect.Array", "get", v(15), "0"),
				line("INVOKE", "-", v(16), "addLayer", v(13)), set(13, "tag", v(4)), set(13, "scaling", "1"),
				set(13, "targetScale", "2"), set(13, "scaleSpeed", "20")));
		int before = gl.count("glDrawArrays");
		frames(e, 4);
		TextLabel label = (TextLabel) var(13);
		assertEquals("4\n", console());
		assertEquals(3, label.glyphs.length);
		// "HI" at twice the size: H is tile 2 of the font " HI", I right of it, both drawn every frame
		assertEquals(2, label.glyphs[0].getTileIndex());
		assertTrue(label.glyphs[1].posX > label.glyphs[0].posX + 10);
		// "!" is not in the font: its glyph is hidden
		assertTrue(label.glyphs[0].visible && !label.glyphs[2].visible);
		assertEquals(32f, label.glyphs[0].getScaledWidth(), 0f);
		// Two visible glyphs drawn on each of the 4 frames make at least 8 draw calls.
		assertTrue(gl.count("glDrawArrays") - before >= 4 * 2);
	}

	@Test
	public void labelWithoutTextTakesATintAndTextAndTurnsTheShortWay() throws Exception {
		start();
		// Built directly, without a program, on the prelude's atlas.
		BitmapFont font = new BitmapFont(null, 16, 1, 16, " HI");
		font.setAtlas((TilesetAtlas) var(2));
		TextLabel label = new TextLabel(null, font, 100, 100, 400, -1);
		label.setTint(1, 0, 0, 1);
		label.setText("HI");
		assertEquals(2, label.glyphs.length);
		assertEquals(0f, label.glyphs[1].colorGreen, 0f);
		// from 10 to 350 is 20 degrees clockwise
		label.setRotation(10);
		label.rotateTo(350, 1);
		label.update(gl.gl, 0.25f);
		// rotateTo(350, 1) from 10 turns -20 degrees over 1 s, so after a 0.25 s update the
		// rotation is 10 - 5 = 5.
		assertEquals(5f, label.rotation, 0.01f);
	}

	@Test
	public void spriteSavedWithTaggedValueLoadsBackEqual() throws Exception {
		start(body(sprite(10, 30, 40), set(10, "velocityX", "7"), set(10, "pulseX", "2"), set(10, "bounceVelX", "3"),
				set(10, "dragX", "4"), set(10, "accelY", "5"), line("INVOKE", "-", v(10), "setRotation", "45"),
				line("INVOKE", "-", v(10), "setTileIndex", "2"), line("INVOKE", "-", v(10), "setScale", "2", "3")));
		Sprite s = (Sprite) var(10);
		ArrayList<Value> list = new ArrayList<Value>();
		// one without a tileset, then the sprite twice
		list.add(new TaggedValue(15, new Sprite(null)));
		list.add(new TaggedValue(15, s));
		list.add(new TaggedValue(15, s));
		StringBuilder saved = new TaggedValue(8, list).appendTo(new StringBuilder());
		SaveBuffer in = new SaveBuffer(saved);
		// peekInt reads the leading tag without consuming it, so create picks the type and accept
		// then reads the whole value.
		Value back = Value.create(in.peekInt());
		back.accept(in);
		@SuppressWarnings("unchecked")
		ArrayList<Value> loaded = (ArrayList<Value>) ((TaggedValue) back).value;
		assertEquals(3, loaded.size());
		Sprite copy = (Sprite) ((TaggedValue) loaded.get(2)).value;
		assertNotNull(copy);
		// The loaded copy shares the same tileset object and serializes to the same text.
		assertSame(s.tileset, copy.tileset);
		assertEquals(s.serialize(new StringBuilder()).toString(), copy.serialize(new StringBuilder()).toString());
		// Copying a sprite without a tileset leaves tileset null.
		assertEquals(null, new Sprite(null).copy().tileset);
	}

	@Test
	public void touchesReachTheSpritesMoveHandlerAndTheTouchHandler() throws Exception {
		// both handlers (lines 29-30) print the x and y they get in slots 1021 and 1022
		GameEngine e = start(body(sprite(10, 100, 100), sub(17, 29, 5, 6, 20, 21, 22), sub(18, 29, 21, 22),
				set(10, "onMoveListener", v(17)), line("ONTOUCH", v(18)), "WAIT", line("PRINT", v(21), v(22)), "RETURN"));
		// One down touch at (110, 120) reaches sprite 10's move handler and the ONTOUCH handler;
		// both print x and y, so the same line appears twice.
		e.renderView.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 110, 120, 0));
		idle();
		assertEquals("110120\n110120\n", console());
		Sprite s = (Sprite) var(10);
		// reset clears the sprite's listeners.
		s.reset();
		assertEquals(null, s.onMoveListener);
	}

	@Test
	public void turnsGoTheShortWayFaceMotionTurnsToItsHeadingAndTheNearestAttractorPulls() throws Exception {
		GameEngine e = start(body(sprite(10, 0, 0), sprite(11, 200, 100), sprite(12, 260, 100), sprite(13, 100, 100), sprite(14, 0, 200),
				sprite(15, 100, 200)));
		Sprite turner = (Sprite) var(10), pulled = (Sprite) var(11), facer = (Sprite) var(14), near = (Sprite) var(15);
		// From 0, startTurn(270, 1) goes the short way, down through 360, so after four frames the
		// rotation lies between 270 and 360.
		turner.startTurn(270, 1);
		facer.paused = true;
		facer.angleA = 90;
		facer.velocityY = 10;
		// less than a step from its heading: it takes it
		near.paused = true;
		near.angleA = 90;
		near.velocityY = 10;
		near.collidable = false;
		near.setRotation(89.9f);
		// Attractors for this run: sprite 12 at x 260 is 60 from sprite 11 at x 200, nearer than
		// sprite 13 at x 100, so the pull is to the right. The finally clears these static slots
		// so that other tests do not see them.
		Sprite.tempSprites[0] = (Sprite) var(13);
		Sprite.tempSprites[1] = (Sprite) var(12);
		try {
			frames(e, 4);
		} finally {
			Sprite.tempSprites[0] = Sprite.tempSprites[1] = null;
		}
		assertTrue(turner.rotation > 270 && turner.rotation < 360);
		assertTrue(facer.rotation > 0 && facer.rotation < 90);
		assertEquals(90f, near.rotation, 0f);
		assertTrue(pulled.velocityX > 0);
	}

	static void idle() {
		// Runs every task queued on the main looper, where handler calls are posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws frames 20 ms apart, running the posted event tasks after each. */
	void frames(GameEngine engine, int n) {
		for (int i = 0; i < n; i++) {
			// Draws one frame 20 ms after the last; idling after each lets the events posted in
			// that frame run before the next.
			gl.frames(engine.renderView, 1, 20);
			idle();
		}
	}

	Object var(int slot) {
		// Reads slot 1000 + slot from the running program and unwraps the object it holds.
		return ((TaggedValue) Run.variables.resolve((char) (1000 + slot))).value;
	}

	String console() {
		// Everything PRINT has written so far, each line ending in \n.
		return run.console.getText().toString();
	}
}
