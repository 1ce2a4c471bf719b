/*
 * Runs as a foreground Android service that finds a registered Bluetooth LE car module, connects
 * to it over GATT, authenticates with text commands, and then locks or unlocks the car from the
 * filtered signal strength. A repeating 500 ms Timer drives a state machine held in state:
 * scanning, connecting, service discovery, registration or authentication requests, connected
 * polling and reconnect, each with its own tick counter and timeout. Scan results, GATT callbacks,
 * notification buttons and bound clients all feed in. Most actions are posted as MSG_BLE_COMMAND
 * messages to the service's own Messenger, so doBleCommand carries them out one at a time on the
 * handler thread. Module replies arrive as notifications that readAction parses, and results go
 * out to bound clients through sendMessage and into shared Config fields.
 */
package kr.co.bridarel.blecarkey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import kr.co.bridarel.blecarkey.common.Config;
import kr.co.bridarel.blecarkey.common.Const;
import kr.co.bridarel.blecarkey.common.Util;

public class BleOService extends Service {
    /**
     * On API 26+, setLegacy(false) lets the scan report extended advertisements as well as legacy
     * ones. Low-latency mode with a report delay of 0 hands over each result as soon as it is seen
     * instead of batching. Both startScan calls in doScaning use these settings.
     */
    private static final ScanSettings SCAN_SETTINGS = Build.VERSION.SDK_INT >= 26 ? new ScanSettings.Builder().setLegacy(false).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build() : new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();

    /**
     * Sound handle returned by mSoundPool.load in onCreate; updateDoorState plays it on lock and
     * unlock when sound effects are enabled.
     */
    private int mSoundId;
    private SoundPool mSoundPool = null;
    /**
     * Door state kept in Config.doorState. updateDoorState reports sCLOSE to clients as
     * STATUS_SUB_CLOSE and every other value as STATUS_SUB_OPEN.
     */
    public enum DOOR_STATE {sUNKNOWN, sCLOSE, sOPEN};

    protected static String macAddressStr = null;

    /**
     * Values for Message.what. REGISTER, UNREGISTER, SET_VALUE and BLE_COMMAND arrive at
     * IncomingHandler; EASY_BLE_STATUS and SHOW_STATUS are sent out to clients by sendMessage.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_SET_VALUE = 3;
    public static final int MSG_EASY_BLE_STATUS = 4;
    public static final int MSG_SHOW_STATUS = 7;
    public static final int MSG_BLE_COMMAND = 8;

    /**
     * Command codes carried in arg1 of a MSG_BLE_COMMAND message, with the subcommand in arg2 and
     * any string payload in obj; doBleCommand dispatches on them.
     */
    public static final int CMD_SCAN_DEVICE = 102;
    public static final int CMD_STOP_SCAN = 103;
    public static final int CMD_CONNECT = 105;
    public static final int CMD_GET_RSSI = 106;
    public static final int CMD_WRITE = 107;
    public static final int CMD_DOOR = 108;
    public static final int CMD_OPEN_LIMIT = 109;
    public static final int CMD_AUTO_MODE = 111;
    public static final int CMD_VALET_MODE = 112;
    public static final int CMD_SET_PASSWD = 113;
    public static final int CMD_VALET_REGISTER = 114;
    public static final int CMD_AUTH_REG = 115;
    public static final int CMD_AUTH_DEL = 116;
    public static final int CMD_AUTH_REQ = 117;
    public static final int CMD_DISCONNECT = 118;
    public static final int CMD_DELAY_GET_RSSI = 119;
    public static final int CMD_WRITE_NO_WAIT = 120;

    /**
     * Subcommands of CMD_AUTH_REG: START enters registration mode, STOP leaves it.
     */
    public static final int CMD_SUB_START = 0;
    public static final int CMD_SUB_STOP = 1;

    // CMD_DOOR 의 subCommand 와 DOOR 상태 값
    public static final int STATUS_SUB_CLOSE = 0;
    /**
     * Besides being CMD_DOOR subcommands, these numbers are sent to clients as arg2 of
     * MSG_EASY_BLE_STATUS, so they must stay stable for both uses.
     */
    public static final int STATUS_SUB_OPEN = 1;
    public static final int STATUS_SUB_CONTINUE = 2;
    public static final int STATUS_SUB_CHANGE = 3;
    public static final int STATUS_SUB_DUMMY = 4;
    /**
     * Each DOWN/UP pair maps in doBleCommand to a manual-button command ending in 1 (press) or 2
     * (release).
     */
    public static final int STATUS_SUB_UNLOCK_DOWN = 5;
    public static final int STATUS_SUB_UNLOCK_UP = 6;
    public static final int STATUS_SUB_LOCK_DOWN = 7;
    public static final int STATUS_SUB_LOCK_UP = 8;
    public static final int STATUS_SUB_TRUNK_DOWN = 9;
    public static final int STATUS_SUB_TRUNK_UP = 10;
    public static final int STATUS_SUB_AUX1_DOWN = 11;
    public static final int STATUS_SUB_AUX1_UP = 12;
    public static final int STATUS_SUB_AUX2_DOWN = 13;
    public static final int STATUS_SUB_AUX2_UP = 14;

    /**
     * Aliases reuse 0 and 1; clients tell them apart by the STATUS_CMD_* kind sent alongside in
     * arg1.
     */
    public static final int STATUS_SUB_DISCONNECTED = STATUS_SUB_CLOSE;
    public static final int STATUS_SUB_CONNECTED = STATUS_SUB_OPEN;
    public static final int STATUS_SUB_DISABLED = STATUS_SUB_CLOSE;

    /**
     * The values from 15 on are separate from the DOWN/UP range. VALETON, VALETOFF and CARRYON are
     * used in this service; the others are defined for clients.
     */
    public static final int STATUS_SUB_MCLOSE = 15;
    public static final int STATUS_SUB_MOPEN = 16;
    public static final int STATUS_SUB_TRANK = 17;

    public static final int STATUS_SUB_VALETON = 18;
    public static final int STATUS_SUB_VALETOFF = 19;

    public static final int STATUS_SUB_CARRYON = 20;

    public static final int STATUS_SUB_AUX1 = 21;
    public static final int STATUS_SUB_AUX2 = 22;
    public static final int STATUS_SUB_UNLOCK30SEC = 23;

    /**
     * Kind of status report, sent as arg1 of MSG_EASY_BLE_STATUS; it decides how the client reads
     * arg2.
     */
    public static final int STATUS_CMD_CONNECT = 201;
    public static final int STATUS_CMD_BLE = 202;
    public static final int STATUS_CMD_DOOR = 203;
    public static final int STATUS_CMD_RSSI = 204;
    public static final int STATUS_CMD_AUTH_REG = 205;
    public static final int STATUS_CMD_PASS_REG = 206;
    public static final int STATUS_CMD_AUTH_REQ = 207;
    public static final int STATUS_CMD_REMOCON_REG = 208;

    /**
     * Results sent as arg2 with the AUTH_REG, PASS_REG and REMOCON_REG kinds: 0 means success, 1
     * means failure.
     */
    public static final int STATUS_AUTH_REG_OK = 0;
    public static final int STATUS_AUTH_REG_NG = 1;
    public static final int STATUS_PASS_REG_OK = 0;
    public static final int STATUS_PASS_REG_NG = 1;
    public static final int STATUS_REMOCON_REG_OK = 0;
    public static final int STATUS_REMOCON_REG_NG = 1;

    private static final boolean SHOW_TOAST = true;

    /**
     * Connection state machine stepped by the timer in runThread. doScaning sets sSCANNING,
     * doConnection sets sCONNECTING, a GATT connect sets sDISCOVER_SERVICE, discovery leads to
     * sAUTH_REQ or sREG_REQUEST, and an OK+AUTH reply sets sCONNECTED. sPRE_DISCONNECT and
     * sRECONNECT handle dropped links. The timer does nothing in sPAIRING and only logs in
     * sFINISH.
     */
    protected enum STATE {sINIT, sSCANNING, sPAIRING, sCONNECTING, sDISCOVER_SERVICE, sAUTH_REQ, sCONNECTED, sREG_REQUEST, sPRE_DISCONNECT, sRECONNECT, sFINISH};

    /**
     * Broadcast PendingIntent used for API 26+ scans. doScaning creates it once and reuses it, so
     * stopScan is given the same PendingIntent that startScan received.
     */
    protected PendingIntent broadcastPendingIntent;

    /**
     * Used both as the id of the notification channel and as the channel passed to the builder on
     * API 26+.
     */
    private String CHANNEL_ID = "ForegroundService EasyKey";

    /**
     * Written from the timer thread, the handler thread and GATT callbacks; sendCurrentState
     * reports to clients whether it equals sCONNECTED.
     */
    protected STATE state = STATE.sINIT;
    /**
     * replyTo messengers of bound clients. Adds and removes lock on the service instance, the same
     * lock the synchronized sendMessage holds while it iterates.
     */
    protected ArrayList<Messenger> clientMessengers = new ArrayList<>();

    protected int command = 0;
    /**
     * Serves two purposes: onBind hands out its binder to clients, and sendBleCommandMessage posts
     * internal commands to it. GATT and timer threads therefore hand BLE work to the one handler
     * thread in posting order.
     */
    protected final Messenger incommingMessenger = new Messenger(new IncomingHandler());
    /**
     * The single repeating 500 ms tick. Null means it is not running, and many callers check that
     * before calling runThread.
     */
    private Timer timer = null;

    protected BluetoothAdapter  btAdapter = null;
    /**
     * Fetched from the adapter on the first doScaning and cleared in onDestroy.
     */
    private BluetoothLeScanner scanner = null;
    /**
     * Rebuilt by each doScaning from the registered MAC addresses. In registration mode it stays
     * empty, which makes the scan unfiltered.
     */
    protected List<ScanFilter> scanFilters = new ArrayList<>();

    /**
     * The module picked by scanResult; doConnection connects to it and disconnect commands compare
     * its address.
     */
    protected BluetoothDevice	easyBleDevice = null;
    protected BluetoothGattCharacteristic ioGattCharacteristic = null;
    /**
     * GATT of a fresh connection between the connect callback and service discovery; the
     * sDISCOVER_SERVICE tick retries discoverServices on it.
     */
    protected BluetoothGatt tempGatt;
    /**
     * GATT adopted once the write characteristic is found. It is the only GATT whose notifications
     * and RSSI readings are acted on, and doWrite and doGetRssi use it.
     */
    protected BluetoothGatt easyBlueGatt;
    /**
     * Most of these counters count 500 ms timer ticks spent in one state and are reset when that
     * state is entered; continueCounter and watchdogCounter count RSSI readings instead.
     */
    protected int scanCounter = 0;
    private int scanBlinkCounter = 0;
    protected int connectCounter = 0;
    protected int regReqCounter = 0;
    protected int continueCounter = 0;
    protected int watchdogCounter = 0;
    protected int authReqCounter = 0;
    protected int disconnectCounter = 0;
    protected int reconnectCounter = 0;

    protected int rssiCounter = 0;
    protected int rssiSendCounter = 0;
    /**
     * RSSI the module reports in OK+Get: and OK+RSSI[ replies, starting at -90. onReadRemoteRssi
     * uses it as a ceiling on the phone's own reading.
     */
    protected int deviceRssi = -90;
    protected final int maxRssi = 5;
    /**
     * Window of the last maxRssi (5) samples, allocated in onCreate and filled with -100 by
     * clearRssis.
     */
    protected int rssis[] = null;

    protected boolean isConnected = false;
    /**
     * Working copies of Config.openLimit and Config.fAutoMode, loaded in initService and changed
     * by CMD_OPEN_LIMIT and CMD_AUTO_MODE.
     */
    protected int openLimit = Const.DEFAULT_OPEN_LIMIT;
    protected boolean fAutoMode = true;
    /**
     * Smooths RSSI readings both in scanResult and in onReadRemoteRssi; resetRssi puts it back to
     * its initial values after a disconnect.
     */
    protected Kalman kalman = null;

    /**
     * Registration mode. While true, scans are unfiltered, the registered-MAC check is skipped,
     * and XT+REGREQ is sent after discovery instead of XT+AUTH.
     */
    protected boolean fRegister = false;
    /**
     * MAC address mapped to the time of its last failed XT+REGREQ. While registering, a module
     * that failed less than 3100 ms ago is ignored both in scanResult and on connect. Created on
     * the first failure.
     */
    protected HashMap<String, Long> authFailDic;
    /**
     * Time of the last spaced write; doWrite holds back the next spaced write until enough time
     * has passed.
     */
    protected long writeTime = new Date().getTime();
    /**
     * Starts 3000 ms in the past. Automatic door commands need more than 4000 ms since the last
     * one, so the first becomes possible about 1 s after the service is created.
     */
    protected long doorActionTime = new Date().getTime()-3000;
    protected long regStartTime = 0;   // 인증 요청후 23초 지나도록 인증 완료되지 않으면 .....
    /**
     * Time of the last accepted scan result; scanResult ignores results that arrive within 150 ms
     * of it.
     */
    protected long connectStartTime = new Date().getTime();

    /**
     * Four lowercase hex digits worked out from the OK+AUTH reply; doWrite appends them to
     * unlock-type door commands. Empty until the first successful authentication.
     */
    protected String cryptCrc16 = "";
    /**
     * Counts connected ticks while the door is open in auto mode. A value of -1 stops counting
     * until an unlock sets it back to 0.
     */
    protected int autoPauseMessageCounter = 0;
    /**
     * Time of the last accepted onServicesDiscovered; a repeat within 1000 ms is ignored.
     */
    protected long authReqTime = new Date().getTime();

    protected BluetoothAdapter.LeScanCallback mLeScanCallback;

    /**
     * Registered in onCreate and unregistered in onDestroy; it follows adapter power changes.
     */
    private final BroadcastReceiver mBluetoothStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d("[BleOService] mBluetoothStatusChangeReceiver onReceive action:"+action);
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Logger.d("[BleOService] mBluetoothStatusChangeReceiver STATE_OFF");
                        // When the adapter turns off, the device, GATT and characteristic
                        // references are dropped without closing, so the next cycle starts again
                        // from sINIT.
                        BleOService.this.state = STATE.sINIT;
                        BleOService.this.easyBleDevice = null;
                        BleOService.this.easyBlueGatt = null;
                        BleOService.this.ioGattCharacteristic = null;
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Logger.d("[BleOService] mBluetoothStatusChangeReceiver STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Logger.d("[BleOService] mBluetoothStatusChangeReceiver STATE_ON");

                        // The permission result is only logged; nothing depends on it.
                        int permissionCheck = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                        Logger.d("[BleOService] mBluetoothStatusChangeReceiver STATE_ON permissionCheck: "+permissionCheck+" , PERMISSION_GRANTED: "+PackageManager.PERMISSION_GRANTED);

                        // When the adapter turns back on, the timer is restarted if it had
                        // stopped. In sINIT its first tick schedules doScaning.
                        if(timer == null) {
                            runThread();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Logger.d("[BleOService] mBluetoothStatusChangeReceiver STATE_TURNING_OFF");
                        break;
                }
            }
        }
    };
    /**
     * Used only before API 26. Maps each device name to its recent sightings, so that a device
     * counts as found only after repeated sightings.
     */
    HashMap<String, ArrayList<ResultWithTime>> resultDic = new HashMap<>();

    /**
     * Scan callback. doScaning and CMD_STOP_SCAN use it only before API 26. On API 26+ a result
     * passed here goes straight to scanResult without batching.
     */
    protected ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result)
        {
            Logger.d("[BleOService]onScanResult");
            BluetoothDevice device = result.getDevice();

            if (Build.VERSION.SDK_INT >= 26) {
                int rssi = result.getRssi();
                scanResult(device, rssi);
            } else {
                long receivedTime = System.currentTimeMillis();
                String name = device.getName();
                Logger.d("[BleOService]onScanResult name: "+name);
                if (name != null) {
                    // The name must have exactly BT_DEVICE_NAME_LENGTH characters and begin with
                    // BT_DEVICE_NAME. Other names are dropped before anything is stored.
                    if (name.length() == Config.BT_DEVICE_NAME_LENGTH) {
                        String s = name.substring(0, Config.BT_DEVICE_PREFIX_LENGTH); // length 7

                        if (Config.BT_DEVICE_NAME.equals(s)) {
                            Logger.d("[BleService] resutl: " + name);
                            ArrayList<ResultWithTime> resultWithTimes = resultDic.get(name);
                            if (resultWithTimes == null) {
                                resultWithTimes = new ArrayList<>();
                            }
                            // The sighting is appended under its name together with its arrival
                            // time, and the list is put back in case it was newly created.
                            resultWithTimes.add(new ResultWithTime(receivedTime, result));
                            resultDic.put(name, resultWithTimes);
                            // Every stored name is checked on each result. Whenever any name
                            // qualifies, scanResult receives the device and RSSI of the result
                            // that just arrived.
                            for (String key : resultDic.keySet()) {
                                ArrayList<ResultWithTime> currentDeviceResults = resultDic.get(key);
                                Logger.d("[BleService] resultWithTimes.size(): " + currentDeviceResults.size());

                                // Pruning starts only once a name holds at least MIN_BATCH_SIZE
                                // sightings; below that, entries keep piling up.
                                if (currentDeviceResults.size() >= Config.MIN_BATCH_SIZE) {
                                    Logger.d("[BleService] resultWithTimes.size() >= MIN_BATCH_SIZE");
                                    ArrayList<ResultWithTime> newResultWithTimes = new ArrayList<>();

                                    // 최근 5.1초 이내의 결과만 남긴다.
                                    for (ResultWithTime resultWithTime : currentDeviceResults) {
                                        // Keeps sightings younger than Config.DELAY_TIME, measured
                                        // from the current result's arrival time.
                                        long durationMillis = receivedTime - resultWithTime.receivedTime;
                                        if (durationMillis < Config.DELAY_TIME) {
                                            newResultWithTimes.add(resultWithTime);
                                        }
                                    }

                                    // Two or more recent sightings confirm the device. For
                                    // example, sightings 200 ms and 900 ms before the current one
                                    // both fall inside the window, so 2 remain. The list is then
                                    // emptied, so the next confirmation needs fresh sightings.
                                    if (newResultWithTimes.size() >= 2) {
                                        Logger.d("[BleService] newList.size() >= MIN_BATCH_SIZE");
                                        resultDic.put(key, new ArrayList<>());

                                        int rssi = result.getRssi();
                                        scanResult(device, rssi);
                                        Logger.d("[BleService] Send to Service ..................................................................");
                                    } else {
                                        Logger.d("[BleService] newList.size() < MIN_BATCH_SIZE ..." + newResultWithTimes.size());
                                        // Otherwise only the recent sightings are kept, so stale
                                        // ones do not count toward a later confirmation.
                                        resultDic.put(key, newResultWithTimes);
                                    }
                                }
                            }
                        } else {
                            Logger.d("[BleService] Config.BT_DEVICE_NAME: " + Config.BT_DEVICE_NAME);
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Scan errors are only logged and the state is left as it is; the timer's sSCANNING
            // handling decides what happens next.
            switch (errorCode) {
                case SCAN_FAILED_ALREADY_STARTED:
                    Logger.d("[BleOService] SCAN_FAILED_ALREADY_STARTED");
                    break;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    Logger.d("[BleOService] SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                    break;
                case SCAN_FAILED_INTERNAL_ERROR:
                    Logger.d("[BleOService] SCAN_FAILED_INTERNAL_ERROR");
                    break;
                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    Logger.d("[BleOService] SCAN_FAILED_FEATURE_UNSUPPORTED");
                    break;
                default:
                    Logger.d("[BleOService] Scan failed, unknown error code");
                    break;
            }
        }
    };
    /**
     * Passed to connectGatt in doConnection. Its methods run on a Bluetooth binder thread and
     * mostly hand work back to the handler through sendBleCommandMessage.
     */
    public BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        // When discoverServices last started; a connection that completes within 5000 ms of that
        // is closed as a duplicate.
        private long mDiscoverServiceTime = 0;
        // The second part of the last notification that held two replies; it is put in front of a
        // following notification that has 3 or fewer characters.
        private String unHandledCmd = "";

        @Override
        public void onConnectionStateChange(BluetoothGatt tempGatt, int status, int newState) {
            super.onConnectionStateChange(tempGatt, status, newState);
            Logger.d("[BleOService] onConnectionStateChange");
            if (newState == BluetoothProfile.STATE_CONNECTED) { // 연결됨
                // A connect reported while the adapter is off is ignored and the GATT is left
                // open.
                if (!btAdapter.isEnabled()) {
                    Logger.d("[BleOService] gatt connected but Bluetooth is not enabled ...");
                    return;
                }
                if (tempGatt == null || tempGatt.getDevice() == null || tempGatt.getDevice().getAddress() == null) {
                    Logger.d("[BleOService] gatt connected but gatt or gatt.getDevice is null");
                    return;
                }

                String macaddress = tempGatt.getDevice().getAddress();
                // Logger.deviceId is set to the connected MAC address.
                Logger.deviceId = macaddress;

                // 등록된 MacAddress 만 등록한다.
                if (fRegister || Util.checkModuleWithMac(macaddress)) {

                    // 등록에 실패한 모듈은 접속 하지 않는다.
                    if (fRegister && authFailDic != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // An unknown MAC gets 0 as its failure time, so timeDiff equals the
                            // current epoch time and passes. A module that failed 2000 ms ago is
                            // closed. The pre-O branch does the same with an explicit null check.
                            Long authFailTime = authFailDic.getOrDefault(macaddress, new Long(0));
                            long nowTime = new Date().getTime();
                            long timeDiff = nowTime - authFailTime;
                            if (timeDiff < 3100) {
                                Logger.d("[BleOService] onConnectionStateChange timeDiff:" + timeDiff + ", so return ...............");
                                tempGatt.close();
                                return;
                            }
                        } else {
                            Long authFailTime = authFailDic.get(macaddress);

                            if (authFailTime != null) {
                                long nowTime = new Date().getTime();
                                long timeDiff = nowTime - authFailTime;
                                if (timeDiff < 3100) {
                                    Logger.d("[BleOService] onConnectionStateChange timeDiff:" + timeDiff + ", so return ...............");
                                    tempGatt.close();
                                    return;
                                }
                            }
                        }
                    }

                    // 5초 이내에 다시 접속된 gatt 는 닫는다.
                    long nowTime = new Date().getTime();
                    // Prevents a second discovery for repeated connect events. For example, a
                    // connect at 10000 ms after a discovery started at 7000 ms differs by 3000 ms,
                    // which is under 5000, so the GATT is closed.
                    if (nowTime - mDiscoverServiceTime < 5000) {
                        Logger.d("[BleOService] gatt connected  already discoverService() so return. nowTime: " + nowTime + ", mDiscoverServiceTime: " + mDiscoverServiceTime);
                        tempGatt.close();
                        return;
                    }

                    Logger.d("[BleOService] gatt connected ---> discoverServices()");

                    // Even if discoverServices returns false, the state still moves to
                    // sDISCOVER_SERVICE. The timer then retries discovery on tempGatt every second
                    // tick and falls back to scanning after about 6 s.
                    if (!tempGatt.discoverServices()) {
                        Logger.d("[BleOService] gatt connected ---> discoverServices() fail .......... todo something");
                    }
                    mDiscoverServiceTime = nowTime;
                    BleOService.this.tempGatt = tempGatt;
                    Config.debugStatus = 4;
                    // Resetting connectCounter restarts the sDISCOVER_SERVICE timeout from zero.
                    connectCounter = 0;
                    state = STATE.sDISCOVER_SERVICE;

                    isConnected = true;
                    // The timer may have stopped itself after a long scan without clients, so it
                    // is restarted here.
                    if (timer == null) {
                        runThread();
                    }
                } else { // mac address is not registerd so disconnect
                    Logger.d("[BleOService] gatt connected but mac address is not registerd ...");
                    tempGatt.close();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { // 연결이 끊김
                // sPRE_DISCONNECT is set when discovery found no services and the GATT was closed.
                // The resulting disconnect is ignored, and the timer moves to scanning after a few
                // ticks.
                if (state == STATE.sPRE_DISCONNECT) {
                    Logger.d("[BleOService] bluetoothGattCallback STATE_DISCONNECTED STATE.sPRE_DISCONNECT --->  so no action ...");
                    return;
                }
                Logger.d("[BleOService] bluetoothGattCallback STATE_DISCONNECTED gatt disconnected easyBlueGatt is null: " + (easyBlueGatt == null));
                isConnected = false;

                Config.isEasyCarConnected = false;
                Config.connectedDeviceName = "";

                sendMessage(MSG_EASY_BLE_STATUS, STATUS_CMD_CONNECT, STATUS_SUB_DISCONNECTED, null);

                // In auto mode outside valet mode, losing the link counts as locking, so clients
                // hear the lock sound and see the door closed.
                if (Config.fAutoMode && Config.doorState != DOOR_STATE.sCLOSE && !Config.fValetMode) {
                    updateDoorState(DOOR_STATE.sCLOSE, true);
                }

                // Resets the Kalman filter so readings from before the drop do not carry over to
                // the next connection.
                resetRssi();
                if (btAdapter.isEnabled()) { // Bluetooth 가 동작 가능한 상태이다
                    // Tries to reconnect through the same GATT and keeps it as easyBlueGatt. In
                    // sRECONNECT the timer calls connect() every tick and falls back to doScaning
                    // on the fifth tick; scanResult also accepts results in this state.
                    tempGatt.connect();
                    easyBlueGatt = tempGatt; // try to re-connection next time
                    state = STATE.sRECONNECT;
                    reconnectCounter = 0;

                } else {
                    Logger.d("[BleOService] STATE_DISCONNECTED but Bluetooth is not enabled ...");
                    doScaning();
                }

                // Replaces foreground notification 1 with the version that has no lock or unlock
                // buttons.
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(1, createNotification(false));
            } else {
                Logger.d("[BleOService] onConnectionStateChange: Unknown state:" + newState);
            }
        }

        // New services discovered
        @Override
        public void onServicesDiscovered(BluetoothGatt easyBlueGatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.d("[BleOService] onServicesDiscovered() # New GATT service discovered.");

                // authReqTime is updated before the checks below, so two callbacks within 1000 ms
                // run the handshake only once.
                if (System.currentTimeMillis() - authReqTime < 1000) {
                    Logger.d("[BleOService] onServicesDiscovered() # already auth req");
                    return;
                }
                authReqTime = System.currentTimeMillis();
                // A connection without services is closed. sPRE_DISCONNECT tells the disconnect
                // callback to stay quiet, and the timer rescans later.
                if (easyBlueGatt.getServices().size() == 0) {
                    Logger.d("[BleOService] onServicesDiscovered() sercice count == 0 --> so disconnect");
                    Config.isEasyCarConnected = false;
                    isConnected = false;
                    disconnectCounter = 0;
                    sendBleCommandMessage(BleOService.CMD_STOP_SCAN, 0);
                    state = STATE.sPRE_DISCONNECT;
                    easyBlueGatt.close();
                    Config.debugStatus = 7;
                    return;
                }

                BluetoothGattService         service = null;
                BluetoothGattCharacteristic  characteristic;
                // UUIDs in the 16-bit Bluetooth base form: service fff0, write characteristic fff2
                // used by doWrite, and notify characteristic fff1 whose changes reach
                // onCharacteristicChanged.
                service = easyBlueGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                if (service != null) {
                    ioGattCharacteristic = service.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
                    characteristic  = service.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                    if (characteristic == null) {   // error 로 처리해야함
                        Logger.d("[BleOService]characteristic == null !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    }
                    // Notifications must be enabled both on the local GATT and on the module, by
                    // writing ENABLE_NOTIFICATION_VALUE to the standard 0x2902 client
                    // configuration descriptor; without either step no replies arrive.
                    easyBlueGatt.setCharacteristicNotification(characteristic, true);

                    for (BluetoothGattDescriptor desc : characteristic.getDescriptors()) {
                        Logger.d("[BleOService]# descripter  UUID: " + desc.getUuid());
                    }

                    BluetoothGattDescriptor descriptor =
                            characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        easyBlueGatt.writeDescriptor(descriptor);
                    }
                }
                // Finding the write characteristic marks success: scanning stops and this GATT
                // becomes easyBlueGatt, which notifications and RSSI readings are checked against.
                if (ioGattCharacteristic != null) {
                    Config.debugStatus = 5;
                    sendBleCommandMessage(CMD_STOP_SCAN, 0); // scan stop
                    BleOService.this.easyBlueGatt = easyBlueGatt;
                    easyBleDevice = easyBlueGatt.getDevice();

                    if (fRegister) {
                        // In registration mode XT+REGREQ plus Config.deviceId goes out 300 ms
                        // later from a separate Timer thread, and the state becomes sREG_REQUEST
                        // with its resend counter reset.
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                sendBleCommandMessage(CMD_WRITE, 0, "XT+REGREQ" + Config.deviceId);
                                state = STATE.sREG_REQUEST;
                                regReqCounter = 0;
                            }
                        }, 300);
                    } else {
                        // The normal path writes XT+AUTH without spacing. doWrite appends
                        // Config.deviceId only while the state is sAUTH_REQ, which is set here,
                        // and the sAUTH_REQ tick resends it about once a second.
                        sendBleCommandMessage(CMD_WRITE_NO_WAIT, 0, "XT+AUTH");
                        state = STATE.sAUTH_REQ;
                        authReqCounter = 0;
                    }
                }
            } else {
                Logger.d("# onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.d("[BleOService] onCharacteristicRead() # Read characteristic: " + characteristic.toString());
            }
        }

        @Override
        // Characteristic notification
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Logger.d("[BleOService] onCharacteristicChanged()# onCharacteristicChanged: " + characteristic.toString());

            // easyBlueGatt 와 다른 객체 일 경우 disconnect 하고 다시 접속 들어가야 함
            if ( ! gatt.equals(easyBlueGatt)) {
                Logger.d("[BleOService] onCharacteristicChanged()# gatt is not equal easyBlueGatt so disconnect");
                gatt.close();
                return;
            }

            byte[] rawBytes = characteristic.getValue();

            if(rawBytes != null && rawBytes.length > 0) {
                // The bytes are decoded with the platform default charset, and CR and LF are then
                // removed, so replies are compared without line endings.
                String responseStr = new String(rawBytes);
                String reqStr = responseStr.replaceAll("(\\r|\\n)", "");

                Logger.d("[BleOService][CMD] onCharacteristicChanged(reqStr: " + reqStr + ")");

                if (reqStr.length() > 3) {
                    // Looks for a second OK+ after the first three characters. For example,
                    // "OK+DOOR:1OK+Get:-60" gives index 6 in the substring; adding 3 gives 9,
                    // which splits it into "OK+DOOR:1" and "OK+Get:-60".
                    int index = reqStr.substring(3).indexOf("OK+");
                    if (index < 0) {
                        readAction(reqStr);
                        // A notification holding a single reply clears any carried tail.
                        unHandledCmd = "";
                    } else {
                        index+=3;
                        // OK+ 가 두개가 연속 붙어 들어올때가 발생. 처리해 쥰다.
                        String firstReqStr = reqStr.substring(0, index);
                        String nextReqStr = reqStr.substring(index);

                        readAction(firstReqStr);
                        readAction(nextReqStr);
                        // Only the first extra OK+ causes a split, so text after a third OK+ stays
                        // inside the second part. That second part is kept so a very short
                        // follow-up can be joined to it.
                        unHandledCmd = reqStr.substring(index);
                    }
                } else {  // 이전 commend 처리 안된 놈을 확인한다. OK+ 가 붙어 들어와야 하는데. 3자리가 안됨.
                    // Notifications of 3 characters or fewer are joined to the carried tail. For
                    // example, a tail of "OK+Get:-6" followed by "0" gives "OK+Get:-60", which is
                    // handled only because it starts with OK+.
                    reqStr = unHandledCmd + reqStr;
                    if (reqStr.length() > 3) {
                        if (reqStr.substring(0, 3).equals("OK+")) {
                            readAction(reqStr);
                        }
                    }
                }
            }
        }

        // Handles one module reply by prefix, updating door state, Config fields and clients. The
        // prefixes cannot shadow each other: "OK+DOORM:" and "OK+DOORA:" differ from "OK+DOOR:" at
        // index 7. Bad numbers or short strings throw and are caught at the end.
        private void readAction(String reqStr) {
            Logger.d("[BleOService][CMD] readAction(reqStr: " + reqStr + ")");

            int command = 0;
            int subCommand = STATUS_SUB_CLOSE;

            try {
                // Door report: 1 and 20 mean locked, 2 and 23 mean unlocked, 3 is accepted without
                // action, and other numbers are logged.
                if (reqStr.startsWith("OK+DOOR:")) {

                    command = Integer.parseInt(reqStr.substring("OK+DOOR:".length()));
                    switch (command) {
                        case 1:
                            updateDoorState(DOOR_STATE.sCLOSE);
                            break;
                        case 2:
                            updateDoorState(DOOR_STATE.sOPEN);
                            break;
                        case 20:
                            // Setting the pause stops automatic unlocking in onReadRemoteRssi. It
                            // is cleared when the filtered strength falls below the close limit,
                            // when auto mode is off, on disconnect, or by a user door command.
                            Config.fPauseAutoFunction = true;
                            updateDoorState(DOOR_STATE.sCLOSE);
                            break;
                        case 3:
                            break;
                        case 23:
                            updateDoorState(DOOR_STATE.sOPEN);
                            break;
                        default:
                            Logger.d("[BleOService] readAction() unknown door state " + reqStr);
                            break;
                    }
                }
                else if (reqStr.startsWith("OK+DOORM:")) {
                    // Manual-button report. 1 and 2 change the door state, which also rewrites the
                    // status text in updateDoorState. 3 to 5 only set a status text and leave the
                    // door state unchanged.
                    subCommand = Integer.parseInt(reqStr.substring("OK+DOORM:".length()));
                    switch (subCommand) {
                        case 1:
                            Config.statusMessage = getText(R.string.ManualLock).toString();
                            updateDoorState(DOOR_STATE.sCLOSE);
                            break;
                        case 2:
                            Config.statusMessage = getText(R.string.ManualUnlock).toString();
                            updateDoorState(DOOR_STATE.sOPEN);
                            // Resetting the counter restarts the roughly 30 s wait before the
                            // connected tick shows the Unlock30Sec message.
                            autoPauseMessageCounter = 0;
                            break;
                        case 3:
                            Config.statusMessage = getText(R.string.TrunkButton).toString();
                            break;
                        case 4:
                            Config.statusMessage = getText(R.string.AUX1Button).toString();
                            break;
                        case 5:
                            Config.statusMessage = getText(R.string.AUX2Button).toString();
                            break;
                        default:
                            Logger.d("[BleOService] readAction() unknown door state " + reqStr);
                            break;
                    }

                }
                else if (reqStr.startsWith("OK+DOORA:")) {
                    // Report of an automatic action: locking plays the sound, and unlocking
                    // updates state silently and restarts the unlock-message counter.
                    subCommand = Integer.parseInt(reqStr.substring("OK+DOORA:".length()));

                    switch (subCommand) {
                        case 1:
                            updateDoorState(DOOR_STATE.sCLOSE, true);
                            break;
                        case 2:
                            updateDoorState(DOOR_STATE.sOPEN, false);
                            autoPauseMessageCounter = 0;
                            break;
                        case 3:
                            break;
                        default:
                            Logger.d("[BleOService] readAction() unknown door state " + reqStr);
                            break;
                    }
                }
                else if (reqStr.startsWith("OK+VALETON")) {
                    sendMessage(MSG_EASY_BLE_STATUS, STATUS_CMD_DOOR, STATUS_SUB_VALETON, null);
                }
                else if (reqStr.startsWith("OK+VALETOFF")) {
                    sendMessage(MSG_EASY_BLE_STATUS, STATUS_CMD_DOOR, STATUS_SUB_VALETOFF, null);
                }
                else if (reqStr.startsWith("OK+PWD:")) {
                    // Index 7 is the character just after "OK+PWD:". A reply that ends at the
                    // prefix throws IndexOutOfBoundsException, which is caught below.
                    Character subCommandChar = reqStr.charAt(7);
                    switch (subCommandChar) {
                        case '1':
                            sendMessage(MSG_EASY_BLE_STATUS, STATUS_CMD_PASS_REG, STATUS_PASS_REG_OK, null);
                            break;

                        case '2':
                            sendMessage(MSG_EASY_BLE_STATUS, STATUS_CMD_PASS_REG, STATUS_PASS_REG_NG, null);
                            break;
                        default:
                            Logger.d("[BleOService] readAction() unknown password register state "+reqStr);
                            break;
                    }
                }
                else if (reqStr.startsWith("OK+REMREG:")) {
                    // Index 10 is the first character after "OK+REMREG:". Only '0' is reported to
                    // clients as success, and '1' is ignored.
                    Character subCommandChar = reqStr.charAt(10);
                    switch (subCommandChar) {
                        case '0':
                            sendMessage(MSG_EASY_BLE_STATUS, STATUS_CMD_REMOCON_REG, STATUS_REMOCON_REG_OK, null);
                            break;

                        case '1':
                            break;
                        default:
                            Logger.d("[BleOService] readAction() unknown remocon register state "+reqStr);
                            break;
                    }
                }
                else if (reqStr.equalsIgnoreCase("OK+TIMEOUT")) {
                    Logger.d("[BleOService] onCharacteristicChanged() timeout state "+reqStr);
                }
                else if (reqStr.startsWith("OK+REGREQ:")) {

                    // A number other than 1 means registration failed. The failure time is
                    // recorded for the 3100 ms skip, the link is dropped and scanning restarts;
                    // fRegister stays true, so registration continues with other modules.
                    command = Integer.parseInt(reqStr.substring("OK+REGREQ:".length()));
                    if (command != 1) { // 모듈 등록 실패...
                        if (authFailDic == null) {
                            authFailDic = new HashMap<String, Long>();
                        }
                        if (easyBleDevice != null) {
                            authFailDic.put(easyBleDevice.getAddress(), new Date().getTime());
                            Logger.d("[BleOService] onCharacteristicChanged() 등록 실패 authFailDic:" + authFailDic);
                        }
                        Logger.d("[BleOService] onCharacteristicChanged() 등록 실패  disconnect");
                        easyBlueGattDisconnect();
                        doScaning();
                    }
                    else {  // 등록 완료...
                        // Without a GATT the registration is reported as failed and the service
                        // returns to scanning.
                        if (easyBlueGatt == null || easyBlueGatt.getDevice() == null) {
                            Logger.d("[BleOService] readAction() OK+REGREQ: ... easyBlueGatt == null or easyBlueGatt.getDevice() == null 이런일은 없어야 한다  ");
                            sendMessage(MSG_EASY_BLE_STATUS, STATUS_CMD_AUTH_REG, STATUS_AUTH_REG_NG, null);
                            easyBlueGattDisconnect();
                            doScaning();
                            return;
                        }
                        easyBleDevice = easyBlueGatt.getDevice();
                        String address = easyBleDevice.getAddress();
                        // Clients receive the module's MAC address as obj with the success result.
                        sendMessage(MSG_EASY_BLE_STATUS, STATUS_CMD_AUTH_REG, STATUS_AUTH_REG_OK, address);

                        // Registration mode ends here, and the same GATT goes straight on to the
                        // normal authentication handshake.
                        fRegister = false;

                        Config.isEasyCarConnected = true;

                        // 인증 요청
                        sendBleCommandMessage(CMD_WRITE_NO_WAIT, 0, "XT+AUTH");
                        state = STATE.sAUTH_REQ;
                        authReqCounter = 0;
                    }
                } else if (reqStr.startsWith("OK+AUTH:")) {
                    String res = reqStr.substring("OK+AUTH:".length());
                    // The authentication payload must be exactly 5 characters; anything else drops
                    // the link and rescans.
                    if ((res == null) || (res.length() != 5)) {
                        Logger.d("[BleOService] onCharacteristicChanged() 인증 실패  disconnect");
                        easyBlueGattDisconnect();
                        doScaning();
                    } else {
                        if (easyBlueGatt == null || easyBlueGatt.getDevice() == null) {
                            Logger.d("[BleOService] readAction() OK+AUTH: ... easyBlueGatt == null or easyBlueGatt.getDevice() == null 이런일은 없어야 한다  ");
                            easyBlueGattDisconnect();
                            doScaning();
                            return;
                        }
                        easyBleDevice = easyBlueGatt.getDevice();
                        String address = easyBleDevice.getAddress();
                        // sCONNECTED makes the timer poll RSSI every tick, and it lets
                        // CMD_GET_RSSI and CMD_DELAY_GET_RSSI run.
                        state = STATE.sCONNECTED;
                        Config.isEasyCarConnected = true;
                        rssiSendCounter = 0;

                        // Builds the key from the payload, the first character of Config.deviceId,
                        // and its characters 6 and 7. For example, payload "abcde" with deviceId
                        // "ABCDEFGH" gives "abcdeAGH", and a CRC of 0x1a2b would be stored as
                        // "1a2b". deviceId needs at least 8 characters.
                        String cryptStr = res + Config.deviceId.substring(0,1) + Config.deviceId.substring(6,8);
                        cryptCrc16 = String.format("%04x", Util.getCrc16(cryptStr));
                        Logger.d("[BleOService] crypt str: " + cryptStr + ", crc16: " + cryptCrc16);

                        Config.connectedDeviceName = Util.getNameWithMac(address);
                        rssiCounter = 0;
                        // Starts RSSI polling at once instead of waiting for the next tick;
                        // rssiCounter 0 makes this first poll also query the module's RSSI.
                        sendBleCommandMessage(CMD_GET_RSSI, 0);

                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.notify(1, createNotification(true));
                    }
                } else if (reqStr.startsWith("OK+Get:")) {
                    String res = reqStr.substring("OK+Get:".length());

                    // Only negative module readings are kept. For example, "-72" sets deviceRssi
                    // to -72, while "0" or a positive value is ignored.
                    int rssiOrg = Integer.parseInt(res);
                    if (rssiOrg < 0) {
                        deviceRssi = rssiOrg;
                        rssiSendCounter = 0;
                    }
                } else if (reqStr.startsWith("OK+RSSI[")) {

                    // The number lies between "OK+RSSI[" and the first ']'. Without a ']', indexOf
                    // returns -1, substring throws, and the exception is caught below.
                    int endIndex = reqStr.indexOf("]");
                    String noStr = reqStr.substring("OK+RSSI[".length(), endIndex);
                    Logger.d("[BleOService] onCharacteristicChanged() noStr: "+noStr);

                    int rssiOrg = Integer.parseInt(noStr);
                    if (rssiOrg < 0) {
                        deviceRssi = rssiOrg;
                        rssiSendCounter = 0;
                    }
                } else {
                    Logger.d("[BleOService] onCharacteristicChanged() unknown respose str: "+reqStr);
                }
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                Logger.d("[BleOService]  e : " + e.getLocalizedMessage());
            }
            return;
        }

        // Runs for each readRemoteRssi result, about twice per connected tick. It turns the
        // phone's RSSI into a 0-based strength and decides on automatic unlock and lock with
        // separate thresholds, with at least 4000 ms between automatic door commands.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (!gatt.equals(easyBlueGatt)) {
                Logger.d("[BleOService] onReadRemoteRssi() rssiOrg not easyBlueGatt  ??????????????????????? ");
                return;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.d("[BleOService] onReadRemoteRssi() status rssiOrg is not success");
                return;
            }

            // The high-signal option lowers every reading by 9 dB, so the car has to be closer to
            // reach the same strength.
            if (Config.fHighSignal) {
                rssi = rssi - 9;
            }

            // Adding 100 to both sides changes nothing, so this takes the weaker of the phone and
            // module readings. For example, a phone reading of -60 with deviceRssi -80 becomes
            // -80.
            if (deviceRssi + 100 < rssi + 100) {
                rssi = deviceRssi;
            }
            int strengthOrg = rssi + 100;

            // Strength is the filtered RSSI plus 100; for example, a filtered -88 gives 12.
            int putRssi = (int)kalman.getFilteredValue(rssi);
            int strength = putRssi + 100;

            Logger.d("[BleOService] onReadRemoteRssi() device:" + (deviceRssi+100) + " rssiOrg:" + rssi + "(" + strengthOrg + "),rssi:" + putRssi + "(" + strength + "," + openLimit + "," + (openLimit / 3) + ")");

            boolean fAutoModeOn = (fAutoMode && ! Config.fValetMode) ? true : false;

            if (fAutoModeOn) {
                int closeLimit = 0;

                // Close threshold for each supported open limit, giving a gap between unlock and
                // lock distances; any other openLimit uses -3. For example, with openLimit 10 the
                // door unlocks above strength 10 and locks below 1.
                switch(openLimit) {
                    case 10:
                        closeLimit = 1;
                        break;
                    case 5:
                        closeLimit = -2;
                        break;
                    case 7:
                        closeLimit = -1;
                        break;
                    case 15:
                        closeLimit = 3;
                        break;
                    case 20:
                        closeLimit = 5;
                        break;
                    default:
                        closeLimit = -3;
                        break;
                }


                // Shared cooldown for both directions, measured from the last lock or unlock
                // command sent through CMD_DOOR.
                long autoCloseInterval = new Date().getTime() - doorActionTime;

                // For example, with openLimit 10, a filtered -88 gives strength 12. If the door is
                // not open, not paused, and 5000 ms have passed, XT+DOORAU is queued and the
                // filter switches to the slower sensor noise.
                if (strength > openLimit) {
                    if (Config.doorState != DOOR_STATE.sOPEN) {
                        if (!Config.fPauseAutoFunction) {
                            if (autoCloseInterval > 4000) {
                                sendBleCommandMessage(CMD_DOOR, STATUS_SUB_OPEN);
                                sendMessage(MSG_EASY_BLE_STATUS, STATUS_CMD_DOOR, STATUS_SUB_CHANGE, null);
                                continueCounter = 0;
                                watchdogCounter = 0;
                                kalman.setSensor_noise(Config.kalman_sensor_noise_slow);
                            }
                        }
                    }
                } else {
                    // 과거값이 트리거 레벨(default:-3) 보다 작으면 ... close 한다.
                    if (putRssi + 0 + 100 < closeLimit) {
                        // A strength below the close threshold lifts the auto pause even when the
                        // door is already locked.
                        Config.fPauseAutoFunction = false;
                        if (Config.doorState != DOOR_STATE.sCLOSE) {
                            if (autoCloseInterval > 4000) {
                                sendBleCommandMessage(CMD_DOOR, STATUS_SUB_CLOSE);
                                sendMessage(MSG_EASY_BLE_STATUS, STATUS_CMD_DOOR, STATUS_SUB_CHANGE, null);
                                continueCounter = 0;
                                watchdogCounter = 0;
                                kalman.setSensor_noise(Config.kalman_sensor_noise);
                            }
                        }
                    }
                }

                // 12 회마다 현재 상태를 반복해서 보낸다.
                if (continueCounter++ >= 12) {
                    // Because of the post-increment, the keep-alive goes out on the 13th reading
                    // after a reset. Spaced writes in doWrite also reset the counter, so it only
                    // fires after a stretch with no other commands.
                    continueCounter = 0;
                    if (Config.fValetMode) {
                        sendBleCommandMessage(CMD_DOOR, STATUS_SUB_CARRYON);
                    } else {
                        if (Config.doorState == DOOR_STATE.sOPEN) {
                            sendBleCommandMessage(CMD_DOOR, STATUS_SUB_CONTINUE);
                        } else {
                            sendBleCommandMessage(CMD_DOOR, STATUS_SUB_DUMMY);
                        }
                    }
                }

            }
            else {
                // With auto mode off or valet mode on, the pause is cleared and a keep-alive goes
                // out every 13th reading: CARRYON in valet mode, DUMMY otherwise.
                Config.fPauseAutoFunction = false;
                if (watchdogCounter++ >= 12) {
                    watchdogCounter = 0;
                    sendBleCommandMessage(CMD_DOOR, Config.fValetMode ? STATUS_SUB_CARRYON : STATUS_SUB_DUMMY);
                }
            }

            // Clients receive a text line for display, then the strength as arg2 of
            // STATUS_CMD_RSSI, then the current connect state.
            sendMessage(MSG_SHOW_STATUS, 0, 0, "Strength:" + strength + ",rssi:" + putRssi);


            sendMessage(MSG_EASY_BLE_STATUS, STATUS_CMD_RSSI, strength, null);
            sendCurrentState();
        }
    };

    @Override
    public void onCreate() {
        Logger.d("[BleOService] onCreate()");
        Config.context = getApplicationContext();
        Util.restoreState();

        final IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothStatusChangeReceiver, filter1);
        // The toast appears on every creation of the service.
        Toast.makeText(this, "Service Create", Toast.LENGTH_SHORT).show();

        rssis = new int[maxRssi];

        kalman = new Kalman(Config.kalman_process_noise, Config.kalman_sensor_noise, Config.kalman_estimated_error, Config.kalman_intial_value);
        initService();

        Logger.d("[BleOService] onCreate() after initService -- 역기서 처리 해보자 ...");

        if (Build.VERSION.SDK_INT>=21) {
            // From API 21 the builder is used; older versions use the legacy constructor on the
            // music stream. Either way only one sound plays at a time.
            mSoundPool = new SoundPool.Builder().setMaxStreams(1).build();

        } else {
            mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);

        }
        mSoundId  = mSoundPool.load(this, R.raw.alarm, 1);

        // Foreground notification id 1; later notify(1, ...) calls replace this same notification.
        startForeground(1, createNotification(false));
    }

    /**
     * Creates the low-importance, vibration-free channel needed for notifications on API 26+.
     * Creating a channel whose id already exists does not make a second one, so calling this
     * before each notification is harmless.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String channelName = "Foreground Service Channel";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds the notification, adding Lock and Unlock buttons only when connected. The buttons
     * send intents back to this service, which onStartCommand recognises by the
     * Const.KEY_NOTI_BUTTON_KIND extra.
     */
    private Notification createNotification(boolean connected) {
        Intent intentButtonLock = new Intent(getApplicationContext(), BleOService.class);
        Intent intentButtonUnlock = new Intent(getApplicationContext(), BleOService.class);

        intentButtonLock.putExtra(Const.KEY_NOTI_BUTTON_KIND, Const.NOTI_BUTTON_LOCK);
        intentButtonUnlock.putExtra(Const.KEY_NOTI_BUTTON_KIND, Const.NOTI_BUTTON_UNLOCK);


        Notification notification;

        if (Build.VERSION.SDK_INT < 26) { // oreo 이전
            NotificationCompat.Builder nb = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setAutoCancel(false)
                    .setWhen(0)
                    .setTicker(""); // ticker 를 보여 주지 않는다.

            // Request codes 0 and 1 keep the two PendingIntents apart, because PendingIntent
            // matching ignores extras and the two intents differ only in their extra.
            PendingIntent pIntentLock = PendingIntent.getService(getApplicationContext(), 0, intentButtonLock, 0);
            PendingIntent pIntentUnLock = PendingIntent.getService(getApplicationContext(), 1, intentButtonUnlock, 0);

            // Unlock is added before Lock, so it appears first among the actions.
            if (connected) { // when bluetooth is connected
                NotificationCompat.Action actionLock = new NotificationCompat.Action.Builder(R.drawable._lock_btn, "Lock", pIntentLock).build();
                nb.addAction(new NotificationCompat.Action.Builder(R.drawable._lock_btn, "Unlock", pIntentUnLock).build());
                nb.addAction(actionLock);
            }

            notification = nb.build();
            // Clears every flag the builder set on the notification.
            notification.flags = 0;
        } else {
            // On API 28+ with Config.__FOREGROUND_SERVICE false, no notification is built and null
            // is returned.
            if (Build.VERSION.SDK_INT>=28 && Config.__FOREGROUND_SERVICE==false) { // android9 이후
                return null;
            }
            createNotificationChannel(); // oreo 이후 노티 채널 생성

            NotificationCompat.Builder nb = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle("EasyKey")
                    .setContentText("EasyKey")
                    .setAutoCancel(false)
                    .setSmallIcon(android.R.drawable.btn_star)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                    .setPriority(NotificationCompat.PRIORITY_LOW);

            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code from the current time truncated to int; with FLAG_UPDATE_CURRENT,
            // tapping the notification opens MainActivity, reusing an existing one.
            int requestID = (int) System.currentTimeMillis();

            PendingIntent notificationPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            nb.setContentIntent(notificationPendingIntent);

            // On API 26+ the buttons start the service as a foreground service, because the press
            // may come while the app is in the background.
            PendingIntent pIntentLock = PendingIntent.getForegroundService(getApplicationContext(), 0, intentButtonLock, 0);
            PendingIntent pIntentUnLock = PendingIntent.getForegroundService(getApplicationContext(), 1, intentButtonUnlock, 0);

            if (connected) { // when bluetooth is connected
                NotificationCompat.Action actionLock = new NotificationCompat.Action.Builder(R.drawable._lock_btn, "Lock", pIntentLock).build();
                nb.addAction(new NotificationCompat.Action.Builder(R.drawable._lock_btn, "Unlock", pIntentUnLock).build());
                nb.addAction(actionLock);
            }

            Logger.d("[BleOService] createNotification() startForeground start");
            notification = nb.build();
            Logger.d("[BleOService] createNotification() startForeground end");
        }
        return notification;
    }

    // called when start service like this 'startService(Intent intent)'
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("[BleOService] onStartCommand()");

        if (Build.VERSION.SDK_INT >= 26 && intent != null) {
            ScanResult scanResult = intent.getParcelableExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            // Results that arrive in any other state are dropped, so a scan left running after
            // connecting does not trigger a new connect.
            if(scanResult != null && (state == STATE.sSCANNING || state == STATE.sRECONNECT)) {
                scanResult(scanResult.getDevice(), scanResult.getRssi());
            }
        }

        String message = intent != null ? intent.getStringExtra(Const.KEY_NOTI_BUTTON_KIND) : null;
        Logger.d("[BleOService] onStartCommand() message: "+message);
        if (Const.NOTI_BUTTON_LOCK.equals(message)) {

            Logger.d("[BleOService] onStartCommand() message from BR, statusMessage: "+Config.statusMessage+", clientMessengers.size()"+clientMessengers.size());
            Logger.d("[BleOService] onStartCommand() Lock ...");

            // Queued as a spaced write, so it also resets the keep-alive counters; the button path
            // returns without touching the timer.
            sendBleCommandMessage(CMD_WRITE, 0, "XT+DOORAL");
            return START_STICKY;
        } else if (Const.NOTI_BUTTON_UNLOCK.equals(message)) {
            Logger.d("[BleOService] onStartCommand() message from BR, statusMessage: "+Config.statusMessage+", clientMessengers.size()"+clientMessengers.size());
            Logger.d("[BleOService] onStartCommand() UnLock ...");

            sendBleCommandMessage(CMD_WRITE, 0, "XT+DOORAU");
            return START_STICKY;
        }

        if(timer == null) {
            runThread();
        }

        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Logger.d("[BleOService] onBind()");
        // Clients talk to the service only through this messenger and must send
        // MSG_REGISTER_CLIENT with replyTo set to receive status.
        return incommingMessenger.getBinder();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.d("[BleOService] onTaskRemoved()");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Logger.d("[BleOService] onDestroy() disconnect");
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        Toast.makeText(this, "Service Destroy", Toast.LENGTH_SHORT).show();
        if (easyBlueGatt != null) {
            easyBlueGatt.disconnect();
            easyBlueGatt.close();
        }
        mSoundPool.release();
        isConnected = false;
        Config.isEasyCarConnected = false;
        easyBlueGatt = null;
        scanner = null;
        unregisterReceiver(mBluetoothStatusChangeReceiver);
        super.onDestroy();
    }

    /**
     * Restores saved settings, resets to sINIT and clears the RSSI history. On API 26+ it starts
     * scanning at once; on older versions the timer's sINIT tick schedules doScaning 400 ms later.
     * If there is no adapter it returns early and everything is left untouched.
     */
    protected void initService() {
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) { // 이런 경우는 없다. 만일 나오면 다시 확인할것 ....
            Logger.d("[BleOService] !!!!!!!!!!!!!!!! todo --- 이런 경우는 없다 만일 나오면 다시 확인할것 ....  BlueTooth not supperted");
            return;
        }
        Util.restoreState();

        openLimit = Config.openLimit;
        fAutoMode = Config.fAutoMode;
        scanFilters.clear();
        state = STATE.sINIT;
        resetRssi();
        if (Build.VERSION.SDK_INT >= 26) {
            doScaning();
        } else {
            if (timer == null) {
                runThread();
            }
        }
    }

    protected int sendBleCommandMessage(int command, int subCommand) {
        return sendBleCommandMessage(command, subCommand, null);
    }
    /**
     * Queues a command to this service's own handler, so it runs later on the handler thread in
     * posting order, never inline. Returns 0 when queued and -2 when sending fails.
     */
    protected int sendBleCommandMessage(int command, int subCommand, Object objectString) {
        if (incommingMessenger == null) {
            return -1;
        }

        // what is MSG_BLE_COMMAND, arg1 the command, arg2 the subcommand, and obj the optional
        // payload string.
        final Message message = Message.obtain(null, MSG_BLE_COMMAND, command, subCommand, objectString);

        try {
            incommingMessenger.send(message);
        } catch (RemoteException e) {
            Logger.d("[BleOService] mIncommingMessenger.send() error...");
            e.printStackTrace();
            return -2;
        }

        return 0; // succ
    }
    /**
     * Broadcasts a message to every bound client. The parameters shift by one slot: cmd becomes
     * what, what becomes arg1, and arg1 becomes arg2. Iterating from the end lets a client whose
     * send fails be removed without skipping the next one.
     */
    protected synchronized void sendMessage(int cmd, int what, int arg1, Object objectString) {
        if (clientMessengers.size() == 0) {
            return;
        }
        for (int i=clientMessengers.size()-1; i >= 0; i--) {
            try {
                clientMessengers.get(i).send(Message.obtain(null, cmd, what, arg1, objectString));

            } catch (RemoteException e) {
                clientMessengers.remove(i);
            }
        }
    }

    /**
     * Closes the current link and resets the connected flags, setting the door to closed without
     * sound or any client message. It does not change state, so callers follow it with doScaning.
     */
    protected void easyBlueGattDisconnect() {
        Logger.d("[BleOService] easyBlueGattDisconnect");
        if (easyBlueGatt != null) {
            easyBlueGatt.disconnect();
            easyBlueGatt.close();
            easyBlueGatt = null;
        }
        isConnected = false;
        Config.isEasyCarConnected = false;
        Config.doorState = DOOR_STATE.sCLOSE;
        Config.fPauseAutoFunction = false;
        Config.connectedDeviceName = "";
    }

    /**
     * Carries out one queued command on the handler thread; it is the only place where the GATT
     * writes and reads start.
     */
    protected void doBleCommand(int bleCmd, int subCmd, Object objectString) {
        switch (bleCmd) {
            case CMD_SCAN_DEVICE:
                Logger.d("[BleOService] doBleCommand : CMD_SCAN_DEVICE");
                doScaning();
                break;

            case CMD_STOP_SCAN:
                Logger.d("[BleOService] doBleCommand rssiOrg: CMD_STOP_SCAN");
                // Before API 26 the callback scan is stopped. On API 26+ only the filter list is
                // cleared; doScaning stops and restarts the PendingIntent scan, and onStartCommand
                // ignores results outside scanning states.
                if (Build.VERSION.SDK_INT < 26) {
                    if (scanner != null) {
                        scanner.stopScan(scanCallback);
                    }
                }
                scanFilters.clear();
                break;

            case CMD_CONNECT:
                Logger.d("[BleOService] doBleCommand : CMD_CONNET");
                doConnection();
                break;

            case CMD_GET_RSSI:
                Logger.d("[BleOService] doBleCommand : CMD_GET_RSSI");
                // RSSI polling only runs while authenticated, which also ends the loop after a
                // disconnect.
                if (state != STATE.sCONNECTED) {
                    break;
                }
                // Every fourth call (counter 0, 4, 8, ...) also asks the module for its own RSSI
                // with an unspaced write; the reply updates deviceRssi. The phone then reads RSSI
                // now and again 250 ms later, giving two readings per tick.
                if ((rssiCounter++ % 4) == 0) {
                    doWrite("AT+RSSI?", false);
                }
                doGetRssi();

                final Handler delayhandler = new Handler();
                delayhandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendBleCommandMessage(CMD_DELAY_GET_RSSI, 0);
                    }
                }, 250);
                break;

            case CMD_WRITE:
                Logger.d("[BleOService] doBleCommand : CMD_WRITE");
                // Spaced write: it may be deferred so it does not follow another write too
                // closely.
                doWrite((String) objectString);
                break;

            case CMD_DOOR:
                Logger.d("[BleOService] doBleCommand : CMD_DOOR");
                switch(subCmd) {
                    // A non-null obj marks a door command from a client, which lifts the auto
                    // pause; automatic commands from onReadRemoteRssi pass no obj. Lock and unlock
                    // update doorActionTime for the 4000 ms cooldown, and the other subcommands do
                    // not.
                    case STATUS_SUB_CLOSE:
                        sendBleCommandMessage(CMD_WRITE, 0, "XT+DOORAL");
                        if (objectString != null) {
                            Config.fPauseAutoFunction = false;
                        }
                        doorActionTime = new Date().getTime();
                        break;
                    case STATUS_SUB_OPEN:
                        if (objectString != null) {
                            Config.fPauseAutoFunction = false;
                        }
                        sendBleCommandMessage(CMD_WRITE, 0, "XT+DOORAU");
                        doorActionTime = new Date().getTime();
                        break;
                    case STATUS_SUB_CONTINUE:
                        sendBleCommandMessage(CMD_WRITE, 0, "XT+DOORA2");
                        break;
                    case STATUS_SUB_DUMMY:
                        sendBleCommandMessage(CMD_WRITE, 0,"XT+DUMMY");
                        break;
                    case STATUS_SUB_CARRYON:
                        sendBleCommandMessage(CMD_WRITE, 0,"XT+CARRYON");
                        break;
                    case STATUS_SUB_UNLOCK_DOWN:
                        sendBleCommandMessage(CMD_WRITE, 0,"XT+DOORMU1");
                        autoPauseMessageCounter = 0;
                        break;
                    case STATUS_SUB_UNLOCK_UP:
                        sendBleCommandMessage(CMD_WRITE, 0,"XT+DOORMU2");
                        break;
                    case STATUS_SUB_LOCK_DOWN:
                        sendBleCommandMessage(CMD_WRITE, 0,"XT+DOORML1");
                        break;
                    case STATUS_SUB_LOCK_UP:
                        sendBleCommandMessage(CMD_WRITE, 0,"XT+DOORML2");
                        break;
                    case STATUS_SUB_TRUNK_DOWN:
                        sendBleCommandMessage(CMD_WRITE, 0,"XT+DOORMT1");
                        break;
                    case STATUS_SUB_TRUNK_UP:
                        sendBleCommandMessage(CMD_WRITE, 0,"XT+DOORMT2");
                        break;
                    case STATUS_SUB_AUX1_DOWN:
                        sendBleCommandMessage(CMD_WRITE, 0,"XT+DOORMX1");
                        break;
                    case STATUS_SUB_AUX1_UP:
                        sendBleCommandMessage(CMD_WRITE, 0,"XT+DOORMX2");
                        break;
                    case STATUS_SUB_AUX2_DOWN:
                        sendBleCommandMessage(CMD_WRITE, 0,"XT+DOORMY1");
                        break;
                    case STATUS_SUB_AUX2_UP:
                        sendBleCommandMessage(CMD_WRITE, 0,"XT+DOORMY2");
                        break;
                }
                break;
            case CMD_OPEN_LIMIT:
                Logger.d("[BleOService] doBleCommand : CMD_OPEN_LIMIT");
                // The new limit applies from the next reading; the extra RSSI poll makes that
                // happen at once. Config.openLimit is not changed here.
                openLimit = subCmd;
                sendBleCommandMessage(CMD_GET_RSSI, 0);
                break;

            case CMD_AUTO_MODE:
                // Only 1 turns auto mode on. Turning it off sends XT+AUTO; turning it on tells the
                // module the current state with XT+DOORA2.
                fAutoMode = (subCmd == 1);

                Logger.d("[BleOService] doBleCommand() CMD_AUTO_MODE : " + fAutoMode + ", subCommand: " + subCmd);
                if (subCmd == STATUS_SUB_DISABLED) {  // disabled

                    sendBleCommandMessage(CMD_WRITE, 0,"XT+AUTO");
                } else {
                    sendBleCommandMessage(CMD_DOOR, STATUS_SUB_CONTINUE);
                }

                break;

            case CMD_VALET_MODE:
                Logger.d("[BleOService] doBleCommand() CMD_AUTO_MODE : " + Config.fValetMode + ", subCommand: " + subCmd);
                // Valet mode goes on only for subCmd 1; any other value turns it off.
                sendBleCommandMessage(CMD_WRITE, 0,subCmd ==  1 ? "XT+VALETON" : "XT+VALETOFF");
                break;

            case CMD_SET_PASSWD:
                String passwd = (String)objectString;
                // The password is appended to the command; doWrite masks XT+PWD commands in its
                // logs.
                sendBleCommandMessage(CMD_WRITE, 0,"XT+PWD" + passwd);
                Logger.d("[BleOService] doBleCommand() setPasswd");
                break;

            case CMD_VALET_REGISTER:
                sendBleCommandMessage(CMD_WRITE, 0,"XT+REMREG");
                Logger.d("[BleOService] doBleCommand() reg remocon: " + objectString);
                break;

            case CMD_AUTH_REG:
                // START enters registration mode and records the time for the 23 s timeout, then
                // drops the current link and rescans without filters. STOP leaves registration
                // mode and rescans for registered modules only.
                if (subCmd == CMD_SUB_START) {
                    fRegister = true;
                    regStartTime = new Date().getTime();
                    Logger.d("[BleOService] doBleCommand() CMD_AUTH_REG: CMD_SUB_START disconnect");
                    easyBlueGattDisconnect();
                    doScaning();
                } else if (subCmd == CMD_SUB_STOP) {
                    fRegister = false;
                    Logger.d("[BleOService] doBleCommand() CMD_AUTH_REG: CMD_SUB_STOP disconnect");
                    easyBlueGattDisconnect();
                    doScaning();
                }
                break;

            case CMD_AUTH_DEL:
                String delMacAddress = (String)objectString;
                // Only acts when the given MAC address is the current module's; otherwise the
                // command does nothing.
                if ((easyBleDevice != null) && (easyBleDevice.getAddress().equals(delMacAddress))) {
                    Logger.d("[BleOService] doBleCommand() CMD_AUTH_DEL:  disconnect");
                    easyBlueGattDisconnect();
                    doScaning();
                }
                break;

            case CMD_DISCONNECT:
                String disconnectMacAddress = (String) objectString;
                if ((easyBleDevice != null) && (easyBleDevice.getAddress().equals(disconnectMacAddress))) {
                    Logger.d("[BleOService] doBleCommand() CMD_DISCONNECT:  disconnect");
                    easyBlueGattDisconnect();
                    doScaning();
                }
                break;

            case CMD_DELAY_GET_RSSI:
                // The delayed second RSSI read is skipped if the link was lost within those 250
                // ms.
                if(state != STATE.sCONNECTED) {
                    break;
                }
                doGetRssi();
                break;

        case CMD_WRITE_NO_WAIT:
                Logger.d("[BleOService] doBleCommand : CMD_WRITE_NO_WAIT");
                // Unspaced write: it goes out at once and does not update writeTime or the
                // keep-alive counters.
                doWrite((String) objectString, false);
                break;

        default:
                Logger.d("[BleOService] doBleCommand() unknown command : "+bleCmd);
                break;
        }
    }

    /**
     * Starts classic Bluetooth discovery, cancelling a discovery already in progress so it starts
     * over.
     */
    protected void doDiscovering() {
        if(btAdapter.isDiscovering()) {
            Logger.d("!!!!!!!!!!!!!!!!!!!!! discovering ...");
            btAdapter.cancelDiscovery();
        }
        btAdapter.startDiscovery();
    }

    /**
     * Broadcast to BleReceiver for API 26+ scans. A fixed request code with FLAG_UPDATE_CURRENT
     * returns the same PendingIntent identity on every call, so stopScan and startScan match.
     * Returns null on older versions.
     */
    private PendingIntent getPendingIntentForBle() {
        if (Build.VERSION.SDK_INT >= 26) {
            Intent intent = new Intent(getApplicationContext(), BleReceiver.class);
            intent.setAction("com.ieasycar.phonekey.ACTION_FOUND");
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            int requestCode = 42;   // 아무거나...
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            return PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, flags);
        } else {
            return null;
        }
    }

    /**
     * Restarts the LE scan and sets sSCANNING. The state is set even when there is no scanner or
     * no registered module, so the timer then ticks in sSCANNING and stops itself after about 30 s
     * without clients.
     */
    protected void doScaning() {
        state = STATE.sSCANNING;
        scanCounter = 0;

        if (scanner == null) {
            scanner = btAdapter.getBluetoothLeScanner();
        }

        scanFilters.clear();

        if (Build.VERSION.SDK_INT >= 26) {
            if (broadcastPendingIntent == null) {
                broadcastPendingIntent = getPendingIntentForBle();
            }
        }

        if (scanner != null) { // scanner 가 있을때만 시행한다.
            Logger.d("[BleOService] doScaning rssiOrg StartScan ");
            if (Build.VERSION.SDK_INT >= 26) {
                // Stops any earlier scan with the same PendingIntent or callback before starting,
                // so restarting does not fail as already started.
                scanner.stopScan(broadcastPendingIntent);
            } else {
                scanner.stopScan(scanCallback);
            }

            // 동록된 리스트에 있는 것만 filter 에 포함한다.
            if (!fRegister) {
                int reservedNo = Util.getReservedNo();

                if (reservedNo == 0) {
                    Logger.d("[BleOService] doScaning no reserved BLE ... so do nothing ");
                    // With no registered modules and no registration in progress, nothing is
                    // scanned and the timer is not started here.
                    return;
                }
                for (int i = 0; i < reservedNo; i++) {
                    String macAddressStr = Util.getModuleMacaddress(i).replace(":", "");
                    Logger.d("MacAddressStr:" + macAddressStr);
                    ScanFilter filter = new ScanFilter.Builder().setDeviceName(Config.BT_DEVICE_NAME + "_" + macAddressStr+"\r").build();
                    scanFilters.add(filter);
                }
            }
            // In registration mode the filter list is empty, so every device is reported and
            // scanResult checks the name.
            if (Build.VERSION.SDK_INT >= 26) {
                scanner.startScan(scanFilters, SCAN_SETTINGS, broadcastPendingIntent);
            } else {
                scanner.startScan(scanFilters, SCAN_SETTINGS, scanCallback);
            }
            if(timer == null) {
                runThread();
            }
        } else {
            Logger.d("[BleOService] doScaning scanner is null .... ");
        }
    }

    /**
     * True when the UUID's first 8 hex digits equal 6a400002, ignoring case; false for null.
     */
    private boolean isIoCharacteristic(BluetoothGattCharacteristic characterist) {
        if(characterist == null) {
            return false;
        }
        String uuidStr = characterist.getUuid().toString();
        String temp = uuidStr.substring(0, 8);
        return (temp.compareToIgnoreCase("6a400002") == 0) ? true : false;
    }
    /**
     * Opens or reuses a GATT connection to easyBleDevice. It is synchronized on the service, the
     * same lock used for the client list.
     */
    protected synchronized void doConnection() {

        // The counter restarts, so the sCONNECTING tick gives up and rescans on the 12th tick,
        // about 6 s later; the GATT callbacks also reset it.
        connectCounter = 0;
        tempGatt = null;

        state = STATE.sCONNECTING;
        Logger.d("[BleOService] doConnection() gatt doConnection (start)");

        if (easyBleDevice == null) {
            Logger.d("[BleOService] doConnection() easyBleDevice is null so return ...");
            return;
        }

        BluetoothManager btManager = (BluetoothManager) Config.context.getSystemService(Context.BLUETOOTH_SERVICE);
        // If the system already reports a GATT link and the write characteristic is known, only
        // discovery is rerun on the existing GATT; otherwise a new connection is made with
        // autoConnect false, so connection is attempted directly.
        int devState = btManager.getConnectionState(easyBleDevice, BluetoothGatt.GATT);

        if (devState == BluetoothProfile.STATE_CONNECTED) {
            Logger.d("[BleOService] doConnection() gatt already connected  ");
            if(easyBlueGatt != null && ioGattCharacteristic != null) {
                Logger.d("[BleOService] doConnection() gatt already connected  and easyBlueGatt and ioGtattCharacteristic is not null ");
                easyBlueGatt.discoverServices();
                Config.debugStatus = 4;
                state = STATE.sDISCOVER_SERVICE;
            } else {
                Logger.d("[BleOService] doConnection() gatt already connected  but easyBlueGatt or ioGattCharacteristic is null so re connect ...");
                easyBleDevice.connectGatt(this, false, bluetoothGattCallback);
            }
        } else {
            Logger.d("[BleOService] doConnection() gatt new doConnection connectionState: " + devState);
            easyBleDevice.connectGatt(this, false, bluetoothGattCallback);
        }

        Config.debugStatus = 3;
        // Each connection attempt starts from a locked door state.
        Config.doorState = DOOR_STATE.sCLOSE;

        Logger.d("[BleOService] doConnection() gatt doConnection (end)");

    }

    /**
     * Requests one RSSI reading; the result arrives asynchronously in onReadRemoteRssi. Nothing
     * happens before the write characteristic is found.
     */
    protected void doGetRssi() {
        if (easyBlueGatt == null || ioGattCharacteristic == null) {
            Logger.d("[BleOService] doGetRssi() easyBlueGatt == null or ioGattCharacteristic == null");
            return;
        }

        boolean ret = easyBlueGatt.readRemoteRssi();
        Logger.d("[BleOService] doGetRssi (rssiOrg) ret: "+ret);
    }

    private void doWrite(String msgStr) {
        doWrite(msgStr, true);
    }

    /**
     * Writes one command to characteristic fff2. When delay is true, a write that follows the last
     * spaced write within Config.BT_DELAY_TIME is retried 110 ms minus the elapsed time later; for
     * example, 40 ms after the previous write it waits 70 ms and checks again. Only spaced writes
     * update writeTime.
     */
    private void doWrite(String msgStr, boolean delay) {
        if (easyBlueGatt == null || ioGattCharacteristic == null) {
            Logger.d("[BleOService] doWrite() easyBlueGatt == null or ioGattCharacteristic == null");
            return;
        }
        if (msgStr == null) {
            Logger.d("[BleOService] doWrite() msgStr == null");
            return;
        }

        long now = new Date().getTime();
        // 이전 전송 후 100ms 이내이면 잠시 뒤에 다시 보낸다.
        if (delay && (now - writeTime) <= Config.BT_DELAY_TIME) {
            Logger.d("[BleOService][CMD] doWrite() delay msgStr: "+(msgStr.startsWith("XT+PWD") ? "XT+PWD****" : msgStr) + " : "+(Config.BT_DELAY_TIME - (now-writeTime)));
            final String finalMsgString = msgStr;
            // This Handler attaches to the calling thread's looper, which is the handler thread
            // when the call comes from doBleCommand.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doWrite(finalMsgString, true);
                }
            }, 110-(now-writeTime));
            return;
        }

        if (delay != false) {
            writeTime = now;
            // Any spaced command counts as a keep-alive, so the periodic CONTINUE, DUMMY or
            // CARRYON messages are held back.
            continueCounter = 0;
            watchdogCounter = 0;
        }

        // XT+AUTH gets Config.deviceId appended only in sAUTH_REQ. The listed unlock-type door
        // commands get cryptCrc16 appended, for example XT+DOORAU becomes XT+DOORAU1a2b; XT+DOORAL
        // and the other commands go out unchanged.
        if (msgStr.equals("XT+AUTH") && (state == STATE.sAUTH_REQ)) {
            msgStr += Config.deviceId;
        } else if (msgStr.equals("XT+DOOR1") || msgStr.equals("XT+DOOR2")  || msgStr.equals("XT+DOORMU1") || msgStr.equals("XT+DOORMT1") ||
                   msgStr.equals("XT+DOORAU") || msgStr.equals("XT+DOORA2") || msgStr.equals("XT+DOORMX1") || msgStr.equals("XT+DOORMY1") ) {
            msgStr += cryptCrc16;
        }

        Logger.d( "[BleOService][CMD] doWrite() msgStr: "+(msgStr.startsWith("XT+PWD") ? "XT+PWD****" : msgStr));
        try {
            ioGattCharacteristic.setValue(msgStr.getBytes("UTF-8"));
            // Write without response: the module's answer arrives only as a notification on fff1.
            ioGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            easyBlueGatt.writeCharacteristic(ioGattCharacteristic);

            Logger.d( "[BleOService] doWrite() Write Done");
        } catch (UnsupportedEncodingException ee) {
            ee.printStackTrace();
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        } catch (NoSuchMethodError ne) {
            ne.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the Kalman filter to its initial parameters and fills the sample window with -100.
     */
    private void resetRssi() {
        kalman.initValue(Config.kalman_process_noise, Config.kalman_sensor_noise, Config.kalman_estimated_error, Config.kalman_intial_value);
        clearRssis();
    }
    protected void clearRssis() {
        for(int i=0; i<maxRssi; i++) {
            rssis[i] = -100;
        }
    }
    /**
     * Shifts the window left by one and stores the newest sample at the end, dropping the oldest.
     */
    protected void putRssi(int rssi) {
        for(int i=1; i<maxRssi; i++) {
            rssis[i-1] = rssis[i];
        }
        rssis[maxRssi-1] = rssi;
    }
    /**
     * Integer mean of the window, truncated toward zero; for example, a sum of -452 gives -90.
     */
    protected int getAvrRssi() {
        int sum = 0;
        for(int i=0; i<maxRssi; i++) {
            sum += rssis[i];
        }
        int avr = sum / maxRssi;

        return avr;
    }
    // 마지막 값을 넣고, maxRssi 개의 최근값의 평균을 반환한다.
    protected int putAndGetAvrRssi(int rssi) {
        // The sum starts with the new value plus entries 1 to 4, which is exactly the window after
        // the shift. For example, five -100 entries plus -60 give a sum of -460 and a mean of -92.
        int sum = rssi;
        Logger.d("Rssis = "+rssis[0]+","+rssis[1]+","+rssis[2]+","+rssis[3]+","+rssis[4]);
        for(int i=1; i<maxRssi; i++) {
            sum += rssis[i];
            rssis[i-1] = rssis[i];
        }
        rssis[maxRssi-1] = rssi;

        Logger.d("sum ="+sum+"");
        int avr = sum / maxRssi;

        return avr;
    }
    protected void updateDoorState(DOOR_STATE ds) {
        updateDoorState(ds, true);
    }
    /**
     * Plays the sound when allowed, stores the state, reports it to clients, sets the status text
     * and saves Config. With SoundPool, a loop of 1 plays the sound twice for unlock and a loop of
     * 0 plays it once for lock.
     */
    protected void updateDoorState(DOOR_STATE ds, boolean fCarSound) {
        if (ds == DOOR_STATE.sOPEN) {
            if (Config.fSoundEffect && fCarSound ) mSoundPool.play(mSoundId, 1.0f, 1.0f, 0, 1, 1.0f);
        } else if (ds == DOOR_STATE.sCLOSE) {
            if (Config.fSoundEffect && fCarSound) mSoundPool.play(mSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
        }
        Config.doorState = ds;
        // Any state other than sCLOSE, including sUNKNOWN, is reported as open.
        sendMessage(MSG_EASY_BLE_STATUS, STATUS_CMD_DOOR, Config.doorState == DOOR_STATE.sCLOSE ? STATUS_SUB_CLOSE : STATUS_SUB_OPEN, null);

        Config.statusMessage = getText(Config.doorState == DOOR_STATE.sCLOSE ? R.string.ManualLock : R.string.ManualUnlock).toString();
        Util.saveState();
    }

    protected void sendCurrentState() {
        // Reports connected only in sCONNECTED, so clients see disconnected during scanning,
        // discovery and authentication.
        sendMessage(MSG_EASY_BLE_STATUS, STATUS_CMD_CONNECT, (state == STATE.sCONNECTED) ? STATUS_SUB_CONNECTED : STATUS_SUB_DISCONNECTED, null);
    }

    /**
     * Replaces any running timer with a new one that first runs 500 ms later and then every 500
     * ms. It is synchronized so concurrent callers do not leave two timers running.
     */
    protected synchronized void runThread() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Logger.d("[BleOService] TimerTask ..." + "state:" + state+", DoorState:"+Config.doorState+", isConnected: "+Config.isEasyCarConnected );

                // With the adapter off and no clients, the tick resets to sINIT and returns,
                // unless the system still reports a GATT link, in which case the state switch
                // below still runs. With clients present they are told Bluetooth is disabled.
                if (!btAdapter.isEnabled()) {
                    Logger.d("[BleOService] BlueTooth is Disable");
                    if (clientMessengers.size() <= 0) {
                        BluetoothManager btManager = null;
                        int devState = BluetoothProfile.STATE_DISCONNECTED;
                        if (easyBleDevice != null) {
                            btManager = (BluetoothManager) Config.context.getSystemService(Context.BLUETOOTH_SERVICE);
                            devState = btManager.getConnectionState(easyBleDevice, BluetoothGatt.GATT);
                        }

                        if (devState == BluetoothProfile.STATE_CONNECTED) {
                            Logger.d("[BleOService] BlueTooth is Disabled but still connected ... ");
                        } else {
                            state = STATE.sINIT;
                            return;
                        }
                    } else { // 액티비티가 실행중일때만 app 에 상태를 전송한다.
                        state = STATE.sINIT;
                        sendMessage(MSG_EASY_BLE_STATUS, STATUS_CMD_BLE, STATUS_SUB_DISABLED, null);
                        return;
                    }
                }

                switch (state) {
                    case sINIT:
                        // A one-shot timer runs doScaning 400 ms later, before the next tick, and
                        // doScaning leaves sINIT.
                        final Timer scanTimer = new Timer();
                        scanTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                scanTimer.cancel();
                                doScaning(); // 스캐닝을 다시 하게 한다.
                            }
                        }, 400);
                        break;
                    case sSCANNING:
                        // Alternates debugStatus between 0 and 1 on each scanning tick.
                        Config.debugStatus = (scanBlinkCounter++%2);
                        sendCurrentState();

                        if (Build.VERSION.SDK_INT < 26) {
                            if (scanCounter++ == -1) {
                                sendBleCommandMessage(CMD_SCAN_DEVICE, 0);
                            }
                        }

                        // 30초 (60 tick) 가 지나도 client 가 없으면 timer 를 멈춘다.
                        if (++scanCounter > 60) { //
                            // After the limit, with no bound clients, the timer stops itself, and
                            // on API 26+ scanning stops too; with clients the counter just starts
                            // over.
                            scanCounter = 0;

                            if (clientMessengers.size() == 0) {
                                Logger.d("[BleOService] TimerTask ...sSCANNING scanCounter > 60 (30초)  --> timer.cancle() ");
                                if (Build.VERSION.SDK_INT >=26 ) sendBleCommandMessage(CMD_STOP_SCAN, 0);
                                if (timer != null) {
                                    timer.cancel();
                                    timer = null;
                                }
                            }
                        }
                        break;
                    case sPAIRING:
                        break;
                    case sCONNECTING:
                        // 5초 (1tick = 500ms) 동안 접속되지 않으면 다시 scan 모드로
                        if (connectCounter++ > 10) {
                            // 다시 Scan 함.
                            Logger.d("[BleOService] connectCounter > 10 (5sec) have to rescan ...");
                            sendBleCommandMessage(CMD_SCAN_DEVICE, 0);
                            scanCounter = 0;
                            state = STATE.sSCANNING;
                        }
                        break;
                    case sDISCOVER_SERVICE:
                        // Retries discoverServices on tempGatt on every even counter value, about
                        // once a second. After about 6 s it closes tempGatt on API 26+ and
                        // rescans.
                        if (connectCounter++ > 10) {
                            // 다시 Scan 함.
                            Logger.d("[BleOService] connectCounter > 10 (5sec) have to rescan ...");
                            if (Build.VERSION.SDK_INT >= 26) {
                                if (tempGatt != null) {
                                    tempGatt.close();
                                    tempGatt = null;
                                }
                            }

                            sendBleCommandMessage(CMD_SCAN_DEVICE, 0);
                            scanCounter = 0;
                            state = STATE.sSCANNING;
                        } else if((tempGatt != null) && ((connectCounter % 2) == 0)) {
                            Logger.d("[BleOService] tempGattCounter++ mod 2 == 1 discover service again ...");
                            tempGatt.discoverServices();
                        }
                        break;
                    case sCONNECTED:
                        if (easyBleDevice == null) {
                            Logger.d("[BleOService] Error ... state is connected but easyBleDevice is null... 이런상태가 나오면 안된다 ...");
                        } else {
                            Config.connectedDeviceName = Util.getNameWithMac(easyBleDevice.getAddress());
                            // Each connected tick triggers an RSSI poll, which in turn gives two
                            // readings and may lead to automatic door commands.
                            sendBleCommandMessage(CMD_GET_RSSI, 0);
                            if (Config.doorState == DOOR_STATE.sOPEN && fAutoMode && !Config.fValetMode) {
                                // While unlocked in auto mode the counter climbs once per tick;
                                // after 61 ticks, about 30 s, the Unlock30Sec text is shown and
                                // the counter stops at -1. Any other situation also parks it at
                                // -1.
                                if (autoPauseMessageCounter >= 0) {
                                    if (autoPauseMessageCounter++ > 60) {
                                        autoPauseMessageCounter = -1;
                                        Config.statusMessage = getText(R.string.Unlock30Sec).toString();
                                    }
                                }
                            } else {
                                autoPauseMessageCounter = -1;
                            }
                        }
                        break;
                    case sREG_REQUEST:
                        long nowTime = new Date().getTime();
                        // Registration fails 23 s after CMD_AUTH_REG started. Until then XT+REGREQ
                        // is resent every 9th tick, about every 4.5 s.
                        if (nowTime - regStartTime > 23 * 1000) {
                            sendMessage(MSG_EASY_BLE_STATUS, STATUS_CMD_AUTH_REG, STATUS_AUTH_REG_NG, null);
                            fRegister = false;
                            Logger.d("[BleOService] nowTime - regStartTime > 23*1000 disconnect");
                            easyBlueGattDisconnect();
                            doScaning();
                        } else if (++regReqCounter > 8){
                            sendBleCommandMessage(CMD_WRITE, 0, "XT+REGREQ" + Config.deviceId);
                            regReqCounter = 0;
                        }
                        break;
                    case sAUTH_REQ:
                        // After 61 ticks without an OK+AUTH reply, about 30 s, the link is dropped
                        // and scanning restarts.
                        if (++authReqCounter > 60) {
                            Logger.d("[BleOService] sAUTH_REQ authReqCounter>8 disconnect");
                            easyBlueGattDisconnect();
                            doScaning();
                        } else if (authReqCounter % 2 == 0) { // 1초당 한번씩만 암호화 요청 허락
                            sendBleCommandMessage(CMD_WRITE_NO_WAIT, 0, "XT+AUTH");
                        }
                        break;

                    case sPRE_DISCONNECT:
                        // Waits until the 7th tick, about 3.5 s, before rescanning after a
                        // connection that had no services.
                        if (disconnectCounter++ > 5) {
                            doScaning();
                        }
                        break;
                    case sRECONNECT: // disconnect 됐을때 재접속 하기 위함.
                        Logger.d("[BleOService] timerTask: sRECONNECT");
                        // On the fifth tick doScaning switches to scanning; connect() is still
                        // called on the old GATT in that same tick.
                        Config.debugStatus = (reconnectCounter++%2);
                        if (reconnectCounter > 4) {
                            doScaning();
                        }
                        if (easyBlueGatt != null) {
                            easyBlueGatt.connect();
                        }
                        break;
                    case sFINISH:
                        Logger.d("[BleOService] timerTask: sFINISH");
                        break;
                    default:
                        Logger.d("[BleOService] timerTask: unknown state");
                        break;
                }
            }
        };
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(timerTask, 500, 500);     // 500ms 마다 실행함
    }

    /**
     * Receives client messages and the service's own queued commands on the looper of the thread
     * that created the service.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    synchronized (BleOService.this) {
                        // A newly registered client is told the current connection state at once,
                        // and the timer is restarted if it had stopped.
                        clientMessengers.add(msg.replyTo);
                    }
                    Logger.d("[BleOService] IncomingHandler MSG_REGISTER_CLIENT");
                    sendCurrentState();
                    if(timer == null) {
                        runThread();
                    }
                    break;

                case MSG_UNREGISTER_CLIENT:
                    synchronized (BleOService.this) {
                        // Removal matches the same replyTo messenger the client registered with.
                        clientMessengers.remove(msg.replyTo);
                    }
                    break;

                case MSG_SET_VALUE:
                    // Stores arg1 in the command field; nothing else happens here.
                    command = msg.arg1;
                    Logger.d("[BleOService] in Srvice  ...");
                    break;
                case MSG_BLE_COMMAND:
                    doBleCommand(msg.arg1, msg.arg2, msg.obj);

                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Decides whether a scanned device should be connected. It checks the name prefix and length,
     * then either the registration failure window or the registered-MAC list, then a 150 ms
     * debounce. In normal mode it also requires a Kalman-filtered strength above 2 before queueing
     * stop-scan and connect.
     */
    private void scanResult(BluetoothDevice bluetoothDevice, int rssi) {
        Logger.d("[BleOService] scanResult device name :"+ bluetoothDevice.getName());

        String address = bluetoothDevice.getAddress();
        String givenName = bluetoothDevice.getName();
        if (givenName == null) {
            return;
        }

        if (givenName.length() != Config.BT_DEVICE_NAME_LENGTH) {
            return;
        }
        Logger.d("[BleOService] scanResult length > 21");
        String s = givenName.substring(0 , Config.BT_DEVICE_PREFIX_LENGTH); // length 7
        if ( Config.BT_DEVICE_NAME.equals( s ) ) {
            Logger.d("[BleOService] scanResult same device name ...");
        } else {
            Logger.d("[BleOService] Config.BT_DEVICE_NAME: " + Config.BT_DEVICE_NAME);
            return;
        }

        Config.debugStatus = 2;

        // 등록에 실패한 모듈은 접속 하지 않는다.
        if (fRegister) {
            if (authFailDic != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // As on connect, a module with a failed registration less than 3100 ms ago is
                    // skipped; an unknown address gets 0 and passes.
                    Long authFailTime = authFailDic.getOrDefault(address, new Long(0));
                    long nowTime = new Date().getTime();
                    long timeDiff = nowTime - authFailTime;
                    if (timeDiff < 3100) {
                        Logger.d("[BleOService] scanResult timeDiff:" + timeDiff + ", so return ...............");
                        return;
                    }
                }
                else {

                    Long authFailTime = authFailDic.get(address);

                    if (authFailTime != null) {
                        long nowTime = new Date().getTime();
                        long timeDiff = nowTime - authFailTime;
                        if (timeDiff < 3100) {
                            Logger.d("[BleOService] scanResult timeDiff:" + timeDiff + ", so return ...............");
                            return;
                        }
                    }
                }
            }
        } else if (Util.checkModuleWithMac(address) == false) {
            return;
        }
        // The device is stored before the state check, so a later doConnection uses the most
        // recent matching device.
        easyBleDevice = bluetoothDevice;
        if (easyBleDevice == null) {
            Logger.d("[BleOService] easyBleDevice == null");
            return;
        }

        if ((state == STATE.sSCANNING) || (state == STATE.sRECONNECT)){
            long nowTimeLong = new Date().getTime();
            // Results within 150 ms of the last accepted one are dropped, so a burst of results
            // queues only one connect.
            if (nowTimeLong - connectStartTime < 150) {
                Logger.d("[BleOService] nowTimeLong - connectStartTime < 150");
                return;
            }
            connectStartTime = nowTimeLong;

            // In registration mode any module that passes the checks is connected at once, without
            // a strength check.
            if (fRegister) {
                Logger.d("[BleOService] scanCallback() Config.__AUTO_CONNECT || fRegister stop and connect ... ");
                sendBleCommandMessage(CMD_STOP_SCAN, 0);
                sendBleCommandMessage(CMD_CONNECT, 0);
            } else {
                int putRssi = (int)kalman.getFilteredValue(rssi);
                int strength = putRssi + 100;
                sendMessage(MSG_SHOW_STATUS, 0, 0, "Strength:" + strength + ",rssi:" + putRssi);

                Logger.d("[BleOService]rssi:" + putRssi);
                Logger.d("[BleOService] ------- rssi: " + putRssi);

                // The strength must exceed 2, meaning a filtered RSSI above -98. For example, a
                // filtered -95 gives 5, so a connect is queued; -99 gives 1, so clients are told
                // the link is disconnected.
                if (strength > 2) { // 여기 값을 변경해서 감지거리를 조절한다.
                    sendBleCommandMessage(CMD_STOP_SCAN, 0);
                    sendBleCommandMessage(CMD_CONNECT, 0);
                } else {
                    sendMessage(MSG_EASY_BLE_STATUS, STATUS_CMD_CONNECT, STATUS_SUB_DISABLED, null);
                }
            }
        } else {
            Logger.d("[BleOService] state != STATE.sSCANNING");
        }
    }
}
