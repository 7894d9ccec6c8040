/*
 * Draws one texture as a quad sized by the texture times the scale, rotated about a pivot and
 * tinted by the sprite colour. Sprite supplies position, scale and tweens; this class supplies the
 * size and does the GL drawing on pass 0.
 */
package app.sprite2;

import app.sprite.GameEngine;
import app.sprite.Tileset;
import app.sprite.TilesetUvs;

import javax.microedition.khronos.opengles.GL10;

public class ImageSprite extends Sprite {

	public Tileset texture;
	public TilesetUvs textureRegion;

	public ImageSprite (Tileset texture) {
		
		this.texture = texture;
		this.textureRegion = new TilesetUvs (this.texture);
		this.originX = this.getScaledWidth () / 2;		
		this.originY = this.getScaledHeight () / 2;
		// This runs after the origin is set, so the inherited setScale fills the vertex buffer:
		// with position 0 and the origin at the centre, the world point equals the origin, and
		// setPosition(0, 0) writes the quad.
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
		if (this.textureRegion.tileset == null) {
			return;
		}
		
		this.textureRegion.tileset.atlas.bindTexture (gl);
		
		gl.glLoadIdentity();
		gl.glVertexPointer (2, GL10.GL_FLOAT, 0, this.vertexBuffer);
		
		if (this.rotation != 0) {
			// With worldPivot, which Sprite sets by default, the pivot is the world point;
			// otherwise it is the unscaled origin measured from the view's (0, 0), not from the
			// sprite.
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
		
		gl.glTexCoordPointer (2, GL10.GL_FLOAT, 0, this.textureRegion.tileset.uvs.uvBuffer);
		gl.glDrawArrays (GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
	
	@Override
	public float getBaseX () {
		
		// The position is the quad's corner, as the rotation pivot and getWorldX take it; the
		// vertices add it to this.
		return 0;
	}
	
	@Override
	public float getBaseY () {
		
		return 0;
	}
	
	@Override
	public float getWidth () {
		
		// A null texture gives zero size, so the quad collapses to the position point.
		return this.texture == null ? 0 : this.texture.width;
	}
	
	@Override
	public float getHeight () {
		
		return this.texture == null ? 0 : this.texture.height;
	}
	
	@Override
	public int getType () {
		return 3;
	}
}
