package app.basic.runtime.sprite.body;

import app.basic.runtime.ArrayRef;
import app.sprite.Sprite;
import app.sprite.TextLabel;

/**
 * Receives the engine's sprite and label events; each call names the program's handler that
 * the event goes to.
 */
public interface BodyListener {
	void update();
	/**
	 * Run implements each call by posting a task to the main thread, so the handler runs after the
	 * engine's call returns.
	 */
	void notifyEvent(Sprite sprite, ArrayRef handler, int code);
	void notifyEdge(Sprite sprite, ArrayRef handler, int code);
	void notifyLoop(Sprite sprite, ArrayRef handler, int code);
	void notifyAnimationEnd(Sprite sprite, ArrayRef handler);
	void fireDepleted(Sprite sprite, ArrayRef handler, int code);
	void fireDestroy(Sprite sprite, ArrayRef handler);
	void fireCollision(Sprite sprite, Sprite other, ArrayRef handler);
	void onEvent(TextLabel label, ArrayRef handler, int code);
	void onSpriteEvent(app.sprite2.Sprite sprite, ArrayRef handler, int code);
}
