package kr.co.bridarel.blecarkey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Timer;

import kr.co.bridarel.blecarkey.common.Config;

/**
 * Plays Android's part for the tests and the start: starts and binds the one BleOService when the
 * app asks, and answers the first-run screens as a new user would.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<BleOService> serviceController = Robolectric.buildService(BleOService.class);
    final BleOService service = serviceController.get();
    private final boolean serviceTimer;
    private boolean created = false;
    private int startId = 0;

    /**
     * serviceTimer false stops the service's 500 ms state timer, a thread that Robolectric's
     * looper does not control, so that tests drive the service only by its callbacks and messages.
     */
    AppHost(boolean serviceTimer) {
        this.serviceTimer = serviceTimer;
        resetStatics();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleOService.class), service.onBind(null));
    }

    static void resetStatics() {
        Config.context = null;
        Config.deviceId = "";
        Config.fAutoMode = true;
        Config.fValetMode = false;
        Config.openLimit = 3;
        Config.statusMessage = "";
        Config.doorState = BleOService.DOOR_STATE.sUNKNOWN;
        Config.isEasyCarConnected = false;
        Config.passwdStr = "";
        Arrays.fill(Config.reservedName, "");
        Arrays.fill(Config.reservedMac, "");
        Arrays.fill(Config.reservedChecked, true);
        Config.fSoundEffect = true;
        Config.fHighSignal = false;
        Config.connectedDeviceName = "";
        Config.debugStatus = 0;
        Config.fPauseAutoFunction = false;
        Config.fDidShowPrivacy = false;
        BleReceiver.resultDic.clear();
    }

    /** Runs the main looper and delivers service starts and binds until nothing is left. */
    void pump() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            boolean bound = !shadowOf(app).getBoundServiceConnections().isEmpty();
            if (intent == null && (created || !bound)) {
                return;
            }
            if (!created) {
                created = true;
                serviceController.create();
                if (!serviceTimer) {
                    stopServiceTimer();
                }
            }
            if (intent != null) {
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** Lets time pass on the main looper, delivering what falls due. */
    void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    private void stopServiceTimer() {
        try {
            Field field = BleOService.class.getDeclaredField("timer");
            field.setAccessible(true);
            Timer running = (Timer) field.get(service);
            if (running != null) {
                running.cancel();
            }
            Timer stopped = new Timer();
            stopped.cancel();
            field.set(service, stopped);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Launches MainActivity and answers its first-run screens as a new user: confirms the privacy
     * notice, grants location and the battery exemption.
     */
    MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity shadowActivity = shadowOf(activity);
        ShadowActivity.PermissionsRequest answered = null;
        for (int step = 0; step < 10; step++) {
            pump();
            ShadowActivity.IntentForResult next = shadowActivity.getNextStartedActivityForResult();
            ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getClassName().equals(PrivacyActivity.class.getName())) {
                PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, next.intent).setup().get();
                privacy.findViewById(R.id.ConfirmButton).performClick();
                shadowActivity.receiveResult(next.intent, shadowOf(privacy).getResultCode(), null);
            } else if (next != null && Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(next.intent.getAction())) {
                PowerManager powerManager = app.getSystemService(PowerManager.class);
                shadowOf(powerManager).setIgnoringBatteryOptimizations(app.getPackageName(), true);
                shadowActivity.receiveResult(next.intent, Activity.RESULT_OK, null);
            } else if (request != null && request != answered) {
                answered = request;
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            } else {
                break;
            }
        }
        pump();
        return activity;
    }
}
