package app.sprite;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

public class TextureManager
{
	public static int boundTexture = -1;
	public static boolean loadPending = false; //True if atlases are waiting to load
	public static boolean deletePending = false; //True if atlases are waiting to delete
	public static boolean unloadPending = false; //True if atlases are waiting to be uploaded again
	public static TilesetAtlas loadedAtlases[]; //Loaded atlases
	public static final Object lock = new Object(); //Lock for the queues
	public static TilesetAtlas loadQueue[]; //Queue of atlases to load
	public static TilesetAtlas deleteQueue[]; //Queue of atlases to delete
	public static TilesetAtlas unloadQueue[]; //Queue of atlases to upload again

	//Process the queued atlases
	public static void processQueues(GL10 gl)
	{
		// Queues are filled from other threads and drained here on the GL thread under the same
		// lock.
		synchronized(lock)
		{
		if(loadPending) loadAtlases(gl);
		if(unloadPending)
		{
			for(int i = 0; i < unloadQueue.length; i++)
			{
				if(unloadQueue[i] != null)
				{
					uploadAtlas(gl, unloadQueue[i]);
					unloadQueue[i] = null;
				}
			}
			unloadPending = false;
		}
		// Deletes run last so an atlas queued to load and delete in one pass ends up deleted.
		if(deletePending) deleteAtlases(gl);
		}
	}

	//Upload one or more tile atlases
	public static void loadAtlases(GL10 gl)
	{
		for(int i = 0; i < loadQueue.length; i++)
		{
		if(loadQueue[i] == null) continue;
		uploadAtlas(gl, loadQueue[i]);
		// The loaded list is used by reloadAll to upload everything again after a context loss.
		enqueue(loadedAtlases, loadQueue[i]);
		loadQueue[i] = null;
		}
		loadPending = false;
		System.gc();
		GameEngine.getInstance().destroyed = false;
	}

	//Delete one or more tile atlases from the GPU
	public static void deleteAtlases(GL10 gl)
	{
		for(int i = 0; i < deleteQueue.length; i++)
		{
		if(deleteQueue[i] == null) continue;
		TilesetAtlas atlas = deleteQueue[i];
		for(int c = 0; c < loadedAtlases.length; c++)
			if(loadedAtlases[c] == atlas) loadedAtlases[c] = null; //Remove from uploaded atlases
		int id = atlas.textureId;
		if(id >= 0) //A valid GL texture slot assigned
		{
			int[] textures = new int[]{id};
			gl.glDeleteTextures(1, textures, 0); //Destroy the texture
			atlas.uploaded = false;
			atlas.textureId = -1;
			// A later atlas may be given the same name, which must then be bound again.
			if(boundTexture == id) boundTexture = -1;
		}
		deleteQueue[i] = null;
		}
		deletePending = false;
	}

	//Upload an atlas to the GPU
	public static void uploadAtlas(GL10 gl, TilesetAtlas atlas)
	{
		atlas.bindTexture(gl);

		// Clearing with a blank bitmap allocates full atlas storage before sub images are copied
		// in.
		if(!atlas.uploaded)
		{
		//Upload the texture image
		try
		{
			//Blank bitmap to clear
			Bitmap fillBitmap = Bitmap.createBitmap(atlas.width, atlas.height, Bitmap.Config.ARGB_8888);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, fillBitmap, 0);
			fillBitmap.recycle();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			loadPending = false;
			return;
		}
		catch(Error e)
		{
			e.printStackTrace();
			loadPending = false;
			GameEngine.getInstance().updatePhysics();
			return;
		}
		}
		//Set the texture filters
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, atlas.filter.minFilter);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, atlas.filter.magFilter);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		// Filters apply to the texture just bound, so they must follow bindTexture.
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, atlas.filter.envMode);

		//Load each tile bitmap at the given offset
		for(Tileset tileset : atlas.tiles)
		{
			if(tileset == null) continue;
			if(tileset.source.sourceType == TilesetSource.PIXELDATA)
			{
				gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, //level
				tileset.offsetX, tileset.offsetY, tileset.width, tileset.height, //x offset, y offset, width, height
				GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
				tileset.source.pixels);
			}
			else
			{
				Bitmap subBitmap = tileset.loadBitmap();
				// Missing or recycled bitmaps leave their region blank without failing the upload.
				if(subBitmap == null || subBitmap.isRecycled()) continue;
				GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, tileset.offsetX, tileset.offsetY, subBitmap);
			}
		}
		// Reached only when the storage was allocated, so a failed allocation is tried again on
		// the next upload.
		atlas.uploaded = true;
	}

	//Queue every loaded atlas to be uploaded again
	public static void reloadAll()
	{
		synchronized(lock)
		{
		for(TilesetAtlas atlas : loadedAtlases)
		{
			if(atlas != null)
			{
				// Cleared first so uploadAtlas allocates the texture again instead of only copying
				// sub images.
				atlas.uploaded = false;
				queueUnload(atlas);
			}
		}
		}
	}

//Add an atlas to the load queue for uploading
	public static void queueLoad(TilesetAtlas atlas)
	{
		synchronized(lock)
		{
		loadPending = true;
		enqueue(loadQueue, atlas);
		}
	}

//Add a tile atlas to an array if it
	//is not in it. If there is no room
	//in the array a warning is logged.
	public static void enqueue(TilesetAtlas[] queue, TilesetAtlas atlas)
	{
		int firstEmpty = -1;
		for(int i = 0; i < queue.length; i++)
		{
		// Duplicates are ignored, and the first empty slot is filled.
		if(queue[i] == atlas) return;
		else if(firstEmpty < 0 && queue[i] == null) firstEmpty = i;
		}
		//Empty slot found?
		if(firstEmpty >= 0) queue[firstEmpty] = atlas;
		else GameLog.logWarning("TilesetAtlas load queue is full max=10");
	}

	//Add an atlas to the delete queue for deletion from GPU
	public static void queueDelete(TilesetAtlas atlas)
	{
		synchronized(lock)
		{
		deletePending = true;
		enqueue(deleteQueue, atlas);
		}
	}

	//Add an atlas to the queue of atlases to upload again
	public static void queueUnload(TilesetAtlas atlas)
	{
		synchronized(lock)
		{
		unloadPending = true;
		enqueue(unloadQueue, atlas);
		}
	}
}
