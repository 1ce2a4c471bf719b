/*
 * Pairs a ScanResult with the millisecond time BleReceiver got it, for age-based pruning.
 */
package kr.co.bridarel.blecarkey;

import android.bluetooth.le.ScanResult;

public class ResultWithTime {
    long receivedTime = 0;
    ScanResult result = null;
    ResultWithTime(long time, ScanResult scanResult) {
        receivedTime = time;
        result = scanResult;
    }
}
