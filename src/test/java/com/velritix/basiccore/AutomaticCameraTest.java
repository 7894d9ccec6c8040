/*
 * Robolectric tests of AutomaticCamera, the activity that takes one photo after a delay and saves
 * it to a file. start passes the file name, quality and delay as string extras under a shared
 * prefix, and leaves out any that is null. startShown then calls the surface callbacks by hand, in
 * the order a device's window system would. The tests move the main looper's clock with
 * idleMainLooper to fire the delayed shot. They then check the saved bytes, the toasts, the result
 * code, finishing and the camera release.
 */
package com.velritix.basiccore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.basic.runtime.ErrorCode;
import app.basic.runtime.ViewIds;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutomaticCameraTest {
	/**
	 * Every extra key is this prefix plus Filename, Quality or PhotoDelay.
	 */
	private static final String EXTRA = "com.velritix.basic.AutoCamera.";

	private static AutomaticCamera start(String file, String quality, String delay) {
		Intent intent = new Intent();
		if (file != null) intent.putExtra(EXTRA + "Filename", file);
		if (quality != null) intent.putExtra(EXTRA + "Quality", quality);
		if (delay != null) intent.putExtra(EXTRA + "PhotoDelay", delay);
		// setup runs create, start and resume, so an activity that cancels has already finished
		// when this returns.
		return Robolectric.buildActivity(AutomaticCamera.class, intent).setup().get();
	}

	/** Starts with a surface shown, as the window system reports it on a device. */
	private static AutomaticCamera startShown(File file, String delay) {
		AutomaticCamera activity = start(file.getPath(), "90", delay);
		SurfaceHolder holder = fakeHolder(activity);
		activity.surfaceCreated(holder);
		// surfaceChanged follows surfaceCreated, with a 640 by 480 size, as on a device.
		activity.surfaceChanged(holder, 0, 640, 480);
		return activity;
	}

	private static ShadowSurfaceView.FakeSurfaceHolder fakeHolder(AutomaticCamera activity) {
		// The activity's SurfaceView holder; takesPhotoAfterDelay checks that the activity
		// registered itself as its callback.
		return shadowOf((SurfaceView) activity.findViewById(ViewIds.surface_camera)).getFakeSurfaceHolder();
	}

	private static File file(String name) {
		// Files go in the app's files folder, where the test can read them back.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	@Test
	public void takesPhotoAfterDelay() throws Exception {
		File jpeg = file("shot.jpg");
		AutomaticCamera activity = startShown(jpeg, "3000");
		assertTrue(fakeHolder(activity).getCallbacks().contains(activity));
		// After 2900 ms of the 3000 ms delay the file must not exist yet; the next 200 ms (3100 in
		// all) pass the delay.
		ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
		assertFalse(jpeg.exists());
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		byte[] data = Files.readAllBytes(jpeg.toPath());
		// The first two bytes form 0xFFD8, the JPEG start-of-image marker, so a .jpg name gave
		// JPEG data.
		assertEquals(0xFFD8, (data[0] & 0xFF) << 8 | (data[1] & 0xFF));
		assertTrue(ShadowToast.showedToast(activity.getString(ErrorCode.photo_saved)));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		// The same camera the activity opened is released once the photo is saved.
		assertTrue(shadowOf(activity.camera).isReleased());

		File png = file("shot.png");
		// A second run with a .png name and a 10 ms delay checks that the format follows the
		// extension.
		startShown(png, "10");
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		// 0x89 is the first byte of the PNG signature.
		assertEquals(0x89, Files.readAllBytes(png.toPath())[0] & 0xFF);
	}

	@Test
	public void cancelsWhenAnExtraIsMissing() {
		// Each row leaves out one extra in turn: file name, quality, then delay.
		String[][] extras = { { null, "90", "10" }, { "x.png", null, "10" }, { "x.png", "90", null } };
		for (String[] e : extras) {
			AutomaticCamera activity = start(e[0], e[1], e[2]);
			assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void otherExtensionIsNotReportedAsSaved() {
		// An extension that is neither jpg nor png.
		File gif = file("shot.gif");
		AutomaticCamera activity = startShown(gif, "10");
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		assertTrue(activity.isFinishing());
		assertFalse(ShadowToast.showedToast(activity.getString(ErrorCode.photo_saved)));
		// The error toast is the error text, " - ", then the file path.
		assertTrue(ShadowToast.showedToast(activity.getString(ErrorCode.error_saving_photo) + " - " + gif.getPath()));
		assertFalse(gif.exists());
	}

	@Test
	public void surfaceGoneBeforeTheShotReleasesTheCamera() {
		File jpeg = file("late.jpg");
		AutomaticCamera activity = startShown(jpeg, "1000");
		// Kept before the surface goes, so the release check sees the camera that was open during
		// the preview.
		Camera camera = activity.camera;
		activity.surfaceDestroyed(fakeHolder(activity));
		// 2000 ms is well past the 1000 ms delay, so a shot that still fired would have written
		// the file.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(jpeg.exists());
	}
}
