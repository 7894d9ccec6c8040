/*
 * Checks that the fixed ids in ErrorCode, ActivityIds and ViewIds reach the app's built resources.
 * It resolves a string, inflates the list row layout to find its text view, and compares the run
 * layout id with the generated R value.
 */
package app.basic.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	@Test
	public void pinnedIdsReachTheirResources() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("Out of memory", app.getString(ErrorCode.ERR_OUTOFMEMORY));
		View row = LayoutInflater.from(app).inflate(ActivityIds.listrow, null);
		assertNotNull((TextView) row.findViewById(ViewIds.tvListText));
		assertEquals(com.evtetra.patinhoacessivel.R.layout.run, ActivityIds.run);
	}
}
