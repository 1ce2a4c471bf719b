package kr.co.bridarel.blecarkey;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.PowerManager;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Timer;

import kr.co.bridarel.blecarkey.common.Config;
import kr.co.bridarel.blecarkey.common.Util;

/**
 * Plays Android's part for the tests and the start: starts and binds the one BleOService when the
 * app asks, and answers the first-run screens as a new user would.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<BleOService> serviceController = Robolectric.buildService(BleOService.class);
    /**
     * Built but not yet created; pump calls onCreate once, on the first start or bind.
     */
    final BleOService service = serviceController.get();
    private final boolean serviceTimer;
    private boolean created = false;
    private int startId = 0;

    /**
     * serviceTimer false stops the service's 500 ms state timer, a thread that Robolectric's
     * looper does not control, so that tests drive the service only by its callbacks and messages.
     */
    AppHost(boolean serviceTimer) {
        // Config's fields are static and outlive a test, so each host starts from a fresh install.
        this.serviceTimer = serviceTimer;
        resetStatics();
        // A normal permission of the manifest: the system grants it at install.
        shadowOf(app).grantPermissions(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        Messenger serviceMessenger = new Messenger(service.onBind(null));
        // What a bound screen sends reaches the service through this relay, which notes commands.
        Messenger relay = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == BleOService.MSG_BLE_COMMAND) {
                    // arg1 and arg2 are boxed to Integer here, so screenSent compares them with
                    // equals.
                    commands.add(new Object[]{msg.arg1, msg.arg2, msg.obj});
                }
                try {
                    // The looper recycles msg after handleMessage returns, so a copy is forwarded
                    // rather than the message still in use.
                    serviceMessenger.send(Message.obtain(msg));
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }
        });
        // Every bind to BleOService gets the relay's binder, so screen traffic passes through it
        // and is noted.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleOService.class), relay.getBinder());
    }

    /** Commands (command, arg, obj) that bound screens sent to the service. */
    final List<Object[]> commands = new ArrayList<>();

    boolean screenSent(int command, int arg, Object obj) {
        for (Object[] sent : commands) {
            // Objects.equals lets a null obj match a command sent without one.
            if (sent[0].equals(command) && sent[1].equals(arg) && Objects.equals(sent[2], obj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * reservedChecked starts true and Config.context starts null, so Util calls fail until a test
     * sets the context.
     */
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
        // Sightings kept from an earlier test would otherwise count toward the receiver's batch
        // rule.
        BleReceiver.resultDic.clear();
    }

    /** Runs the main looper and delivers service starts and binds until nothing is left. */
    void pump() {
        // The 50 rounds bound a service that keeps starting itself; after that, pump returns
        // without complaint.
        for (int round = 0; round < 50; round++) {
            // As on Android, the service is created at most once, and only when something starts
            // or binds it.
            if (!created && (shadowOf(app).peekNextStartedService() != null
                    || !shadowOf(app).getBoundServiceConnections().isEmpty())) {
                created = true;
                serviceController.create();
                if (!serviceTimer) {
                    // The timer is stopped right after onCreate, before it can fire.
                    stopServiceTimer();
                }
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                service.onStartCommand(intent, 0, ++startId);
                // Every pending start is delivered before the looper runs.
                continue;
            }
            shadowOf(Looper.getMainLooper()).idle();
            // This is done when no start is waiting and any pending bind has met a created
            // service.
            if (shadowOf(app).peekNextStartedService() == null
                    && (created || shadowOf(app).getBoundServiceConnections().isEmpty())) {
                return;
            }
        }
    }

    /** Lets time pass on the main looper, delivering what falls due. */
    void pass(long millis) {
        // Only the looper's clock moves here. Code that reads the wall clock needs Thread.sleep,
        // as approach and awaitWrite use.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    private void stopServiceTimer() {
        try {
            // This depends on BleOService's private field named "timer"; renaming that field makes
            // every host fail here.
            Field field = BleOService.class.getDeclaredField("timer");
            field.setAccessible(true);
            Timer running = (Timer) field.get(service);
            if (running != null) {
                running.cancel();
            }
            // A cancelled Timer takes its place, so the field never becomes null. Scheduling on it
            // throws IllegalStateException.
            Timer stopped = new Timer();
            stopped.cancel();
            field.set(service, stopped);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Registers a vehicle as Settings leaves it: stored in the first free slot and saved. */
    void register(String mac, boolean autoMode) {
        Config.context = app;
        // substring(15) keeps the last two characters: "12:34:56:78:9A:BC" becomes "Car BC". mac
        // needs at least 15 characters.
        Util.addModule(mac, "Car " + mac.substring(15));
        Config.fAutoMode = autoMode;
        // Saving lets restoreState at launch find the vehicle.
        Util.saveState();
    }

    /** What the service sent to clients (what, arg1, arg2) since the client registered. */
    final List<int[]> received = new ArrayList<>();
    /**
     * Replies land on the main looper, so they appear in received only after a pump.
     */
    final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            received.add(new int[]{msg.what, msg.arg1, msg.arg2});
        }
    });

    /** Registers a client Messenger with the service, as a bound screen does. */
    void registerClient() {
        Message message = Message.obtain(null, BleOService.MSG_REGISTER_CLIENT);
        message.replyTo = client;
        send(message);
    }

    /** Sends a command (what=8) to the service through its Messenger. */
    void command(int command, int arg, Object obj) {
        send(Message.obtain(null, BleOService.MSG_BLE_COMMAND, command, arg, obj));
    }

    private void send(Message message) {
        try {
            // This goes straight to the service, not through the relay, so it is not noted in
            // commands.
            service.incommingMessenger.send(message);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
        pump();
    }

    boolean clientGot(int command, int sub) {
        for (int[] message : received) {
            if (message[0] == BleOService.MSG_EASY_BLE_STATUS && message[1] == command && message[2] == sub) {
                return true;
            }
        }
        return false;
    }

    /**
     * The car advertises four times over 1.2 s (wall clock, as BleReceiver reads it), enough for
     * its batch rule.
     */
    void approach(CarModule car) throws Exception {
        // Four sightings 400 ms apart: three are not enough, and neither are four in quick
        // succession.
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                Thread.sleep(400);
            }
            car.advertise(app);
            pump();
        }
    }

    /**
     * Waits for the car to receive a write that starts with prefix and returns it; doWrite holds
     * back a write within 100 ms (wall clock) of the last.
     */
    String awaitWrite(CarModule car, String prefix) throws InterruptedException {
        // Each round takes 40 ms of wall clock and 120 ms of looper time, up to 1.2 s and 3.6 s in
        // all.
        for (int i = 0; i < 30; i++) {
            pump();
            // All writes so far are searched, so a matching write left from earlier returns at
            // once. Tests clear car.writes before repeating a command.
            for (String write : car.writes) {
                if (write.startsWith(prefix)) {
                    return write;
                }
            }
            Thread.sleep(40);
            pass(120);
        }
        throw new AssertionError("no write " + prefix + " in " + car.writes);
    }

    /** The message of the newest alert, or null when none was shown. */
    static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    /** Presses a button of the newest alert. */
    void pressAlertButton(int which) {
        // Throws NullPointerException when no alert has been shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        pump();
    }

    void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Launches MainActivity and answers its first-run screens as a new user: confirms the privacy
     * notice, grants location and the battery exemption.
     */
    MainActivity launch() {
        // setup runs create, start and resume before the first-run screens are answered.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity shadowActivity = shadowOf(activity);
        ShadowActivity.PermissionsRequest answered = null;
        for (int step = 0; step < 10; step++) {
            pump();
            ShadowActivity.IntentForResult next = shadowActivity.getNextStartedActivityForResult();
            // The last request stays returned until a new one is made, so answered keeps it from
            // being granted twice.
            ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getClassName().equals(PrivacyActivity.class.getName())) {
                PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, next.intent).setup().get();
                privacy.findViewById(R.id.ConfirmButton).performClick();
                shadowActivity.receiveResult(next.intent, shadowOf(privacy).getResultCode(), null);
            } else if (next != null && Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(next.intent.getAction())) {
                PowerManager powerManager = app.getSystemService(PowerManager.class);
                // The exemption is set before the result, so the app sees it granted when it
                // checks.
                shadowOf(powerManager).setIgnoringBatteryOptimizations(app.getPackageName(), true);
                shadowActivity.receiveResult(next.intent, Activity.RESULT_OK, null);
            } else if (request != null && request != answered) {
                answered = request;
                // Granting first means permission checks made inside the callback pass.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            } else {
                // Nothing new was asked for, so the first run is over.
                break;
            }
        }
        pump();
        return activity;
    }
}
