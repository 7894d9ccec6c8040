package app.basic.runtime.sprite.modifiers;

import app.sprite.Sprite;

/**
 * Pulses the scale of an off-screen marker around its base scale (type 1).
 */
public class AnimationModifier extends Behavior {
	public final float baseScale;
	public float phase = 0.0f;

	public AnimationModifier(float baseScale) {
		this.baseScale = baseScale;
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public void apply(Sprite sprite, float delta) {
		// One pulse per second, between the base scale and 1.5 times it.
		phase = (phase + delta) % 1.0f;
		// Phase 0 gives baseScale. Phase 0.5 gives cos -1, so 1 + 0.25 * 2 = 1.5 times baseScale.
		float s = baseScale * (1.0f + 0.25f * (1.0f - (float) Math.cos(phase * 2.0 * Math.PI)));
		sprite.setScale(s, s);
	}
}
