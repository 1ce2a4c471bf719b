/*
 * Starts BleOService once boot completes, setting Config.context first so it is in place before
 * the service is created.
 */
package kr.co.bridarel.blecarkey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.co.bridarel.blecarkey.common.Config;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("[BootReceiver]");
        // Any other action reaching this receiver is ignored.
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Config.context = context;
            // Below API 26 a plain start is used, and on API 26 and 27 a foreground start is
            // always used. From 28, Config.__FOREGROUND_SERVICE chooses between the two, the same
            // rule BleReceiver applies.
            if (android.os.Build.VERSION.SDK_INT < 26) {
                context.startService(new Intent(context, BleOService.class));
            } else {
                    Intent serviceIntent = new Intent(context.getApplicationContext(), BleOService.class);
                    if (android.os.Build.VERSION.SDK_INT < 28) {
                        context.startForegroundService(serviceIntent);
                        Logger.d("[BleReceiver] startForegroundService ..................................................................");
                    } else {
                        if (Config.__FOREGROUND_SERVICE)
                            context.startForegroundService(serviceIntent);
                        else
                            context.startService(serviceIntent);
                        Logger.d("[BleReceiver] startService ..................................................................");
                    }
            }
        }
    }
}
