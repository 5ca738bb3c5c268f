package com.nortatra.mandalastar;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import app.akexorcist.bluetoothspp.BluetoothSPP;

/**
 * The BLE wand's link for the BLE twins of the G2 screens (WDLibraryBLE, WDPlayBLE): it takes the
 * serial link's calls that those screens make and carries them over SysBluetoothLeService to the
 * wand saved under "blewandaddr", as WDControlBLE talks to it. The BLE twins of the V-Shield
 * screens (VSLibraryBLE, VSUploadBLE) use it the same way for the device saved under
 * "blevioaddr". The screen's connection listener hears onDeviceConnected when the link is up, and
 * onDeviceConnectionFailed when there is no valid address or the link can't be made or is lost
 * (WDControlBLE closes then too). The link closes with its screen.
 */
public class WDLinkBLE extends BluetoothSPP {
    /**
     * These must match the actions SysBluetoothLeService broadcasts; the receiver listens for only
     * these two.
     */
    private static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private final AppCompatActivity activity;
    private final String bleaddr;
    private BluetoothConnectionListener listener;
    private volatile SysBluetoothLeService mBluetoothLeService;
    /**
     * Each flag is set once and never cleared, so a closed link can't be started again.
     */
    private boolean started = false;
    private boolean closed = false;

    public WDLinkBLE(AppCompatActivity activity) {
        this(activity, "blewandaddr");
    }

    /** The link to the device whose address is saved under this setting. */
    public WDLinkBLE(AppCompatActivity activity, String addresskey) {
        super(activity);
        this.activity = activity;
        // "No device" when nothing is saved; connect later refuses it, and the screen hears
        // failure.
        bleaddr = activity.getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE).getString(addresskey, "No device");
        // Closing on ON_DESTROY releases the receiver and the binding even if the screen never
        // calls stopService. A later call returns early.
        activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                stopService();
            }
        });
    }

    /** The BLE device is the one at the saved address; the name passed is the classic device's. */
    @Override
    public void autoConnect(String deviceName) {
        // Later calls do nothing, so the receiver is registered and the service bound at most
        // once.
        if (started || closed) {
            return;
        }
        started = true;
        IntentFilter filter = new IntentFilter(ACTION_GATT_CONNECTED);
        filter.addAction(ACTION_GATT_DISCONNECTED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a runtime receiver needs an export flag; NOT_EXPORTED admits only this
            // app's broadcasts.
            activity.registerReceiver(mGattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(mGattUpdateReceiver, filter);
        }
        activity.bindService(new Intent(activity, SysBluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        this.listener = listener;
    }

    /** Writes the bytes to the wand; nothing is sent before the service is bound. */
    @Override
    public void send(byte[] data) {
        // Read once, since the volatile field can become null between the check and the write.
        SysBluetoothLeService service = mBluetoothLeService;
        if (service != null) {
            service.writeCustomCharacteristic(data);
        }
    }

    @Override
    public void disconnect() {
        stopService();
    }

    @Override
    public void stopService() {
        if (closed) {
            return;
        }
        closed = true;
        // Only what autoConnect registered is released; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        if (started) {
            activity.unregisterReceiver(mGattUpdateReceiver);
            activity.unbindService(mServiceConnection);
        }
        mBluetoothLeService = null;
    }

    private void failed() {
        if (!closed && listener != null) {
            listener.onDeviceConnectionFailed();
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // A binding that completes after close is ignored, so no connect starts on a closed
            // link.
            if (closed) {
                return;
            }
            SysBluetoothLeService bleService = ((SysBluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService = bleService;
            // connect refuses an address that is not one, such as the "No device" default.
            if (!bleService.initialize() || !bleService.connect(bleaddr)) {
                failed();
                return;
            }
            bleService.setHighPriorityConnection();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_GATT_CONNECTED.equals(intent.getAction())) {
                if (!closed && listener != null) {
                    // The name is null; only the saved address is reported.
                    listener.onDeviceConnected(null, bleaddr);
                }
            } else if (ACTION_GATT_DISCONNECTED.equals(intent.getAction())) {
                // Any disconnect, even after a connect, is reported as a failure, and VSUpload
                // then closes its screen.
                failed();
            }
        }
    };
}
