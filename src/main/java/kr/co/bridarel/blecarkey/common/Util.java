package kr.co.bridarel.blecarkey.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import kr.co.bridarel.blecarkey.BleOService;

/**
 * Persists Config through the app's SharedPreferences and manages the reserved vehicle slots,
 * which fill from index 0 without gaps.
 */
public class Util {
    /**
     * Every value saved so far is stored under this name. Changing it starts from empty
     * preferences.
     */
    private static final String PREFERENCES_NAME = "EasyKey";

    /**
     * The open limits that BleOService knows, one per LevelDialog step 0..5.
     */
    private static final int[] OPEN_LIMITS = {3, 5, 7, 10, 15, 20};

    /**
     * These are indexed by slot number. Each array needs at least Config.NO_OF_RESERVE entries, or
     * restoreState and saveState throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] KEY_NAMES = {Const.KEY_NAME1, Const.KEY_NAME2, Const.KEY_NAME3};
    private static final String[] KEY_MACS = {Const.KEY_MAC1, Const.KEY_MAC2, Const.KEY_MAC3};
    private static final String[] KEY_CHECKEDS = {Const.KEY_CHECKED1, Const.KEY_CHECKED2, Const.KEY_CHECKED3};

    /**
     * Config.context must be set first; while it is null this throws NullPointerException.
     */
    private static SharedPreferences getPreferences() {
        return Config.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A key that is absent keeps the field's current value, except the open limit, which falls
     * back to Const.DEFAULT_OPEN_LIMIT.
     */
    public static void restoreState() {
        SharedPreferences preferences = getPreferences();

        Config.deviceId = preferences.getString(Const.KEY_DEVICEID, "");
        // The UUID's 32 hex digits, without dashes, are cut to the first 16 and upper-cased.
        if (Config.deviceId.length() == 0) {
            // Made once: the module pairs with this id, so it is stored at once and kept.
            Config.deviceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
            preferences.edit().putString(Const.KEY_DEVICEID, Config.deviceId).apply();
        }
        Config.fAutoMode = preferences.getBoolean(Const.KEY_AUTO_MODE, Config.fAutoMode);
        Config.fValetMode = preferences.getBoolean(Const.KEY_VALET_MODE, Config.fValetMode);
        Config.openLimit = preferences.getInt(Const.KEY_OPEN_LIMIT, Const.DEFAULT_OPEN_LIMIT);
        for (int i = 0; i < Config.NO_OF_RESERVE; i++) {
            Config.reservedName[i] = preferences.getString(KEY_NAMES[i], Config.reservedName[i]);
            Config.reservedMac[i] = preferences.getString(KEY_MACS[i], Config.reservedMac[i]);
            Config.reservedChecked[i] = preferences.getBoolean(KEY_CHECKEDS[i], Config.reservedChecked[i]);
        }
        Config.passwdStr = preferences.getString(Const.KEY_PASSWD, Config.passwdStr);
        // valueOf throws IllegalArgumentException when the stored name is no longer a DOOR_STATE
        // constant, so renaming a constant breaks restoring.
        Config.doorState = BleOService.DOOR_STATE.valueOf(preferences.getString(Const.KEY_DOOR_STATE, Config.doorState.name()));
        Config.fSoundEffect = preferences.getBoolean(Const.KEY_EFFECT, Config.fSoundEffect);
        Config.fHighSignal = preferences.getBoolean(Const.KEY_HIGH_SIGNAL, Config.fHighSignal);
        Config.fDidShowPrivacy = preferences.getBoolean(Const.KEY_SHOW_PRIVACY, Config.fDidShowPrivacy);
    }

    /**
     * All fields go through one editor and one apply. The in-memory preferences change at once,
     * and the disk write follows later.
     */
    public static void saveState() {
        SharedPreferences.Editor editor = getPreferences().edit();

        editor.putString(Const.KEY_DEVICEID, Config.deviceId);
        editor.putBoolean(Const.KEY_AUTO_MODE, Config.fAutoMode);
        editor.putBoolean(Const.KEY_VALET_MODE, Config.fValetMode);
        editor.putInt(Const.KEY_OPEN_LIMIT, Config.openLimit);
        for (int i = 0; i < Config.NO_OF_RESERVE; i++) {
            editor.putString(KEY_NAMES[i], Config.reservedName[i]);
            editor.putString(KEY_MACS[i], Config.reservedMac[i]);
            editor.putBoolean(KEY_CHECKEDS[i], Config.reservedChecked[i]);
        }
        editor.putString(Const.KEY_PASSWD, Config.passwdStr);
        editor.putString(Const.KEY_DOOR_STATE, Config.doorState.name());
        editor.putBoolean(Const.KEY_EFFECT, Config.fSoundEffect);
        editor.putBoolean(Const.KEY_HIGH_SIGNAL, Config.fHighSignal);
        editor.putBoolean(Const.KEY_SHOW_PRIVACY, Config.fDidShowPrivacy);
        editor.apply();
    }

    /**
     * This counts slots from 0 up to the first empty MAC, so it relies on the slots having no
     * gaps. MACs {"A", "", "B"} give 1, and "B" is never seen.
     */
    public static int getReservedNo() {
        int reservedNo = 0;
        while (reservedNo < Config.NO_OF_RESERVE && Config.reservedMac[reservedNo].length() > 0) {
            reservedNo++;
        }
        return reservedNo;
    }

    /**
     * index is not checked; outside the arrays it throws.
     */
    public static String getModuleMacaddress(int index) {
        return Config.reservedMac[index];
    }

    /**
     * The first registered slot holding this MAC, or -1 when none does.
     */
    private static int indexOfMac(String mac) {
        for (int i = 0; i < getReservedNo(); i++) {
            if (Config.reservedMac[i].equals(mac)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The name of the slot holding this MAC, or "" when none does.
     */
    public static String getNameWithMac(String mac) {
        int index = indexOfMac(mac);
        return index < 0 ? "" : Config.reservedName[index];
    }

    /**
     * Puts the module into the first free slot, checked, as the one vehicle in use.
     */
    public static void addModule(String mac, String name) {
        // When every slot is full, the module is dropped without notice. Callers can compare
        // getReservedNo before and after.
        int index = getReservedNo();
        if (index >= Config.NO_OF_RESERVE) {
            return;
        }
        Config.reservedMac[index] = mac;
        Config.reservedName[index] = name;
        Config.reservedChecked[index] = true;
    }

    public static void updateModule(String mac, String name) {
        // This renames every registered slot with this MAC. An unknown MAC changes nothing.
        for (int i = 0; i < getReservedNo(); i++) {
            if (Config.reservedMac[i].equals(mac)) {
                Config.reservedName[i] = name;
            }
        }
    }

    /**
     * Removes slot index and moves the later slots down, so the slots stay without gaps.
     */
    public static void deleteModule(int index) {
        // With three slots, deleting 0 moves slots 1 and 2 down to 0 and 1. An index at or past
        // the last slot skips the loop and only clears the last slot; a negative index throws.
        for (int i = index; i < Config.NO_OF_RESERVE - 1; i++) {
            Config.reservedMac[i] = Config.reservedMac[i + 1];
            Config.reservedName[i] = Config.reservedName[i + 1];
            Config.reservedChecked[i] = Config.reservedChecked[i + 1];
        }
        // Clearing the last slot keeps the count right, because getReservedNo stops at its empty
        // MAC.
        Config.reservedMac[Config.NO_OF_RESERVE - 1] = "";
        Config.reservedName[Config.NO_OF_RESERVE - 1] = "";
        Config.reservedChecked[Config.NO_OF_RESERVE - 1] = false;
    }

    public static boolean checkModuleWithMac(String mac) {
        return indexOfMac(mac) >= 0;
    }

    /**
     * Index on LevelDialog's odd scale (-1, 1, 3, 5, 7, 9) to open limit; (index + 1) / 2 is the
     * dialog step.
     */
    public static int openLimitFromIndex(int index) {
        // Java division truncates toward zero, then the step is clamped. -1 and 0 give step 0 (3),
        // 5 gives step 3 (10), and 11 gives step 6, clamped to 5 (20).
        int step = Math.max(0, Math.min(OPEN_LIMITS.length - 1, (index + 1) / 2));
        return OPEN_LIMITS[step];
    }

    /**
     * Open limit, or a live strength 0..100, to the odd index of the highest step it reaches.
     */
    public static int indexFromOpenLimit(int value) {
        // 10 and 12 both give step 3 and index 5, 2 gives -1, and 100 gives 9.
        // openLimitFromIndex(indexFromOpenLimit(v)) returns v for every v in OPEN_LIMITS.
        int step = 0;
        while (step + 1 < OPEN_LIMITS.length && value >= OPEN_LIMITS[step + 1]) {
            step++;
        }
        return 2 * step - 1;
    }

    /**
     * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF) of the string's UTF-8 bytes.
     */
    public static int getCrc16(String str) {
        // An empty string gives 0xFFFF; "123456789" gives 0x29B1, the check value of this CRC.
        int crc = 0xFFFF;
        for (byte b : str.getBytes(StandardCharsets.UTF_8)) {
            // The byte is read as 0..255 and enters the top of the 16-bit register.
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // The int may grow past 16 bits here. Only bit 15 is tested, and the higher bits
                // are cut off below.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
