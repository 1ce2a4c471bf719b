/*
 * Stand-in for the car's Bluetooth LE module (a device, not rebuilt), for the tests and the start.
 * It sits on Robolectric's Bluetooth shadows: it advertises through the PendingIntent that the app
 * registered with startScan, accepts GATT connections with service fff0 (fff1 notify, fff2 write),
 * answers RSSI reads, records every write and answers it as the app's readAction expects.
 */
package kr.co.bridarel.blecarkey;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CarModule {
    static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final Map<String, CarModule> MODULES = new HashMap<>();
    private static final String TOKEN_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    public final String mac;
    public final String name;
    public final BluetoothDevice device;
    /** Every write the app made, as text, oldest first. */
    public final List<String> writes = new ArrayList<>();
    /** When set, the module refuses registration, authentication, password and remote control. */
    public boolean refuse = false;
    /** The 5 characters of the latest OK+AUTH: reply. */
    public String authToken = null;
    private int rssi;
    private final List<BluetoothGatt> gatts = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CarModule(String mac, int rssi) {
        this.mac = mac;
        this.name = "EasyKey_" + mac.replace(":", "") + "\r";
        this.rssi = rssi;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::accept);
        MODULES.put(mac, this);
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        for (BluetoothGatt gatt : gatts) {
            shadowOf(gatt).setRssi(rssi);
        }
    }

    /**
     * Sends one advertisement to every PendingIntent scan whose filters let this name through, as
     * the system would; returns how many scans it reached.
     */
    public int advertise(Context context) throws PendingIntent.CanceledException {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        int reached = 0;
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            // Only scans started with a PendingIntent get the advertisement here. On Android, the
            // system also delivers to scans started with a ScanCallback, which this module never
            // reaches.
            if (scan.pendingIntent() == null || !passes(scan.scanFilters())) {
                continue;
            }
            ArrayList<ScanResult> results = new ArrayList<>();
            // The result carries a null scan record, whereas a real advertisement comes with one,
            // so the record's advertised name and data are absent here.
            results.add(new ScanResult(device, null, rssi, System.nanoTime()));
            Intent intent = new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results);
            scan.pendingIntent().send(context, 0, intent);
            reached++;
        }
        return reached;
    }

    private boolean passes(List<ScanFilter> filters) {
        if (filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            // Each filter is matched on its device name alone, and a filter with no name never
            // matches. Android's ScanFilter treats an unset name as no constraint and also checks
            // its other set fields, such as address or service UUID.
            if (name.equals(filter.getDeviceName())) {
                return true;
            }
        }
        return false;
    }

    /** A new GATT connection to this module: offer the service, then report it connected. */
    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);

        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.setRssi(rssi);
        gatts.add(gatt);
        handler.post(() -> shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** Answers one write on fff1, as the module does, after the write returns. */
    void receive(BluetoothGatt gatt, String request) {
        writes.add(request);
        String reply = replyTo(request);
        if (reply == null) {
            return;
        }
        BluetoothGattCharacteristic notify = gatt.getService(SERVICE_UUID).getCharacteristic(NOTIFY_UUID);
        handler.post(() -> {
            notify.setValue(reply.getBytes(StandardCharsets.UTF_8));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        });
    }

    private String replyTo(String request) {
        if (request.startsWith("XT+REGREQ")) {
            return refuse ? "OK+REGREQ:0" : "OK+REGREQ:1";
        } else if (request.startsWith("XT+AUTH")) {
            if (refuse) {
                return "OK+AUTH:0";
            }
            StringBuilder token = new StringBuilder();
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < 5; i++) {
                token.append(TOKEN_CHARACTERS.charAt(random.nextInt(TOKEN_CHARACTERS.length())));
            }
            authToken = token.toString();
            return "OK+AUTH:" + authToken;
        } else if (request.startsWith("XT+DOORM") && request.length() > 9 && request.charAt(9) == '1') {
            int state = "LUTXY".indexOf(request.charAt(8)) + 1;
            return state > 0 ? "OK+DOORM:" + state : null;
        } else if (request.startsWith("XT+DOORAU")) {
            return "OK+DOORA:2";
        } else if (request.startsWith("XT+DOORAL")) {
            return "OK+DOORA:1";
        } else if (request.startsWith("XT+VALETON")) {
            return "OK+VALETON";
        } else if (request.startsWith("XT+VALETOFF")) {
            return "OK+VALETOFF";
        } else if (request.startsWith("XT+PWD")) {
            return refuse ? "OK+PWD:2" : "OK+PWD:1";
        } else if (request.startsWith("XT+REMREG")) {
            return refuse ? "OK+REMREG:1" : "OK+REMREG:0";
        } else if (request.equals("AT+RSSI?")) {
            return "OK+RSSI[" + rssi + "]";
        }
        return null;
    }

    /**
     * BluetoothGatt as Robolectric plays it, but with the discovery reported later, as a device
     * does, and each write handed to the module it reaches.
     */
    @Implements(BluetoothGatt.class)
    public static class GattShadow extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt realGatt;

        @Override
        @Implementation
        protected boolean discoverServices() {
            new Handler(Looper.getMainLooper()).post(GattShadow.super::discoverServices);
            // Returns true even when the posted base call would fail, whereas
            // BluetoothGatt.discoverServices returns false when discovery cannot start.
            return true;
        }

        @Override
        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            boolean written = super.writeCharacteristic(characteristic);
            CarModule module = MODULES.get(realGatt.getDevice().getAddress());
            if (written && module != null) {
                module.receive(realGatt, new String(characteristic.getValue(), StandardCharsets.UTF_8));
            }
            return written;
        }
    }
}
