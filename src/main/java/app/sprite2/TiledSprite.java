/*
 * Fills the screen with a grid of copies of one texture, scrolled by the sprite position and
 * turned by its rotation. Each pass-0 draw wraps the position into one cell, rotates that offset,
 * and starts the grid behind the screen centre along the rotated axes. It then walks the rows and
 * columns, rewriting the vertex buffer and drawing one quad per tile.
 */
package app.sprite2;

import app.sprite.GameEngine;
import app.sprite.Tileset;
import app.sprite.TilesetUvs;

import javax.microedition.khronos.opengles.GL10;

public class TiledSprite extends Sprite {
	
	public Tileset texture;
	public TilesetUvs textureRegion;
	public float offsetX;
	public float offsetY;
	public float paddingX;
	public float paddingY;
	public float cellWidth, cellHeight;
	public float screenWidth, screenHeight;
	public float diagonal;
	public int columns, rows;
	public float rotation2, pivotX, pivotY;
	public float cursorX, cursorY;
	public double radius, radians, startAngle;
	public float gridX, gridY;

	public TiledSprite (Tileset texture, float offsetX, float offsetY, float paddingX, float paddingY) {
		
		this.offsetX = 0;
		this.offsetY = 0;
		this.paddingX = 0;
		this.paddingY = 0;
		
		this.texture = texture;
		this.textureRegion = new TilesetUvs (this.texture);
		this.screenWidth = GameEngine.getInstance ().bufferWidth;
		this.screenHeight = GameEngine.getInstance ().bufferHeight;
		// The diagonal is the screen's widest extent at any rotation, so it serves as the span the
		// grid is sized to cover.
		this.diagonal = (float)Math.sqrt((this.screenWidth * this.screenWidth) + (this.screenHeight * this.screenHeight));
		this.originX = this.getScaledWidth () / 2;
		this.originY = this.getScaledHeight () / 2;
		
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.paddingX = paddingX;
		this.paddingY = paddingY;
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
		if (this.texture == null) {
			return;
		}
		
		this.rotation2 = this.rotation;
		// The step between tiles is the scaled size plus padding minus 1, so with no padding,
		// neighbouring tiles overlap by one unit.
		this.cellWidth = this.getScaledWidth() + this.paddingX - 1;
		this.cellHeight = this.getScaledHeight() + this.paddingY - 1;
		this.pivotX = this.getScaledOriginX ();
		this.pivotY = this.getScaledOriginY ();
		
		// Example: an 800 by 600 buffer has a diagonal of 1000; cells 63 high give ceil(1000 / 63
		// + 2) = ceil(17.87) = 18 rows.
		this.rows = (int)Math.ceil(this.diagonal / this.cellHeight + 2);
		this.columns = (int)Math.ceil(this.diagonal / this.cellWidth + 2);
		// Wrapping the position into one cell makes the grid scroll with the position and repeat
		// every cell.
		this.cursorX = GameEngine.modulo(this.positionX, cellWidth);
		this.cursorY = GameEngine.modulo(this.positionY, cellHeight);
		
		this.radius = (float)Math.sqrt((this.cursorX * this.cursorX) + (this.cursorY * this.cursorY));
		
		// radius and startAngle give that wrapped offset in polar form with the sprite rotation
		// added, so the scroll follows the rotated axes.
		this.radians = Math.toRadians (this.rotation2);
		this.startAngle = this.radians + GameEngine.angleRadians (0, 0, this.cursorX, this.cursorY);
		
		// start the grid half a row and half a column outside the screen, along the rotated axes
		this.gridX = GameEngine.getInstance().bufferWidth * 0.5f - this.pivotX + this.offsetX;
		this.gridY = GameEngine.getInstance().bufferHeight * 0.5f - this.pivotY + this.offsetY;
		// Columns step along radians, so radians - PI moves back along a row by ceil(columns / 2)
		// cells. Rows step along radians + PI / 2, so the next two lines move back by ceil(rows /
		// 2) cells.
		this.gridX = (float)(Math.ceil(this.columns * 0.5f) * this.cellWidth * (float)Math.cos(this.radians - Math.PI) + this.gridX);
		this.gridY = (float)(Math.ceil(this.columns * 0.5f) * this.cellWidth * (float)Math.sin(this.radians - Math.PI) + this.gridY);
		this.gridX = (float)(Math.ceil(this.rows * 0.5f) * this.cellHeight * (float)Math.cos(this.radians - Math.PI / 2.0) + this.gridX);
		this.gridY = (float)(Math.ceil(this.rows * 0.5f) * this.cellHeight * (float)Math.sin(this.radians - Math.PI / 2.0) + this.gridY);

		this.texture.atlas.bindTexture(gl);
		
		gl.glColor4f(this.red, this.green, this.blue, this.alpha);

		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.texture.uvs.uvBuffer);

		for (int r = 0; r < this.rows; ++r) {
			// Each row starts at the grid corner plus the rotated scroll offset, then moves r row
			// steps at right angles to the row direction.
			this.cursorX = this.gridX + (float)(Math.cos(this.startAngle) * this.radius);
			this.cursorY = this.gridY + (float)(Math.sin(this.startAngle) * this.radius);
			
			this.cursorX = this.cursorX + (float)(Math.cos(this.radians + Math.PI / 2.0) * this.cellHeight * r);
			this.cursorY = this.cursorY + (float)(Math.sin(this.radians + Math.PI / 2.0) * this.cellHeight * r);
			
			for (int c = 0; c < this.columns; ++c) {
				
				float x = this.cursorX;
				float y = this.cursorY;

				// The one vertex buffer is rewritten for each tile just before its draw call.
				this.vertexBuffer.position (0);
				this.vertexBuffer.putFloat(x);
				this.vertexBuffer.putFloat(y);
				this.vertexBuffer.putFloat(x + this.getScaledWidth ());
				this.vertexBuffer.putFloat(y);
				this.vertexBuffer.putFloat(x);
				this.vertexBuffer.putFloat(y + this.getScaledHeight ());
				this.vertexBuffer.putFloat(x + this.getScaledWidth());
				this.vertexBuffer.putFloat(y + this.getScaledHeight());
				this.vertexBuffer.position(0);
				
				gl.glLoadIdentity();
				gl.glVertexPointer (2, GL10.GL_FLOAT, 0, this.vertexBuffer);
				
				// Each tile turns about its own corner plus the pivot, while the cursor steps
				// along the rotated axes, so both the tile shape and where it is placed follow the
				// rotation.
				if (this.rotation2 != 0) {
					gl.glTranslatef (this.cursorX + this.pivotX, this.cursorY + this.pivotY, 0);
					gl.glRotatef (this.rotation2, 0, 0, 1);
					gl.glTranslatef (-(this.cursorX + this.pivotX), -(this.cursorY + this.pivotY), 0);
				}
				
				gl.glDrawArrays (GL10.GL_TRIANGLE_STRIP, 0, 4);
				
				this.cursorX = (float)Math.cos(this.radians) * this.cellWidth + this.cursorX;
				this.cursorY = (float)Math.sin(this.radians) * this.cellWidth + this.cursorY;
			}
		}
	}
	
	// vertices are built per tile while drawing
	@Override
	public void updateVertices () {
	}
	
	@Override
	public float getWidth () {
		
		return this.texture == null ? 0 : this.texture.width;
	}
	
	@Override
	public float getHeight () {
		
		return this.texture == null ? 0 : this.texture.height;
	}
	
	@Override
	public int getType () {
		
		return 4;
	}
}
