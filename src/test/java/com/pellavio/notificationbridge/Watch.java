package com.pellavio.notificationbridge;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.pellavio.notificationbridge.ble.AmazfitBipService;
import com.pellavio.notificationbridge.ble.Bluetooth;
import com.pellavio.notificationbridge.ble.GattCharacteristic;
import com.pellavio.notificationbridge.ble.GattService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

/**
 * The watch and Android's Bluetooth side, played by Robolectric's shadows: a bonded device on an
 * enabled adapter whose GATT holds the Alert Notification and configuration services.
 */
class Watch {
    static final String MAC = "C8:0F:10:AA:BB:CC";

    final BluetoothDevice device;

    Watch(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Robolectric makes a new adapter for each test; the app keeps the one it met first for
        // the life of the process, so it is handed this test's adapter.
        ReflectionHelpers.setStaticField(Bluetooth.class, "bluetoothAdapter", adapter);
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    /** Answers the app's latest connection: connects and offers the services. */
    BluetoothGatt connect() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).setGattCallback(new AsyncCallbacks(shadowOf(gatt).getGattCallback()));
        shadowOf(gatt).addDiscoverableService(service(GattService.UUID_SERVICE_ALERT_NOTIFICATION, GattCharacteristic.UUID_CHARACTERISTIC_NEW_ALERT));
        shadowOf(gatt).addDiscoverableService(service(AmazfitBipService.UUID_SERVICE_MIBAND_SERVICE, AmazfitBipService.UUID_CHARACTERISTIC_3_CONFIGURATION));
        shadowOf(gatt).notifyConnection(MAC);
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    /** The watch's phone app, which the helpers launch. */
    static void installWatchApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.xiaomi.hm.health");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.xiaomi.hm.health";
        info.activityInfo.name = "com.xiaomi.hm.health.MainActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launch, info);
    }

    /** Bluetooth turning off empties the app's shared alert queue, so no test leaves one behind. */
    static void turnOff() {
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        off.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF);
        RuntimeEnvironment.getApplication().sendBroadcast(off);
        shadowOf(Looper.getMainLooper()).idle();
    }

    int connections() {
        return shadowOf(device).getBluetoothGatts().size();
    }

    /**
     * Android reports GATT events later, on another thread; Robolectric's shadow reports them
     * inside the call that caused them. This hands them to the main looper, as on a device.
     */
    private static class AsyncCallbacks extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        AsyncCallbacks(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            later(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            later(() -> app.onCharacteristicWrite(gatt, characteristic, status));
        }

        private static void later(Runnable event) {
            new Handler(Looper.getMainLooper()).post(event);
        }
    }

    private static BluetoothGattService service(java.util.UUID service, java.util.UUID characteristic) {
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(new BluetoothGattCharacteristic(characteristic, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return s;
    }
}
