/*
 * Static logging entry point; the receivers, dialogs and Kalman filter all log through d.
 */
package kr.co.bridarel.blecarkey;

import android.os.Handler;

import java.net.DatagramSocket;

public class Logger {
    public static String deviceId = "";
    private static DatagramSocket socket;
    private static Handler handler;


    public static void d(String format, final Object... args)
    {
    }


}
