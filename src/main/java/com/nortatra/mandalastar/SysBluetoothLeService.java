package com.nortatra.mandalastar;

import android.annotation.SuppressLint;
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
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.UUID;

/**
 * Bound service that holds the BLE link to one device for the *BLE screens. The screens bind to
 * it, call initialize() and connect(address), and hear back through four broadcasts inside the
 * app (ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED, ACTION_GATT_SERVICES_DISCOVERED and
 * ACTION_DATA_AVAILABLE, the last with the bytes as a byte[] in EXTRA_DATA).
 *
 * The device offers one service with one characteristic (SERVICE_UUID, CHARACTERISTIC_UUID):
 * commands are written to it, its value is read, and it notifies the device's status letters
 * (G, B, R) as they change. Android allows one GATT operation at a time, so every write, read and
 * descriptor write waits in a queue until the one before it has completed.
 *
 * All state is kept on the main thread: GATT callbacks and calls from other threads are posted
 * there.
 */
@SuppressLint("MissingPermission")
public class SysBluetoothLeService extends Service {
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /** The device's service and its one characteristic (write, read and notify). */
    public static final UUID SERVICE_UUID = UUID.fromString("2b7d908a-337e-44b3-93a5-e43d0c0cd704");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("ff96750a-5d5b-4ca6-aa61-606a4bc62b6f");
    /** The standard Client Characteristic Configuration descriptor that switches notifications on. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** ASVNLibraryBLE writes pattern frames in 64-byte pieces, more than the default MTU carries. */
    private static final int MTU = 247;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /** One GATT operation; start() returns false when Android refused to begin it. */
    private interface GattOperation {
        boolean start();
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<GattOperation> operations = new ArrayDeque<>();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mCharacteristic;
    private String mBluetoothDeviceAddress;
    private int mConnectionState = STATE_DISCONNECTED;
    private boolean highPriority = false;
    private boolean operationRunning = false;

    public class LocalBinder extends Binder {
        public SysBluetoothLeService getService() {
            return SysBluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The last screen has gone: the link goes with it.
        close();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    /** Finds the Bluetooth adapter; false when the device has none. */
    public boolean initialize() {
        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager = getSystemService(BluetoothManager.class);
            if (bluetoothManager != null) {
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        return mBluetoothAdapter != null;
    }

    /**
     * Connects to the device with this address. An address that is not a valid Bluetooth address
     * (such as the "No device" default) is refused with false, as is a call before a successful
     * initialize(). A call for the device that is already connected or connecting does nothing.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            if (mConnectionState != STATE_DISCONNECTED) {
                return true;
            }
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            }
            return false;
        }
        // Another device: the old link is closed first.
        close();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mConnectionState = STATE_CONNECTING;
        mBluetoothDeviceAddress = address;
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        if (mBluetoothGatt == null) {
            mConnectionState = STATE_DISCONNECTED;
            mBluetoothDeviceAddress = null;
            return false;
        }
        return true;
    }

    /**
     * Asks for the high-priority (short interval) connection. The screens call it right after
     * connect(), before the link is up, so it is also applied when the connection comes up.
     */
    public void setHighPriorityConnection() {
        highPriority = true;
        if (mBluetoothGatt != null && mConnectionState == STATE_CONNECTED) {
            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
    }

    /** Reads the device's characteristic; the value arrives as ACTION_DATA_AVAILABLE. */
    public void readCustomCharacteristic() {
        runOnMain(() -> enqueue(() -> mBluetoothGatt.readCharacteristic(mCharacteristic)));
    }

    /** Writes these bytes to the device's characteristic, after the writes queued before them. */
    public void writeCustomCharacteristic(byte[] value) {
        if (value == null) {
            return;
        }
        // The caller may reuse its array; the queue keeps the bytes of this call.
        final byte[] bytes = value.clone();
        runOnMain(() -> enqueue(() -> writeCharacteristic(bytes)));
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainThreadHandler.post(runnable);
        }
    }

    private void enqueue(GattOperation operation) {
        // Nothing can be sent without a link; an operation asked for before the device's
        // characteristic is known waits until the services have been discovered.
        if (mBluetoothGatt == null || mConnectionState != STATE_CONNECTED) {
            return;
        }
        operations.add(operation);
        nextOperation();
    }

    private void nextOperation() {
        while (!operationRunning && mCharacteristic != null && !operations.isEmpty()) {
            GattOperation operation = operations.poll();
            operationRunning = true;
            if (!operation.start()) {
                // Refused at once: no callback will come, so the next one goes.
                operationRunning = false;
            }
        }
    }

    /** Called (on the main thread) when the running operation's callback has arrived. */
    private void operationDone() {
        operationRunning = false;
        nextOperation();
    }

    @SuppressWarnings("deprecation")
    private boolean writeCharacteristic(byte[] bytes) {
        int writeType = mCharacteristic.getWriteType();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return mBluetoothGatt.writeCharacteristic(mCharacteristic, bytes, writeType) == BluetoothStatusCodes.SUCCESS;
        }
        mCharacteristic.setValue(bytes);
        mCharacteristic.setWriteType(writeType);
        return mBluetoothGatt.writeCharacteristic(mCharacteristic);
    }

    @SuppressWarnings("deprecation")
    private boolean enableNotifications() {
        mBluetoothGatt.setCharacteristicNotification(mCharacteristic, true);
        BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return mBluetoothGatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    private void close() {
        operations.clear();
        operationRunning = false;
        mCharacteristic = null;
        mConnectionState = STATE_DISCONNECTED;
        mBluetoothDeviceAddress = null;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    private void broadcastUpdate(String action, byte[] data) {
        // Only this app's receivers get it; the screens register theirs on the activity.
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        sendBroadcast(intent);
    }

    private void onConnected(BluetoothGatt gatt) {
        mConnectionState = STATE_CONNECTED;
        broadcastUpdate(ACTION_GATT_CONNECTED, null);
        if (highPriority) {
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
        gatt.discoverServices();
    }

    private void onDisconnected() {
        // The GATT object stays, so that connect() to the same address can bring the link back.
        operations.clear();
        operationRunning = false;
        mCharacteristic = null;
        mConnectionState = STATE_DISCONNECTED;
        broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
    }

    private void onServicesDiscovered(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
        broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
        if (characteristic == null) {
            return;
        }
        mCharacteristic = characteristic;
        // The larger MTU and the notifications go before anything the screens queued meanwhile.
        operations.addFirst(this::enableNotifications);
        operations.addFirst(() -> mBluetoothGatt.requestMtu(MTU));
        nextOperation();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mainThreadHandler.post(() -> {
                if (gatt != mBluetoothGatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    onConnected(gatt);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Also the answer to a failed connect, so the screens do not wait for ever.
                    onDisconnected();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mainThreadHandler.post(() -> {
                if (gatt == mBluetoothGatt && status == BluetoothGatt.GATT_SUCCESS) {
                    SysBluetoothLeService.this.onServicesDiscovered(gatt);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            done(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            done(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            done(gatt);
        }

        // Android 13 and later call the forms with the value; earlier versions the older forms.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            read(gatt, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            read(gatt, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(gatt, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            changed(gatt, characteristic.getValue());
        }

        private void done(BluetoothGatt gatt) {
            mainThreadHandler.post(() -> {
                if (gatt == mBluetoothGatt) {
                    operationDone();
                }
            });
        }

        private void read(BluetoothGatt gatt, byte[] value, int status) {
            final byte[] bytes = value == null ? null : value.clone();
            mainThreadHandler.post(() -> {
                if (gatt != mBluetoothGatt) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    broadcastUpdate(ACTION_DATA_AVAILABLE, bytes);
                }
                operationDone();
            });
        }

        private void changed(BluetoothGatt gatt, byte[] value) {
            final byte[] bytes = value == null ? null : value.clone();
            mainThreadHandler.post(() -> {
                if (gatt == mBluetoothGatt) {
                    broadcastUpdate(ACTION_DATA_AVAILABLE, bytes);
                }
            });
        }
    };
}
