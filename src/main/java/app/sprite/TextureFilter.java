package app.sprite;

import javax.microedition.khronos.opengles.GL10;

//Texture filter settings for a tile
//atlas uploaded to GPU ram.
public class TextureFilter
{
	/**
	 * Nearest filtering keeps pixel art sharp; modulate tints textures by vertex color.
	 */
	public int magFilter = GL10.GL_NEAREST;
	public int minFilter = GL10.GL_NEAREST;
	public int envMode = GL10.GL_MODULATE;
}
