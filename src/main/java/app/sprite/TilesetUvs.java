package app.sprite;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TilesetUvs
{
	//UV coordinate data for rendering
		public ByteBuffer uvBuffer;
		public float u0, v0, u1, v1; //Current UV coordinates

	//Margins in pixels trimmed from the
	//left, right, top and bottom of the tileset
	public int offsetXPixels = 0, offsetYPixels = 0;
	public int sourceX = 0, sourceY = 0;

	public Tileset tileset;

	//Update the uv buffer based on margin settings, etc.
	public void updateUvs()
	{
		if(tileset.atlas == null) return;

		u0 = tileset.offsetX + offsetXPixels;
		// Vertical start uses sourceX and the horizontal end uses offsetYPixels as the margins.
		v0 = tileset.offsetY + sourceX;
		u1 = tileset.offsetX + tileset.width - offsetYPixels;
		v1 = tileset.offsetY + tileset.height - sourceY;
		// Pixel positions become 0 to 1 UVs, for example 64 in a 256 atlas gives 0.25.
		u0 /= tileset.atlas.width;
		v0 /= tileset.atlas.height;
		u1 /= tileset.atlas.width;
		v1 /= tileset.atlas.height;
		((Buffer) uvBuffer).position(0);
		uvBuffer.putFloat(u0);
		uvBuffer.putFloat(v0);
		uvBuffer.putFloat(u1);
		uvBuffer.putFloat(v0);
		uvBuffer.putFloat(u0);
		uvBuffer.putFloat(v1);
		uvBuffer.putFloat(u1);
		uvBuffer.putFloat(v1);
		((Buffer) uvBuffer).position(0);
	}

	public TilesetUvs(Tileset newTileset)
	{
		tileset = newTileset;
		// 4 vertices by 2 floats of 4 bytes each, 32 bytes in all.
		uvBuffer = ByteBuffer.allocateDirect(4 * 4 * 2);
		uvBuffer.order(ByteOrder.nativeOrder());
		// With no atlas yet this returns at once and the buffer stays zero.
		updateUvs();
	}
}
