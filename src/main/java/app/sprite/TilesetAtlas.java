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
		String info = "Allocating new atlas " + textureId;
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
