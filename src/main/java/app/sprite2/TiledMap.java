/*
 * Holds a parsed tile map as plain data: layers of cell gids, tilesets that each own a range of
 * gids starting at firstGid, object groups, the map size in tiles and the tile size in pixels.
 */
package app.sprite2;

import app.sprite.Tileset;

import java.util.ArrayList;
import java.util.HashMap;

public class TiledMap {

	public static class TileLayer {		public String        name;
		/**
		 * Indexed [row][column]; a value of 0 means an empty cell.
		 */
		public int[][]       data;
		public int           width;
		public int           height;
		public double        opacity;
		public HashMap<String, String> properties;
	}

	public static class TileSet {		public String imagePath;
		public String name;
		/**
		 * Subtracting this from a cell's gid gives the tile's index within the image.
		 */
		public int firstGid;
		public int tileWidth;
		public int tileHeight;
		public int margin;
		public int spacing;
		public HashMap<String, HashMap<String, String>> tileProperties;
		public Tileset image = null;

	}

	public static class ObjectGroup {		public String name;
		public int x;
		public int y;
		public String color;
		public String type;
		public int width;
		public int height;
	}

	public TiledMap() {
		tileSets     = new ArrayList<TileSet>();
		objectGroups = new ArrayList<ObjectGroup>();
		layers       = new ArrayList<TileLayer>();
	}

	public ArrayList<ObjectGroup> objectGroups;
	public ArrayList<TileSet>     tileSets;
	public ArrayList<TileLayer>   layers;

	/**
	 * mapWidth and mapHeight count tiles; tileWidth and tileHeight are pixels per tile.
	 */
	public int mapWidth;
	public int mapHeight;
	public int tileWidth;
	public int tileHeight;

	public String orientation;
}
