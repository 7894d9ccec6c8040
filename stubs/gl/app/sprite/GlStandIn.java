// Stand-in for the device's OpenGL ES 1.x context (GL10) where no GPU is, for runs and tests (see below).
package app.sprite;

import android.opengl.GLSurfaceView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's OpenGL ES 1.x context (javax.microedition.khronos.opengles.GL10) where
 * no GPU is, for runs and tests: it records every call with its arguments, hands out texture
 * names from glGenTextures, reports a maximum texture size of 2048 and draws nothing.
 */
public final class GlStandIn implements InvocationHandler {
	/** Each call as {name, args}. */
	public final List<Object[]> calls = new ArrayList<Object[]>();
	public int nextTexture = 1;
	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] {GL10.class}, this);

	@Override
	public synchronized Object invoke(Object proxy, Method m, Object[] args) {
		String name = m.getName();
		if (m.getDeclaringClass() == Object.class) {
			return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : "GlStandIn";
		}
		calls.add(new Object[] {name, args});
		if (name.equals("glGenTextures")) {
			int[] ids = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++) ids[(Integer) args[2] + i] = nextTexture++;
		} else if (name.equals("glGetIntegerv") && (Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE) {
			((int[]) args[1])[(Integer) args[2]] = 2048;
		}
		Class<?> r = m.getReturnType();
		// Every int call gives 0 and every boolean false here. A real context answers from its
		// state, so glIsEnabled reflects glEnable.
		return r == int.class ? (Object) 0 : r == boolean.class ? (Object) false : null;
	}

	/** How many times the named call was made. */
	public synchronized int count(String name) {
		int n = 0;
		for (Object[] c : calls) if (c[0].equals(name)) n++;
		return n;
	}

	/** The arguments of the last call of that name, or null. */
	public synchronized Object[] last(String name) {
		for (int i = calls.size() - 1; i >= 0; i--) if (calls.get(i)[0].equals(name)) return (Object[]) calls.get(i)[1];
		return null;
	}

	/** Does what the GL thread does: creates and sizes the surface once. */
	public void start(GLSurfaceView.Renderer renderer, int width, int height) {
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, width, height);
	}

	private RenderView started;

	/**
	 * For the start command's loop: while the graphics screen is open, draws one frame of its render
	 * view, creating and sizing the surface first; the calls of earlier frames are dropped.
	 */
	public void pump() {
		GameEngine engine = GameEngine.instance;
		if (engine == null || engine.renderView == null) return;
		synchronized (this) {
			calls.clear();
		}
		if (started != engine.renderView) {
			started = engine.renderView;
			start(started, GameEngine.screenWidth, GameEngine.screenHeight);
		}
		started.onDrawFrame(gl);
	}

	/** Draws frames about frameMs apart, as the GL thread would. */
	public void frames(GLSurfaceView.Renderer renderer, int count, long frameMs) {
		for (int i = 0; i < count; i++) {
			renderer.onDrawFrame(gl);
			try {
				Thread.sleep(frameMs);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
