/*
 * Queues notification alerts and a language setting and writes them to a paired device over a
 * Bluetooth LE GATT connection. sendNewAlert or sendLang call beginJob, which calls open to find
 * the device address and connect. When the connection comes up, services are discovered and doJob
 * runs. doJob writes one queued alert or the language value, and each write callback calls doJob
 * again until the queue is empty and the connection closes. A repeating 30 s timer rebuilds the
 * connection when no write has succeeded in that time. The GATT handle, device, command and alert
 * queue are static, so every instance shares them.
 */
package com.pellavio.notificationbridge.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pellavio.notificationbridge.R;
import com.pellavio.notificationbridge.model.gui.BtDevice;
import com.pellavio.notificationbridge.model.icons.BipIcon;
import com.pellavio.notificationbridge.model.notifications.NewAlert;
import com.pellavio.notificationbridge.model.notifications.Noty;
import com.pellavio.notificationbridge.parts.Prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Only lang, maxLen, lastWriteTime, timer and mtuChanged belong to one instance; the connection,
 * command and alert queue are shared by all instances.
 */
public class Bluetooth {

    /**
     * Picks what doJob writes next: ALERT drains the queue, and LANG writes the language value
     * once and then switches back to ALERT.
     */
    public enum Command {
        ALERT, LANG
    }

    /**
     * searchName matches these as substrings of the lowercased bonded name, so short entries such
     * as "band" or "cor" accept any name that contains them.
     */
    private final static String[] DEVICE_NAMES = {"amazfit bip", "mi band 3", "bip", "band 3", "chaohu", "huami", "band", "amazfit cor", "cor"};

    private static BluetoothAdapter bluetoothAdapter;

    private static BluetoothGatt bluetoothGatt = null;
    private static Command command = Command.ALERT;

    private static BluetoothDevice bluetoothDevice = null;
    /**
     * The queue is oldest first: doJob always sends index 0 and removes it only after
     * writeCharacteristic accepts the write.
     */
    private static ArrayList<NewAlert> alertsList = new ArrayList<>();

    /**
     * Holds a start timestamp after sendNewAlert and an elapsed time after onCharacteristicWrite;
     * it is used only in log output.
     */
    private long lag;

    private Context context;
    private Prefs prefs;

    /**
     * The bytes setLang writes; sendLang replaces them.
     */
    private byte[] lang = AmazfitBipService.COMMAND_SET_LANGUAGE_ENGLISH;
    /**
     * MTU size that open requests, read again from prefs.deviceId on each open; every known type
     * currently gives 240.
     */
    private int maxLen = DeviceType.getLenght(DeviceType.BIP);

    /**
     * A GATT connection with no successful write, and not opened, for this many milliseconds counts
     * as stale, and sendNewAlert and onTimer reconnect it.
     */
    private final long LAST_WRITE_DELAY = 30000;
    /**
     * Set when a connection is started and after each accepted write, and compared with
     * LAST_WRITE_DELAY by sendNewAlert and onTimer.
     */
    private long lastWriteTime = 0;

    private Timer timer;

    private final BluetoothGattCallback bluetoothGattCallback;
    /**
     * open clears this flag; onMtuChanged sets it when the reported MTU differs from maxLen.
     */
    private boolean mtuChanged = false;

    public Bluetooth(Context _context, Prefs _prefs) {
        this.context = _context;
        this.prefs = _prefs;

        // Callbacks can come in on a thread other than the caller's; doJob and close are
        // synchronized, so they run one at a time with the public methods.
        bluetoothGattCallback = new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                Log.d("BluetoothGattCallback", "onConnectionStateChange, status=" + Integer.toString(newState));

                // A new connection leads to service discovery and then to doJob; a disconnect runs
                // close, which nulls bluetoothGatt so the next beginJob connects again.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    stateConnected();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    stateDisconnected();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                Log.d("BluetoothGattCallback", "onServicesDiscovered");
                // doJob runs whatever the status value is; if discovery failed, getService finds
                // nothing and the send returns false.
                doJob();
            }


            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                Log.d("BluetoothGattCallback", "onCharacteristicRead");
                byte[] val = characteristic.getValue();
                onReceive(Arrays.toString(val));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);

                // Turns the start timestamp into elapsed time, for example 1250 − 1000 = 250 ms.
                lag = System.currentTimeMillis() - lag;
                Log.d("BluetoothGattCallback", "onCharacteristicWrite , lag:" + Long.toString(lag));

                // Alerts go out one at a time. The next one is sent only after this callback, so
                // no two writes overlap. A language asked for meanwhile goes next, and after it
                // the queued alerts; the connection closes once nothing is left.
                doJob();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                Log.d("BluetoothGattCallback", "onCharacteristicChanged");
                byte[] val = characteristic.getValue();
                onReceive(Arrays.toString(val));
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                Log.d("BluetoothGattCallback", "onDescriptorRead");
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                Log.d("BluetoothGattCallback", "onDescriptorWrite");
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);
                Log.d("BluetoothGattCallback", "onReliableWriteCompleted");
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
                Log.v("BluetoothGattCallback", "onReadRemoteRssi");
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                Log.v("BluetoothGattCallback", "onMtuChanged " + Integer.toString(mtu));
                // For example, asking for 240 and getting 185 sets the flag; a second report
                // leaves it set.
                if (mtu != maxLen && !mtuChanged) {
                    mtuChanged = true;
                }
            }

        };

        // The adapter is static, so only the first instance looks it up.
        initAdapter();
    }

    private void removeAlert(NewAlert cal) {
        if (cal == null) return;
        removeAlert(cal.getHash());
    }

    /**
     * Every queued alert with this hash is removed, not only the first; a null or empty hash
     * removes nothing.
     */
    public void removeAlert(String hash) {
        if (hash == null || hash.isEmpty()) return;
        Iterator<NewAlert> iter = alertsList.iterator();
        while (iter.hasNext()) {
            NewAlert alert = iter.next();
            if (alert.getHash().equals(hash)) {
                iter.remove();
            }
        }

    }

    private void initAdapter() {
        Log.d("BT", "initAdapter");
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    /**
     * The timer keeps running while alerts remain and Bluetooth is on, so onTimer can retry them
     * after the connection is gone.
     */
    public synchronized void close() {
        Log.d("BT", "close");

        if (alertsList.size() == 0 || !isBluetoothEnabled())
            stopTimer();

        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                bluetoothGatt = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Dropping the device makes the next open find the address again, so a changed saved
        // address takes effect.
        if (bluetoothDevice != null) {
            bluetoothDevice = null;
        }
    }

    public synchronized void clear() {
        alertsList.clear();
    }

    /**
     * getAddress returns null when the adapter is off, so callers check isBluetoothEnabled first;
     * an invalid address makes getRemoteDevice throw and leaves the device null.
     */
    private synchronized void initDevice() {
        String mac = getAddress();
        if (mac.isEmpty()) return;

        try {
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
        } catch (Exception e) {
            e.printStackTrace();
            bluetoothDevice = null;
        }

    }

    /**
     * An existing connection is reused. Only a new one resets lastWriteTime, and every call asks
     * for the MTU again.
     */
    private synchronized void open() {
        if (!isBluetoothEnabled()) {
            Log.d("BT", "bt is disable, finish");
            return;
        }

        if (bluetoothDevice == null) {
            initDevice();
            if (bluetoothDevice == null) return;
        }

        Log.d("BT", "Start connection");
        if (bluetoothGatt == null) {
            try {
                // With autoConnect true, the connection waits for the device to come in range
                // rather than failing at once.
                bluetoothGatt = bluetoothDevice.connectGatt(context, true, bluetoothGattCallback);
                // Starts the 30 s stale window at connection time, so a fresh connection is not
                // closed before it can write.
                lastWriteTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

        }
        if (bluetoothGatt == null) {
            Log.e("BLE", "Can't create Gatt");
            return;
        }

        maxLen = DeviceType.getLenght(prefs.deviceId);

        if (maxLen > 0) {
            mtuChanged = false;
            bluetoothGatt.requestMtu(maxLen);
        }

        Log.d("BT", "create");
    }

    /**
     * A saved address is used unless it is all zeros or empty; otherwise the bonded devices are
     * searched. A missing result becomes "".
     */
    public synchronized String getAddress() {
        if (!isBluetoothEnabled()) return null;
        String address = prefs.macAddr;
        if (address.equals("00:00:00:00:00:00") || address.isEmpty()) {
            try {
                address = getBoundedDevice();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        if (address == null) {
            address = "";
        }
        return address;
    }

    /**
     * The alert queue is kept, so queued alerts go out once the new connection finds its services.
     */
    public synchronized void reconnect() {
        close();
        open();
    }


    /**
     * With a connection open, beginJob does not reconnect, and the language goes out at the next
     * doJob, after the current write's callback.
     */
    public synchronized void sendLang() {
        lang = AmazfitBipService.getLangInByte();
        command = Command.LANG;

        beginJob();
    }

    public synchronized void sendNewAlert(Noty noty) {
        if (!isBluetoothEnabled()) return;
        command = Command.ALERT;
        lag = System.currentTimeMillis();

        // Appended even when a connection is open, because the running write chain takes the next
        // alert from the queue.
        alertsList.add(noty.getNewAlert());

        Log.d("BLE", "sendNewAlert n=" + Integer.toString(alertsList.size()));

        // No successful write for 30 s on a connection opened longer ago means it is treated as
        // stale. It is closed and the timer is stopped, so beginJob below reopens it fresh.
        if (bluetoothGatt != null && System.currentTimeMillis() - lastWriteTime >= LAST_WRITE_DELAY) {
            Log.e("BLE", "GATT opened! Try to close..");
            close();
            if (timer != null) stopTimer();
        }

        // A fresh open connection is left alone, since its write callbacks will reach the new
        // alert.
        if (bluetoothGatt == null)
            beginJob();

    }

    public synchronized void testAlert() {
        // The random number gives each test alert a different sender.
        String sender = context.getString(R.string.test_sender) + Double.toString(Math.random());
        String title = context.getString(R.string.test_appname);
        String msg = context.getString(R.string.test_message);
        sendNewAlert(new Noty(title, sender, msg, null, BipIcon.APP, prefs.style, prefs));
    }


    /**
     * The timer starts before the send, so a failed write still gets a reconnect from onTimer 30 s
     * later. A failed write leaves the alert queued and does not call doJob again.
     */
    private synchronized void doJob() {

        if (command == Command.ALERT) {
            if (alertsList.size() > 0) {
                NewAlert alert = alertsList.get(0);

                startTimer();

                if (sendAlert(alert)) {
                    Log.d("doJob", "end write , lag:" + Long.toString(System.currentTimeMillis() - lag));
                    // Time is taken when the write is accepted, not when its callback arrives.
                    lastWriteTime = System.currentTimeMillis();
                    removeAlert(alert);

                } else {
                    Log.d("doJob", "cant send alert");
                }

            } else {
                // The queue is empty here, so close also stops the timer.
                close();
            }
        } else if (command == Command.LANG) {
            // The language write's callback goes on with the queued alerts, as does a failed
            // write here; an empty queue closes the connection.
            command = Command.ALERT;
            if (!setLang()) doJob();
        }

    }

    /**
     * Returns false when there is no connection, when the service or characteristic is missing, or
     * when the write is refused.
     */
    private synchronized boolean setLang() {
        if (bluetoothGatt == null) return false;
        BluetoothGattCharacteristic characteristic;

        try {
            // getService returns null when the device lacks the service, and the resulting
            // NullPointerException is caught below.
            characteristic = bluetoothGatt.getService(AmazfitBipService.UUID_SERVICE_MIBAND_SERVICE).getCharacteristic(AmazfitBipService.UUID_CHARACTERISTIC_3_CONFIGURATION);
        } catch (Exception e) {
            Log.e("LANG", e.toString());
            return false;
        }

        if (characteristic != null) {
            Log.d("LANG", "Try send lang");
            return write(characteristic, lang);
        } else {
            Log.e("LANG", "Char not found!");
        }
        return false;
    }

    /**
     * Returns true only when writeCharacteristic accepted the alert bytes; every other path leaves
     * it false.
     */
    private synchronized boolean sendAlert(NewAlert alert) {
        if (bluetoothGatt == null) return false;

        BluetoothGattCharacteristic characteristic;
        boolean ret = false;
        try {
            characteristic = bluetoothGatt.getService(GattService.UUID_SERVICE_ALERT_NOTIFICATION).getCharacteristic(GattCharacteristic.UUID_CHARACTERISTIC_NEW_ALERT);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (characteristic != null) {
            if (!write(characteristic, alert.getAlertMessage())) {
                Log.e("BLE", "NEW_ALERT characteristic not writable");
            } else {
                ret = true;
            }
        } else {
            Log.e("BLE", "NEW_ALERT characteristic not available");
        }
        return ret;
    }


    /**
     * True means the write was queued; delivery is reported later through onCharacteristicWrite.
     * writeCharacteristic returns false while another GATT operation is still running.
     */
    private synchronized boolean write(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        if (bluetoothGatt == null) return false;

        try {
            characteristic.setValue(value);
            Log.v("test", "val write , lag:" + Long.toString(System.currentTimeMillis() - lag));
        } catch (Exception e) {
            Log.v("BLE", "Failed send message dead object");
            return false;
        }

        if (!bluetoothGatt.writeCharacteristic(characteristic)) {
            Log.v("BLE", "Failed send message");
            return false;
        }

        Log.v("test", "charc write , lag:" + Long.toString(System.currentTimeMillis() - lag));

        return true;
    }


    /**
     * Returns the address of the first paired device whose lowercased name matches DEVICE_NAMES,
     * and stores its type in prefs.deviceId. Returns null when the adapter is off and "" when
     * nothing matches. A paired device with no name is passed over.
     */
    private synchronized String getBoundedDevice() throws NullPointerException {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return null;
        }
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // Loop through paired devices
        for (BluetoothDevice device : pairedDevices) {
            if (device.getName() == null) continue;
            String devName = device.getName().toLowerCase();
            if (searchName(devName)) {
                String add = device.getAddress();
                // deviceId is set on every name match, even when that device's address is null and
                // the search goes on.
                prefs.deviceId = DeviceType.getTypeByName(devName);
                if (add != null) {
                    return add;
                }
            }

        }
        return "";
    }

    /**
     * For example, "mi smart band 4" contains "band" and matches.
     */
    private synchronized boolean searchName(String devName) {
        for (String name : DEVICE_NAMES) {
            if (devName.contains(name)) return true;
        }

        return false;
    }

    /**
     * Unlike getBoundedDevice, this does not check whether the adapter is on and does not filter
     * by name; it returns null only when there is no adapter.
     */
    public synchronized List<BtDevice> getBoundedDevices() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null)
            return null;
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        List<BtDevice> list = new ArrayList<>();

        for (BluetoothDevice device : pairedDevices) {
            list.add(new BtDevice(device.getAddress(), device.getName()));
        }

        return list;
    }

    /**
     * Does nothing, so values read or changed are only turned into a string.
     */
    private void onReceive(String command) {
    }

    private void stateConnected() {
        if (bluetoothGatt == null) return;
        // The result arrives in onServicesDiscovered, which starts doJob.
        bluetoothGatt.discoverServices();
    }

    private void stateDisconnected() {
        close();
    }

    private boolean isBluetoothEnabled() {
        // Depends on the static adapter that initAdapter set.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public static boolean supportsBluetoothLE(Context context) {
        return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
    }

    /**
     * The first run is 30 s after the first call, then every 30 s with a fixed delay. Further
     * calls do nothing while a timer exists.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimer();
                }
            }, 30000, 30000);
        }
    }

    /**
     * A cancelled Timer cannot take new tasks, so the field is nulled and startTimer makes a new
     * one.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Runs on the timer's thread. close may stop this timer when the queue is empty, and beginJob
     * then reconnects only if alerts remain.
     */
    private synchronized void onTimer() {
        Log.d("Timer", "onTimer");
        if (System.currentTimeMillis() - lastWriteTime >= LAST_WRITE_DELAY) {
            close();
            beginJob();
        }
    }

    /**
     * Opens for pending alerts when Bluetooth is on, opens for LANG only when no connection
     * exists, and otherwise closes.
     */
    public synchronized void beginJob() {
        if (command == Command.ALERT && isBluetoothEnabled() && alertsList.size() > 0) {
            open();
        } else if (command == Command.LANG) {
            if (bluetoothGatt == null)
                open();
        } else {
            close();
        }
    }


}
