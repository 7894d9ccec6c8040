/*
 * Base sprite that holds position, scale, rotation, colour and several tweens, and turns position
 * and scale into a four-corner quad in a direct buffer. Subclasses give the size through getWidth
 * and getHeight and draw after calling update. On pass 0, update moves the colour, slide and scale
 * tweens forward by clock time, and spin or angle following by frame delta, and tells the updater
 * as each one ends. setPosition, setWorldPosition and setScale all end in updateVertices, so the
 * quad keeps up with position and scale.
 */
package app.sprite2;

import app.basic.runtime.ArrayRef;
import app.basic.runtime.sprite.render.LayerRenderer;
import app.sprite.GameEngine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

public class Sprite implements LayerRenderer {

	/**
	 * The origin is in unscaled units from the quad's corner; the world point is position plus
	 * origin times scale.
	 */
	public float originX, originY;
	
	public float anchorX;
	public float anchorY;
	public float slideStartX, slideStartY;
	public float scaleStartX, scaleStartY;

	public float angularSpeed;
	public float rotation;
	public float tweenProgress;

	public float positionX, positionY;
	public float red, green, blue, alpha;
	public float scaleX, scaleY;
	
	public boolean visible;
	/**
	 * Picks whether subclasses rotate about the world point (the default) or about the unscaled
	 * origin.
	 */
	public boolean worldPivot;
	
	public ArrayRef tag;


	public long moveDuration, moveEndTime;
	public long zoomDuration, zoomEndTime;
	
	/**
	 * update also uses these two to time the colour tween.
	 */
	public long rotateDuration, rotateEndTime;
	public boolean colorTweening;
	public float startRed, endRed;
	public float startGreen, endGreen;
	public float startBlue, endBlue;
	public float startAlpha, endAlpha;
	public long slideDuration, slideEndTime;
	public boolean sliding;
	public float slideTargetX, slideTargetY;
	public long scaleDuration, scaleEndTime;
	public boolean scaling;
	public float scaleTargetX, scaleTargetY;
	public boolean spinning;
	public float spinSpeed;
	public float spinAngle;
	public int spinTurnsLeft;
	public boolean followingAngle;
	public float targetAngle;
	public ByteBuffer vertexBuffer;
	
	public Sprite () {
		
		worldPivot = true;
		
		tag = null;
		
		moveDuration = 0;
		moveEndTime = 0;
		
		zoomDuration = 0;
		zoomEndTime = 0;
		
		rotateDuration = 0;
		rotateEndTime = 0;
		
		colorTweening = false;
		startRed = 0;
		endRed = 0;
		startGreen = 0;
		endGreen = 0;
		startBlue = 0;
		endBlue = 0;
		startAlpha = 0;
		endAlpha = 0;
		
		slideDuration = 0;
		slideEndTime = 0;
		
		sliding = false;
		slideTargetX = 0;
		slideTargetY = 0;
		slideStartX = 0;
		slideStartY = 0;
		
		scaleDuration = 0;
		scaleEndTime = 0;
		
		scaling = false;
		scaleTargetX = 0;
		scaleTargetY = 0;
		scaleStartX = 0;
		scaleStartY = 0;
		
		spinning = false;
		spinSpeed = 0;
		spinAngle = 0;
		spinTurnsLeft = 0;
		
		followingAngle = false;
		targetAngle = 0;
		
		positionX = 0;
		positionY = 0;
		rotation = 0;
		red = 1;
		green = 1;
		blue = 1;
		alpha = 1;
		scaleX = 1;
		scaleY = 1;
		
		visible = true;
		
		// 8 * Float.SIZE / 8 is 8 * 32 / 8 = 32 bytes: eight floats, an x and a y for each of the
		// quad's four corners, in the native byte order GL reads.
		vertexBuffer = ByteBuffer.allocateDirect(8 * Float.SIZE / 8);
		vertexBuffer.order(ByteOrder.nativeOrder());
	}
	
	public void setPosition (float x, float y) {
		
		positionX = x;
		positionY = y;

		updateVertices();
	}
	
	public void setWorldPosition (float x, float y) {
		
		// Example: a scaled origin of (20, 10) and a world point of (100, 50) give position (80,
		// 40).
		setPosition (x - this.getScaledOriginX(), y - this.getScaledOriginY());
	}
	
	public void setScale (float x, float y) {
		
		// Keeping the world point fixed makes scaling happen about the origin. With origin 10,
		// scale 1 and position 0, the world point is 10; at scale 2 the scaled origin is 20, so
		// position becomes -10.
		anchorX = getWorldX();
		anchorY = getWorldY();
		
		scaleX = x;
		scaleY = y;

		setWorldPosition (anchorX, anchorY);
	}
	
	public void setRotation (float angle) {
		
		rotation = GameEngine.modulo (angle, 360);
	}
	
	public void rotateBy (float angle) {
		
		rotation = GameEngine.modulo (rotation + angle, 360);
	}

	/**
	 * A duration of 0 jumps straight to the angle; otherwise the speed is the signed angle
	 * difference per second, as update's delta is in seconds: 90 degrees over 450 ms gives 200.
	 */
	public void rotateTo (float targetAngle, float milliseconds) {
		if (milliseconds == 0) {
			followingAngle = false;
			this.targetAngle = 0;

			angularSpeed = 0;
			setRotation(targetAngle);
		} else {
			followingAngle = true;
			this.targetAngle = targetAngle;

			angularSpeed = GameEngine.angleDifference(rotation, this.targetAngle) / milliseconds * 1000;
		}
	}

	public float getWorldX () {

		return (this.positionX + this.getScaledOriginX());
	}

	public float getWorldY () {

		return (this.positionY + this.getScaledOriginY());
	}
	
	public void updateVertices () {

		float base_x = this.getBaseX();
		float base_y = this.getBaseY();
		float scaled_width = this.getScaledWidth();
		float scaled_height = this.getScaledHeight();

		// Corners are written in triangle-strip order, (x, y), (x + w, y), (x, y + h), (x + w, y +
		// h). The buffer is rewound before and after writing, so GL reads from byte 0.
		vertexBuffer.position (0);
		vertexBuffer.putFloat(base_x + positionX);
		vertexBuffer.putFloat(base_y + positionY);
		vertexBuffer.putFloat(base_x + positionX + scaled_width);
		vertexBuffer.putFloat(base_y + positionY);
		vertexBuffer.putFloat(base_x + positionX);
		vertexBuffer.putFloat(base_y + positionY + scaled_height);
		vertexBuffer.putFloat(base_x + positionX + scaled_width);
		vertexBuffer.putFloat(base_y + positionY + scaled_height);
		
		
		vertexBuffer.position(0);
	}
	
	public float getScaledWidth () {
		
		return this.getWidth() * scaleX;
	}
	
	public float getScaledHeight () {
		
		return this.getHeight() * scaleY;
	}
	
	public float getScaledOriginX () {
		
		return this.originX * scaleX;
	}
	
	public float getScaledOriginY () {
		
		return this.originY * scaleY;
	}
	
	public boolean isMoving () {
		
		// True once the current time has passed moveEndTime; update uses it to end a move whose
		// moveDuration is non-zero.
		return (GameEngine.getTimeMillis() > this.moveEndTime);
	}
	
	public float getMoveProgress () {
		
		// Fraction of the move still left while the end time has not passed: end 5000, now 4750
		// and duration 1000 give 0.25. It is 0 after the end or when there is no duration.
		if (!this.isMoving () && this.moveDuration != 0) {
			
			return (float)((double)(this.moveEndTime - GameEngine.getTimeMillis ()) / (double)(this.moveDuration));
		}
		
		return 0;
	}
	
	public boolean isZooming () {
		
		return (GameEngine.getTimeMillis() > this.zoomEndTime);
	}
	
	public float getZoomProgress () {
		
		if (!this.isZooming() && this.zoomDuration != 0) {
			
			return (float)((double)(this.zoomEndTime - GameEngine.getTimeMillis()) / (double)(this.zoomDuration));
		}
		
		return 0;
	}

	/**
	 * The base sprite has zero size, so its quad collapses to the position point.
	 */
	public float getBaseX () { return 0; }
	public float getBaseY () { return 0; }
	public float getWidth () { return 0; }
	public float getHeight () { return 0; }

	public void update (GL10 gl, float delta, int pass) {
		
		// Tweens only move forward on pass 0, so extra passes do not move them again.
		if (pass != 0) {
			return;
		}

		if (this.moveDuration != 0) {
			if (this.isMoving ()) {
				this.moveDuration = 0;
				this.moveEndTime = 0;
				if (GameEngine.getInstance().updater != null) {
					// 1: move finished
					GameEngine.getInstance().updater.onSpriteEvent (this, this.tag, 1);
				}
			}
		}
		if (this.zoomDuration != 0) {
			if (this.isZooming ()) {
				this.zoomDuration = 0;
				this.zoomEndTime = 0;
				if (GameEngine.getInstance().updater != null) {
					// 2: zoom finished
					GameEngine.getInstance().updater.onSpriteEvent (this, this.tag, 2);
				}
			}
		}
		if (this.colorTweening) {
			if (GameEngine.getTimeMillis() > this.rotateEndTime) {
				// On finishing, the exact end colours are set before clearRotation zeroes the
				// stored endpoints.
				this.red = endRed;
				this.green = endGreen;
				this.blue = endBlue;
				this.alpha = endAlpha;
				
				this.clearRotation();
				
				if (GameEngine.getInstance().updater != null) {
					// 3: color tween finished
					GameEngine.getInstance().updater.onSpriteEvent (this, this.tag, 3);
				}
				
			} else {
				
				float time = 1;
				
				if (!(GameEngine.getTimeMillis() > this.rotateEndTime)) {
					
					// Progress is the elapsed fraction: duration 1000, end 5000 and now 4750 leave
					// 250, which gives 1 - 0.25 = 0.75.
					time = 1 - (float)((double)(this.rotateEndTime - GameEngine.getTimeMillis()) / (double)(this.rotateDuration));
				}
				
				this.tweenProgress = time;

				this.red = (this.startRed + (this.endRed - this.startRed) * tweenProgress);
				this.green = (this.startGreen + (this.endGreen - this.startGreen) * tweenProgress);
				this.blue = (this.startBlue + (this.endBlue - this.startBlue) * tweenProgress);
				this.alpha = (this.startAlpha + (this.endAlpha - this.startAlpha) * tweenProgress);
			}
		}
		
		if (this.sliding) {
			if (GameEngine.getTimeMillis() > this.slideEndTime) {
				// The last frame jumps straight to the target, so the slide ends exactly on it.
				this.setPosition(this.slideTargetX, this.slideTargetY);
				
				this.clearSlide();
				
				if (GameEngine.getInstance().updater != null) {
					// 8: slide finished
					GameEngine.getInstance().updater.onSpriteEvent (this, this.tag, 8);
				}
				
			} else {
				
				float time = 1;
				
				if (!(GameEngine.getTimeMillis () > this.slideEndTime)) {
					
					time = 1 - (float)((double)(this.slideEndTime - GameEngine.getTimeMillis ()) / (double)(this.slideDuration));
				}
				
				this.tweenProgress = time;
				
				this.setPosition (this.slideStartX + (this.slideTargetX - this.slideStartX) * tweenProgress, this.slideStartY + (this.slideTargetY - this.slideStartY) * tweenProgress);
			}
		}
		
		if (this.scaling) {
			if (GameEngine.getTimeMillis() > this.scaleEndTime) {
				this.setScale(this.scaleTargetX, this.scaleTargetY);
				
				this.clearScale();
				
				if (GameEngine.getInstance().updater != null) {
					// 4: scale finished
					GameEngine.getInstance().updater.onSpriteEvent (this, this.tag, 4);
				}
				
			} else {
				
				float time = 1;
				
				if (!(GameEngine.getTimeMillis() > this.scaleEndTime)) {
					
					time = 1 - (float)((double)(this.scaleEndTime - GameEngine.getTimeMillis()) / (double)(this.scaleDuration));
				}
				
				this.tweenProgress = time;
				
				// Each step goes through setScale, which keeps the world point fixed while the
				// scale changes.
				this.setScale (this.scaleStartX + (this.scaleTargetX - this.scaleStartX) * tweenProgress, this.scaleStartY + (this.scaleTargetY - this.scaleStartY) * tweenProgress);
			}
		}
		
		// Spinning takes priority: while it is on, angle following does not move forward.
		if (this.spinning) {
			
			// Degrees to turn this frame. Its absolute value counts toward the 360 degrees of one
			// turn, so negative speeds count turns too.
			this.tweenProgress = this.spinSpeed * delta;
			
			this.spinAngle += Math.abs(this.tweenProgress);
			
			if (this.spinAngle >= 360) {
				this.spinAngle -= 360;
				
				// A spinTurnsLeft of 0 or less is never decreased, so the spin does not end here
				// and fires a turn event every 360 degrees.
				if (this.spinTurnsLeft > 0) {
					this.spinTurnsLeft--;
					
					if (this.spinTurnsLeft < 1) {
						this.spinning = false;
						this.spinSpeed = 0;
						this.spinTurnsLeft = 0;
						this.spinAngle = 0;
						
						if (GameEngine.getInstance().updater != null) {
							// 6: spin finished
							GameEngine.getInstance().updater.onSpriteEvent (this,  this.tag,  6);
						}
					}
				}
				// On the turn that ends the spin, spinning is already false, so only the
				// spin-finished event fires.
				if (this.spinning && GameEngine.getInstance().updater != null) {
					// 5: one spin turn finished
					GameEngine.getInstance().updater.onSpriteEvent(this, this.tag, 5);
				}
			}
			// The step is still applied on the frame the spin ends.
			this.rotateBy (this.tweenProgress);
			
		} else if (this.followingAngle) {
			
			this.tweenProgress = this.angularSpeed * delta;
			
			// Following ends when the angle left is smaller than this frame's step: speed 200 and
			// delta 0.016 give a step of 3.2, so with 2 degrees left it jumps to the target.
			if (Math.abs(GameEngine.angleDifference(this.targetAngle, this.rotation)) < Math.abs(this.tweenProgress)) {

				this.followingAngle = false;
				this.setRotation (this.targetAngle);
				
				if (GameEngine.getInstance().updater != null) {
					// 7: rotation finished
					GameEngine.getInstance().updater.onSpriteEvent(this, this.tag, 7);
				}
				
			} else {
				
				this.rotateBy (this.tweenProgress);
			}
		}
	}

	public int getType() {
		return 0;
	}

	/**
	 * Ends the colour tween. Like the other clear methods, it leaves durations and end times as
	 * they were.
	 */
	public void clearRotation() {
		this.colorTweening = false;
		this.endRed = 0;
		this.startRed = 0;
		this.endGreen = 0;
		this.startGreen = 0;
		this.endBlue = 0;
		this.startBlue = 0;
		this.endAlpha = 0;
		this.startAlpha = 0;
	}
	
	public void clearSlide() {
		this.sliding = false;
		this.slideTargetX = 0;
		this.slideTargetY = 0;
		this.slideStartX = 0;
		this.slideStartY = 0;
	}
	
	public void clearScale() {
		this.scaling = false;
		this.scaleTargetX = 0;
		this.scaleTargetY = 0;
		this.scaleStartX = 0;
		this.scaleStartY = 0;
	}
}
