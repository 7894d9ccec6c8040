package app.basic.runtime.sprite.render;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one of the engine's layers each frame.
 */
public interface LayerRenderer {
	/**
	 * Runs on the GL thread with that frame's context; gl must not be kept for use after the call.
	 */
	void update(GL10 gl, float delta, int pass);
}
