package app.sprite;

import javax.microedition.khronos.opengles.GL10;

//A texture atlas holding the pixels
//of several tilesets.
public class TilesetAtlas
{
	public int textureId; //Transient texture id, if any
	public int width; //Atlas width and height
	public int height;
	public Tileset tiles[]; //Tilesets composing the atlas
	public TextureFilter filter;
	public boolean uploaded; //True if the atlas was uploaded to the GL system

	//Create a new atlas of the specified dimensions
	public TilesetAtlas(int pixelWidth, int pixelHeight)
	{
		// A negative id means no GL texture has been made yet.
		textureId = -1;
		width = pixelWidth;
		height = pixelHeight;
		// Size problems are only logged; the atlas is still created.
		if(!GameEngine.isPowerOfTwo(width) || !GameEngine.isPowerOfTwo(height))
		{
		GameLog.logWarning("TilesetAtlas width and height must both be powers of two.");
		}
		if(width > GpuLimits.maxTextureSize || height > GpuLimits.maxTextureSize)
		{
		GameLog.logWarning("TilesetAtlas too big for GPU ram");
		}
		tiles = new Tileset[50]; //Up to 50 tilesets
		filter = new TextureFilter();
		uploaded = false;
	}

	//Put a tileset into the first free slot and at the first free spot:
	//the top left, or right of or below a tileset already in, lowest first.
	public boolean place(Tileset tileset)
	{
		int slot = -1;
		for(int i = tiles.length - 1; i >= 0; i--)
		{
		if(tiles[i] == tileset) return true;
		if(tiles[i] == null) slot = i;
		}
		if(slot < 0) return false;
		int bestX = -1, bestY = -1;
		for(int i = -1; i < tiles.length; i++)
		{
		if(i >= 0 && tiles[i] == null) continue;
		for(int k = 0; k < 2; k++)
		{
			int x = i < 0 ? 0 : tiles[i].offsetX + (k == 0 ? tiles[i].width : 0);
			int y = i < 0 ? 0 : tiles[i].offsetY + (k == 0 ? 0 : tiles[i].height);
			if(x + tileset.width > width || y + tileset.height > height) continue;
			if(bestY >= 0 && (y > bestY || (y == bestY && x >= bestX))) continue;
			boolean free = true;
			for(Tileset other : tiles)
			if(other != null && x < other.offsetX + other.width && other.offsetX < x + tileset.width
				&& y < other.offsetY + other.height && other.offsetY < y + tileset.height) free = false;
			if(free) { bestX = x; bestY = y; }
		}
		}
		if(bestY < 0)
		{
		GameLog.logWarning("TilesetAtlas has no room for the tileset");
		return false;
		}
		tileset.offsetX = bestX;
		tileset.offsetY = bestY;
		tiles[slot] = tileset;
		return true;
	}

	//Sets this atlas's textureId to be the current
	//OpenGL texture and return true if it is
	//already bound.
	public boolean bindTexture(GL10 gl)
	{
		//Load the current tile atlas texture
		if(textureId < 0)
		{
		// The texture name is made lazily on first bind, on the GL thread.
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		textureId = textures[0];
		}
		// The bound texture is cached to skip redundant binds; it is true only if already bound.
		if(textureId != TextureManager.boundTexture)
		{
		TextureManager.boundTexture = textureId;
		gl.glBindTexture(GL10.GL_TEXTURE_2D, TextureManager.boundTexture);
		return false;
		}
		else return true;
	}
}
