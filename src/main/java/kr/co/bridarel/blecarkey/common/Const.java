/*
 * Defines string key names for values such as the device id, modes, open limit, password, door
 * state, sound effect and privacy display. It also holds one numeric default and two notification
 * button identifiers. All are compile-time constants with no behavior.
 */
package kr.co.bridarel.blecarkey.common;

public class Const {
    public static final String KEY_DEVICEID = "DEVICE_ID";
    public static final String KEY_AUTO_MODE = "AUTO_MODE";
    public static final String KEY_VALET_MODE = "VALET_MODE";

    public static final String KEY_OPEN_LIMIT = "OPEN_LIMIT";

    /**
     * Slots 1 to 3 each get a name, mac and checked key, one slot per entry in Config's
     * three-element reserved arrays.
     */
    public static final String KEY_NAME1 = "name1";
    public static final String KEY_MAC1 = "mac1";
    public static final String KEY_CHECKED1 = "checked1";

    public static final String KEY_NAME2 = "name2";
    public static final String KEY_MAC2 = "mac2";
    public static final String KEY_CHECKED2 = "checked2";

    public static final String KEY_NAME3 = "name3";
    public static final String KEY_MAC3 = "mac3";
    public static final String KEY_CHECKED3 = "checked3";

    public static final String KEY_STATE = "STATE";
    public static final String KEY_PASSWD = "PASSWD";

    public static final String KEY_DOOR_STATE = "DOOR_STATE";

    public static final String KEY_EFFECT = "SOUND_EFFECT";

    /**
     * Config.openLimit starts from this value.
     */
    public static final int DEFAULT_OPEN_LIMIT = 3;

    public static final String KEY_HIGH_SIGNAL = "HIGH_SIGNAL";

    public static final String KEY_SHOW_PRIVACY = "SHOW_PRIVACY";
    public static final String KEY_NOTI_BUTTON_KIND = "BR_KIND";

    /**
     * Each value is the same text as its constant's name.
     */
    public static final String NOTI_BUTTON_LOCK = "NOTI_BUTTON_LOCK";
    public static final String NOTI_BUTTON_UNLOCK = "NOTI_BUTTON_UNLOCK";
}
