/*
 * Checks that the battery broadcast handler in Run copies each battery extra into Run's static
 * fields. A Run activity is started with a one-line program, a sticky-style battery Intent is
 * broadcast, and the main looper is drained so delivery happens before the assertions run. A
 * second broadcast without the voltage extra shows how a missing extra is stored.
 */
package app.basic.runtime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import com.velritix.basiccore.Run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryReceiverTest {
	@Test
	public void batteryBroadcastReachesRunFields() {
		// Run reads its program from this bundle; a lone END gives it something to run without
		// further side effects.
		Bundle executable = new Bundle();
		executable.putStringArray("icode", new String[] { "END" });
		Run run = Robolectric.buildActivity(Run.class,
				new Intent().putExtra("com.velritix.basic.EXECUTABLE", executable)).setup().get();
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, 2)
				.putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_VOLTAGE, 3900);
		// Delivery is queued on the main looper, so nothing changes in Run until the idle call
		// below runs it.
		run.sendBroadcast(battery);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, Run.batteryStatus);
		assertEquals(57, Run.batteryLevel);
		assertEquals(100, Run.batteryScale);
		assertEquals(312, Run.batteryTemperature);
		assertEquals(3900, Run.batteryVoltage);

		// An extra the broadcast lacks reads as -1.
		battery.removeExtra(BatteryManager.EXTRA_VOLTAGE);
		run.sendBroadcast(battery);
		shadowOf(Looper.getMainLooper()).idle();
		// Level keeps its value because the re-sent Intent still carries it; only the removed
		// voltage changes.
		assertEquals(-1, Run.batteryVoltage);
		assertEquals(57, Run.batteryLevel);
	}
}
