/*
 * Robolectric tests of AutoRun, the activity that prepares the storage folder and then hands the
 * program over to Run. Each test builds AutoRun, and launch reads back the Intent it started and
 * the bundle it passes on. The tests then check the files left under the app's files folder:
 * version.dat, data.zip, and the folder itself. The first test also starts Run on that bundle to
 * check that the zip is unpacked. The others preset an older version, or put a plain file where
 * the folder should be.
 */
package com.evtetra.patinhoacessivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.velritix.basiccore.Run;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AutoRunTest {
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The storage folder, under the same name AutoRun passes as base_dir_name; data.zip is written
	 * inside it.
	 */
	final File base = new File(app.getFilesDir(), "PatinhoAcessivel");
	final File zip = new File(base, "data.zip");

	/**
	 * The shipped zip as bytes, compared byte for byte with what AutoRun wrote.
	 */
	byte[] rawData() throws Exception {
		try (InputStream in = app.getResources().openRawResource(R.raw.data)) {
			return in.readAllBytes();
		}
	}

	/** Starts AutoRun and returns the bundle it hands to Run, or null when it started nothing. */
	Bundle launch(AutoRun a) {
		// Robolectric hands back the next Intent the activity started; null means AutoRun stopped
		// before starting Run.
		Intent i = shadowOf(a).getNextStartedActivity();
		if (i == null) return null;
		assertEquals(Run.class.getName(), i.getComponent().getClassName());
		// Handing over to Run also finishes AutoRun.
		assertTrue(a.isFinishing());
		// Run reads the bundle from this same extra key, so it can be passed straight to Run
		// below.
		return i.getBundleExtra("com.velritix.basic.EXECUTABLE");
	}

	@Test
	public void firstRunWritesVersionAndDataZipAndStartsTheProgram() throws Exception {
		Bundle b = launch(Robolectric.buildActivity(AutoRun.class).setup().get());
		// trim drops any line end, so only the stored version "1" is compared.
		assertEquals("1", new String(Files.readAllBytes(new File(app.getFilesDir(), "version.dat").toPath())).trim());
		assertArrayEquals(rawData(), Files.readAllBytes(zip.toPath()));
		assertEquals("data.zip", b.getString("data_zip_name"));
		assertEquals("PatinhoAcessivel", b.getString("base_dir_name"));

		// Run follows: the zip is unpacked into the storage folder and the shipped program greets
		Run r = Robolectric.buildActivity(Run.class, new Intent(app, Run.class).putExtra("com.velritix.basic.EXECUTABLE", b)).setup().get();
		// Runs the work posted to the main thread, so the unzip and the program's first PRINT and
		// INPUT are done before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(base, "readme.txt").isFile());
		assertEquals("Hello! Welcome.\n", r.console.getText().toString());
		assertEquals("What is your name?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		// a second start with the same version passes no data.zip
		assertNull(launch(Robolectric.buildActivity(AutoRun.class).setup().get()).getString("data_zip_name"));
	}

	@Test
	public void updateRefreshesAnExistingDataZip() throws Exception {
		// Only the folder is made here, so the stale "old" zip can sit inside it.
		base.mkdir();
		Files.write(zip.toPath(), "old".getBytes());
		// Version "0" differs from the shipped "1", so AutoRun treats this as an update and
		// overwrites the zip and passes data_zip_name again.
		Files.write(new File(app.getFilesDir(), "version.dat").toPath(), "0".getBytes());
		Bundle b = launch(Robolectric.buildActivity(AutoRun.class).setup().get());
		assertEquals("data.zip", b.getString("data_zip_name"));
		assertArrayEquals(rawData(), Files.readAllBytes(zip.toPath()));
	}

	@Test
	public void aFolderThatCannotBeMadeShowsTheStorageError() throws Exception {
		// A plain file where the folder belongs makes creating the folder fail.
		Files.write(base.toPath(), "not a folder".getBytes());
		AutoRun a = Robolectric.buildActivity(AutoRun.class).setup().get();
		assertNull(launch(a));
		// AutoRun stays open so the storage error dialog can be read.
		assertFalse(a.isFinishing());
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Storage problem", shadowOf(d).getTitle().toString());
		assertEquals("The storage folder could not be created", shadowOf(d).getMessage().toString());
	}
}
