package app.sprite;

import app.basic.runtime.FilePaths;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

//Store a source of pixels for use
//in one or more sprites to be loaded from
//a file or bitmap image.
public class Tileset
{
	public TilesetSource source;
	public TilesetUvs uvs;
	public TilesetAtlas atlas;
	public int width;
	public int height;
	public int offsetX;
	public int offsetY;
	public int columns;
	public int rows;
	public float tileWidth;
	public float tileHeight;

	public boolean ready;

	//Tileset name
	public String name = null;
	public static HashMap<String, Tileset> tilesetCache = new HashMap<String, Tileset>();

	//Set the columns and rows, tileWidth and tileHeight will be adjusted accordingly.
	public void setGrid(int gridWidth, int gridHeight)
	{
		columns = gridWidth;
		rows = gridHeight;
		// Integer division; leftover pixels beyond whole tiles are dropped.
		tileWidth = width / gridWidth;
		tileHeight = height / gridHeight;
		// Throws on a tileset made with the empty constructor, where uvs is null.
		uvs.updateUvs();
	}

	//Create an empty tileset
	public Tileset() {}

	//Create a new tileset using a bitmap
	//as a pixel source for a single large
	//image.
	public Tileset(Bitmap bitmap)
	{
		source = new TilesetSource(bitmap);
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		uvs = new TilesetUvs(this);
		atlas = null;
		columns = 1;
		rows = 1;
		ready = false;
	}

	//Create a new tileset using the path
	//of an image file.
	public Tileset(String filePath)
	{
		source = new TilesetSource(FilePaths.toFullPath(filePath));
		// Saved sprites name their tileset by its path.
		name = filePath;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only bounds are decoded here; pixels are read later in loadBitmap.
		options.inJustDecodeBounds = true;
		try
		{
		BitmapFactory.decodeFile(source.filePath, options);
		if(options.outWidth < 0) GameLog.logWarning("Tileset asset not found, " + filePath);
		}
		catch(Exception e)
		{
		GameLog.logWarning("Tileset asset not found, " + filePath);
		}
		// A file that cannot be decoded leaves -1 in outWidth and outHeight; the tileset is then empty.
		width = Math.max(options.outWidth, 0);
		height = Math.max(options.outHeight, 0);
		uvs = new TilesetUvs(this);
		atlas = null;
		columns = 1;
		rows = 1;
		ready = false;
	}

	//Return a bitmap from the source of the tileset.
	//May not be performant.
	public Bitmap loadBitmap()
	{
		if(source == null) return null;
		else if(source.sourceType == TilesetSource.FILEPATH)
		{
		try
		{
			return BitmapFactory.decodeFile(source.filePath);
		}
		catch(Exception e)
		{
			GameLog.logWarning("Tileset asset not found, " + source.filePath);
			return null;
		}
		}
		else if(source.sourceType == TilesetSource.BITMAP)
		{
		return source.bitmap;
		}
		else if(source.sourceType == TilesetSource.RESOURCE)
		{
		return BitmapFactory.decodeResource(
			GameEngine.getInstance().activity.getResources(),
			source.resourceId);
		}
		// Also reached by PIXELDATA sources, which uploadAtlas handles without a bitmap.
		GameLog.logWarning("Unknown TilesetType, fatal error!");
		return null;
	}

	//Keep the memory footprint of bitmap
	//reference types low by recouping
	//memory as quickly as possible.
	public void recycleBitmap()
	{
		// Only bitmap sources are released; file and resource sources are decoded again on demand.
		if(source != null && source.sourceType == TilesetSource.BITMAP)
		{
		if(source.bitmap != null)
			source.bitmap.recycle();
		// Cleared so uploadAtlas skips a recycled bitmap rather than uploading it.
		source.bitmap = null;
		}
	}

	//Set the tileset to use a bitmap from
	//an existing Bitmap object.
	public void setBitmap(Bitmap bitmap)
	{
		source = new TilesetSource(bitmap);
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		uvs = new TilesetUvs(this);
		columns = 1;
		rows = 1;
		ready = false;
	}

	//Attach an atlas to this tileset
	public void setAtlas(TilesetAtlas tileAtlas)
	{
		atlas = tileAtlas;
		tileAtlas.place(this);
		if(name != null) tilesetCache.put(name, this);
		// UVs depend on the atlas size, so they are recomputed whenever the atlas changes.
		uvs.updateUvs();
		TextureManager.queueLoad(tileAtlas);
	}

	public boolean isReady()
	{
		return ready;
	}
 }
