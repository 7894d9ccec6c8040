package app.sprite;

import android.annotation.SuppressLint;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import app.basic.runtime.GraphicsView;

import app.basic.runtime.sprite.body.BodyListener;
import app.basic.runtime.sprite.render.LayerRenderer;

import com.velritix.basiccore.Run;

import javax.microedition.khronos.opengles.GL10;

/**
 * The central coordinator for the 2-D game runtime.
 *
 * <p>{@code GameEngine} owns the game-loop machinery: 16 {@link PhysicsWorld} layers
 * of sprite slots, the views added to the activity (render view, overlay graphics view,
 * camera preview), frame timing, and the letterbox bar renderer.
 *
 * <p>Each frame, {@link #render(javax.microedition.khronos.opengles.GL10)} is called by
 * the GL render thread.  It advances layers 0-15, lets the {@link LayerRenderer} draw
 * each layer and then draws the layer itself.  An FPS counter updates once per second.
 */
public class GameEngine {

    // ── ── Static state ──────────────────────────────────────────────────────────────────

    /** The engine instance returned by {@link #getInstance()}. */
    public static GameEngine instance;

    /** The engine's logical viewport width in pixels, copied from {@link #designWidth}. */
    public static int bufferWidth;

    /** The engine's logical viewport height in pixels, copied from {@link #designHeight}. */
    public static int bufferHeight;

    /** Reference time subtracted by {@link #elapsedSinceStart()}. */
    public static long startTime;

    /** Engine time of the current frame. */
    public static long lastTimestamp;

    /** Engine time of the previous frame; used to compute {@link #deltaMs}. */
    public static long lastFrameTime;

    /** Accumulated time spent stopped. */
    public static long elapsedOffset;

    /** Wall-clock time at which the current running period was last sampled; 0 while stopped. */
    public static long pauseStart;

    public static int designWidth;
    public static int designHeight;

    public static int screenWidth;
    public static int screenHeight;

    public static BitmapFont font;

    // ── ── Views and geometry ──────────────────────────────────────────────────────────────

    public float screenAspect;

    public float bufferAspect;

    public RenderView renderView;

    /** Overlay view added on top of {@link #renderView}. */
    public GraphicsView glView;

    /** Camera preview view added on top of the other views. */
    public CameraView cameraView;

    // ── ── Timing ───────────────────────────────────────────────────────────────────────────

    /** Index of the layer being processed. */
    public int currentLayer;

    /** Elapsed time since the previous frame in milliseconds. */
    public long deltaMs;

    /** Frame delta in seconds, passed to the layer update and draw methods. */
    public float delta;

    /** Current time in milliseconds. */
    public long now;

    /** Wall-clock time sampled by {@link #updateTiming()}. */
    public long tickTime;

    public int rawCols;
    public int segmentLen;

    /** Scanning index used by {@link #clearSpriteSlot(Sprite)}. */
    public int slotIndex;

    public int pendingStart;

    /** Called for every layer before the layer itself is drawn. */
    public LayerRenderer spriteRenderer;

    /** Updated by {@link #updatePhysics()}. */
    public BodyListener updater;

    public String title;

    /** Letterbox bar quads; built in {@link #setupViews()} when letterboxing is needed. */
    public QuadBuffer barA;
    public QuadBuffer barB;

    /** Flat sprite array (length 500), cleared by {@link #clearSpriteSlot(Sprite)}. */
    public Sprite[] sprites = new Sprite[500];

    /** When true the current frame is abandoned. */
    public boolean paused = false;

    /** Screen background clear colour, split into R/G/B/A float components [0,1]. */
    public float clearRed = 0.0f;
    public float clearGreen = 0.0f;
    public float clearBlue = 0.0f;
    public float clearAlpha = 1.0f;

    /** While true, {@link #render} waits before drawing. */
    public boolean locked = false;

    public boolean hasSurface = false;

    /** True after {@link #pause()}; stops the layer updates. */
    public boolean stopped = false;

    /** When true, the FPS text is built once per second. */
    public boolean showFps = false;

    /** True when the screen and buffer aspect ratios differ. */
    public boolean letterbox = false;

    /** When true, {@link #render} draws nothing. */
    public boolean destroyed = false;

    public boolean startRender = false;

    /** When true, sprites draw even while off screen. */
    public boolean suspended = false;

    public Run activity;

    /** The 16 per-layer {@link PhysicsWorld} instances. */
    public PhysicsWorld[] layers;

    /** Frames counted in the last full second. */
    public int fps;

    /** Frames counted in the current second. */
    public int frameCount;

    /** Time at which the FPS counter rolls over next. */
    public long nextFpsAt;

    public GameEngine(Run act) {
        this.activity = act;
        instance = this;
        this.updater = act;
        this.layers = new PhysicsWorld[16];

        // Exactly 16 layers; every layer-index check in this class uses the range 0-15.
        for (int i = 0; i < 16; i++)
            this.layers[i] = new PhysicsWorld();

        fps = 0;
        frameCount = 0;
        nextFpsAt = 0;
        // Resets the shared texture queues, so creating a new engine discards any pending load,
        // unload or delete work.
        TextureManager.loadQueue = new TilesetAtlas[10];
        TextureManager.unloadQueue = new TilesetAtlas[10];
        TextureManager.deleteQueue = new TilesetAtlas[10];
        TextureManager.loadedAtlases = new TilesetAtlas[10];
        TextureManager.loadPending = false;
        TextureManager.unloadPending = false;
        TextureManager.deletePending = false;
        lastTimestamp = System.currentTimeMillis();
    }

    public static long getTimeMillis() {

        // Lazily starts the clock when no frame has stamped a time yet.
        if (lastTimestamp <= 0) {
            lastTimestamp = elapsedSinceStart();
        }

        return lastTimestamp;
    }

    // ── ──────────── Rendering — called on the GL thread ───────────────────────────────────

    /**
     * Per-frame entry point — called by the GL thread every render tick.
     *
     * <ol>
     * <li>Waits while {@link #locked} is set.</li>
     * <li>Unless stopped, calculates {@link #deltaMs} and updates every layer via
     *     {@link PhysicsWorld#update(float)} when the delta is below 330 ms.</li>
     * <li>For each layer, calls the {@link #spriteRenderer} and draws the layer.</li>
     * <li>Draws the letterbox bars.</li>
     * <li>Refreshes the once-per-second FPS counter.</li>
     * </ol>
     *
     * @param gl the current OpenGL ES 1.0 rendering context
     */
    @SuppressLint("WrongCall")
    public void render(GL10 gl) {
        try {

            // Busy-waits on the GL thread until locked clears; nothing here yields while waiting.
            while (locked) {
            }

            if (destroyed) return;
            gl.glClearColor(this.clearRed, this.clearGreen, this.clearBlue, this.clearAlpha);
            this.deltaMs = 0;
            this.delta = 0;

            // Skipped when stopped, so deltaMs and delta stay 0 and layers are drawn without being
            // advanced.
            if (!stopped) {
                updateTiming();
                lastTimestamp = elapsedSinceStart();
                now = lastTimestamp;

                // The first running frame only records a time, so it never sees a huge delta from
                // the start reference.
                if (lastFrameTime > 0) {
                    deltaMs = now - lastFrameTime;
                    lastFrameTime = now;
                    delta = (float) deltaMs * 0.001f;

                    // Deltas of 330 ms or more, such as after a stall, skip the update so objects
                    // do not jump; the frame time is still advanced.
                    if (deltaMs > 0 && deltaMs < 330) {
                        // Faster frame rate than 1/3 a second
                        for (this.currentLayer = 0; this.currentLayer < 16; this.currentLayer++) {
                            this.layers[this.currentLayer].update(delta);
                        }
                    }
                } else
                    lastFrameTime = now;
            }

            // A paused frame is abandoned through the exception handler below:
            // throw null raises a NullPointerException that the catch below swallows, ending the
            // frame early.
            if (this.paused) throw null;

            for (this.currentLayer = 0; this.currentLayer < 16; this.currentLayer++) {

                if (this.spriteRenderer != null) {
                    this.spriteRenderer.update(gl, delta, this.currentLayer);
                }

                layers[currentLayer].draw(gl, delta);

                // Checked after each layer so a pause mid-frame stops drawing the remaining
                // layers.
                if (paused) throw null;

            }

            if (paused) throw null;

            // ── ────── Draw letterbox bars ────────────
            if (letterbox) {
                // Bars are solid black untextured quads, so texturing is switched off around them
                // and restored afterwards for the next frame.
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glDisable(GL10.GL_TEXTURE_2D);
                gl.glColor4f(0, 0, 0, 1);
                gl.glLoadIdentity();
                gl.glVertexPointer(2, GL10.GL_FLOAT, 0, barA.buffer);
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

                gl.glLoadIdentity();
                gl.glVertexPointer(2, GL10.GL_FLOAT, 0, barB.buffer);
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glEnable(GL10.GL_TEXTURE_2D);
            }

            // ── ── FPS accumulator (one-poll-per-second) ───────────────────────────────
            this.now = System.currentTimeMillis();

            // Counts frames over roughly one-second windows; fps holds the count of the last
            // completed window.
            if (this.now > this.nextFpsAt) {
                this.fps = this.frameCount;
                this.frameCount = 0;
                this.nextFpsAt = this.now + 1000;
            }

            // Counted only when the frame reaches this point; abandoned or destroyed frames do not
            // add to fps.
            this.frameCount++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ── ────────────────────────── View setup ─────────────────────────────

    public void setupViews() {

        DisplayMetrics metrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth  = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        bufferWidth = designWidth;
        bufferHeight = designHeight;

        this.screenAspect = (float) screenWidth / (float) screenHeight;
        this.bufferAspect = (float) bufferWidth / (float) bufferHeight;

        // Exact float comparison, so any aspect difference, however small, turns on letterboxing.
        if (this.screenAspect != this.bufferAspect) {
            this.letterbox = true;

            // One bar covers the area right of the buffer and the other the area below it, each
            // extended 200 px past the edge.
            this.barA = new QuadBuffer(bufferWidth, 0, bufferWidth + 200, bufferHeight + 200);
            this.barB = new QuadBuffer(0, bufferHeight, bufferWidth + 200, bufferHeight + 200);
        }

        Runtime.getRuntime().gc();

        // The render view replaces the content, then the overlay and camera views are stacked over
        // it in that order.
        this.renderView = new RenderView(this.activity);
        this.activity.setContentView(this.renderView);

        this.glView = new GraphicsView(this.activity, screenWidth, screenHeight);
        this.activity.setGraphicsView(this.glView);

        activity.addContentView(
                this.glView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        );

        this.cameraView = new CameraView(this.activity);

        activity.addContentView(
                this.cameraView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        );
    }

    // ── ── Layer slot management ────────────────────────────────────────────────────────

    /** Adds the sprite to the layer unless it is already on it. */
    public boolean moveSprite(Sprite sprite, int layerIndex) {
        // A sprite already on the target layer keeps its current slot.
        if (sprite.layer == layerIndex) {
            return true;
        }
        return addSprite(sprite, layerIndex);
    }

    /** Adds the sprite to the back of the layer unless it is already on it. */
    public boolean moveSpriteToBack(Sprite sprite, int layerIndex) {
        if (sprite.layer == layerIndex) {
            return true;
        }
        return addSpriteAtBack(sprite, layerIndex);
    }

    /**
     * Removes the sprite from its current layer and puts it in the first free slot
     * of the given layer.
     */
    public boolean addSprite(Sprite sprite, int layerIndex) {
        if (sprite == null) {
            return false;
        }
        if (layerIndex >= 0 && layerIndex < 16) {
            removeSprite(sprite);
            PhysicsWorld layer = layers[layerIndex];
            // The search always restarts at slot 0, so the frontmost free slot is taken.
            layer.slotCursor = 0;
            int slot;
            while (true) {
                slot = layer.slotCursor;
                // Layer full: the sprite has already been removed from its old layer, so it ends
                // up on no layer.
                if (slot >= 500) {
                    slot = -1;
                    break;
                }
                Sprite[] slots = layer.bodies;
                if (slots[slot] == null) {
                    sprite.removed = false;
                    slots[slot] = sprite;
                    break;
                }
                slot++;
                layer.slotCursor = slot;
            }
            if (slot >= 0 && slot < 500) {
                sprite.layer = layerIndex;
                sprite.prevLayer = slot;
                return true;
            }
            sprite.layer = -1;
            sprite.prevLayer = -1;
            return false;
        }
        return false;
    }

    /**
     * Removes the sprite from its current layer and puts it in the last free slot
     * of the given layer.
     */
    public boolean addSpriteAtBack(Sprite sprite, int layerIndex) {
        if (sprite == null) {
            return false;
        }
        if (layerIndex >= 0 && layerIndex < 16) {
            removeSprite(sprite);
            PhysicsWorld layer = layers[layerIndex];
            // Searches from slot 499 downwards so the sprite takes the last free slot.
            int slot = 499;
            while (true) {
                layer.slotCursor = slot;
                if (slot < 0) {
                    slot = -1;
                    break;
                }
                Sprite[] slots = layer.bodies;
                if (slots[slot] == null) {
                    sprite.removed = false;
                    slots[slot] = sprite;
                    break;
                }
                slot--;
            }
            if (slot >= 0 && slot < 500) {
                sprite.layer = layerIndex;
                sprite.prevLayer = slot;
                return true;
            }
            // Full layer: the sprite ends with layer and slot -1 and belongs to no layer.
            sprite.layer = -1;
            sprite.prevLayer = -1;
            return false;
        }
        return false;
    }

    public boolean addObject(ZeroBounds object, int layerIndex) {
        // No range check; an index outside 0-15 throws ArrayIndexOutOfBoundsException.
        return layers[layerIndex].addObject(object);
    }

    /** Removes the sprite from the layer it is on and detaches it. */
    public void removeSprite(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        int layerIndex = sprite.layer;
        if (layerIndex >= 0 && layerIndex < 16) {
            layers[layerIndex].removeBody(sprite);
        }
        sprite.markRemoved();
    }

    // ── ── Math helpers ────────────────────────────────────────────────────────────────────

    /** Floored modulo; returns 0 when {@code divisor} is 0. */
    public static float modulo(float value, float divisor) {
        if (divisor == 0.0f) {
            return 0.0f;
        }
        // Floored, so the result takes the divisor's sign: modulo(-30, 360) is 330.
        return value - divisor * (float) Math.floor(value / divisor);
    }

    public static boolean isPowerOfTwo(int value) {
        // value & (value - 1) clears the lowest set bit; zero remains only for powers of two, e.g.
        // 8 & 7 is 0.
        return value != 0 && (value & value - 1) == 0;
    }

    /** Signed difference from angle {@code from} to angle {@code to}, in degrees within [-180, 180]. */
    public static float angleDifference(float from, float to) {
        float difference = modulo(to, 360.0f) - modulo(from, 360.0f);
        // Both angles are first normalised to [0, 360), so their difference lies in (-360, 360)
        // and one wrap brings it into range.
        if (difference > 180.0f) {
            difference -= 360.0f;
        } else if (difference < -180.0f) {
            difference += 360.0f;
        }
        return difference;
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        double dxSquared = Math.pow(x1 - x2, 2.0);
        return (float) Math.sqrt(Math.pow(y1 - y2, 2.0) + dxSquared);
    }

    /** Angle from the first point to the second, in radians within [0, 2π). */
    public static double angleRadians(float x1, float y1, float x2, float y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double angle;
        // A zero dx is resolved directly: straight down in the coordinate sense gives 3π/2,
        // otherwise π/2.
        if (Math.abs(dx) > 0.0) {
            angle = Math.atan2(dy, dx);
        } else if (dy < 0.0) {
            angle = 3 * Math.PI / 2;
        } else {
            angle = Math.PI / 2;
        }
        // atan2 returns (-π, π]; adding 2π maps negative angles into [0, 2π).
        return angle < 0.0 ? angle + 2 * Math.PI : angle;
    }

    public static float angleDegrees(float x1, float y1, float x2, float y2) {
        return (float) Math.toDegrees(angleRadians(x1, y1, x2, y2));
    }

    /** Returns the engine instance; exits the process when there is none. */
    public static GameEngine getInstance() {
        if (instance == null) {
            // Terminates the whole process rather than returning null to callers.
            System.exit(0);
        }
        return instance;
    }

    public static boolean isLandscape() {
        return screenWidth > screenHeight;
    }

    public static long elapsedSinceStart() {
        return System.currentTimeMillis() - startTime;
    }

    // ── ────── Frame timing ────────────────────────────────────────────────────────────────

    /** Adds the time since the last sample to {@link #elapsedOffset} and samples again. */
    public final void updateTiming() {
        tickTime = System.currentTimeMillis();

        // pauseStart is 0 while stopped, so only running time since the last sample is added.
        if (pauseStart > 0) {
            elapsedOffset += tickTime - pauseStart;
        }

        pauseStart = this.stopped ? 0 : tickTime;
    }

    public void setClearColor(float r, float g, float b, float a) {
        this.clearRed = r;
        this.clearGreen = g;
        this.clearBlue = b;
        this.clearAlpha = a;
    }

    public void setElapsedOffset(long offsetMs) {
        elapsedOffset = offsetMs;
        // Restarts sampling from now so time before the call is not added on top of the new
        // offset.
        pauseStart = this.stopped ? 0 : System.currentTimeMillis();
    }

    /**
     * Null-out all array slots that hold a reference to {@code target}.
     *
     * @param target the sprite to purge
     */
    public void clearSpriteSlot(Sprite target) {
        if (target == null) return;

        for (this.slotIndex = 0; this.slotIndex < 500; this.slotIndex++) {
            if (this.sprites[this.slotIndex] == target) {
                this.sprites[this.slotIndex] = null;
            }
        }
    }

    public void setTitle(String t) {
        title = t;
    }

    public void updatePhysics() {
        if (updater != null)
            updater.update();
    }

    // ── ───────────────────────────── Lifecycle ───────────────────────────────────────────

    public void pause() {

        if (this.stopped == false) {
            // Stamps lastTimestamp before stopping so time reads have a value while stopped.
            getTimeMillis();
            this.stopped = true;
            // Adds the last running stretch to elapsedOffset, then clears pauseStart since stopped
            // is now true.
            this.updateTiming();
        }
    }

}
