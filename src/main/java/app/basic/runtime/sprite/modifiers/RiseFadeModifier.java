package app.basic.runtime.sprite.modifiers;

import app.sprite.Sprite;
import app.sprite.TextLabel;
import app.sprite.modifier.TextModifier;

/**
 * Floats a label away along an angle (270 = up) while it fades out over the given time, then
 * hides it, which frees its layer slot.
 */
public class RiseFadeModifier extends TextModifier {
	public final Sprite source;
	public final float angle;
	public final long duration;
	public float elapsed = 0.0f;
	/**
	 * Below 0 means the label's alpha has not been read yet.
	 */
	public float startAlpha = -1.0f;

	/** Pixels per second. */
	public static final float SPEED = 30.0f;

	public RiseFadeModifier(Sprite source, float angle, long duration) {
		this.source = source;
		this.angle = angle;
		this.duration = duration;
	}

	@Override
	public void apply(TextLabel label, float delta) {
		elapsed += delta;
		double radians = Math.toRadians(angle);
		label.x += (float) Math.cos(radians) * SPEED * delta;
		label.y += (float) Math.sin(radians) * SPEED * delta;
		// delta is in seconds and duration in milliseconds: after 0.5 s of a 2000 ms fade,
		// remaining is 0.75.
		float remaining = 1.0f - elapsed * 1000.0f / duration;
		if (remaining <= 0.0f) {
			finished = true;
			label.hidden = true;
			return;
		}
		// The first step takes the label's alpha then, so the fade starts from whatever alpha the
		// label had.
		if (startAlpha < 0.0f) startAlpha = label.alpha;
		label.alpha = startAlpha * remaining;
		label.layoutLines();
	}

	@Override
	public String describe() {
		// For example "RiseFade 270.0 1500".
		return "RiseFade " + angle + " " + duration;
	}
}
