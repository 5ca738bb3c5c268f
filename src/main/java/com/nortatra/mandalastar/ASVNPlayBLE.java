/*
 * Replaces the serial link of ASVNPlay with a bound SysBluetoothLeService but keeps the inherited
 * list, timer and screen. connect only binds the service; the service callback opens the GATT
 * link. connectstat turns true only when the ACTION_GATT_CONNECTED broadcast arrives, so the
 * inherited play button refuses to start until then. statlaser records whether "laser on" has gone
 * out since the last connect or light-off.
 */
package com.nortatra.mandalastar;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

/**
 * The player of ASVNPlay over BLE, for the devices of this generation without a classic serial
 * link: it connects through SysBluetoothLeService to the saved bleastaraddr (devtype 1) or
 * blevnstaraddr (devtype 2) and sends the frames of ASVNPlayV2: the status frame once connected,
 * "laser on" before the first pattern, each pattern with its third byte set to the light's
 * colour code, and light-off to stop.
 */
public class ASVNPlayBLE extends ASVNPlay {
    private SysBluetoothLeService mBluetoothLeService;
    private String bleaddr;
    private boolean statlaser = false;
    /**
     * Indexed by light code minus one, so light 3 puts 0x31 in the pattern; devtype 2 uses codes 1
     * to 3 and so only the first three entries.
     */
    private final byte[] lasercolor = {0x71, 0x11, 0x31, 0x51, 0x21, 0x61, 0x41};
    /**
     * The same bytes as ASVNPlay's light frame for light 0, and laseron below matches it for light
     * 1.
     */
    private final byte[] laseroff = {(byte) 0xAA, 0x02, 0x4C, 0x00, 0x00, 0x00, 0x00, 0x55};
    private final byte[] laseron = {(byte) 0xAA, 0x02, 0x4C, 0x01, 0x00, 0x00, 0x00, 0x55};

    @Override
    protected void connect(SharedPreferences sf) {
        bleaddr = devtype == 1 ? sf.getString("bleastaraddr", "No device") : sf.getString("blevnstaraddr", "No device");
        // BIND_AUTO_CREATE creates the service if it is not running; the rest happens in
        // onServiceConnected.
        bindService(new Intent(this, SysBluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((SysBluetoothLeService.LocalBinder) service).getService();
            // connect is not attempted if initialize fails; on either failure the toast shows,
            // high priority is not requested and connectstat stays false.
            if (!mBluetoothLeService.initialize() || !mBluetoothLeService.connect(bleaddr)) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_LONG).show();
                return;
            }
            mBluetoothLeService.setHighPriorityConnection();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            connectstat = false;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The connected broadcast is acted on only once the service is bound, because the
            // status send below goes through it.
            if (SysBluetoothLeService.ACTION_GATT_CONNECTED.equals(action) && mBluetoothLeService != null) {
                connectstat = true;
                // Reset so the first step after a new connection sends "laser on" again.
                statlaser = false;
                bluetoothstat.setImageResource(R.drawable.connected);
                mBluetoothLeService.readCustomCharacteristic();
                // Five copies of the eight-byte off frame, 40 bytes, sent as one write.
                byte[] status = new byte[40];
                for (int i = 0; i < status.length; i += 8) {
                    System.arraycopy(laseroff, 0, status, i, 8);
                }
                send(status);
            } else if (SysBluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                connectstat = false;
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectdevice), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SysBluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(SysBluetoothLeService.ACTION_GATT_DISCONNECTED);
        // From Android 13 a receiver registered at runtime must declare whether it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so broadcasts that arrive while the screen is paused are not seen.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void disconnect() {
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }

    @Override
    protected void send(byte[] data) {
        // Before binding, or after disconnect, data is dropped without notice.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.writeCustomCharacteristic(data);
        }
    }

    /** "Laser on" once, then the pattern with its light's colour code in byte 2. */
    @Override
    protected void sendstep(int n) {
        // Only the first step after a connect or a light-off sends "laser on", and this version
        // adds no delays between frames.
        if (!statlaser) {
            statlaser = true;
            send(laseron);
        }
        byte[] txbyte = pattern(n);
        // Byte 2 of the copy gets the colour code; allpattern stays untouched.
        txbyte[2] = lasercolor[laser(n) - 1];
        send(txbyte);
    }

    @Override
    protected void sendoff() {
        // Cleared so the next play sends "laser on" again before its first pattern.
        statlaser = false;
        send(laseroff);
    }
}
