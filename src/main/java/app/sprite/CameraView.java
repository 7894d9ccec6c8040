/*
 * Shows the device camera's preview on this view's surface. On surface creation it opens a camera.
 * On each surface change it picks a preview size whose aspect ratio is within 0.2 of the surface's
 * and whose height is nearest, sets the orientation from the engine's landscape check, and
 * attaches the preview display. On surface destruction it stops and releases the camera. The later
 * callbacks do nothing while the camera field is null.
 */
package app.sprite;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

	public Camera camera;

	public CameraView(Context context) {
		super(context);
		// Registering this view as its own holder callback is what makes the three surface methods
		// run.
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			this.camera = Camera.open();
			// Camera.open() returns null on devices without a back-facing camera, so camera 0 is
			// tried instead.
			if (this.camera == null) {
				this.camera = Camera.open(0);
			}
		} catch (Exception exception) {
			// Any open failure leaves the field null, so the change and destroy callbacks skip all
			// camera work.
			this.camera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (this.camera != null) {
			this.camera.stopPreview();
			this.camera.release();
			this.camera = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		if (this.camera != null) {
					
			Camera.Parameters parameters = this.camera.getParameters();
			Camera.Size optimalPreviewSize = null;

			List<Camera.Size> availableSizes = parameters.getSupportedPreviewSizes();
			final double ASPECT_TOLERANCE = 0.2;
			double targetRatio = (double) width / height;

			if (availableSizes != null) {
				double minDiff = Double.MAX_VALUE;

				for (Camera.Size size : availableSizes) {
			
					Log.d("GeCameraView", "Checking size " + size.width
							+ "w " + size.height + "h");

					double ratio = (double) size.width / size.height;
					
					if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
						continue;
				
					// Example: for a 1280x720 surface (ratio 1.78), a 1920x1080 size passes the
					// tolerance with a difference of 360, and a 1280x720 size replaces it with a
					// difference of 0.
					if (Math.abs(size.height - height) < minDiff) {
						optimalPreviewSize = size;
						minDiff = Math.abs(size.height - height);
					}
				}
				// No size within the aspect tolerance: take the closest height
				if (optimalPreviewSize == null) {
					minDiff = Double.MAX_VALUE;
					
					for (Camera.Size size : availableSizes) {
					
						if (Math.abs(size.height - height) < minDiff) {
							optimalPreviewSize = size;
							minDiff = Math.abs(size.height - height);
						}
					}
				}
			}
			
			if (optimalPreviewSize != null) {
				
				try {
					parameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
					
					if (GameEngine.isLandscape()==true) {
						parameters.set("orientation", "landscape");
						parameters.set("rotation", 90);
						this.camera.setDisplayOrientation(0);
					} else {
					
						parameters.set("orientation", "portrait");
						parameters.set("rotation", 90);
						this.camera.setDisplayOrientation(90);
					}
					
					// A rejected parameter set is swallowed, and the preview display is still
					// attached below.
					this.camera.setParameters(parameters);
				} catch (Exception exception) {
				}
			}
			try {
				this.camera.setPreviewDisplay(holder);
			} catch (Exception exception1) {
				Log.e("GeCameraView", "Could not attach the preview display", exception1);
			}
		}
	}
}
