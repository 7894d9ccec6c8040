/*
 * Robolectric tests that run a small interpreted program through Run, which makes an 800x480
 * GameEngine with a GroupSprite as its renderer, and then draw frames through a GL10 proxy. The
 * proxy records each drawn quad's vertices and texture coordinates, then hands every call on to
 * GlStandIn. start builds the program and the surface, and frame draws one frame and drains the
 * tasks it posted. Each test puts sprites into the group's children slots and checks the recorded
 * quads, the program's console or the sprite fields. GameEngine.instance is static, so it is
 * cleared after each test.
 */
package app.sprite2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import app.sprite.GameEngine;
import app.sprite.GlStandIn;
import app.sprite.Tileset;
import app.sprite.TilesetAtlas;

import com.velritix.basiccore.Run;
import com.velritix.basiccore.RunTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** sprite2 as a program reaches it through Run: GameEngine.spriteRenderer drawn with the GL10 stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
public class Sprite2Test {
	static final String NUM = "\u03eb", SUB = "\u03f0";
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	final GlStandIn standIn = new GlStandIn();
	/** The vertices and texture coordinates of each quad drawn, as they were at its draw call. */
	final List<float[]> quads = new ArrayList<>(), uvs = new ArrayList<>();
	/**
	 * At glDrawArrays, argument 3 (the buffer) of the latest glVertexPointer and glTexCoordPointer
	 * calls is read, so each entry holds that buffer's contents at this draw.
	 */
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> {
		if (m.getName().equals("glDrawArrays")) {
			quads.add(floats(standIn.last("glVertexPointer")[3]));
			uvs.add(floats(standIn.last("glTexCoordPointer")[3]));
		}
		return standIn.invoke(p, m, a);
	});
	Run run;
	GameEngine engine;

	@After
	public void tearDown() {
		// Without this, getInstance in the next test could return this test's engine.
		GameEngine.instance = null;
	}

	static String v(int n) {
		// Gives the char with code 1000 + n, so v(0) is char 1000 and v(6) is char 1006; the
		// program uses these as its variable names.
		return String.valueOf((char) (1000 + n));
	}

	static String line(String... parts) {
		return String.join("\t", parts);
	}

	static float[] floats(Object buffer) {
		// duplicate() gives a separate position, so rewinding leaves the recorded buffer
		// untouched. A duplicate starts big-endian, so native order has to be set again.
		ByteBuffer b = ((ByteBuffer) buffer).duplicate().order(ByteOrder.nativeOrder());
		b.position(0);
		float[] f = new float[8];
		// Only the first 8 floats are read: one quad's four x,y pairs, ordered top-left,
		// top-right, bottom-left, bottom-right.
		b.asFloatBuffer().get(f);
		return f;
	}

	/**
	 * Runs a program that makes the 800x480 engine (v0) and a GroupSprite (v1) as its
	 * spriteRenderer, then the body, then WAIT; handler v4(v5, v6) prints the event code v6.
	 */
	GroupSprite start(String... body) {
		// Entries 0 to 7 hold four numeric variables, the handler header, a jump to entry 8 that
		// skips the handler body (PRINT, RETURN), and that body; the engine setup starts at entry
		// 8.
		List<String> icode = new ArrayList<>(Arrays.asList(NUM + v(0) + "0", NUM + v(1) + "0", NUM + v(2) + "0", NUM + v(3) + "0",
				SUB + v(4) + "16," + NUM + v(5) + NUM + v(6), "GOTO\t8", line("PRINT", v(6)), "RETURN",
				line("NEW", v(0), "app.sprite.GameEngine", "@"), line("SET", v(0), "designWidth", "800"),
				line("SET", v(0), "designHeight", "480"), line("INVOKE", "-", v(0), "setupViews"),
				line("NEW", v(1), "app.sprite2.GroupSprite"), line("SET", v(0), "spriteRenderer", v(1))));
		icode.addAll(Arrays.asList(body));
		icode.add("WAIT");
		run = RunTest.start(false, icode.toArray(new String[0]));
		// The assertion message carries the interpreter's error text.
		assertFalse(Run.lastErrorMessage, Run.hasError());
		engine = GameEngine.getInstance();
		GameEngine.lastFrameTime = 0;
		engine.renderView.onSurfaceCreated(gl, null);
		// The surface has the same size as the design size, so sprite coordinates map 1:1 to the
		// vertex coordinates asserted below.
		engine.renderView.onSurfaceChanged(gl, 800, 480);
		return (GroupSprite) engine.spriteRenderer;
	}

	/** Draws a frame, then runs the event tasks it posted. */
	void frame() throws InterruptedException {
		engine.renderView.onDrawFrame(gl);
		// Runs the tasks that the frame posted to the main looper, such as tween events reaching
		// the program's handler.
		shadowOf(Looper.getMainLooper()).idle();
		// Lets real time pass between frames, so timed tweens such as the 100 ms turn can finish
		// within the caller's frame loop.
		Thread.sleep(20);
	}

	static Tileset tileset(int w, int h) {
		Tileset t = new Tileset(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
		t.setAtlas(new TilesetAtlas(128, 128));
		return t;
	}

	@Test
	public void imageAndScreenSpritesDrawTheirTextureOnTheirPasses() throws Exception {
		GroupSprite root = start();
		// the sprites are made before their tileset has an atlas, so only its own UVs are right
		Tileset t = new Tileset(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
		// Slots 2 and 7 are drawn in that order: quad 0 is the image and quad 1 is the screen
		// sprite.
		root.children[2] = new ImageSprite(t);
		root.children[2].setPosition(100, 50);
		root.children[7] = new ScreenSprite(t);
		t.setAtlas(new TilesetAtlas(128, 128));
		frame();
		assertEquals(2, quads.size());
		// Both sprites share one tileset, so its texture is bound only once.
		assertEquals(1, standIn.count("glBindTexture"));
		float[] expected = floats(t.uvs.uvBuffer);
		// A 64-wide image in a 128-wide atlas puts u = 64 / 128 = 0.5 at the top-right corner.
		assertEquals(0.5f, expected[2], 0f);
		assertArrayEquals(expected, uvs.get(0), 0f);
		assertArrayEquals(expected, uvs.get(1), 0f);
		// 64x32 image at (100, 50) spans x 100..164 and y 50..82.
		assertArrayEquals(new float[] {100, 50, 164, 50, 100, 82, 164, 82}, quads.get(0), 0f);
		assertArrayEquals(new float[] {0, 0, 800, 0, 0, 480, 800, 480}, quads.get(1), 0f);
	}

	@Test
	public void groupMovesItsChildrenByTheirOffsets() throws Exception {
		GroupSprite root = start();
		root.children[0] = new ScreenSprite(tileset(16, 16));
		root.childOffsetX[0] = 10;
		root.setPosition(100, 50);
		frame();
		// Group position plus child offset: x = 100 + 10 = 110, y = 50; the 800x480 screen quad
		// then ends at 910 and 530.
		assertArrayEquals(new float[] {110, 50, 910, 50, 110, 530, 910, 530}, quads.get(0), 0f);
	}

	@Test
	public void tiledSpriteCoversTheScreen() throws Exception {
		Tileset t = new Tileset(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		start().children[0] = new TiledSprite(t, 0, 0, 0, 0);
		// An atlas of the image's own size makes the tile's UVs span 0..1.
		t.setAtlas(new TilesetAtlas(64, 64));
		frame();
		assertArrayEquals(new float[] {0, 0, 1, 0, 0, 1, 1, 1}, uvs.get(0), 0f);
		for (float[] corner : new float[][] {{0, 0}, {800, 0}, {0, 480}, {800, 480}}) {
			boolean covered = false;
			// q[0]..q[2] is the quad's x range and q[1]..q[5] its y range.
			for (float[] q : quads) covered |= q[0] <= corner[0] && corner[0] <= q[2] && q[1] <= corner[1] && corner[1] <= q[5];
			assertTrue(corner[0] + "," + corner[1], covered);
		}
	}

	@Test
	public void tweensEndWithTheirEventsInTheProgramsHandler() throws Exception {
		// The program makes the sprite child 0 of the group; colour, slide and scale tweens whose
		// end time (0) has passed end on the first frame, the turn of 90 degrees takes 100 ms.
		start(line("NEW", v(2), "app.sprite2.Sprite"), line("SET", v(2), "tag", v(4)),
				line("SET", v(2), "colorTweening", "1"), line("SET", v(2), "endAlpha", "0.5"),
				line("SET", v(2), "sliding", "1"), line("SET", v(2), "slideTargetX", "30"),
				line("SET", v(2), "scaling", "1"), line("SET", v(2), "scaleTargetX", "2"), line("SET", v(2), "scaleTargetY", "2"),
				line("INVOKE", "-", v(2), "rotateTo", "90", "100"), line("GET", v(3), v(1), "children"),
				line("INVOKE", "-", "java.lang.reflect.Array", "set", v(3), "0", v(2)));
		Sprite s = ((GroupSprite) engine.spriteRenderer).children[0];
		// Stops once the turn ends or after 20 frames of at least 20 ms each.
		for (int i = 0; i < 20 && s.followingAngle; i++) frame();
		// The handler prints one code per finished tween, in the order the events arrived.
		assertEquals("3\n8\n4\n7\n", run.console.getText().toString());
		assertEquals(0.5f, s.alpha, 0f);
		assertEquals(30, s.positionX, 0f);
		assertEquals(2, s.scaleX, 0f);
		assertEquals(90, s.rotation, 0f);
	}

	@Test
	public void tmxMapWithCsvAndBase64LayersDrawsItsVisibleTiles() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(bytes)) {
			// Each gid is 4 little-endian bytes with only the low and high bytes set. 0x20000002
			// becomes 2, 0, 0, 0x20, so layer b has one tile, at column 2 of row 0.
			for (int gid : new int[] {0, 0, 0x20000002, 0, 0, 0}) z.write(new byte[] {(byte) gid, 0, 0, (byte) (gid >>> 24)});
		}
		// A 32x32 image cut into 16-pixel tiles gives the 2 columns checked below.
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", dir.newFile("t.png"));
		File tmx = dir.newFile("m.tmx");
		try (FileWriter w = new FileWriter(tmx)) {
			w.write("<?xml version=\"1.0\"?>\n<map orientation=\"orthogonal\" width=\"3\" height=\"2\" tilewidth=\"16\" tileheight=\"16\">"
					+ "<tileset firstgid=\"1\" name=\"t\" tilewidth=\"16\" tileheight=\"16\"><image source=\"t.png\" width=\"32\" height=\"32\"/></tileset>"
					+ "<layer name=\"a\" width=\"3\" height=\"2\"><data encoding=\"csv\">\n1,2,0,\n3,0,4\n</data></layer>"
					+ "<layer name=\"b\" width=\"3\" height=\"2\"><data encoding=\"base64\" compression=\"zlib\">\n  "
					+ Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP) + "\n</data></layer></map>");
		}
		GroupSprite root = start();
		TileMapSprite map = new TileMapSprite();
		assertTrue(map.loadMap(tmx.getPath()));
		assertEquals(2, map.map.tileSets.get(0).image.columns);
		root.children[0] = map;
		frame();
		// the 48x32 map centred on 800x480, drawn row by row: gids 1, 2 / 3, 4, then 2 at (2, 0)
		// with Tiled's diagonal-flip bit
		assertEquals(5, quads.size());
		// The map's top-left is ((800 - 48) / 2, (480 - 32) / 2) = (376, 224). Quad 1 is gid 2 one
		// column right, at 392.
		assertArrayEquals(new float[] {392, 224}, Arrays.copyOf(quads.get(1), 2), 0f);
		// Quad 3 is gid 4 at column 2 of row 1: (376 + 32, 224 + 16) = (408, 240).
		assertArrayEquals(new float[] {408, 240}, Arrays.copyOf(quads.get(3), 2), 0f);
		assertArrayEquals(new float[] {408, 224}, Arrays.copyOf(quads.get(4), 2), 0f);
		assertNotEquals(uvs.get(0)[0], uvs.get(1)[0]);
		// The flipped gid 2 in layer b records the same texture coordinates as the plain gid 2 in
		// quad 1.
		assertArrayEquals(uvs.get(1), uvs.get(4), 0f);
		// At x 5000 the whole map lies off the 800-wide screen, so no tile is drawn.
		map.setPosition(5000, 0);
		quads.clear();
		frame();
		assertEquals(0, quads.size());
		assertFalse(new TileMapSprite().loadMap(new File(dir.getRoot(), "none.tmx").getPath()));
	}
}
