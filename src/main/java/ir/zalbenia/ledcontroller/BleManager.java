/*
 * Connects to a BLE device by MAC address over the LE transport, finds a characteristic that
 * supports write, and sends strings to it as bytes. connect must run first: its GATT callback
 * starts service discovery once the link is up, fills writeChar and connected, and posts onOk or
 * onFail to the main looper. send and disconnect read and clear the same gatt, writeChar and
 * connected fields. send writes only after connected is true and writeChar is set.
 */
package ir.zalbenia.ledcontroller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

// =======================================================================================
// کلاس مدیریت اتصال BLE
// =======================================================================================
public class BleManager {

    /**
     * GATT client from the latest connect call. connect closes it before opening a new one so two
     * connections are not held at once.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;
    /**
     * Becomes true only after discovery finds a writable characteristic. It becomes false on
     * disconnection, failed discovery or disconnect().
     */
    private boolean connected = false;

    /**
     * Results arrive asynchronously. Every outcome is posted through a main-looper Handler, so
     * onOk and onFail may safely touch views.
     */
    public void connect(Context context, String macAddress, Runnable onOk, Runnable onFail) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            new Handler(Looper.getMainLooper()).post(onFail);
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(macAddress);
        if (device == null) {
            new Handler(Looper.getMainLooper()).post(onFail);
            return;
        }

        // Close existing GATT if any
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }

        Log.d("BleManager", "Attempting to connect to " + macAddress);

        // autoConnect is false, so this makes one direct connection attempt. The callback runs off
        // the main thread, which is why each result is handed to a main-looper Handler.
        gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d("BleManager", "Connected. Discovering services...");
                    // Characteristics can only be looked up after discovery completes, and that
                    // result arrives in onServicesDiscovered.
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d("BleManager", "Disconnected.");
                    // This branch also runs when a link drops after success, so onFail can follow
                    // an earlier onOk.
                    connected = false;
                    gatt.close();
                    new Handler(Looper.getMainLooper()).post(onFail);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e("BleManager", "Service discovery failed with status: " + status);
                    connected = false;
                    g.close();
                    new Handler(Looper.getMainLooper()).post(onFail);
                    return;
                }

                Log.d("BleManager", "Services discovered.");
                // Cleared so that a characteristic from an earlier connection is not reused when
                // this device offers none.
                writeChar = null; // Reset
                for (BluetoothGattService s : g.getServices()) {
                    for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                        int props = c.getProperties();
                        // Only PROPERTY_WRITE (0x08) is tested. A characteristic with props 0x04
                        // (write without response only) is skipped, while 0x0C passes.
                        if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                            writeChar = c;
                            Log.d("BleManager", "Write Characteristic found: " + c.getUuid().toString());
                            break; // Found one, stop searching
                        }
                    }
                    // The inner break exits only the characteristic loop. This one also stops the
                    // service loop, so the first writable characteristic in service order is used.
                    if (writeChar != null) break;
                }

                if (writeChar != null) {
                    connected = true;
                    // Call onOk on the main thread
                    new Handler(Looper.getMainLooper()).post(onOk);
                } else {
                    Log.e("BleManager", "No writable characteristic found!");
                    connected = false;
                    g.close();
                    new Handler(Looper.getMainLooper()).post(onFail);
                }
            }
        }, BluetoothDevice.TRANSPORT_LE); // Specify TRANSPORT_LE
    }

    /**
     * ارسال داده به دستگاه.
     * فقط در صورتی مجاز است که اتصال فعال باشد و مقدار ارسالی "0" نباشد.
     * @param data رشته داده‌ای که باید ارسال شود.
     */
    public void send(String data) {
        if (!connected || writeChar == null) {
            Log.w("BleManager", "Not connected or writeChar is null. Data not sent: " + data);
            return;
        }

        // اگر مقدار ورودی "0" باشد، آن را مسدود می‌کنیم.
        if ("0".equals(data)) {
            Log.w("BleManager", "Prevented sending signal '0' (Potential unwanted signal) to JDY.");
            return;
        }

        // The string becomes raw bytes, so "1" is sent as the single byte 0x31.
        writeChar.setValue(data.getBytes());
        // A true result only means the write was started. The callback overrides no
        // write-completion method, so delivery is never confirmed.
        if (gatt.writeCharacteristic(writeChar)) {
            Log.d("BleManager", "Data sent: " + data);
        } else {
            Log.e("BleManager", "Failed to write characteristic for data: " + data);
        }
    }

    /**
     * After this, connected and writeChar are cleared, so later send calls return early until
     * connect succeeds again.
     */
    public void disconnect() {
        if (gatt != null) {
            Log.d("BleManager", "Disconnecting.");
            gatt.disconnect();
            gatt.close();
        }
        connected = false;
        writeChar = null;
    }

    public boolean isConnected() {
        return connected;
    }
}
