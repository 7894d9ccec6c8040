/*
 * Sprite is a tile-textured quad drawn with OpenGL ES 1.x that also carries motion, two clamped
 * duration pools and circle collision. updateGridCell files the sprite into the static spatialGrid
 * built by initGrid and passes overlaps to collideInCell. collideInCell bounces velocities using
 * area-weighted masses, drains durations through consumeDuration and addDuration, and reports
 * hits, depletion and destruction to the engine's updater when one exists. draw binds the tileset
 * texture, runs the modifier slots, rotates about the pivot and draws from the texture coordinates
 * that updateTexCoords writes. updateOverlay keeps an edge marker for off-screen sprites, and copy
 * and serialize reproduce or record most fields.
 */
package app.sprite;

import android.annotation.SuppressLint;

import app.basic.runtime.ArrayRef;
import app.basic.runtime.SaveBuffer;
import app.basic.runtime.TaggedValue;
import app.basic.runtime.Value;
import app.basic.runtime.sprite.modifiers.AnimationModifier;
import app.basic.runtime.sprite.modifiers.Behavior;
import app.basic.runtime.sprite.modifiers.RiseFadeModifier;

import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Position, size, scale, rotation, pivot and acceleration (posX, sizeScaleX, rotation,
 * accelerationX and so on) come from Anchor; the fields below add rendering, motion, collision and
 * timing state.
 */
public class Sprite extends Anchor {
	public static final Sprite[] tempSprites = new Sprite[4];

	/**
	 * Records initGrid's maxPerCell; the grid arrays and slot loops in this class use a fixed
	 * depth of ten instead.
	 */
	public static int gridLayerCount;

	/**
	 * Far edge of the grid on the y axis in world coordinates, set by initGrid so the play area is
	 * centred in the world.
	 */
	public static float gridMaxY;

	/**
	 * Grid origin on the y axis; updateGridCell measures sprite centres from here.
	 */
	public static float gridMinY;

	public static float boundsMinX, boundsMaxX, boundsMinY, boundsMaxY;

	public static Sprite sharedSprite;

	/**
	 * Cell edge length in pixels and the cell counts per axis; updateGridCell skips grid placement
	 * while gridCellSize is zero or less.
	 */
	public static int gridCellSize, gridColumns, gridRows;

	public static float gridMinX, gridMaxX;

	public static boolean gridReady;

	/**
	 * Indexed [column][row][slot] with ten slots per cell; a null slot is free, and collideInCell
	 * clears slots whose sprite has been removed.
	 */
	public static Sprite[][][] spatialGrid;

	/**
	 * Written as the first serialized field and copied by copy.
	 */
	public int type = 0;

	public boolean visible;

	/**
	 * isActive needs visible set and removed clear; markRemoved and reset set removed, after which
	 * the sprite is skipped by drawing and collision.
	 */
	public boolean removed;

	/**
	 * Passed to glColor4f in draw, so they tint the texture; reset sets all four to 1.
	 */
	public float colorRed, colorGreen, colorBlue, colorAlpha;

	/**
	 * A null tileset makes draw render the quad untextured, and getTileIndex then cannot be used.
	 */
	public Tileset tileset;

	/**
	 * One-based column and row of the current frame; getTileIndex and setTileIndex convert to and
	 * from a one-based row-major index.
	 */
	public int tileColumn, tileRow;

	/**
	 * Holds the four texture coordinate pairs read by glTexCoordPointer, not positions: 4 corners
	 * × 2 floats × 4 bytes = 32 bytes, in native byte order as OpenGL needs for direct buffers.
	 */
	public ByteBuffer vertexBuffer;

	/**
	 * Index into the engine's layers for floating text, and the layer compared in collideInCell;
	 * markRemoved and reset set it to -1.
	 */
	public int layer;

	public int prevLayer;

	public boolean locked = false;

	public float dragX = 0.0F;
	public float dragY = 0.0F;
	public float accelX = 0.0F;
	public float accelY = 0.0F;
	public float velocityX = 0.0F;
	public float velocityY = 0.0F;

	/**
	 * Cell and slot this sprite occupies in spatialGrid, all -1 while it is not filed there.
	 */
	public int gridCol = -1;
	public int gridRow = -1;
	public int gridSlot = -1;

	/**
	 * Collision radius around the centre; two sprites overlap when their centre distance is below
	 * the sum of their radii.
	 */
	public float radius = 0.0F;

	/**
	 * The sprite currently in contact; while paired, collideInCell skips the pair so a contact is
	 * resolved once, and updateGridCell drops the pairing when they separate or either goes
	 * inactive.
	 */
	public Sprite partner = null;

	/**
	 * Nearest active collidable sprite seen in the cells scanned this pass, whether or not it
	 * overlaps; cleared at the start of each collision pass.
	 */
	public Sprite candidate = null;

	public boolean wasActive;

	public boolean collidable;

	public boolean alwaysCollide;

	public boolean elastic;

	public boolean recoils;

	public boolean selected;

	public boolean showsText;

	public int group = 0;

	/**
	 * Ten slots that draw runs in index order; addModifier fills them and null marks a free slot.
	 */
	public Behavior[] modifiers = new Behavior[10];

	/**
	 * Listener references handed to the updater: onHitListener with collisions, onStopListener
	 * with depletion of either duration pool, onDestroyListener with onDestroy.
	 */
	public ArrayRef onSpawnListener = null;
	public ArrayRef onCollideListener = null;
	public ArrayRef onHitListener = null;
	public ArrayRef onDestroyListener = null;
	public ArrayRef onIdleListener = null;
	public ArrayRef onMoveListener = null;
	public ArrayRef onStopListener = null;
	public ArrayRef onDeathListener = null;

	public HashMap<String, Value> properties = null;

	/**
	 * Scratch shared by two methods: updateTexCoords stores the frame rectangle in atlas pixels
	 * here, and collideInCell reuses the same fields for the two centre positions.
	 */
	public float areaLeft, areaTop, areaRight, areaBottom;

	public float frameWidth, frameHeight;

	/**
	 * Normalized texture coordinates of the current frame, between 0 and 1 when the frame lies
	 * inside the atlas.
	 */
	public float texLeft, texRight, texTop, texBottom;

	/**
	 * Loop index for the modifier pass in draw, kept as a field.
	 */
	public int modifierIndex;

	/**
	 * Target on-screen size in pixels of the off-screen marker; updateOverlay scales the marker's
	 * tile to this size.
	 */
	public float overlayScale = 16.0F;

	public boolean recoilable = true;

	public boolean flagged = false;

	/**
	 * Scratch for updateGridCell: the centre relative to the grid origin, its cell, the offset
	 * inside that cell and the slot search index.
	 */
	public int localX, localY;

	public int cellX, cellY;

	public int inCellX, inCellY;

	public int nextSlot;

	public float angleOffset = 0.0F;

	/**
	 * Scratch for updateOverlay: the line through the screen centre and the sprite centre, the
	 * marker's clamped centre and the inset screen bounds.
	 */
	public float cameraSlope, cameraIntercept, clampedX, clampedY, halfWidth, maxX,
			halfHeight, maxY;

	/**
	 * Created on first need by updateOverlay and kept afterwards; copy does not carry it over.
	 */
	public Sprite overlay = null;

	public boolean overlayShown = false;

	/**
	 * End times are on the GameEngine.elapsedSinceStart clock; the progress getters divide the
	 * remaining time by the matching duration, and a zero duration means no effect.
	 */
	public long stunEndTime = 0L;
	public long effectDuration = 0L;
	public long effectEnd = 0L;
	public long effectDuration2 = 0L;

	public boolean spinning = false;
	public float angleA = 0.0F;
	public float angleB = 0.0F;
	public int hitCount = 0;

	/**
	 * turnRate is the angle difference divided by the turn time in seconds, set by startTurn.
	 */
	public boolean turning = false;
	public float turnTarget = 0.0F;
	public float turnRate;

	public boolean paused = false;

	public float wobbleAmount = 0.0F;
	public float swayAmount = 0.0F;

	public boolean knockedBack = false;
	public float knockX = 0.0F;
	public float knockY = 0.0F;
	public float stretchX = 0.0F;
	public float stretchY = 0.0F;
	public float wobbleX = 0.0F;
	public float wobbleY = 0.0F;
	public float spinX = 0.0F;
	public float spinY = 0.0F;

	public boolean glowing = false;
	public float pulseX = 0.0F;
	public float pulseY = 0.0F;
	public float bounceVelX, bounceVelY;

	public boolean moving = false;
	/**
	 * moveEnd is an elapsedSinceStart time in milliseconds, seconds × 1000 ahead of the call to
	 * moveTo.
	 */
	public float targetX = 0.0F;
	public float targetY = 0.0F;
	public long moveEnd = 0L;

	public boolean hasTrail = false;
	public boolean hasGlow = false;

	public boolean pendingReset;

	public int animStart, animEnd, animSpeed;

	public float scaleX;

	public int priority;

	public long timestamp;

	public boolean interactive;

	public int[] extraData;

	public int extraInt1, extraInt2;

	public Sprite scanTarget = null;

	public float distance = 0.0F;
	public float ownRadius = 0.0F;
	public float otherRadius = 0.0F;
	public float deltaX = 0.0F;
	public float deltaY = 0.0F;
	public float contactDistance = 0.0F;
	public float normalX = 0.0F;
	public float normalY = 0.0F;
	public float otherVelX = 0.0F;
	public float otherVelY = 0.0F;
	public float impulseA = 0.0F;
	public float impulseB = 0.0F;
	public float impulseScale = 0.0F;
	public float dirX = 0.0F;
	public float dirY = 0.0F;
	public float reflectA = 0.0F;
	public float reflectB = 0.0F;
	public float reflectC = 0.0F;
	public float reflectD = 0.0F;
	public float reflectE = 0.0F;
	public float reflectX = 0.0F;
	public float reflectY = 0.0F;
	public float speedSum = 0.0F;

	/**
	 * While set, addDuration and addSecondaryDuration return without any change.
	 */
	public boolean immortal = false;

	/**
	 * Primary pool; the setters keep currentDuration within 0 to maxDuration, and addDuration
	 * fires a depletion event when it reaches zero from above.
	 */
	public long maxDuration, currentDuration;

	/**
	 * While set, consumeDuration drains the secondary pool first; addSecondaryDuration clears it
	 * when that pool empties.
	 */
	public boolean dying = false;

	public long maxDuration2, currentDuration2;

	/**
	 * Scaled width × height at construction, used as mass in the bounce and as the multiplier for
	 * collision damage; a sprite whose scaled size is 32×32 gets 1024.
	 */
	public float scaleFactor;

	/** A sprite to follow: each step this one moves to its centre and, if anchorLocked, turns with it. */
	public Sprite anchor = null;
	public boolean anchorLocked = false;

	/** Speed cap: above maxSpeed the velocity is clamped and onDestroy fires, once per crossing. */
	public boolean capSpeed = false;
	public float maxSpeed = 0.0F;
	public boolean capped = false;

	public Sprite(float posX, float posY, float width, float height, Tileset tile) {
		super(posX, posY, width, height);
		// A direct buffer so OpenGL can read it from native memory; 32 bytes fit eight floats, two
		// per corner.
		vertexBuffer = ByteBuffer.allocateDirect(32);
		vertexBuffer.order(ByteOrder.nativeOrder());
		// setTileset runs first so width and height come from one tile frame before scaleFactor
		// reads them; with a null tile the given width and height stay.
		setTileset(tile);
		scaleFactor = (getScaledHeight() * getScaledWidth());
		stopMotion();
		updateVertices();
	}

	/**
	 * With a tileset the size comes from one frame of it; with null the sprite is 0 by 0.
	 */
	public Sprite(Tileset tile) {
		this(0.0f, 0.0f, 0.0f, 0.0f, tile);
	}

	// Moves the sprite into its spatial grid cell and checks the neighbouring cells it overlaps for collisions.
	public void updateGridCell() {
		// Sprites that are inactive or not collidable fall through to the end, which frees their
		// slot.
		if ((isActive()) && (collidable)) {
			// Dropping the partner once the circles stop overlapping, or once it goes inactive,
			// lets the same pair collide again later.
			if ((this.partner != null)
					&& ((!this.partner.isActive()) || (distanceTo(this.partner) > this.radius
							+ this.partner.radius)))
				this.partner = null;
			if (gridCellSize > 0) {
				// Centres are truncated to ints relative to the grid origin; with gridMinX 100,
				// centre x 250 and a cell size of 64, localX is 150 and cellX is 2.
				this.localX = ((int) (getCenterX() - gridMinX));
				this.localY = ((int) (getCenterY() - gridMinY));
				this.cellX = (this.localX / gridCellSize);
				this.cellY = (this.localY / gridCellSize);

				// Centres outside the play area are clamped into the edge cells rather than
				// dropped.
				if (this.cellX < 0)
					this.cellX = 0;
				else if (this.cellX >= gridColumns)
					this.cellX = (gridColumns - 1);
				if (this.cellY < 0)
					this.cellY = 0;
				else if (this.cellY >= gridRows)
					this.cellY = (gridRows - 1);
				// The slot moves only when the cell changes; the old slot is freed first so the
				// sprite does not stay listed in the old cell.
				if ((this.cellX != gridCol) || (this.cellY != gridRow)) {
					if ((gridCol >= 0) && (gridSlot >= 0)) {
						spatialGrid[gridCol][gridRow][gridSlot] = null;

					}
					gridCol = (this.cellX);
					gridRow = (this.cellY);
					gridSlot = -1;
					// On finding a free slot the method returns, so a call that changes cell runs
					// no collision check; with all ten slots taken, gridSlot stays -1 and the
					// check below returns early.
					for (this.nextSlot = 0; this.nextSlot < 10; this.nextSlot++)
						if (spatialGrid[gridCol][gridRow][this.nextSlot] == null) {
							gridSlot = this.nextSlot;
							spatialGrid[gridCol][gridRow][gridSlot] = this;
							return;
						}
				}
			}
			if (!this.collidable)
				return;
			candidate = null;
			// Not filed in any cell, so there is nothing to compare with.
			if ((gridCol < 0) || (gridSlot < 0))
				return;
			// The sprite's own cell comes first; any resolved hit ends the pass, so at most one
			// collision is handled per call.
			if (collideInCell(gridCol, gridRow))
				return;
			// The offset inside the cell decides which neighbours the circle reaches; with cell
			// size 64, inCellX 60 and radius 8, 60 + 8 > 64, so the right neighbour is scanned.
			this.inCellX = (this.localX % gridCellSize);
			this.inCellY = (this.localY % gridCellSize);
			int cellSize = gridCellSize;
			// The circle crosses the left edge: the left cell is checked, then the diagonal cells
			// on that side that the vertical tests allow.
			if (this.inCellX - this.radius < 0.0F) {
				if (collideInCell(gridCol - 1, gridRow))
					return;
				if (this.inCellY - this.radius < 0.0F) {
					if (collideInCell(gridCol - 1, gridRow - 1))
						return;
					if ((this.inCellY + this.radius > cellSize)
							&& (collideInCell(gridCol - 1, gridRow + 1)))
						return;
				}
			} else if (this.inCellX + this.radius > cellSize) {
				// The same checks for a circle crossing the right edge.
				if (collideInCell(gridCol + 1, gridRow))
					return;
				if (this.inCellY - this.radius < 0.0F) {
					if (collideInCell(gridCol + 1, gridRow - 1))
						return;
					if ((this.inCellY + this.radius > cellSize)
							&& (collideInCell(gridCol + 1, gridRow + 1)))
						return;
				}
			}
			// Vertical neighbours follow the horizontal ones; collideInCell ignores coordinates
			// outside the grid, so edge cells need no extra bounds test here.
			if (this.inCellY - this.radius < 0.0F) {
				if (collideInCell(gridCol, gridRow - 1))
					return;
				if (this.inCellX + this.radius > cellSize)
					collideInCell(gridCol + 1, gridRow - 1);
			} else if (this.inCellY + this.radius > cellSize) {
				if (collideInCell(gridCol, gridRow + 1))
					return;
				if (this.inCellX - this.radius < 0.0F)
					collideInCell(gridCol - 1, gridRow + 1);
				else if (this.inCellX + this.radius > cellSize)
					collideInCell(gridCol + 1, gridRow + 1);
			}
			return;
		}
		// Leaving the grid: the slot is freed and all three indices go to -1, so on reactivation
		// the cell compare differs and the sprite is filed afresh.
		if ((gridCol >= 0) && (gridSlot >= 0))
			spatialGrid[gridCol][gridRow][gridSlot] = null;
		gridRow = (-1);
		gridCol = gridRow;
		gridSlot = gridCol;
		this.partner = null;
	}

	// Shows a small marker at the screen edge pointing towards the sprite while it is off screen.
	public void updateOverlay() {
		if (!isOnScreen()) {
			// The marker reuses this sprite's tileset and frame; without a tileset no marker is
			// made.
			if (overlay == null) {
				if (tileset == null)
					return;
				overlay = new Sprite(0.0F, 0.0F, tileset.tileWidth,
						tileset.tileHeight, tileset);
				overlay.setTileIndex(getTileIndex());
				// The scale makes the marker overlayScale pixels across: a 32-pixel tile with
				// overlayScale 16 gets a scale of 0.5.
				overlay.setScale(overlayScale / overlay.width, overlayScale
						/ overlay.height);
				GameEngine.getInstance().addSprite(overlay, this.layer);
			}
			// Selection adds an AnimationModifier to the marker once; deselection calls
			// removeModifiers(1), which clears every occupied modifier slot of the marker.
			if ((this.selected) && (!overlayShown)) {
				overlay.addModifier(new AnimationModifier(overlay.sizeScaleX));
				overlayShown = true;
			} else if ((!this.selected) && (overlayShown)) {
				overlay.removeModifiers(1);
				overlayShown = false;
			}
			// Slope and intercept of the line from the screen centre to the sprite centre; the
			// marker goes where this line meets the screen rectangle inset by half the marker
			// size. With an 800×480 buffer and a sprite centred at (-100, 240), the slope is 0 and
			// the intercept 240, so the marker lands at (halfWidth, 240).
			this.cameraSlope = ((GameEngine.bufferHeight / 2 - getCenterY()) / (GameEngine.bufferWidth / 2 - getCenterX()));
			this.cameraIntercept = (getCenterY() - this.cameraSlope * getCenterX());
			this.halfWidth = (overlay.getScaledWidth() / 2f);
			this.maxX = (GameEngine.bufferWidth - this.halfWidth);
			this.halfHeight = (overlay.getScaledHeight() / 2f);
			this.maxY = (GameEngine.bufferHeight - this.halfHeight);
			// Left or right of the inset area: x is pinned first, and y is pinned instead when the
			// line leaves through the top or bottom.
			if (getCenterX() < this.halfWidth) {
				this.clampedX = (this.halfWidth);
				this.clampedY = (this.clampedX * this.cameraSlope + this.cameraIntercept);
				if (this.clampedY < this.halfHeight) {
					this.clampedY = (this.halfHeight);
					this.clampedX = ((this.clampedY - this.cameraIntercept) / this.cameraSlope);
				} else if (this.clampedY > this.maxY) {
					this.clampedY = (this.maxY);
					this.clampedX = ((this.clampedY - this.cameraIntercept) / this.cameraSlope);
				}
			} else if (getCenterX() > this.maxX) {
				this.clampedX = (this.maxX);
				this.clampedY = (this.clampedX * this.cameraSlope + this.cameraIntercept);
				if (this.clampedY < this.halfHeight) {
					this.clampedY = (this.halfHeight);
					this.clampedX = ((this.clampedY - this.cameraIntercept) / this.cameraSlope);
				} else if (this.clampedY > this.maxY) {
					this.clampedY = (this.maxY);
					this.clampedX = ((this.clampedY - this.cameraIntercept) / this.cameraSlope);
				}
			} else if (getCenterY() < this.halfHeight) {
				this.clampedY = (this.halfHeight);
				this.clampedX = ((this.clampedY - this.cameraIntercept) / this.cameraSlope);
			} else {
				this.clampedY = (this.maxY);
				this.clampedX = ((this.clampedY - this.cameraIntercept) / this.cameraSlope);
			}
			// Position, rotation, frame and alpha are refreshed on every call so the marker
			// follows the sprite's animation and fading.
			overlay.setCenter(this.clampedX, this.clampedY);
			overlay.setRotation(rotation);
			overlay.setTileIndex(getTileIndex());
			overlay.colorAlpha = this.colorAlpha;
			overlay.visible = true;
		} else if (overlay != null)
			overlay.visible = false;
	}

	public float getEffectProgress() {
		// Fraction of the effect still to run: effectDuration 2000 ms ending at 5000 with the
		// clock at 4500 gives 500 / 2000 = 0.25.
		if ((isExpired()) || (effectDuration == 0L))
			return 0f;
		double remaining = stunEndTime - GameEngine.elapsedSinceStart();
		double duration = effectDuration;
		return (float) (remaining / duration);
	}

	public boolean isExpired() {
		// Strictly later than the end time, so the end moment itself still counts as running.
		return GameEngine.elapsedSinceStart() > stunEndTime;
	}

	public boolean hasEffect() {
		return effectDuration != 0L;
	}

	public void clearEffect() {
		// A zero duration is what hasEffect and getEffectProgress treat as no effect.
		effectDuration = 0L;
		stunEndTime = 0L;
	}

	public void clearPendingReset() {
		pendingReset = false;
	}

	// An already present modifier of the same type is replaced by the new one; otherwise the first
	// free slot is used.
	public void addModifier(Behavior modifier) {
		// -1 means no free slot has been found yet.
		int addIndex = -1;

		// The first free slot is remembered while the loop scans on for one of the same type.
		for (int i = 0; i < 10; i++) {
			if (this.modifiers[i] == null) {
				if (addIndex < 0)
					addIndex = i;
				continue;
			}
			// Types are compared with getType; a slot of a different type is skipped.
			if (modifiers[i].getType() != modifier.getType())
				continue;
			StringBuilder message = new StringBuilder().append("DUPLICATE SPRITE MODIFIER - ");
			AnimationModifier animation = (AnimationModifier) modifier;
			message.append(1).toString();
			// The first slot holding a modifier of the same type takes the new one, and the method
			// returns without using the free slot.
			modifiers[i] = modifier;
			return;
		}

		// When all ten slots hold other types, the new modifier is not stored.
		if (addIndex < 0) {
			StringBuilder message = new StringBuilder("TOO MANY SPRITE MODIFIERS - ").append(type).append(" - ");
			modifier.getType();
			message.append(1).toString();
			for (int i = 0; i < 10; i++) {
				StringBuilder dump = new StringBuilder("TOO MANY SPRITE MODIFIERS Dump - ");
				this.modifiers[i].getType();
				dump.append(1).toString();
			}
		} else {
			this.modifiers[addIndex] = modifier;
		}
	}

	/**
	 * Only a modifierType value of 1 clears slots, and it clears every occupied slot.
	 */
	public void removeModifiers(int modifierType) {
		for (int i = 0; i < 10; i++) {
			if (this.modifiers[i] == null)
				continue;

			this.modifiers[i].getType();
			if (1 != modifierType)
				continue;
			this.modifiers[i] = null;
		}
	}

	public void clearModifiers() {
		// The null check lets the method run while modifiers is still null.
		if (this.modifiers != null)
			for (int i = 0; i < 10; i++)
				this.modifiers[i] = null;
	}

	public boolean isSecondaryExpired() {
		// Same strict comparison as isExpired, against the secondary end time.
		return GameEngine.elapsedSinceStart() > effectEnd;
	}

	public boolean hasSecondaryEffect() {
		return effectDuration2 != 0L;
	}

	public void clearSecondaryEffect() {
		effectDuration2 = 0L;
		effectEnd = 0L;
	}

	public float getSecondaryProgress() {
		// The same fraction as getEffectProgress, using effectEnd and effectDuration2.
		if ((isSecondaryExpired()) || (effectDuration2 == 0L))
			return 0.0F;
		double remaining = effectEnd - GameEngine.elapsedSinceStart();
		double duration = effectDuration2;
		return (float) (remaining / duration);
	}

	public void clearSpin() {
		spinning = false;
		angleA = 0.0F;
		hitCount = 0;
		angleB = 0.0F;
	}

	public void clearTurn() {
		turnTarget = 0.0F;
		turnRate = 0.0F;
		turning = false;
	}

	public void startTurn(float angle, float seconds) {
		// A non-positive time applies the angle at once and cancels any turn in progress.
		if (seconds <= 0.0F) {
			turnTarget = 0.0F;
			turnRate = 0.0F;
			turning = false;
			setRotation(angle);
			return;
		}
		turnTarget = angle;
		// The rate is the difference from GameEngine.angleDifference divided by the time: a
		// 90-degree difference over 2 seconds gives 45 per second.
		turnRate = GameEngine.angleDifference(rotation, turnTarget) / seconds;
		turning = true;
	}

	public void clearKnockback() {
		knockedBack = false;
		knockX = 0.0F;
		knockY = 0.0F;
		stretchX = 0.0F;
		stretchY = 0.0F;
		wobbleX = 0.0F;
		wobbleY = 0.0F;
		spinX = 0.0F;
		spinY = 0.0F;
	}

	/** Zeroes velocity and acceleration. */
	public void stopMotion() {
		velocityX = velocityY = 0.0F;
		accelerationX = accelerationY = 0.0F;
	}

	/** True while neither velocity nor acceleration would move the sprite. */
	public boolean isAtTarget() {
		return velocityX == 0.0F && velocityY == 0.0F && accelerationX == 0.0F && accelerationY == 0.0F;
	}

	public float getSpeed() {
		// Length of the velocity vector, measured as the distance from the origin to (velocityX,
		// velocityY).
		return GameEngine.distance(0.0F, 0.0F, velocityX, velocityY);
	}

	/** Direction of motion in degrees. */
	public float currentAngle() {
		return GameEngine.angleDegrees(0.0F, 0.0F, velocityX, velocityY);
	}

	/** Sets the velocity to the given speed along the given angle in degrees. */
	public void clampVelocity(float angle, float speed) {
		double radians = Math.toRadians(angle);
		// Angle 0 with speed 5 gives velocity (5, 0); angle 90 gives (0, 5) apart from float
		// rounding.
		velocityX = (float) Math.cos(radians) * speed;
		velocityY = (float) Math.sin(radians) * speed;
	}

	public void stopMoving() {
		// Cancels a timed move and also zeroes velocity and acceleration through stopMotion.
		moving = false;
		targetX = 0.0F;
		targetY = 0.0F;
		moveEnd = 0L;
		stopMotion();
	}

	public void moveTo(float x, float y, float seconds) {
		// A non-positive time jumps straight to the point and stops all motion.
		if (seconds <= 0.0F) {
			stopMoving();
			setPosition(x, y);
			return;
		}
		targetX = x;
		targetY = y;
		// Velocity is in units per second: moving x from 100 to 300 in 2 s gives velocityX 100 and
		// sets moveEnd to now plus 2000 ms; the start is read from getX and getY.
		moveEnd = GameEngine.elapsedSinceStart() + (long) (1000.0F * seconds);
		velocityX = (x - getX()) / seconds;
		velocityY = (y - getY()) / seconds;
		moving = true;
	}

	public void moveBy(float length, float angle, float seconds) {
		// The angle is wrapped by GameEngine.modulo into the 360 range before conversion; length
		// 10 at 90 degrees ends at (getX(), getY() + 10), apart from float rounding.
		float radians = (float) Math.toRadians(GameEngine.modulo(angle, 360.0F));
		float endX = (float) Math.cos(radians) * length + getX();
		moveTo(endX, (float) Math.sin(radians) * length + getY(), seconds);
	}

	/**
	 * Off-screen sprites are skipped unless the engine is suspended, in which case they are drawn
	 * as well.
	 */
	@SuppressLint("WrongCall")
	public void draw(GL10 gl, float elapsed) {
		if ((!isOnScreen()) && ((!GameEngine.getInstance().suspended))) {
			return;
		}
		if (tileset == null) {
			// The texture coordinate array and 2-D texturing are turned off for an untextured
			// sprite and turned back on at the end so the next sprite finds the usual state.
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL10.GL_TEXTURE_2D);
		} else {
			tileset.atlas.bindTexture(gl);
		}
		// Resetting the matrix first means each sprite's modifier and rotation transforms start
		// from identity instead of stacking onto the previous sprite's.
		gl.glLoadIdentity();
		// Each vertex has two float coordinates.
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertices);
		// Modifiers run in slot order before the rotation and may change the matrix or this
		// sprite's fields.
		for (this.modifierIndex = 0; this.modifierIndex < 10; this.modifierIndex += 1) {
			if (modifiers[modifierIndex] != null) {
				modifiers[modifierIndex].apply(this, gl, elapsed);
			}
		}

		// Translating to the pivot, rotating about z and translating back turns the quad around
		// the pivot rather than the origin. With pivotRelative set, the pivot is offset from posX
		// and posY; otherwise pivotX and pivotY are used as given.
		if (rotation != 0.0F) {
			if (pivotRelative) {
				gl.glTranslatef(posX + getPivotX(), posY + getPivotY(), 0.0F);
				gl.glRotatef(rotation, 0.0F, 0.0F, 1.0F);
				gl.glTranslatef(-(posX + getPivotX()), -(posY + getPivotY()), 0.0F);
			} else {
				gl.glTranslatef(pivotX, pivotY, 0.0F);
				gl.glRotatef(rotation, 0.0F, 0.0F, 1.0F);
				gl.glTranslatef(-pivotX, -pivotY, 0.0F);
			}
		}

		// The colour tints the texture, or fills an untextured quad.
		gl.glColor4f(colorRed, colorGreen, colorBlue, colorAlpha);
		if (tileset != null) {
			// Texture coordinates are bound only when a tileset exists, since the texture array is
			// off otherwise.
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		}

		// Four vertices make the quad as a triangle strip, which is why the texture coordinates
		// are stored in strip order.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		// Restores the texture state that was turned off at the start.
		if (tileset == null) {
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}
	}

	public void addDuration(long deltaDuration) {
		// Immortal sprites and zero changes return without text or events.
		if (immortal)
			return;
		if (deltaDuration == 0L)
			return;
		// Falling from above zero to zero or below clamps to zero, shows the change and fires
		// fireDepleted with 1; the event fires only on that crossing, not while the pool is
		// already at zero.
		if ((currentDuration > 0L) && (currentDuration + deltaDuration <= 0L)) {
			showDamageText(deltaDuration);
			currentDuration = 0L;
			if (GameEngine.getInstance().updater != null)
				GameEngine.getInstance().updater.fireDepleted(this, onStopListener, 1);
		} else if (currentDuration + deltaDuration < 0L) {
			// Already at zero and still going negative: the pool stays at zero with no text.
			currentDuration = 0L;
		} else if (currentDuration + deltaDuration > maxDuration) {
			// Gains above the cap show only the part that fits: with max 100, current 90 and +30,
			// it shows +10 and ends at 100.
			if (currentDuration < maxDuration)
				showDamageText(maxDuration - currentDuration);
			currentDuration = maxDuration;
		} else {
			showDamageText(deltaDuration);
			currentDuration += deltaDuration;
		}
	}

	// The secondary pool absorbs the amount first while dying is set.
	public void consumeDuration(long consumed) {
		long remaining;

		// With currentDuration2 at 30 and 50 consumed, the secondary pool receives -50 and clamps
		// to 0, which clears dying and fires its event, and the primary pool takes the remaining
		// 20.
		if (dying) {
			remaining = currentDuration2;
			// If the secondary pool covers the whole amount, the primary pool is untouched.
			if (consumed <= remaining) {
				addSecondaryDuration(-consumed);
				return;
			}
			addSecondaryDuration(-consumed);
			consumed -= remaining;
		}

		addDuration(-consumed);
	}

	public boolean isActive() {
		return (visible) && (!this.removed);
	}

	public int getTileIndex() {
		// One-based row-major index: column 3, row 2 with 4 columns gives 3 + 1 × 4 = 7; a tileset
		// must be set.
		return tileColumn + (tileRow - 1) * tileset.columns;
	}

	public void setCurrentDuration(long value) {
		this.currentDuration = value;
		// Out-of-range values are clamped: with max 100, 150 becomes 100 and -5 becomes 0, without
		// the text or events that addDuration produces.
		if ((currentDuration >= 0L) && (currentDuration <= maxDuration))
			return;
		currentDuration = (this.currentDuration < 0L ? 0L : this.maxDuration);
	}

	public void setMaxDuration(long value) {
		this.maxDuration = value;
		// Setting the cap also refills the pool.
		this.currentDuration = this.maxDuration;
	}

	public void setSecondaryDuration(long value) {
		this.currentDuration2 = value;
		// The same clamping for the secondary pool.
		if ((currentDuration2 >= 0L) && (currentDuration2 <= maxDuration2))
			return;
		currentDuration2 = (this.currentDuration2 < 0L ? 0L : this.maxDuration2);
	}

	public void addSecondaryDuration(long deltaDuration) {
		if (immortal)
			return;
		// Reaching zero or below clamps to zero; only a sprite that was dying fires fireDepleted
		// with 2, and it stops dying.
		if (currentDuration2 + deltaDuration <= 0L) {
			showHealText(deltaDuration);
			this.currentDuration2 = 0L;
			if (dying) {
				dying = false;
				if (GameEngine.getInstance().updater != null)
					GameEngine.getInstance().updater.fireDepleted(this, onStopListener, 2);
			}
		} else if (currentDuration2 + deltaDuration > maxDuration2) {
			// Gains above the cap show only the part that fits, as in addDuration.
			if (currentDuration2 < maxDuration2)
				showHealText(maxDuration2 - currentDuration2);
			currentDuration2 = maxDuration2;
		} else {
			currentDuration2 += deltaDuration;
			showHealText(deltaDuration);
		}
	}

	public void setMaxSecondaryDuration(long value) {
		// Setting the cap also refills the secondary pool.
		maxDuration2 = value;
		currentDuration2 = maxDuration2;
	}

	public final void showDamageText(long value) {
		// Text appears only for sprites with showsText that are on screen, and only once a font is
		// loaded; isOnScreen also rules out removed sprites, whose layer is -1.
		if ((showsText) && (isOnScreen())) {
			BitmapFont font = GameEngine.font;
			if (font != null) {
				TextLabel floatingText = new TextLabel("",
						font, getCenterX(), getCenterY(),
						font.cellSize * 20.0f, 0);
				// Negatives keep their minus sign and get a red tint; other values get a "+"
				// prefix and a green tint, all at alpha 0.8.
				if (value < 0L) {
					floatingText.setText(Long.toString(value));
					floatingText.setTint(1.0f, 0.0F, 0.188f, 0.8f);
				} else {
					floatingText.setText("+" + Long.toString(value));
					floatingText.setTint(0.0F, 1.0f, 0.0F, 0.8f);
				}
				// The label joins this sprite's layer and is then given a RiseFadeModifier bound
				// to this sprite.
				GameEngine.getInstance().layers[this.layer]
						.addLayer(floatingText);
				floatingText.addModifier(new RiseFadeModifier(this, 270.0F, 3000L));
			}
		}
	}

	public final void showHealText(long value) {
		// The same rules as showDamageText, with different tints and a different RiseFadeModifier
		// value.
		if ((showsText) && (isOnScreen())) {
			BitmapFont font = GameEngine.font;
			if (font != null) {
				TextLabel floatingText = new TextLabel("",
						font, getCenterX(), getCenterY(),
						font.cellSize * 20.0f, 0);
				if (value < 0L) {
					floatingText.setText(Long.toString(value));
					floatingText.setTint(0.0F, 0.87f, 1.0f, 0.8f);
				} else {
					floatingText.setText("+" + Long.toString(value));
					floatingText.setTint(0.0F, 1.0f, 0.753f, 0.8f);
				}
				GameEngine.getInstance().layers[this.layer]
						.addLayer(floatingText);
				floatingText.addModifier(new RiseFadeModifier(this, 225.0F, 3000L));
			}
		}
	}

	@Override
	public void onDestroy() {
		// Forwards to the updater with onDestroyListener when an updater exists; otherwise nothing
		// happens.
		if (GameEngine.getInstance().updater != null)
			GameEngine.getInstance().updater.fireDestroy(this,
					onDestroyListener);
	}

	public boolean isOnScreen() {
		if (!isActive())
			return false;
		// A box test of the scaled size against the buffer; a box just touching an edge counts as
		// on screen.
		return (posX + getScaledWidth() >= 0.0F)
				&& (posX <= GameEngine.bufferWidth)
				&& (posY + getScaledHeight() >= 0.0F)
				&& (posY <= GameEngine.bufferHeight);
	}

	public void markRemoved() {
		// The grid slot is not freed here: updateGridCell frees it on its next call because the
		// sprite is no longer active, and collideInCell clears it if it scans that cell first.
		removed = true;
		layer = -1;
		prevLayer = -1;
	}

	// Checks one grid cell for an overlapping sprite and resolves the collision between both.
	public final boolean collideInCell(int x, int y) {

		// Coordinates outside the grid return false, which lets updateGridCell probe the
		// neighbours of edge cells without bounds checks.
		if ((!isActive()) || (!collidable) || (x < 0) || (y < 0)
				|| (x >= gridColumns) || (y >= gridRows))
			return false;
		this.scanTarget = null;
		for (int i = 0; i < 10; i++) {
			this.scanTarget = spatialGrid[x][y][i];
			if (scanTarget == null) {
				continue;
			}
			// Slots of removed sprites are cleared during the scan.
			if (scanTarget.removed)
				spatialGrid[x][y][i] = null;
			else {
				if (scanTarget == this) {
					continue;
				}
				if (!scanTarget.isActive()) {
					continue;
				}
				if (!scanTarget.collidable) {
					continue;
				}
				// The nearest candidate is tracked before the overlap test, so it can be a sprite
				// that does not touch this one.
				this.distance = distanceTo(this.scanTarget);
				if ((candidate == null)
						|| (this.distance < distanceTo(candidate)))
					this.candidate = this.scanTarget;
				// Skips pairs already in contact, sprites on different layers unless either has
				// alwaysCollide, and circles that do not overlap, meaning the distance is not
				// below the sum of the radii.
				if (((partner == this.scanTarget))
						|| ((this.scanTarget.partner == this))
						|| (((!alwaysCollide)
								&& (!this.scanTarget.alwaysCollide) && (layer != this.scanTarget.layer)))
						|| (!(this.distance < this.radius
								+ this.scanTarget.radius))) {
					continue;
				}
				// Pairing both ways keeps the other sprite's own scan from resolving the same
				// contact again.
				this.partner = this.scanTarget;
				this.scanTarget.partner = this;
				// These scratch fields now hold the two centres.
				this.areaLeft = getCenterX();
				this.areaTop = getCenterY();
				this.areaRight = this.scanTarget.getCenterX();
				this.areaBottom = this.scanTarget.getCenterY();
				this.ownRadius = this.radius;
				this.otherRadius = this.scanTarget.radius;
				this.deltaX = (this.areaRight - this.areaLeft);
				this.deltaY = (this.areaBottom - this.areaTop);
				this.contactDistance = ((float) Math.sqrt(this.deltaX
						* this.deltaX + this.deltaY * this.deltaY));
				// A zero or NaN distance becomes 0.0001 so the divisions below stay finite.
				if ((this.contactDistance == 0.0F)
						|| (Float.isNaN(this.contactDistance)))
					this.contactDistance = 0.0001F;
				this.normalX = velocityX;
				this.normalY = velocityY;
				this.otherVelX = this.scanTarget.velocityX;
				this.otherVelY = this.scanTarget.velocityY;
				// impulseA and impulseB are each sprite's velocity projected onto the line from
				// this centre to the other.
				this.impulseA = ((this.normalX * this.deltaX + this.normalY
						* this.deltaY) / this.contactDistance);
				this.impulseB = ((this.otherVelX * this.deltaX + this.otherVelY
						* this.deltaY) / this.contactDistance);
				// With both projections zero, no bounce or damage is computed, but the pair is
				// still linked and the hit events still fire.
				if ((this.impulseA != 0.0F) || (this.impulseB != 0.0F)) {
					// Equal projections would divide by zero below, so one is nudged.
					if (this.impulseA == this.impulseB) {
						this.impulseA += 1.0E-004F;
					}
					// Step both sprites back to the moment of contact
					this.impulseScale = ((this.ownRadius + this.otherRadius - this.contactDistance) / (this.impulseA - this.impulseB));
					// impulseScale is the overlap divided by the closing speed, which is the time
					// to rewind: radii summing to 10 at distance 8 with projections 4 and -2 give
					// 2 / 6 ≈ 0.33. The rewound centres only feed the normal; the sprites
					// themselves are not moved.
					this.areaLeft = (this.areaLeft - this.normalX
							* this.impulseScale);
					this.areaTop = (this.areaTop - this.normalY
							* this.impulseScale);
					this.areaRight = (this.areaRight - this.otherVelX
							* this.impulseScale);
					this.areaBottom = (this.areaBottom - this.otherVelY
							* this.impulseScale);
					this.deltaX = (this.areaRight - this.areaLeft);
					this.deltaY = (this.areaBottom - this.areaTop);
					this.contactDistance = ((float) Math.sqrt(this.deltaX
							* this.deltaX + this.deltaY * this.deltaY));
					if ((this.contactDistance == 0.0F)
							|| (Float.isNaN(this.contactDistance)))
						this.contactDistance = 0.0001F;
					// Split the velocities along the contact normal and its tangent
					this.dirX = (this.deltaX / this.contactDistance);
					// reflectA and reflectC are the normal components of the two velocities, and
					// reflectB and reflectD the tangential ones.
					this.dirY = (this.deltaY / this.contactDistance);
					this.reflectA = (this.normalX * this.dirX + this.normalY
							* this.dirY);
					this.reflectB = (this.normalX * -this.dirY + this.normalY
							* this.dirX);
					this.reflectC = (this.otherVelX * this.dirX + this.otherVelY
							* this.dirY);
					this.reflectD = (this.otherVelX * -this.dirY + this.otherVelY
							* this.dirX);
					// reflectE is the restitution, 1 for a fully elastic bounce; the new normal
					// speeds follow the one-dimensional collision formula with scaleFactor as
					// mass. Equal masses give reflectX = reflectC and reflectY = reflectA, so the
					// normal speeds are swapped.
					this.reflectE = 1.0F;
					this.reflectX = ((this.reflectC - this.reflectA)
							* (1.0F + this.reflectE) / (1.0F + this.scaleFactor
							/ this.scanTarget.scaleFactor) + this.reflectA);
					this.reflectY = ((this.reflectA - this.reflectC)
							* (1.0F + this.reflectE) / (1.0F + this.scanTarget.scaleFactor
							/ this.scaleFactor) + this.reflectC);
					// Rotating back to x and y leaves each tangential component unchanged.
					this.normalX = (this.reflectX * this.dirX - this.reflectB
							* this.dirY);
					this.normalY = (this.reflectB * this.dirX + this.reflectX
							* this.dirY);
					this.otherVelX = (this.reflectY * this.dirX - this.reflectD
							* this.dirY);
					this.otherVelY = (this.reflectD * this.dirX + this.reflectY
							* this.dirY);
					// Velocities change only when both sprites are elastic; stopMoving first
					// cancels any timed move and acceleration. On NaN the method returns true and
					// leaves the affected velocities as they were.
					if ((elastic) && (this.scanTarget.elastic)) {
						if ((Float.isNaN(this.normalX))
								|| (Float.isNaN(this.normalY)))
							return true;
						stopMoving();
						velocityX = this.normalX;
						velocityY = this.normalY;
						if ((Float.isNaN(this.otherVelX))
								|| (Float.isNaN(this.otherVelY)))
							return true;
						this.scanTarget.stopMoving();
						this.scanTarget.velocityX = this.otherVelX;
						this.scanTarget.velocityY = this.otherVelY;
					}
					// speedSum is the mean absolute normal speed; each side loses 1 + the other's
					// scaleFactor × speedSum × 0.0001, truncated. A scaleFactor of 1024 with
					// speedSum 50 gives 1 + 5.12, so 6.
					speedSum = ((Math.abs(this.impulseB) + Math.abs(this.impulseA)) * 0.5f);
					// This sprite takes damage when the other is recoilable, and the other takes
					// damage when this one is.
					if (this.scanTarget.recoilable)
						consumeDuration((long) (1.0f + this.scanTarget.scaleFactor
								* speedSum * 1.0E-004F));
					if (recoilable)
						scanTarget.consumeDuration((long) (1.0F + scaleFactor
								* speedSum * 0.0001F));
				}
				// Both sprites' hit listeners are called with this sprite first, whether or not
				// velocities changed.
				if (GameEngine.getInstance().updater != null) {
					GameEngine.getInstance().updater.fireCollision(this, this.scanTarget, onHitListener);
					GameEngine.getInstance().updater.fireCollision(this, this.scanTarget, this.scanTarget.onHitListener);
				}
				// Only the first overlapping sprite found in the cell is resolved.
				return true;
			}
		}
		return false;
	}

	public static void initGrid(int worldWidth, int worldHeight,
			int playAreaWidth, int playAreaHeight, int cellSize, int maxPerCell) {
		// cellSize must be positive; zero makes the divisions below throw ArithmeticException.
		gridCellSize = cellSize;
		// Integer division drops any remainder: a play area 800 wide with 64-pixel cells has 12
		// columns, and centres in the last 32 pixels are clamped into the last column.
		gridColumns = (playAreaWidth / gridCellSize);
		gridRows = (playAreaHeight / gridCellSize);
		spatialGrid = new Sprite[gridColumns][gridRows][10];
		for (int i = 0; i < gridColumns; i++) {
			for (int j = 0; j < gridRows; j++) {
				for (int k = 0; k < 10; k++) {
					spatialGrid[i][j][k] = null;
				}
			}
		}
		// The play area is centred in the world: a world width of 1000 and a play width of 800
		// give gridMinX 100 and gridMaxX 900.
		int halfWorldHeight = worldHeight / 2;
		int halfPlayAreaHeight = playAreaHeight / 2;
		int halfWorldWidth = worldWidth / 2;
		int halfPlayAreaWidth = playAreaWidth / 2;
		gridReady = true;
		gridMinX = (halfWorldWidth - halfPlayAreaWidth);
		gridMaxX = (halfWorldWidth + halfPlayAreaWidth);
		gridMinY = (halfWorldHeight - halfPlayAreaHeight);
		gridMaxY = (halfWorldHeight + halfPlayAreaHeight);
		gridLayerCount = maxPerCell;
	}

	public void setTileset(Tileset tile) {
		// A null tileset is ignored and the current one is kept.
		if (tile == null)
			return;
		// One frame's size: a 256×128 tileset with 8 columns and 4 rows gives 32×32 frames, and
		// the pivot x is centred on the frame.
		baseWidth = width = (tile.width / tile.columns);
		pivotX = (width / 2f);
		setBaseHeight(tile.height / tile.rows);
		this.tileset = tile;
		// Switching tileset goes back to the first frame.
		this.tileColumn = 1;
		this.tileRow = 1;
		updateTexCoords();
	}

	public void setTileIndex(int tileIndex) {
		if (tileset == null) {
			return;
		}
		// The inverse of getTileIndex: index 7 with 4 columns gives column 3 and row 1 + (6 - 2) /
		// 4 = 2.
		int index = tileIndex - 1;
		tileColumn = (index % tileset.columns + 1);
		tileRow = (1 + (index - (tileColumn - 1)) / tileset.columns);
		updateTexCoords();
	}

	// Writes the texture coordinates of the current tile, in reversed vertical order when the tileset is marked ready.
	public final synchronized void updateTexCoords() {
		if (this.tileset == null)
			return;
		if (this.tileset.atlas == null)
			return;
		// The tileset rectangle in the atlas is split into equal frames, and the current frame's
		// pixel rectangle is divided by the atlas size. With offsetX 0, width 256, 8 columns and a
		// 512-wide atlas, column 3 spans 64 to 96 pixels, so texLeft is 0.125 and texRight 0.1875.
		areaLeft = this.tileset.offsetX;
		areaTop = this.tileset.offsetY;
		areaRight = (this.tileset.offsetX + this.tileset.width);
		areaBottom = (this.tileset.offsetY + this.tileset.height);
		frameWidth = ((areaRight - areaLeft) / tileset.columns);
		frameHeight = ((areaBottom - areaTop) / tileset.rows);
		areaLeft = (tileset.offsetX + (tileColumn - 1) * frameWidth);
		areaRight = (tileset.offsetX + (tileColumn - 1) * frameWidth + frameWidth);
		areaTop = (tileset.offsetY + (tileRow - 1) * frameHeight);
		areaBottom = (tileset.offsetY + (tileRow - 1) * frameHeight + frameHeight);
		texLeft = (areaLeft / tileset.atlas.width);
		texRight = (areaRight / tileset.atlas.width);
		texTop = (areaTop / tileset.atlas.height);
		texBottom = (areaBottom / tileset.atlas.height);
		try {
			// Corners are written top-left, top-right, bottom-left, bottom-right, which matches
			// the triangle strip in draw, and the position is rewound afterwards so OpenGL reads
			// from the first float.
			if (!tileset.ready) {
				((Buffer) vertexBuffer).position(0);
				this.vertexBuffer.putFloat(texLeft);
				this.vertexBuffer.putFloat(texTop);

				this.vertexBuffer.putFloat(texRight);
				this.vertexBuffer.putFloat(texTop);

				this.vertexBuffer.putFloat(texLeft);
				this.vertexBuffer.putFloat(texBottom);

				this.vertexBuffer.putFloat(texRight);
				this.vertexBuffer.putFloat(texBottom);

			} else {
				((Buffer) vertexBuffer).position(0);
				vertexBuffer.putFloat(texLeft);
				vertexBuffer.putFloat(texBottom);

				vertexBuffer.putFloat(texRight);
				vertexBuffer.putFloat(texBottom);

				vertexBuffer.putFloat(texLeft);
				vertexBuffer.putFloat(texTop);

				vertexBuffer.putFloat(texRight);
				vertexBuffer.putFloat(texTop);
			}
			((Buffer) vertexBuffer).position(0);
		} catch (Exception ex) {
		}
	}

	@Override
	public Object clone() {
		// Returns the Sprite built by copy rather than a field-by-field Object.clone.
		return copy();
	}

	public Sprite copy() {
		// The constructor gives the copy its own texture coordinate buffer and resets it to the
		// first frame before the fields below are filled in.
		Sprite cl = new Sprite(posX, posY, width, height, this.tileset);
		cl.velocityX = velocityX;
		cl.velocityY = velocityY;
		cl.accelerationX = accelerationX;
		cl.accelerationY = accelerationY;
		cl.pivotX = getPivotX();
		cl.pivotY = getPivotY();
		cl.setScale(sizeScaleX, sizeScaleY);
		cl.type = (this.type);
		cl.setTileIndex(tileset == null ? 0 : getTileIndex());
		cl.colorRed = (this.colorRed);
		cl.colorGreen = (this.colorGreen);
		cl.colorBlue = (this.colorBlue);
		cl.colorAlpha = (this.colorAlpha);
		cl.radius = (this.radius);
		cl.collidable = (this.collidable);
		cl.recoilable = (this.recoilable);
		cl.elastic = (this.elastic);
		cl.alwaysCollide = (this.alwaysCollide);
		cl.setRotation(rotation);
		cl.recoils = (this.recoils);
		cl.selected = (this.selected);
		cl.overlayScale = (this.overlayScale);
		cl.scaleFactor = (this.scaleFactor);
		// The cap is set before the current value: setMaxDuration refills the pool, then
		// setCurrentDuration sets the copied value and clamps it.
		cl.setMaxDuration(maxDuration);
		cl.setCurrentDuration(currentDuration);
		cl.setMaxSecondaryDuration(maxDuration2);
		cl.setSecondaryDuration(this.currentDuration2);
		cl.dying = (this.dying);
		cl.immortal = (this.immortal);
		cl.pendingReset = (this.pendingReset);
		cl.animStart = (this.animStart);
		cl.animEnd = (this.animEnd);
		cl.animSpeed = (this.animSpeed);
		cl.scaleX = (this.scaleX);
		cl.priority = (this.priority);
		cl.timestamp = (this.timestamp);
		cl.interactive = (this.interactive);
		cl.extraInt1 = (this.extraInt1);
		// The array reference is shared, so both sprites see changes to its elements.
		cl.extraData = (this.extraData);
		cl.extraInt2 = (this.extraInt2);
		cl.stunEndTime = (this.stunEndTime);
		cl.effectDuration = (this.effectDuration);
		cl.effectEnd = (this.effectEnd);
		cl.effectDuration2 = (effectDuration2);
		cl.angleA = (this.angleA);
		cl.angleB = (this.angleB);
		cl.hitCount = (this.hitCount);
		cl.spinning = (this.spinning);
		cl.turnTarget = (this.turnTarget);
		cl.turnRate = (this.turnRate);
		cl.turning = (this.turning);
		cl.paused = (this.paused);
		cl.knockX = (this.knockX);
		cl.knockY = (this.knockY);
		cl.stretchX = (this.stretchX);
		cl.stretchY = (this.stretchY);
		cl.wobbleX = (this.wobbleX);
		cl.wobbleY = (this.wobbleY);
		cl.spinX = (this.spinX);
		cl.spinY = (this.spinY);
		cl.knockedBack = (this.knockedBack);
		cl.pulseX = (this.pulseX);
		cl.pulseY = (this.pulseY);
		cl.bounceVelY = (this.bounceVelY);
		cl.bounceVelX = (this.bounceVelX);
		cl.glowing = (this.glowing);
		cl.targetX = (this.targetX);
		cl.targetY = (this.targetY);
		cl.moveEnd = (this.moveEnd);
		cl.moving = (this.moving);
		cl.group = (this.group);
		cl.dragX = (this.dragX);
		cl.dragY = (this.dragY);
		cl.accelX = (this.accelX);
		cl.accelY = (this.accelY);
		cl.velocityX = (this.velocityX);
		cl.velocityY = (this.velocityY);
		cl.locked = (this.locked);
		// Properties go through TaggedValue.resolve with tag 9, the same tag serialize uses.
		if (this.properties != null) {
			TaggedValue clone = new TaggedValue(9, this.properties);
			clone = (TaggedValue) clone.resolve();
			cl.properties = ((HashMap<String, Value>) clone.value);
		}
		// Listeners are shared by reference.
		cl.onSpawnListener = this.onSpawnListener;
		cl.onCollideListener = this.onCollideListener;
		cl.onHitListener = this.onHitListener;
		cl.onDestroyListener = this.onDestroyListener;
		cl.onIdleListener = this.onIdleListener;
		cl.onMoveListener = this.onMoveListener;
		cl.onStopListener = this.onStopListener;
		cl.onDeathListener = this.onDeathListener;
		// The copy is visible only if this sprite is active; modifiers, overlay, partner and grid
		// slot are not carried over.
		cl.visible = (isActive());
		return cl;
	}

	@Override
	public void reset() {
		super.reset();
		// A reset sprite is marked removed with layer -1, so it stays inactive until removed is
		// cleared.
		this.removed = true;
		this.layer = -1;
		this.prevLayer = -1;
		// Defaults are white, visible, collidable and elastic; durations, velocity and the grid
		// slot are not touched here.
		this.colorRed = (this.colorGreen = this.colorBlue = this.colorAlpha = 1.0F);
		this.visible = true;
		this.wasActive = false;
		this.collidable = true;
		this.alwaysCollide = false;
		this.elastic = true;
		this.recoils = false;
		this.overlayShown = false;
		this.selected = false;
		this.overlayScale = 16.0F;
		this.showsText = false;
		clearModifiers();
		// All eight listeners are cleared.
		this.onSpawnListener = (this.onCollideListener = this.onHitListener = this.onDestroyListener = this.onIdleListener = this.onMoveListener = this.onStopListener = this.onDeathListener = null);
		this.paused = (this.spinning = this.knockedBack = this.glowing = false);
		this.properties = null;
	}

	// Appends the sprite state as tab separated fields.
	public StringBuilder serialize(StringBuilder v) {
		// The separator goes before each field, and before the first only when the builder already
		// holds text, so several sprites can be appended to one builder. A reader must follow this
		// exact field order.
		if (v.length() > 0)
			v.append('\t');
		SaveBuffer.appendInt(v, type);
		v.append('\t');
		SaveBuffer.appendFloat(v, posX);
		v.append('\t');
		SaveBuffer.appendFloat(v, posY);
		v.append('\t');
		SaveBuffer.appendFloat(v, width);
		v.append('\t');
		SaveBuffer.appendFloat(v, height);
		v.append('\t');
		// The name is URL-encoded as UTF-8, so a tab in it cannot split the field; with no tileset
		// the field is empty and the tile index is 0.
		if (tileset != null) {
			try {
				v.append(URLEncoder.encode(tileset.name, "utf-8"));
			} catch (Exception e) {

			}
		}
		v.append('\t');
		SaveBuffer.appendInt(v, tileset == null ? 0 : getTileIndex());
		v.append('\t');
		SaveBuffer.appendFloat(v, getPivotX());
		v.append('\t');
		SaveBuffer.appendFloat(v, getPivotY());
		v.append('\t');
		SaveBuffer.appendFloat(v, sizeScaleX);
		v.append('\t');
		SaveBuffer.appendFloat(v, sizeScaleY);
		v.append('\t');
		SaveBuffer.appendFloat(v, velocityX);
		v.append('\t');
		SaveBuffer.appendFloat(v, velocityY);
		v.append('\t');
		SaveBuffer.appendFloat(v, accelerationX);
		v.append('\t');
		SaveBuffer.appendFloat(v, accelerationY);
		v.append('\t');
		SaveBuffer.appendFloat(v, rotation);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.colorRed);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.colorGreen);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.colorBlue);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.colorAlpha);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.radius);
		v.append('\t');
		// Booleans are written as "1" or "0".
		v.append(this.collidable ? "1" : "0");
		v.append('\t');
		v.append(this.recoilable ? "1" : "0");
		v.append('\t');
		v.append(this.elastic ? "1" : "0");
		v.append('\t');
		v.append(this.alwaysCollide ? "1" : "0");
		v.append('\t');
		v.append(this.recoils ? "1" : "0");
		v.append('\t');
		v.append(this.selected ? "1" : "0");
		v.append('\t');
		SaveBuffer.appendFloat(v, this.overlayScale);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.scaleFactor);
		v.append('\t');
		SaveBuffer.appendLong(v, this.maxDuration);
		v.append('\t');
		SaveBuffer.appendLong(v, this.currentDuration);
		v.append('\t');
		SaveBuffer.appendLong(v, this.maxDuration2);
		v.append('\t');
		SaveBuffer.appendLong(v, this.currentDuration2);
		v.append('\t');
		v.append(this.dying ? "1" : "0");
		v.append('\t');
		v.append(this.immortal ? "1" : "0");
		v.append('\t');
		v.append(this.pendingReset ? "1" : "0");
		v.append('\t');
		SaveBuffer.appendInt(v, this.animStart);
		v.append('\t');
		SaveBuffer.appendInt(v, this.animEnd);
		v.append('\t');
		SaveBuffer.appendInt(v, this.animSpeed);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.scaleX);
		v.append('\t');
		SaveBuffer.appendInt(v, this.priority);
		v.append('\t');
		SaveBuffer.appendLong(v, this.timestamp);
		v.append('\t');
		v.append(this.interactive ? "1" : "0");
		v.append('\t');
		SaveBuffer.appendIntArray(v, this.extraData);
		v.append('\t');
		SaveBuffer.appendInt(v, this.extraInt1);
		v.append('\t');
		SaveBuffer.appendInt(v, this.extraInt2);
		v.append('\t');
		SaveBuffer.appendLong(v, this.stunEndTime);
		v.append('\t');
		SaveBuffer.appendLong(v, this.effectDuration);
		v.append('\t');
		SaveBuffer.appendLong(v, this.effectEnd);
		v.append('\t');
		SaveBuffer.appendLong(v, this.effectDuration2);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.angleA);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.angleB);
		v.append('\t');
		SaveBuffer.appendInt(v, this.hitCount);
		v.append('\t');
		v.append(this.spinning ? "1" : "0");
		v.append('\t');
		SaveBuffer.appendFloat(v, this.turnTarget);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.turnRate);
		v.append('\t');
		v.append(this.turning ? "1" : "0");
		v.append('\t');
		v.append(this.paused ? "1" : "0");
		v.append('\t');
		SaveBuffer.appendFloat(v, this.knockX);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.knockY);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.stretchX);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.stretchY);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.wobbleX);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.wobbleY);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.spinX);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.spinY);
		v.append('\t');
		v.append(this.knockedBack ? "1" : "0");
		v.append('\t');
		SaveBuffer.appendFloat(v, this.pulseX);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.pulseY);
		v.append('\t');
		// bounceVelY comes before bounceVelX here, so a reader must take them in that order.
		SaveBuffer.appendFloat(v, this.bounceVelY);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.bounceVelX);
		v.append('\t');
		v.append(this.glowing ? "1" : "0");
		v.append('\t');
		SaveBuffer.appendFloat(v, this.targetX);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.targetY);
		v.append('\t');
		SaveBuffer.appendLong(v, this.moveEnd);
		v.append('\t');
		v.append(this.moving ? "1" : "0");
		v.append('\t');
		SaveBuffer.appendFloat(v, this.dragX);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.dragY);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.accelX);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.accelY);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.velocityX);
		v.append('\t');
		SaveBuffer.appendFloat(v, this.velocityY);
		v.append('\t');
		SaveBuffer.appendInt(v, this.group);
		v.append('\t');
		v.append(this.locked ? "1" : "0");
		v.append('\t');
		// A "1" flag tells a reader that the encoded properties follow.
		v.append(properties != null ? "1" : "0");
		// Properties, when present, follow right after their flag in their own encoding.
		if (properties != null) {
			return new TaggedValue(9, properties).appendTo(v);
		}
		return v;
	}

}
