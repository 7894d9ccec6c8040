/*
 * SAX callbacks build a TiledMap as the TMX elements stream past: startElement creates the map,
 * tilesets, layers and objects and points the handler's current-target fields at them, characters
 * collects element text, and endElement decodes a layer's data text into cells and clears the
 * targets. The fields tileSet, layer and properties act as a context that decides where nested
 * tile and property elements go. A layer's cells are filled in reading order through setCell,
 * which advances a shared counter.
 */
package app.sprite2;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills a TiledMap from a Tiled TMX file: map and tile size, tilesets with their image, tile
 * layers (CSV, base64 with gzip, zlib or no compression, or one tile element per cell) and the
 * objects of object groups. A layer's cell (x, y) is stored in data[y][x], the order in which
 * TileMapSprite reads it (rows over mapHeight, columns over mapWidth).
 */
public class TiledMapHandler extends DefaultHandler {

	/**
	 * Null until a map element starts; every other element writes into it.
	 */
	public TiledMap tiledMap;

	/**
	 * Non-null only between a tileset's start and end, which lets "tile" elements there hold
	 * properties instead of cells.
	 */
	private TiledMap.TileSet tileSet;
	private TiledMap.TileLayer layer;
	private String objectColor;
	/**
	 * Where the next property element is put: the current tile's map or the current layer's map;
	 * null between them.
	 */
	private HashMap<String, String> properties;
	private String encoding, compression;
	/**
	 * Index of the next cell of the current layer in reading order, reset at each data element.
	 */
	private int cell;
	/**
	 * Cleared only at a data element, so it holds the raw text of that element when endElement
	 * decodes it.
	 */
	private StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		// A parser that is not namespace-aware gives an empty localName, so the qualified name is
		// used instead.
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("map")) {
			tiledMap = new TiledMap();
			tiledMap.mapWidth = toInt(attrs.getValue("width"));
			tiledMap.mapHeight = toInt(attrs.getValue("height"));
			tiledMap.tileWidth = toInt(attrs.getValue("tilewidth"));
			tiledMap.tileHeight = toInt(attrs.getValue("tileheight"));
			tiledMap.orientation = attrs.getValue("orientation");
		} else if (name.equals("tileset")) {
			tileSet = new TiledMap.TileSet();
			tileSet.firstGid = toInt(attrs.getValue("firstgid"));
			tileSet.name = attrs.getValue("name");
			tileSet.tileWidth = toInt(attrs.getValue("tilewidth"));
			tileSet.tileHeight = toInt(attrs.getValue("tileheight"));
			tileSet.margin = toInt(attrs.getValue("margin"));
			tileSet.spacing = toInt(attrs.getValue("spacing"));
			tileSet.tileProperties = new HashMap<String, HashMap<String, String>>();
			tiledMap.tileSets.add(tileSet);
		} else if (name.equals("image") && tileSet != null) {
			tileSet.imagePath = attrs.getValue("source");
		} else if (name.equals("tile") && tileSet != null) {
			// A tile's properties are kept under its local id.
			properties = new HashMap<String, String>();
			tileSet.tileProperties.put(attrs.getValue("id"), properties);
		} else if (name.equals("layer")) {
			layer = new TiledMap.TileLayer();
			layer.name = attrs.getValue("name");
			layer.width = toInt(attrs.getValue("width"));
			layer.height = toInt(attrs.getValue("height"));
			// A layer without an opacity attribute is fully opaque.
			layer.opacity = attrs.getValue("opacity") == null ? 1 : Double.parseDouble(attrs.getValue("opacity"));
			layer.properties = new HashMap<String, String>();
			layer.data = new int[layer.height][layer.width];
			properties = layer.properties;
			tiledMap.layers.add(layer);
		} else if (name.equals("data")) {
			encoding = attrs.getValue("encoding");
			compression = attrs.getValue("compression");
			cell = 0;
			text.setLength(0);
		} else if (name.equals("tile") && layer != null) {
			// Unencoded data gives one tile element per cell in reading order; a missing gid
			// stores 0.
			setCell(toLong(attrs.getValue("gid")));
		} else if (name.equals("property") && properties != null) {
			properties.put(attrs.getValue("name"), attrs.getValue("value"));
		} else if (name.equals("objectgroup")) {
			// Kept until the next objectgroup, so each object takes the color of the group around
			// it.
			objectColor = attrs.getValue("color");
		} else if (name.equals("object")) {
			TiledMap.ObjectGroup object = new TiledMap.ObjectGroup();
			object.name = attrs.getValue("name");
			object.type = attrs.getValue("type");
			object.color = objectColor;
			// Coordinates are parsed as decimals and truncated: 12.7 becomes 12.
			object.x = (int) toDouble(attrs.getValue("x"));
			object.y = (int) toDouble(attrs.getValue("y"));
			object.width = (int) toDouble(attrs.getValue("width"));
			object.height = (int) toDouble(attrs.getValue("height"));
			tiledMap.objectGroups.add(object);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("tileset")) {
			tileSet = null;
			// Clearing the target drops property elements that appear outside a tile or layer.
			properties = null;
		} else if (name.equals("layer")) {
			layer = null;
			properties = null;
		} else if (name.equals("data") && layer != null && "csv".equals(encoding)) {
			// Trimming removes the line breaks around ids, and empty pieces are skipped: "1,2,\n3"
			// gives cells 1, 2 and 3.
			for (String gid : text.toString().split(",")) {
				if (gid.trim().length() > 0) {
					setCell(Long.parseLong(gid.trim()));
				}
			}
		} else if (name.equals("data") && layer != null && "base64".equals(encoding)) {
			try {
				// Surrounding whitespace is trimmed before decoding.
				InputStream in = new ByteArrayInputStream(Base64.decode(text.toString().trim(), Base64.DEFAULT));
				// Any other compression value, or none, reads the decoded bytes as they are.
				if ("gzip".equals(compression)) {
					in = new GZIPInputStream(in);
				} else if ("zlib".equals(compression)) {
					in = new InflaterInputStream(in);
				}
				DataInputStream data = new DataInputStream(in);
				byte[] b = new byte[4];
				// Reads exactly width times height ids; too few bytes make readFully throw
				// EOFException, which ends up wrapped below.
				for (int n = layer.width * layer.height; cell < n; ) {
					// Bytes 5, 0, 0, 0 form the id 5; a set top bit in the last byte makes the
					// stored int negative.
					data.readFully(b);
					// little-endian unsigned 32-bit ids
					setCell((b[0] & 0xFFL) | (b[1] & 0xFFL) << 8 | (b[2] & 0xFFL) << 16 | (b[3] & 0xFFL) << 24);
				}
			} catch (IOException e) {
				// The parse stops with the decoding failure as its cause.
				throw new SAXException(e);
			}
		}
	}

	/**
	 * Cell 7 of a layer 5 wide goes to data[1][2]; the cast keeps the low 32 bits of the id.
	 */
	private void setCell(long gid) {
		// The id keeps Tiled's flip flags in its top bits; TileMapSprite masks them off.
		layer.data[cell / layer.width][cell % layer.width] = (int) gid;
		cell++;
	}

	private static int toInt(String value) {
		// A missing attribute gives 0; text that is not a number throws NumberFormatException out
		// of the callback.
		return value == null ? 0 : Integer.parseInt(value);
	}

	private static long toLong(String value) {
		return value == null ? 0 : Long.parseLong(value);
	}

	private static double toDouble(String value) {
		return value == null ? 0 : Double.parseDouble(value);
	}
}
