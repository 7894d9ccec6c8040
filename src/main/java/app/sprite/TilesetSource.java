package app.sprite;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class TilesetSource
{
	//Type of bitmap represented
	static final int FILEPATH = 0, BITMAP = 1, RESOURCE = 2, PIXELDATA = 3;

	public ByteBuffer pixels; //Raw pixel data
	public int resourceId; //Valid if resource source
	public int sourceType;
	public Bitmap bitmap; //Valid if bitmap source
	public String filePath; //Valid if filepath source

	public TilesetSource(Bitmap bitmap)
	{
		sourceType = BITMAP;
		this.bitmap = bitmap;
	}

	public TilesetSource(String filePath)
	{
		sourceType = FILEPATH;
		this.filePath = filePath;
	}
}
