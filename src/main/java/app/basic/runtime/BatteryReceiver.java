/*
 * Copies the status, level, scale, temperature and voltage extras of each battery broadcast it
 * receives into static fields of Run, where the interpreter reads them.
 */
package app.basic.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.velritix.basiccore.Run;

public class BatteryReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
            // Each reading falls back to -1 when the intent lacks that extra.
            Run.batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            Run.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            Run.batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            Run.batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            Run.batteryVoltage= intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
       }

       /**
        * The Run argument is not kept; all state goes to Run's static fields.
        */
       public BatteryReceiver(Run run) {}
}
