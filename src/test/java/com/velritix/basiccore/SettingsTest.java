/*
 * Robolectric test that Settings opens with four named preferences and a storage list whose names
 * are the last path segment of each path.
 */
package com.velritix.basiccore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	@SuppressWarnings("deprecation")
	public void opensWithPreferencesAndParallelStorageList() {
		Settings settings = Robolectric.setupActivity(Settings.class);
		for (String key : new String[] { "autoinitvariables", "editor", "rootdata", "texttospeech" })
			assertNotNull(key, settings.findPreference(key));
		ListPreference storage = (ListPreference) settings.findPreference("storage");
		// Entries and entry values are parallel arrays, one name for each path.
		CharSequence[] names = storage.getEntries(), paths = storage.getEntryValues();
		assertTrue(paths.length > 0);
		assertEquals(paths.length, names.length);
		for (int i = 0; i < paths.length; i++) {
			String path = paths[i].toString();
			// "/a/b/files" gives "files"; with no '/', lastIndexOf gives -1 and the +1 keeps the
			// whole path.
			assertEquals(path.substring(path.lastIndexOf('/') + 1), names[i].toString());
		}
	}
}
