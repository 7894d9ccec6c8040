package app.basic.runtime.sprite.modifiers;

import app.sprite.Sprite;

import javax.microedition.khronos.opengles.GL10;

/**
 * A modifier in one of a sprite's 10 slots: applied on every update step and again when the
 * sprite draws, on the fresh identity matrix. It is dropped once finished is set.
 */
public abstract class Behavior {
	public boolean finished = false;

	public abstract int getType();

	/**
	 * Both apply methods do nothing by default; a subclass overrides the update step, the draw
	 * step, or both.
	 */
	public void apply(Sprite sprite, float delta) {
	}

	public void apply(Sprite sprite, GL10 gl, float delta) {
	}
}
