/*
 * Keeps the placement of a rectangular object and mirrors its unrotated, scaled corners into a
 * native-order direct buffer for GL vertex arrays. Every setter that changes position, size or
 * scale rewrites that buffer through updateVertices. Rotation, pivot and acceleration are only
 * stored here and never enter the vertices.
 */
package app.sprite;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base of the engine's placed objects: position (top-left corner), size, scale, pivot, rotation,
 * acceleration and the quad's vertices in triangle-strip order.
 */
public class Anchor {
	public float posX, posY;
	public float width, height;
	public float baseWidth, baseHeight;
	public float sizeScaleX = 1.0f, sizeScaleY = 1.0f;
	public float pivotX, pivotY;
	/** True: the pivot is an offset from the position; false: an absolute point. */
	public boolean pivotRelative = true;
	public float rotation;
	public float accelerationX, accelerationY;
	/**
	 * Direct and in native byte order, so GL can read the floats straight from it.
	 */
	public ByteBuffer mVertices;

	public Anchor(float x, float y, float w, float h) {
		// 4 vertices of 2 floats of 4 bytes each.
		mVertices = ByteBuffer.allocateDirect(32);
		mVertices.order(ByteOrder.nativeOrder());
		// reset zeroes the position, so x and y must be assigned after it, not before.
		reset();
		posX = x;
		posY = y;
		baseWidth = width = w;
		baseHeight = height = h;
		// Width and height must be set first, since the corners depend on the scaled size.
		updateVertices();
	}

	public void reset() {
		// Size fields and the vertex buffer are left alone; a caller that moves the object must
		// call updateVertices itself.
		posX = posY = 0.0f;
		sizeScaleX = sizeScaleY = 1.0f;
		pivotX = pivotY = 0.0f;
		pivotRelative = true;
		rotation = 0.0f;
		accelerationX = accelerationY = 0.0f;
	}

	public void onDestroy() {
	}

	public float getScaledWidth() {
		return width * sizeScaleX;
	}

	public float getScaledHeight() {
		return height * sizeScaleY;
	}

	public float getX() {
		return posX;
	}

	public float getY() {
		return posY;
	}

	public float getCenterX() {
		// Uses the scaled size: posX 10, width 20, sizeScaleX 2 gives a centre x of 30.
		return posX + getScaledWidth() / 2f;
	}

	public float getCenterY() {
		return posY + getScaledHeight() / 2f;
	}

	public float getPivotX() {
		return pivotX;
	}

	public float getPivotY() {
		return pivotY;
	}

	public void setPosition(float x, float y) {
		posX = x;
		posY = y;
		updateVertices();
	}

	public void setCenter(float x, float y) {
		setPosition(x - getScaledWidth() / 2f, y - getScaledHeight() / 2f);
	}

	public void setScale(float x, float y) {
		sizeScaleX = x;
		sizeScaleY = y;
		updateVertices();
	}

	public void setSizeScaleX(float x) {
		setScale(x, sizeScaleY);
	}

	public void setSizeScaleY(float y) {
		setScale(sizeScaleX, y);
	}

	public void setRotation(float a) {
		rotation = GameEngine.modulo(a, 360.0f);
	}

	/** Rotates by the given degrees. */
	public void setAngle(float a) {
		rotation = GameEngine.modulo(rotation + a, 360.0f);
	}

	public void setBaseHeight(float h) {
		baseHeight = height = h;
		// Only the vertical pivot follows the new height; pivotX keeps its value.
		pivotY = h / 2f;
		updateVertices();
	}

	/** Distance between the centres. */
	public float distanceTo(Anchor other) {
		return GameEngine.distance(getCenterX(), getCenterY(), other.getCenterX(), other.getCenterY());
	}

	/** Writes the corners (left,top), (right,top), (left,bottom), (right,bottom). */
	public void updateVertices() {
		// Corners use the scaled size: posX 10, width 20, scale 0.5 puts the right edge at 20.
		float right = posX + getScaledWidth();
		float bottom = posY + getScaledHeight();
		((Buffer) mVertices).position(0);
		mVertices.putFloat(posX);
		mVertices.putFloat(posY);
		mVertices.putFloat(right);
		mVertices.putFloat(posY);
		mVertices.putFloat(posX);
		mVertices.putFloat(bottom);
		mVertices.putFloat(right);
		mVertices.putFloat(bottom);
		((Buffer) mVertices).position(0);
	}
}
