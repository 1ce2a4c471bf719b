/*
 * Holds app-wide settings as static fields of one class that is never instantiated for use.
 * Compile-time feature switches and tuning numbers are final constants. Mutable runtime state is
 * read and written directly by any code in the process. Those mutable fields start from the
 * defaults written here, with openLimit taken from Const and doorState from BleOService's enum.
 */
package kr.co.bridarel.blecarkey.common;

import android.content.Context;

import kr.co.bridarel.blecarkey.BleOService;

public class Config {
    /**
     * These are static final booleans, so they are compile-time constants and code guarded by them
     * can be left out of the build; changing one needs a rebuild, not a runtime setting.
     */
    public static final boolean __DEBUG = false;
    public static final boolean __UI_ONLY = false;
    public static final boolean __STATUS = true;

    public static final boolean __FIND_WITH_NAME = true;
    public static final boolean __PAIRING = true;
    public static final boolean __AUTO_CONNECT = false;
    public static final boolean __NORDIC = true;
    public static final boolean __CRYPT = true;
    public static final boolean __DEVICE_RSSI = true;

    public static final String BT_DEVICE_NAME = "EasyKey";
    /**
     * The prefix length 7 equals the character count of BT_DEVICE_NAME, and the total leaves room
     * for 14 more characters after it.
     */
    public static final int BT_DEVICE_NAME_LENGTH = 7 + 14;
    public static final int BT_DEVICE_PREFIX_LENGTH = 7;
    /**
     * The reserved arrays below each hold exactly three entries, so this count and those arrays
     * must change together.
     */
    public final static int NO_OF_RESERVE = 3;
    public static final int DELAY_TIME = 5100;
    public static final int MIN_DELAY_TIME = 1000;
    public static final int BT_DELAY_TIME = 100;
    public static final int BUTTON_DISABLE_TIME = 200;
    public static final int diffOpenConnect = 18;
    public static final int MIN_BATCH_SIZE = 3;

    /**
     * Unlike the flags above, these are not final, so they can be switched at runtime.
     */
    public static boolean __FOREGROUND_SERVICE = true;
    public static boolean __USE_RECEIVER = true;
    public static final boolean __UDP_DEBUG = false;
    public static Context context;

    public static String deviceId = "";

    // basic boolean
    public static boolean fAutoMode = true;
    public static boolean fValetMode;

    public static float frameRate = 1.0f;
    public static int openLimit = Const.DEFAULT_OPEN_LIMIT;

    public static int screenWidth = 1080;

    public static String statusMessage = "";
    public static BleOService.DOOR_STATE doorState = BleOService.DOOR_STATE.sUNKNOWN;
    public static boolean isEasyCarConnected = false;
    public static String passwdStr = "";

    /**
     * Three parallel slots indexed 0 to 2; each starts with an empty name and mac and is checked.
     */
    public static String reservedName[] = {"", "", ""};
    public static String reservedMac[] = {"", "", ""};
    public static boolean[] reservedChecked = {true, true, true};

    public static boolean fSoundEffect = true;
    public static boolean fHighSignal = false;
    public static String connectedDeviceName = "";

    public static int debugStatus = 0;
    /**
     * These are boxed Booleans rather than primitives, so unlike the boolean fields around them
     * they can hold null.
     */
    public static Boolean fPauseAutoFunction = false;
    public static Boolean fDidShowPrivacy = false;


    public static final double kalman_intial_value = -100;
    public static final double kalman_estimated_error = 54.6;
    public static final double kalman_process_noise = 4;
    public static final double kalman_sensor_noise = 60;
    public static final double kalman_sensor_noise_slow = 800;

    public static final String DEBUG_SERVER_IP = "203.0.113.7";
    public static final short DEBUG_SERVER_PORT = 9999;
}
