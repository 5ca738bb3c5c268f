/*
 * A small stand-in for the outside classic-Bluetooth serial (SPP) library that the app was
 * written against, which can't be had here. It is written for this project from the app's calls
 * and Android's Bluetooth API, and has only the members the app uses: it connects an RFCOMM
 * socket with the serial port profile UUID to a bonded device found by its name, hands each line
 * the device sends (cut at CR) to OnDataReceivedListener, and sends bytes as they are given.
 * Both listeners are called on the main thread.
 */
package app.akexorcist.bluetoothspp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class BluetoothSPP {
    /** Serial port profile. */
    private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);
        void onDeviceDisconnected();
        void onDeviceConnectionFailed();
    }

    public interface OnDataReceivedListener {
        /** One line from the device: its bytes without the CR (and any LF), and the same as text. */
        void onDataReceived(byte[] data, String message);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private volatile BluetoothConnectionListener connectionListener;
    private volatile OnDataReceivedListener dataReceivedListener;
    /** The link in use; null when there is none. A link that is no longer this one reports nothing. */
    private volatile Link link;

    public BluetoothSPP(Context context) {
        BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
        adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /** Nothing to prepare here: each link runs on the thread that autoConnect starts. */
    public void setupService() {
    }

    /**
     * The app always passes false (a device that speaks the serial port profile, not another
     * Android device); the serial port profile UUID is what this stand-in connects with.
     */
    public void startService(boolean isAndroid) {
    }

    /** Stops the link, if any; the listeners hear nothing more. */
    public void stopService() {
        disconnect();
        connectionListener = null;
        dataReceivedListener = null;
    }

    /**
     * Connects to the bonded device with this name. The listener set afterwards (the callers set
     * it right after this call) gets onDeviceConnected, or onDeviceConnectionFailed when no bonded
     * device has the name or the socket does not connect.
     */
    public void autoConnect(String deviceName) {
        disconnect();
        Link newLink = new Link(deviceName);
        link = newLink;
        newLink.start();
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        connectionListener = listener;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        dataReceivedListener = listener;
    }

    /** Closes the link without a call to the listeners. */
    public void disconnect() {
        Link oldLink = link;
        link = null;
        if (oldLink != null) {
            oldLink.cancel();
        }
    }

    /** Sends the text's bytes as they are, with no line ending added. */
    public void send(String data) {
        send(data.getBytes());
    }

    /** Sends the bytes as they are. Nothing is sent while no device is connected. */
    public void send(byte[] data) {
        Link current = link;
        if (current != null) {
            current.write(data);
        }
    }

    private class Link extends Thread {
        private final String deviceName;
        private final Object writeLock = new Object();
        private volatile BluetoothSocket socket;
        private volatile OutputStream outputStream;

        Link(String deviceName) {
            this.deviceName = deviceName;
            setDaemon(true);
        }

        @Override
        public void run() {
            BluetoothDevice device = findBondedDevice();
            InputStream inputStream = null;
            if (device != null) {
                try {
                    socket = device.createRfcommSocketToServiceRecord(UUID_SPP);
                    socket.connect();
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                } catch (IOException | SecurityException e) {
                    closeSocket();
                    inputStream = null;
                }
            }
            if (inputStream == null) {
                post(() -> {
                    link = null;
                    BluetoothConnectionListener listener = connectionListener;
                    if (listener != null) listener.onDeviceConnectionFailed();
                });
                return;
            }
            if (link != this) {
                // disconnect() came while the socket was connecting.
                closeSocket();
                return;
            }
            final String name = device.getName();
            final String address = device.getAddress();
            post(() -> {
                BluetoothConnectionListener listener = connectionListener;
                if (listener != null) listener.onDeviceConnected(name, address);
            });
            readLines(inputStream);
            closeSocket();
            post(() -> {
                link = null;
                BluetoothConnectionListener listener = connectionListener;
                if (listener != null) listener.onDeviceDisconnected();
            });
        }

        private BluetoothDevice findBondedDevice() {
            if (adapter == null || deviceName == null) {
                return null;
            }
            try {
                Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                if (bonded != null) {
                    for (BluetoothDevice device : bonded) {
                        if (deviceName.equals(device.getName())) {
                            return device;
                        }
                    }
                }
            } catch (SecurityException e) {
                // Without the Bluetooth permission no device can be found.
            }
            return null;
        }

        /** Reads until the link ends: CR ends a line, LF is dropped, empty lines are skipped. */
        private void readLines(InputStream inputStream) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            try {
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    for (int i = 0; i < count; i++) {
                        byte b = buffer[i];
                        if (b == '\r') {
                            // Empty lines are dropped in this stub; the library's reader passes an
                            // empty line on too, as a zero-length array.
                            if (line.size() > 0) {
                                final byte[] data = line.toByteArray();
                                final String message = new String(data);
                                line.reset();
                                post(() -> {
                                    OnDataReceivedListener listener = dataReceivedListener;
                                    if (listener != null) listener.onDataReceived(data, message);
                                });
                            }
                        } else if (b != '\n') {
                            line.write(b);
                        }
                    }
                }
            } catch (IOException e) {
                // The link was closed or lost.
            }
        }

        void write(byte[] data) {
            OutputStream out = outputStream;
            if (out == null) {
                return;
            }
            try {
                synchronized (writeLock) {
                    out.write(data);
                    out.flush();
                }
            } catch (IOException e) {
                // A lost link ends the read loop, which reports it.
            }
        }

        void cancel() {
            closeSocket();
            // A blocked read is woken this way too, where closing the socket does not reach it.
            interrupt();
        }

        private void closeSocket() {
            BluetoothSocket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }

        /** Runs the callback on the main thread, only while this is still the link in use. */
        private void post(Runnable callback) {
            mainHandler.post(() -> {
                if (link == this) {
                    callback.run();
                }
            });
        }
    }
}
