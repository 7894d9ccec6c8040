package app.sprite.modifier;

import app.sprite.TextLabel;

/**
 * A modifier in one of a text label's 10 slots, applied on every frame; dropped once finished is
 * set.
 */
public abstract class TextModifier {
	public boolean finished = false;

	/**
	 * RiseFadeModifier reads delta in seconds.
	 */
	public abstract void apply(TextLabel label, float delta);

	public abstract String describe();
}
