package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import app.basic.runtime.SaveBuffer;
import app.basic.runtime.TaggedValue;
import app.basic.runtime.Value;

import com.velritix.basiccore.Run;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The engine as a program reaches it through Run: frames are drawn with the GL10 stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteEngineTest {
	static final String STR = "\u03ea", NUM = "\u03eb", SUB = "\u03f0";
	final GlStandIn gl = new GlStandIn();
	Run run;

	@After
	public void tearDown() {
		GameEngine.instance = null;
		Sprite.gridReady = false;
		Sprite.gridCellSize = 0;
	}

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
		Bundle b = new Bundle();
		b.putStringArray("icode", icode.toArray(new String[0]));
		b.putString("base_dir_name", "PatinhoAcessivel");
		Run.prepareLaunch();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Run.class).putExtra("com.velritix.basic.EXECUTABLE", b);
		run = Robolectric.buildActivity(Run.class, i).setup().get();
		idle();
		assertEquals("", Run.hasError() ? Run.getErrorText(Run.lastError) + Run.lastErrorMessage : "");
		GameEngine engine = GameEngine.getInstance();
		gl.start(engine.renderView, 480, 320);
		return engine;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws frames 20 ms apart, running the posted event tasks after each. */
	void frames(GameEngine engine, int n) {
		for (int i = 0; i < n; i++) {
			gl.frames(engine.renderView, 1, 20);
			idle();
		}
	}

	Object var(int slot) {
		return ((TaggedValue) Run.variables.resolve((char) (1000 + slot))).value;
	}

	String console() {
		return run.console.getText().toString();
	}
}
