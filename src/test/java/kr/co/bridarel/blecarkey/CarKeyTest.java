/*
 * Drives the app end to end under Robolectric, with CarModule standing in for the car and the
 * app's own classes doing the rest. Each test starts from a fresh AppHost, with Bluetooth on and
 * the service's timer stopped, and a car at -50. It then checks what the car received in
 * car.writes, what Config holds, what the screens show and what a bound client was sent.
 * Connecting always runs in one order: register and save, launch through the first-run screens,
 * advertise, await XT+AUTH, then register the client. Tests set car.refuse to reach the failure
 * paths. Timing uses the main looper and real sleeps, because the receiver and write spacing read
 * the wall clock.
 */
package kr.co.bridarel.blecarkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import kr.co.bridarel.blecarkey.common.Config;
import kr.co.bridarel.blecarkey.common.Util;

/** What the app does with the car, through the app's own classes and the car module stand-in. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = CarModule.GattShadow.class)
public class CarKeyTest {
    /**
     * AppHost.register names the vehicle "Car " plus substring(15) of this 17-character MAC, so
     * the name is "Car BC".
     */
    private static final String MAC = "12:34:56:78:9A:BC";
    private AppHost host;
    private CarModule car;

    /**
     * AppHost(false) resets the static Config and cancels the service's timer on creation, so
     * signal reads happen only when a test sends CMD_GET_RSSI.
     */
    @Before
    public void setUp() {
        host = new AppHost(false);
        host.bluetoothOn();
        car = new CarModule(MAC, -50);
    }

    /**
     * The client is registered last, so `received` holds only what the service sends after
     * authentication. The pump after awaitWrite lets the car's reply to XT+AUTH be handled.
     */
    private MainActivity connect(boolean autoMode) throws Exception {
        host.register(MAC, autoMode);
        MainActivity activity = host.launch();
        host.approach(car);
        host.awaitWrite(car, "XT+AUTH");
        host.pump();
        host.registerClient();
        return activity;
    }

    /**
     * Pumping delivers the starts and binds the screen made in setup, so the service exists before
     * any click.
     */
    private SettingsActivity openSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        host.pump();
        return settings;
    }

    @Test
    public void registersAVehicleWithItsNickname() throws Exception {
        SettingsActivity settings = openSettings();
        LocationManager locationManager = host.app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The add button opens an alert. Its positive button starts registration, after which the
        // approaching car is sent XT+REGREQ followed by the device id.
        settings.findViewById(R.id.addButton).performClick();
        host.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        host.approach(car);

        assertEquals("XT+REGREQ" + Config.deviceId, host.awaitWrite(car, "XT+REGREQ"));
        host.pump();
        // The nickname prompt is the newest alert, and its view is the EditText the name is typed
        // into.
        EditText nickname = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        nickname.setText("My car");
        host.pressAlertButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals("My car", ((TextView) settings.findViewById(R.id.register1TextView)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.register1CheckBox).getVisibility());
        // Clearing the statics and restoring from SharedPreferences shows that the slot and
        // nickname were saved, not only held in memory.
        AppHost.resetStatics();
        Config.context = host.app;
        Util.restoreState();
        assertEquals(MAC, Util.getModuleMacaddress(0));
        assertEquals("My car", Util.getNameWithMac(MAC));
    }

    @Test
    public void refusedRegistrationIsNotRetriedAndTimesOut() throws Exception {
        car.refuse = true;
        SettingsActivity settings = openSettings();
        shadowOf(host.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        settings.findViewById(R.id.addButton).performClick();
        host.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        host.approach(car);
        host.awaitWrite(car, "XT+REGREQ");
        host.pump();

        // A second approach after the refusal must not open another GATT connection, and no slot
        // may be filled.
        host.approach(car);
        assertEquals(1, shadowOf(car.device).getBluetoothGatts().size());
        assertEquals(0, Util.getReservedNo());

        // 25 s of looper time lets the registration timeout fall due. The alert then reports that
        // no new device was found, and fRegister is cleared.
        host.pass(25000);
        assertEquals(settings.getString(R.string.NoNewDeviceFound), AppHost.alertMessage());
        assertFalse(host.service.fRegister);
    }

    @Test
    public void connectsAuthenticatesAndShowsTheVehicle() throws Exception {
        MainActivity activity = connect(false);

        assertEquals("XT+AUTH" + Config.deviceId, host.awaitWrite(car, "XT+AUTH"));
        assertTrue(Config.isEasyCarConnected);
        Thread.sleep(150);
        host.pump();
        assertEquals("Car BC", ((TextView) activity.findViewById(R.id.deviceNameTextView)).getText().toString());
        // Notification id 1 carries Unlock as action 0 and Lock as action 1;
        // notificationActionsLockAndUnlock relies on this order.
        Notification notification = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Unlock", notification.actions[0].title.toString());
        assertEquals("Lock", notification.actions[1].title.toString());
    }

    @Test
    public void unregisteredModuleIsNotConnected() throws Exception {
        host.register(MAC, false);
        host.launch();
        // The stranger's MAC is in no slot. It is offered both as an advertisement and as a scan
        // result in a start intent, and neither way may open a GATT connection.
        CarModule stranger = new CarModule("AA:BB:CC:DD:EE:FF", -40);
        assertEquals(0, stranger.advertise(host.app));

        Thread.sleep(160);
        host.app.startService(new Intent(host.app, BleOService.class)
                .putExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ScanResult(stranger.device, null, -40, 0)));
        host.pump();
        assertTrue(shadowOf(stranger.device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void badAuthenticationReplyDisconnectsAndScansAgain() throws Exception {
        // With the refusing car, the reply to XT+AUTH is negative. The service must close the
        // GATT, leave isEasyCarConnected false and return to sSCANNING.
        car.refuse = true;
        host.register(MAC, false);
        host.launch();
        host.approach(car);
        host.awaitWrite(car, "XT+AUTH");
        host.pump();

        assertFalse(Config.isEasyCarConnected);
        assertTrue(shadowOf(shadowOf(car.device).getBluetoothGatts().get(0)).isClosed());
        assertEquals(BleOService.STATE.sSCANNING, host.service.state);
    }

    @Test
    public void receiverWaitsForMoreThanThreeSightingsSpreadOverASecond() throws Exception {
        CarModule second = new CarModule("12:34:56:78:9A:BD", -50);
        host.register(MAC, false);
        host.register(second.mac, false);
        host.launch();

        // The first car is seen three times, 600 ms apart, so over about 1.2 s but only three
        // times. The second is seen four times within a moment. Each fails one half of the rule
        // that approach() meets with four sightings over 1.2 s, so neither car is connected.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(600);
            car.advertise(host.app);
            host.pump();
        }
        for (int i = 0; i < 4; i++) {
            second.advertise(host.app);
            host.pump();
        }
        assertTrue(shadowOf(car.device).getBluetoothGatts().isEmpty());
        assertTrue(shadowOf(second.device).getBluetoothGatts().isEmpty());
    }

    /** Presses and releases a button as a finger does, 120 ms apart. */
    private void press(View button) throws InterruptedException {
        // Both events share the down time `now`, and the up event is stamped 120 ms later. The
        // real 120 ms sleeps exceed the 100 ms within which doWrite holds back a write, so
        // consecutive button writes are not held back.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        host.pump();
        Thread.sleep(120);
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, 0, 0, 0));
        host.pump();
        Thread.sleep(120);
        host.pass(250);
    }

    @Test
    public void manualButtonsWriteTheirCommandsAndShowTheReplies() throws Exception {
        MainActivity activity = connect(false);
        // The key is the CRC-16 of the car's auth token plus deviceId characters 0 and 6..7,
        // printed as four lowercase hex digits with leading zeros; a CRC of 0x0a3f gives "0a3f".
        String key = String.format("%04x", Util.getCrc16(car.authToken + Config.deviceId.substring(0, 1) + Config.deviceId.substring(6, 8)));

        press(activity.findViewById(R.id.unlockButton));
        host.awaitWrite(car, "XT+DOORMU2");
        host.pump();
        assertEquals(activity.getString(R.string.ManualUnlock), Config.statusMessage);
        assertTrue(activity.findViewById(R.id.unlockButton).isSelected());

        press(activity.findViewById(R.id.lockButton));
        host.awaitWrite(car, "XT+DOORML2");
        host.pump();
        assertTrue(activity.findViewById(R.id.lockButton).isSelected());
        assertFalse(activity.findViewById(R.id.unlockButton).isSelected());

        // Trunk, AUX1 and AUX2 are pressed back to back, and only AUX2's second write is awaited.
        // The ordered check below proves the earlier ones arrived too.
        press(activity.findViewById(R.id.trunkButton));
        press(activity.findViewById(R.id.aux1Button));
        press(activity.findViewById(R.id.aux2Button));
        host.awaitWrite(car, "XT+DOORMY2");
        host.pump();
        assertEquals(activity.getString(R.string.AUX2Button), Config.statusMessage);

        List<String> doorWrites = new ArrayList<>();
        for (String write : car.writes) {
            if (write.startsWith("XT+DOORM")) {
                doorWrites.add(write);
            }
        }
        // Each button gives a step-1 write and then a step-2 write. Every step-1 write except the
        // lock's carries the key.
        assertArrayEquals(new String[]{"XT+DOORMU1" + key, "XT+DOORMU2", "XT+DOORML1", "XT+DOORML2", "XT+DOORMT1" + key,
                "XT+DOORMT2", "XT+DOORMX1" + key, "XT+DOORMX2", "XT+DOORMY1" + key, "XT+DOORMY2"}, doorWrites.toArray());
    }

    /** Reads the car's signal as the service's timer does, until the car receives prefix. */
    private void readRssiUntil(String prefix) throws Exception {
        // Each round asks for the signal as the timer would, then lets 40 ms of wall clock and 300
        // ms of looper time pass. Up to 40 rounds are allowed before failing.
        for (int i = 0; i < 40; i++) {
            for (String write : car.writes) {
                if (write.startsWith(prefix)) {
                    return;
                }
            }
            host.command(BleOService.CMD_GET_RSSI, 0, null);
            Thread.sleep(40);
            host.pass(300);
        }
        throw new AssertionError("no " + prefix + " in " + car.writes);
    }

    @Test
    public void autoModeUnlocksNearLocksFarAndToggles() throws Exception {
        MainActivity activity = connect(true);
        // As if the last door action were more than 4 s ago (wall clock), before each move.
        host.service.doorActionTime = 0;
        readRssiUntil("XT+DOORAU");
        host.pump();
        assertEquals(BleOService.DOOR_STATE.sOPEN, Config.doorState);

        // At -127 the car reads as far away, so auto mode must lock and the door state becomes
        // sCLOSE.
        car.setRssi(-127);
        host.service.doorActionTime = 0;
        readRssiUntil("XT+DOORAL");
        host.pump();
        assertEquals(BleOService.DOOR_STATE.sCLOSE, Config.doorState);

        // The first click sends XT+AUTO. The second, 250 ms of looper time later, sends XT+DOORA2,
        // and auto mode ends up on.
        activity.findViewById(R.id.autoButton).performClick();
        host.awaitWrite(car, "XT+AUTO");
        host.pass(250);
        activity.findViewById(R.id.autoButton).performClick();
        host.awaitWrite(car, "XT+DOORA2");
        assertTrue(Config.fAutoMode);
    }

    @Test
    public void valetModeRepliesReachTheClients() throws Exception {
        connect(false);
        // Arg 1 turns valet mode on and 0 turns it off. Each reply reaches the registered client
        // as STATUS_CMD_DOOR with the matching sub-status.
        host.command(BleOService.CMD_VALET_MODE, 1, null);
        host.awaitWrite(car, "XT+VALETON");
        host.pump();
        host.command(BleOService.CMD_VALET_MODE, 0, null);
        host.awaitWrite(car, "XT+VALETOFF");
        host.pump();

        assertTrue(host.clientGot(BleOService.STATUS_CMD_DOOR, BleOService.STATUS_SUB_VALETON));
        assertTrue(host.clientGot(BleOService.STATUS_CMD_DOOR, BleOService.STATUS_SUB_VALETOFF));
    }

    @Test
    public void remoteControlRegistrationSucceedsOrTimesOut() throws Exception {
        connect(false);
        SettingsActivity settings = openSettings();
        View registerButton = settings.findViewById(R.id.passwdButton);
        // With a connected car, the remote-control register button is enabled.
        assertTrue(registerButton.isEnabled());

        registerButton.performClick();
        host.awaitWrite(car, "XT+REMREG");
        host.pump();
        assertEquals(settings.getString(R.string.RemoconIsSuccessfullyRegistered), AppHost.alertMessage());

        car.refuse = true;
        // Clearing the writes makes awaitWrite find the second XT+REMREG rather than the first.
        // After the refused request, 15 s of looper time brings the failure alert.
        car.writes.clear();
        registerButton.performClick();
        host.awaitWrite(car, "XT+REMREG");
        host.pass(15000);
        assertEquals(settings.getString(R.string.FailedToRegisterRemocon), AppHost.alertMessage());
    }

    @Test
    public void notificationActionsLockAndUnlock() throws Exception {
        connect(false);
        Notification notification = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1);

        notification.actions[1].actionIntent.send();
        host.pump();
        host.awaitWrite(car, "XT+DOORAL");
        notification.actions[0].actionIntent.send();
        host.pump();
        host.awaitWrite(car, "XT+DOORAU");
    }

    @Test
    public void bootStartsTheServiceAndNothingElseDoes() {
        // Only BOOT_COMPLETED may start the service; a user-present broadcast handed straight to
        // the receiver starts nothing.
        new BootReceiver().onReceive(host.app, new Intent(Intent.ACTION_USER_PRESENT));
        assertNull(shadowOf(host.app).peekNextStartedService());

        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast to the receiver registered for it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BleOService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bluetoothOffResetsTheServiceAndAlertsAndOnResumesScanning() throws Exception {
        // This test needs the service's 500 ms timer thread running, so it replaces the host with
        // one that keeps it.
        host = new AppHost(true);
        host.register(MAC, false);
        host.launch();

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.pump();
        assertEquals(BleOService.STATE.sINIT, host.service.state);
        // 700 ms of real time is longer than one 500 ms timer period, after which the
        // Bluetooth-off alert is expected.
        Thread.sleep(700);
        host.pump();
        assertEquals(host.app.getString(R.string.BluetoothIsTurnedOff), AppHost.alertMessage());

        // The alert's positive button turns Bluetooth back on. The test then sends the STATE_ON
        // broadcast and polls up to 30 times, 100 ms apart, for sSCANNING.
        host.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        for (int i = 0; i < 30 && host.service.state != BleOService.STATE.sSCANNING; i++) {
            Thread.sleep(100);
            host.pump();
        }
        assertEquals(BleOService.STATE.sSCANNING, host.service.state);
    }

    @Test
    public void passwordRepliesReachTheClients() throws Exception {
        connect(false);
        // The password travels in obj and is written as XT+PWD followed by it. The refused second
        // attempt must reach the client as STATUS_PASS_REG_NG.
        host.command(BleOService.CMD_SET_PASSWD, 0, "1234");
        assertEquals("XT+PWD1234", host.awaitWrite(car, "XT+PWD"));
        host.pump();
        car.refuse = true;
        car.writes.clear();
        host.command(BleOService.CMD_SET_PASSWD, 0, "5678");
        host.awaitWrite(car, "XT+PWD");
        host.pump();

        assertTrue(host.clientGot(BleOService.STATUS_CMD_PASS_REG, BleOService.STATUS_PASS_REG_OK));
        assertTrue(host.clientGot(BleOService.STATUS_CMD_PASS_REG, BleOService.STATUS_PASS_REG_NG));
    }

    @Test
    public void repliesJoinedOrSplitInNotificationsAreHandled() throws Exception {
        connect(false);
        BluetoothGatt gatt = shadowOf(car.device).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic notify = gatt.getService(CarModule.SERVICE_UUID).getCharacteristic(CarModule.NOTIFY_UUID);
        // Two replies joined in one notification must both take effect: valet-on reaches the
        // client, and DOORM:2 sets the door state to sOPEN.
        notify.setValue("OK+VALETONOK+DOORM:2".getBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        host.pump();

        assertTrue(host.clientGot(BleOService.STATUS_CMD_DOOR, BleOService.STATUS_SUB_VALETON));
        assertEquals(BleOService.DOOR_STATE.sOPEN, Config.doorState);

        // A signal reply cut before its closing bracket is dropped, not thrown out of the callback.
        notify.setValue("OK+RSSI[-6".getBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        // The state still being sCONNECTED shows that the cut reply left the connection as it was.
        assertEquals(BleOService.STATE.sCONNECTED, host.service.state);
    }
}
