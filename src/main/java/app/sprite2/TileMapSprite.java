/*
 * Draws a tile map as a sprite that can be moved, scaled and rotated about its centre, using
 * fixed-function OpenGL ES calls. loadMap parses the map XML into a TiledMap, gives each tileset
 * an image found beside the file, and sets the origin to the map centre. On pass 0, update first
 * trims whole rows and columns lying far from the screen centre, testing them with isPathClear. It
 * then draws each remaining non-empty cell of each layer as a textured quad. The public fields are
 * scratch values shared by update and isPathClear and are rewritten on each frame.
 */
package app.sprite2;

import android.util.Log;

import app.basic.runtime.FilePaths;
import app.sprite.GameEngine;
import app.sprite.Tileset;
import app.sprite.TilesetAtlas;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TileMapSprite extends Sprite {

	public TileMapSprite() {
		// Room for eight floats, the u,v pairs of one quad's four corners, kept direct and in
		// native order so it can be passed to glTexCoordPointer.
		texCoordBuffer = ByteBuffer.allocateDirect(8 * 4);
		texCoordBuffer.order(ByteOrder.nativeOrder());
	}

	// True when the segment, rotated around the map centre, stays farther than hitRadius from the screen centre.
	public final boolean isPathClear(float x0, float y0, float x1, float y1) {
		// Each endpoint is turned by rotation3 degrees about the map centre, the same turn update
		// applies with glRotatef, so the test happens in screen space.
		distance = GameEngine.distance(centerX, centerY, x0, y0);
		angle = Math.toRadians(GameEngine.modulo(GameEngine.angleDegrees(centerX, centerY, x0, y0) + rotation3, 360f));
		x0 = centerX + (float)(Math.cos(angle) * distance);
		y0 = centerY + (float)(Math.sin(angle) * distance);

		distance = GameEngine.distance(centerX, centerY, x1, y1);
		angle = Math.toRadians(GameEngine.modulo(GameEngine.angleDegrees(centerX, centerY, x1, y1) + rotation3, 360f));
		x1 = centerX + (float)(Math.cos(angle) * distance);
		y1 = centerY + (float)(Math.sin(angle) * distance);

		vecX1 = targetX - x0;
		vecY1 = targetY - y0;
		vecX2 = x1 - x0;
		vecY2 = y1 - y0;

		// projection is where the closest point falls along the segment, as a fraction of its
		// length; clamping to 0..1 picks the nearer endpoint when the foot of the perpendicular
		// lies outside. E.g. endpoints (0,0) and (10,0) with target (15,3) give projection 1.5,
		// clamped to 1, so the distance is measured from (10,0), about 5.83.
		projection = (vecX1 * vecX2 + vecY1 * vecY2 ) / (vecX2 * vecX2 + vecY2 * vecY2);
		if(projection < 0f) {
			projection = 0f;
		}
		else if(projection > 1f) {
			projection = 1f;
		}
		return GameEngine.distance(targetX, targetY, x0 + vecX2 * projection, y0 + vecY2 * projection) > hitRadius;
	}

	@Override
	public void update(GL10 gl, float deltaTime, int pass) {
		super.update(gl, deltaTime, pass);
		// Only pass 0 draws; other passes, a hidden sprite or a sprite with no loaded map stop
		// after the base update.
		if(pass != 0 || !visible || map == null) {

			return;
		}
		targetX = GameEngine.bufferWidth;
		targetY = GameEngine.bufferHeight;
		// hitRadius is 0.6 of the screen diagonal, more than the half-diagonal, so a line farther
		// than that from the centre cannot cross the screen. E.g. an 800x480 buffer gives a
		// diagonal of about 932.9, hitRadius about 559.8 and centre (400, 240).
		hitRadius = GameEngine.distance(0f, 0f, targetX, targetY) * 0.6F;

		targetX *= 0.5f;
		targetY *= 0.5f;
		// Rotation and scale are copied once, so every culling test and every tile in this frame
		// uses the same values.
		rotation3 = rotation;

		scaleX2 = scaleX;
		scaleY2 = scaleY;

		scaledTileW = map.tileWidth * scaleX2;
		scaledTileH = map.tileHeight * scaleY2;

		// Position is kept relative to the screen centre, so this is the map centre on screen;
		// tileX/tileY becomes the top-left corner of the map.
		centerX = targetX + positionX;
		centerY = targetY + positionY;

		tileX = centerX - getScaledOriginX();
		tileY = centerY - getScaledOriginY();

		minRow = 0;
		// Rows run over mapHeight and columns over mapWidth, matching data[row][column] and
		// getWidth/getHeight.
		maxRow = map.mapHeight - 1;
		minColumn = 0;
		maxColumn = map.mapWidth - 1;

		// lastX and lastY are the left and top edges of the last column and row, not the far edges
		// of the map.
		lastX = tileX + maxColumn * scaledTileW;
		lastY = tileY + maxRow * scaledTileH;

		// Skip outer rows and columns that lie entirely outside the view.
		while(minRow < map.mapHeight) {
			// The test line is the bottom edge of row minRow. When it is clear, that row is
			// dropped and tileY moves down a row. If every row is clear, minRow reaches mapHeight
			// and the row loop below draws nothing.
			if(!isPathClear(tileX, tileY + scaledTileH, lastX, tileY + scaledTileH)) {
				break;
			}
			minRow++;
			tileY += scaledTileH;
		}
		while(maxRow > minRow) {
			// The test line lies one row in from lastY, at the top edge of row maxRow - 1. When it
			// is clear, lastY is rebuilt from the already advanced tileY.
			if(!isPathClear(tileX, lastY - scaledTileH, lastX, lastY - scaledTileH)) {
				break;
			}
			maxRow--;
			lastY = (maxRow - minRow) * scaledTileH + tileY;

		}
		while(minColumn < map.mapWidth) {
			// Columns are trimmed the same way with vertical lines from tileY to the trimmed
			// lastY.
			if(!isPathClear(tileX + scaledTileW, tileY, tileX + scaledTileW, lastY)) {
				break;
			}
			minColumn++;
			tileX += scaledTileW;
		}
		while(maxColumn > minColumn) {
			if(!isPathClear(lastX - scaledTileW, tileY, lastX - scaledTileW, lastY)) {
				break;
			}
			maxColumn--;
			lastX = (maxColumn - minColumn) * scaledTileW + tileX;
		}

		gl.glColor4f(red, green, blue, alpha);
		// Layers are drawn in list order, each over the whole kept range of rows and columns.
		for(layerIndex = 0; layerIndex < map.layers.size(); layerIndex++) {

			// frame is never below 1, so -1 forces texture coordinates to be written for the first
			// tile of each layer.
			lastFrame = -1;

			rowOffset = 0;
			for(rowIndex = minRow; rowIndex <= maxRow; rowIndex++) {
				// Offsets start at zero because tileX and tileY already point at the first kept
				// column and row.
				vertexY = tileY + scaledTileH * rowOffset++;
				colOffset = 0;

				for (colIndex = minColumn; colIndex <= maxColumn; colIndex++) {
					vertexX = tileX + scaledTileW * colOffset++;

					// the lower 28 bits hold the global tile id; the top 4 are Tiled's flip flags
					gid = map.layers.get(layerIndex).data[rowIndex][colIndex] & 0x0FFFFFFF;
					if (gid == 0) {
						continue;
					}
					tileSetIndex = -1;
					// Both searches scan from the last tileset back and stop at the first whose
					// firstGid is not above gid, which finds the owning tileset when firstGids
					// ascend. E.g. firstGids 1 and 65 with gid 70 give index 1 and local id 5. A
					// gid below every firstGid leaves -1, and the cell is skipped.
					for (int i = map.tileSets.size() - 1; i >= 0; i--) {
						if (map.tileSets.get(i).firstGid <= gid) {
							tileSetIndex = i;
							break;
						}
					}
					localTileId = -1;
					for (int i = map.tileSets.size() - 1; i >= 0; i--) {
						if (map.tileSets.get(i).firstGid <= gid) {
							localTileId = gid - map.tileSets.get(i).firstGid;
							break;
						}
					}
					if (tileSetIndex < 0 || tileSetIndex >= map.tileSets.size() || localTileId < 0) {
						continue;
					}
					currentTileSet = map.tileSets.get(tileSetIndex);
					if (currentTileSet == null) {
						continue;
					}
					currentImage = currentTileSet.image;
					if (currentImage == null) {
						continue;
					}
					int frame = localTileId + 1;

					if(currentImage != null && currentImage.atlas != null && frame >= 1) {
						// Texture coordinates are rebuilt only when the frame changes within a
						// layer, unless bindTexture returns false.
						if (!currentImage.atlas.bindTexture(gl) || lastFrame != frame) {
							lastFrame = frame;
							// Column and row are 1-based: 8 columns and localTileId 19 give
							// frameCol 4 and frameRow 3.
							frameCol = localTileId % currentImage.columns;
							frameCol++;
							frameRow = (localTileId - (frameCol - 1)) / currentImage.columns;
							frameRow++;
							quadLeft = currentImage.offsetX;
							quadTop = currentImage.offsetY;
							quadRight = quadLeft + currentImage.width;
							quadBottom = quadTop + currentImage.height;
							// The image's area in the atlas is split evenly into cells. E.g.
							// offsetX 0, width 256 and 8 columns give stepX 32, so frameCol 4
							// spans pixels 96 to 128, and a 256-wide atlas turns that into texLeft
							// 0.375 and texRight 0.5.
							stepX = (quadRight - quadLeft) / currentImage.columns;
							stepY = (quadBottom - quadTop) / currentImage.rows;
							quadLeft += stepX * (frameCol - 1);
							quadRight = quadLeft + stepX;
							quadTop += stepY * (frameRow  - 1);
							quadBottom = quadTop + stepY;
							texLeft = quadLeft / currentImage.atlas.width;
							texRight = quadRight / currentImage.atlas.width;
							texTop = quadTop / currentImage.atlas.height;
							texBottom = quadBottom / currentImage.atlas.height;

							// The branches differ only in whether texTop or texBottom goes with
							// the first two corners, flipping the tile vertically according to
							// isReady(). The corner order matches the vertex order below.
							if(!currentImage.isReady()) {
								texCoordBuffer.position(0);
								texCoordBuffer.putFloat(texLeft);
								texCoordBuffer.putFloat(texTop);
								texCoordBuffer.putFloat(texRight);
								texCoordBuffer.putFloat(texTop);
								texCoordBuffer.putFloat(texLeft);
								texCoordBuffer.putFloat(texBottom);
								texCoordBuffer.putFloat(texRight);
								texCoordBuffer.putFloat(texBottom);
							} else {
								texCoordBuffer.position(0);
								texCoordBuffer.putFloat(texLeft);
								texCoordBuffer.putFloat(texBottom);
								texCoordBuffer.putFloat(texRight);
								texCoordBuffer.putFloat(texBottom);
								texCoordBuffer.putFloat(texLeft);
								texCoordBuffer.putFloat(texTop);
								texCoordBuffer.putFloat(texRight);
								texCoordBuffer.putFloat(texTop);
							}
							texCoordBuffer.position(0);
							gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
						}
					}
					// The matrix is reset for each tile so the rotation below is applied once
					// rather than piling up across tiles.
					gl.glLoadIdentity();
					// The corners are (x,y), (x+w,y), (x,y+h), (x+w,y+h), which is triangle-strip
					// order.
					mBufferVertices2 = vertexBuffer;

					mBufferVertices2.position(0);
					mBufferVertices2.putFloat(vertexX);
					mBufferVertices2.putFloat(vertexY);
					mBufferVertices2.putFloat(vertexX + map.tileWidth * scaleX2);
					mBufferVertices2.putFloat(vertexY);
					mBufferVertices2.putFloat(vertexX);
					mBufferVertices2.putFloat(vertexY + map.tileHeight * scaleY2);
					mBufferVertices2.putFloat(vertexX + map.tileWidth * scaleX2);
					mBufferVertices2.putFloat(vertexY + map.tileHeight * scaleY2);
					mBufferVertices2.position(0);

					gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mBufferVertices2);

					if(rotation3 != 0f) {
						gl.glTranslatef(centerX, centerY, 0.0f);
						gl.glRotatef(rotation3, 0.0f, 0.0f, 1.0f);
						gl.glTranslatef(-centerX, -centerY, 0.0f);
					}
					gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				}
			}
		}

	}

	@Override
	public void setWorldPosition(float x, float y) {
		// E.g. with an 800-wide buffer, world x 500 stores positionX 100, and getWorldX adds the
		// 400 back.
		setPosition(x - GameEngine.bufferWidth * 0.5f, y - GameEngine.bufferHeight * 0.5f);
	}

	@Override
	public float getWorldX() {
		return positionX + GameEngine.bufferWidth * 0.5f;
	}

	@Override
	public float getWorldY() {
		return positionY + GameEngine.bufferHeight * 0.5f;
	}

	@Override
	public int getType() {
		return 5;
	}

	@Override
	public void updateVertices() { }

	@Override
	public float getWidth() {
		// The size is given in unscaled pixels, tile size times tile count, and is 0 until a map
		// is loaded.
		if(map == null) {
			return 0f;
		}
		return map.tileWidth * map.mapWidth;
	}

	@Override
	public float getHeight() {
		if(map == null) {
			return 0f;
		}
		return map.tileHeight * map.mapHeight;
	}

	public boolean loadMap(String fileName) {
		// The file is closed when parsing ends, whether it succeeds or fails.
		try (InputStream inputStream = new FileInputStream(FilePaths.toFullPath(fileName))) {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			SAXParser parser = parserFactory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();

			TiledMapHandler tiledMapHandler = new TiledMapHandler();
			xmlReader.setContentHandler(tiledMapHandler);
			BufferedInputStream bufferStream = new BufferedInputStream(inputStream);
			InputSource inputSource = new InputSource(bufferStream);

			xmlReader.parse(inputSource);
			// The handler's result may itself be null, which makes the method return false.
			map = tiledMapHandler.tiledMap;
		}
		catch(ParserConfigurationException e) {
			// Each failure is logged and clears map, so a failed load also drops any earlier map
			// and update stops drawing.
			Log.e("SAX XML", "sax parse error", e);
			map = null;
		}
		catch(SAXException e) {
			Log.e("SAX XML", "sax error", e);
			map = null;
		}
		catch(IOException e) {
			Log.e("SAX XML", "sax parse io error", e);
			map = null;
		}
		if(map == null) {
			return false;
		}
		// A tileset whose image lies beside the map file gets it, in an atlas of its own, cut
		// into its tiles; the program may still set image itself afterwards.
		File mapDir = new File(FilePaths.toFullPath(fileName)).getParentFile();
		for(TiledMap.TileSet tileSet : map.tileSets) {
			if(tileSet.imagePath != null && new File(mapDir, tileSet.imagePath).isFile()) {
				tileSet.image = new Tileset(new File(mapDir, tileSet.imagePath).getPath());
				// Atlas sides are rounded up to a power of two: highestOneBit(w * 2 - 1) gives 512
				// for 300 and keeps 256 for 256.
				tileSet.image.setAtlas(new TilesetAtlas(Integer.highestOneBit(tileSet.image.width * 2 - 1), Integer.highestOneBit(tileSet.image.height * 2 - 1)));
				// The grid counts whole tiles only and does not use margin or spacing. E.g. a
				// 256x96 image of 32x32 tiles gives 8 columns and 3 rows.
				tileSet.image.setGrid(tileSet.image.width / tileSet.tileWidth, tileSet.image.height / tileSet.tileHeight);
			}
		}
		setScale(1f, 1f);
		// The origin is the unscaled map centre, which update uses through getScaledOriginX/Y to
		// find the top-left corner.
		originX = map.tileWidth * map.mapWidth * 0.5f;
		originY = map.tileHeight * map.mapHeight * 0.5f;
		setRotation(0f);

		return true;
	}

	public TiledMap map = null;
	public TiledMap.TileSet currentTileSet = null;
	/**
	 * These fields hold intermediate values of update and isPathClear and are rewritten on each
	 * call.
	 */
	public float vertexX, vertexY;
	public ByteBuffer mBufferVertices2;
	public int gid;

	public int maxColumn, maxRow, minColumn, minRow;

	public double distance, angle;

	public float scaleX2, scaleY2, scaledTileW, scaledTileH, centerX, centerY, tileX, tileY, lastX, lastY;

	public float vecX1, vecY1, vecX2, vecY2;
	public float hitRadius, projection;

	public float targetX, targetY;

	public int tileSetIndex, localTileId, colIndex, rowIndex, layerIndex;

	public float colOffset, rowOffset;

	public float texLeft, texRight, texTop, texBottom;

	public float quadTop, quadLeft, quadBottom, quadRight;
	public float stepX, stepY;

	public int frameRow, frameCol;

	public Tileset currentImage;
	public float rotation3;

	/**
	 * The frame whose coordinates texCoordBuffer currently holds.
	 */
	public int lastFrame = 0;

	public ByteBuffer texCoordBuffer;
}
