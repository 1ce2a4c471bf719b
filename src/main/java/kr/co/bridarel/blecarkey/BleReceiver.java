/*
 * Takes batched BLE scan results from a broadcast, keeps devices whose name has the configured
 * length and prefix, and appends each sighting with its arrival time to a static per-name map that
 * persists across broadcasts. Once a name holds more than MIN_BATCH_SIZE sightings, old entries
 * are pruned. If enough recent ones remain while some entry is older than MIN_DELAY_TIME, the list
 * is emptied and BleOService is started with the newest ScanResult.
 */
package kr.co.bridarel.blecarkey;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.bridarel.blecarkey.common.Config;

public class BleReceiver extends BroadcastReceiver {
    /**
     * Shared by every onReceive call; keys are never removed, so a name once seen keeps a list,
     * possibly empty.
     */
    static HashMap<String, ArrayList<ResultWithTime>> resultDic = new HashMap<String, ArrayList<ResultWithTime>>();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("[BleReceiver] Start ...");
        // -1 is the default returned when the broadcast carries no error code, so any other value
        // means the scan failed and there are no results to read.
        int error = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1);
        if(error != -1) {
            Logger.d("[BleReceiver] BLE Scan Error error:%d", error);
            return;
        }

        ArrayList<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        if(results.isEmpty()) {
            Logger.d("[BleReceiver] BLE Scan results is Empty");
            return;
        }

        // One timestamp covers the whole batch, so all sightings from this broadcast share the
        // same age.
        long receivedTime = System.currentTimeMillis();

        for(ScanResult result: results) {
            BluetoothDevice device = result.getDevice();
            if(device == null)
                continue;

            String name = device.getName();
            Logger.d("[BleReceiver] name: " + name);
            // Nameless devices and names of any other length are skipped before the prefix is
            // taken.
            if(name == null || name.length() != Config.BT_DEVICE_NAME_LENGTH) {
                if(name != null)
                    Logger.d("[BleReceiver] length: " + name.length());
                continue;
            }

            String prefix = name.substring(0, Config.BT_DEVICE_PREFIX_LENGTH);
            if (!Config.BT_DEVICE_NAME.equals(prefix)) {
                Logger.d("[BleReceiver] Config.BT_DEVICE_NAME: " + Config.BT_DEVICE_NAME + ", input: " + name);
                continue;
            }

            Logger.d("[BleReceiver] name: " + name);

            ArrayList<ResultWithTime> resultWithTimes = resultDic.get(name);
            if(resultWithTimes == null) {
                resultWithTimes = new ArrayList<ResultWithTime>();
            }

            ResultWithTime resultWithTime = new ResultWithTime(receivedTime, result);
            resultWithTimes.add(resultWithTime);
            resultDic.put(name, resultWithTimes);
        }

        for(String key: resultDic.keySet()) {
            ArrayList<ResultWithTime> resultWithTimes = resultDic.get(key);
            Logger.d("[BleReceiver] resultWithTimes.size(): " + resultWithTimes.size());
            // Lists at or below the threshold are left to keep growing untouched, even with stale
            // entries.
            if(resultWithTimes.size() > Config.MIN_BATCH_SIZE) {
                Logger.d("[BleReceiver] resultWithTimes.size() > MIN_BATCH_SIZE");
                ArrayList<ResultWithTime> newList = new ArrayList<ResultWithTime>();
                boolean isTimeToStart = false;
                for(ResultWithTime rwt: resultWithTimes) {
                    long timeForward = receivedTime - rwt.receivedTime;
                    // Entries exactly DELAY_TIME old or older are dropped from the kept list.
                    if(timeForward < Config.DELAY_TIME) {
                        newList.add(rwt);
                    }

                    // Checked over every entry, including ones just dropped as too old, so a
                    // single aged sighting is enough to allow a start.
                    if(timeForward > Config.MIN_DELAY_TIME) {
                        isTimeToStart = true;
                    }
                }

                if(!isTimeToStart || newList.size() <= Config.MIN_BATCH_SIZE) {
                    Logger.d("[BleReceiver] newList.size() <= MIN_BATCH_SIZE ..." + newList.size());
                    resultDic.put(key, newList);
                } else {
                    Logger.d("[BleReceiver] newList.size() > MIN_BATCH_SIZE");
                    // Clearing the list means the next start for this name needs a fresh run of
                    // more than MIN_BATCH_SIZE sightings.
                    resultDic.put(key, new ArrayList<ResultWithTime>());
                    Intent serviceIntent = new Intent(context.getApplicationContext(), BleOService.class);
                    // Entries are appended in arrival order, so the last kept entry is the newest
                    // sighting for this name.
                    serviceIntent.putExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, newList.get(newList.size() - 1).result);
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
}
