package app.sprite;

import javax.microedition.khronos.opengles.GL10;

/** Limits of the GPU, read when the render surface is created. */
public class GpuLimits {
	public static int maxTextureSize = 1024;

	public static void read(GL10 gl) {
		int[] value = new int[1];
		gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, value, 0);
		// A zero or failed read keeps the default of 1024.
		if (value[0] > 0) maxTextureSize = value[0];
	}
}
