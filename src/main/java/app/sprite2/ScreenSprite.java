/*
 * Draws a texture stretched to the engine's buffer size at scale 1. Pass, visibility, pivot and
 * tint are handled as for a single image.
 */
package app.sprite2;

import app.sprite.GameEngine;
import app.sprite.Tileset;
import app.sprite.TilesetUvs;

import javax.microedition.khronos.opengles.GL10;

public class ScreenSprite extends Sprite {

	public TilesetUvs region;

	public ScreenSprite (Tileset image) {

		this.region = new TilesetUvs (image);
		// The origin starts at the centre of the buffer, using the size the engine reports when
		// this runs.
		this.originX = this.getScaledWidth () / 2;
		this.originY = this.getScaledHeight () / 2;
		this.setScale (1, 1);
	}

	@Override
	public void update (GL10 gl, float delta, int pass) {

		super.update (gl, delta, pass);

		if (pass != 0) {
			return;
		}
		if (!this.visible) {
			return;
		}
		if (this.region.tileset == null) {
			return;
		}

		this.region.tileset.atlas.bindTexture (gl);

		gl.glLoadIdentity();
		gl.glVertexPointer (2, GL10.GL_FLOAT, 0, this.vertexBuffer);

		if (this.rotation != 0) {
			if (this.worldPivot) {
				gl.glTranslatef (this.positionX + this.getScaledOriginX (), this.positionY + this.getScaledOriginY (), 0);
				gl.glRotatef (this.rotation, 0, 0, 1);
				gl.glTranslatef (-(this.positionX + this.getScaledOriginX ()), -(this.positionY + this.getScaledOriginY ()), 0);
			} else {
				gl.glTranslatef (this.originX, this.originY, 0);
				gl.glRotatef (this.rotation, 0, 0, 1);
				gl.glTranslatef (-(this.originX), -(this.originY), 0);
			}
		}

		gl.glColor4f (this.red, this.green, this.blue, this.alpha);

		gl.glTexCoordPointer (2, GL10.GL_FLOAT, 0, this.region.tileset.uvs.uvBuffer);
		gl.glDrawArrays (GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	@Override
	public float getWidth() {

		// This is read on every call, but the vertex buffer only picks up a changed buffer size at
		// the next setPosition or setScale, since those call updateVertices.
		return GameEngine.getInstance ().bufferWidth;
	}

	@Override
	public float getHeight() {

		return GameEngine.getInstance ().bufferHeight;
	}

	@Override
	public int getType() {
		return 2;
	}
}
