package app.sprite;

import android.annotation.SuppressLint;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import app.basic.runtime.DrawTask;
import app.basic.runtime.ReturnTask;

import com.velritix.basiccore.Run;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's GL surface: its renderer uploads the queued atlases and draws the engine's frames;
 * touches go to the program as events.
 */
public class RenderView extends GLSurfaceView implements GLSurfaceView.Renderer {
	public final Run run;

	/** Screen pixels per buffer pixel, set when the surface changes size. */
	public float viewScale = 1.0f;

	public RenderView(Run run) {
		super(run);
		this.run = run;
		// setRenderer starts the GL thread. The three renderer callbacks run there, and touches on
		// the main thread.
		setRenderer(this);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GpuLimits.read(gl);
		// A new context holds no textures: every loaded atlas is uploaded again.
		TextureManager.boundTexture = -1;
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		TextureManager.reloadAll();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		// A 1920 x 1080 surface over a 960 x 480 buffer gives min(2, 2.25) = 2, so the whole
		// buffer fits.
		viewScale = Math.min((float) width / GameEngine.bufferWidth, (float) height / GameEngine.bufferHeight);
		// The buffer sits at the top left, y down; the bars cover what is right of and below it.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// In buffer units: 1920 / 2 = 960 units across, 1080 / 2 = 540 down, so 60 units show
		// below the buffer.
		gl.glOrthof(0, width / viewScale, height / viewScale, 0, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Queued uploads run before drawing, so this frame can already use them.
		TextureManager.processQueues(gl);
		GameEngine.getInstance().render(gl);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int index = event.getActionIndex();
		int action = event.getActionMasked();
		int pointer = event.getPointerId(index);
		// Divided by viewScale into buffer units, the units of sprite positions.
		float x = event.getX(index) / viewScale;
		float y = event.getY(index) / viewScale;
		Sprite sprite = spriteAt(x, y);
		if (sprite != null) {
			// Every action of the touch goes to the sprite under it: down, move and up.
			run.poster.post(new DrawTask(run, sprite, action, pointer, x, y));
		}
		// the touch handler takes only x and y: it hears where each touch starts
		if (Run.currentHandler != null && action == MotionEvent.ACTION_DOWN) {
			// Sent whether or not a sprite was hit.
			run.poster.post(new ReturnTask(run, (int) x, (int) y));
		}
		// Always consumed, even when nothing was hit and no handler is set.
		return true;
	}

	/** The topmost active sprite with an onMoveListener under the point, or null. */
	public Sprite spriteAt(float x, float y) {
		GameEngine engine = GameEngine.getInstance();
		// The highest layer, and the last body in it, are checked first.
		for (int layer = 15; layer >= 0; layer--) {
			Sprite[] bodies = engine.layers[layer].bodies;
			for (int i = bodies.length - 1; i >= 0; i--) {
				Sprite s = bodies[i];
				// Points on the edges count as inside.
				if (s != null && s.onMoveListener != null && s.isActive()
						&& x >= s.posX && x <= s.posX + s.getScaledWidth()
						&& y >= s.posY && y <= s.posY + s.getScaledHeight()) {
					return s;
				}
			}
		}
		return null;
	}
}
