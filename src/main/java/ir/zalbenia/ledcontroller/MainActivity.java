/*
 * Shows bonded Bluetooth devices and returns the one the user taps to the calling activity as a
 * result. onCreate finishes with RESULT_CANCELED when there is no adapter or Bluetooth is off. On
 * Android 12 and later it needs BLUETOOTH_CONNECT first: it requests the permission and loads the
 * list from onRequestPermissionsResult once granted. Tapping a row parses the row text back into
 * name and address, returns them with type "CLASSIC", and finishes with RESULT_OK. The button
 * reloads the list.
 */
package ir.zalbenia.ledcontroller;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Set;

/**
 * این Activity وظیفه نمایش لیست دستگاه‌های جفت‌شده بلوتوث کلاسیک را بر عهده دارد
 * و در صورت انتخاب یک دستگاه، اطلاعات آن را به Activity فراخواننده بازمی‌گرداند.
 */
public class MainActivity extends AppCompatActivity {

    // Intent Extras
    public static final String EXTRA_ADDRESS = "device_address";
    public static final String EXTRA_DEVICE_NAME = "device_name";
    /**
     * Always set to "CLASSIC" by this activity.
     */
    public static final String EXTRA_TYPE = "device_type";

    // Constants
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 100;

    // Bluetooth & UI
    private BluetoothAdapter myBluetooth = null;
    Button btnPaired;
    ListView devicelist;
    /**
     * Bonded set from the most recent pairedDevicesList call.
     */
    private Set<BluetoothDevice> pairedDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // اتصال View ها
        btnPaired = findViewById(R.id.button);
        devicelist = findViewById(R.id.listView);

        // گرفتن Adapter بلوتوث
        myBluetooth = BluetoothAdapter.getDefaultAdapter();

        // بررسی فعال بودن بلوتوث
        if (myBluetooth == null || !myBluetooth.isEnabled()) {
            // The user is not asked to turn Bluetooth on. The caller simply gets a cancelled
            // result.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // بررسی و درخواست مجوزهای Android 12+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (hasAllBluetoothPermissions()) {
                pairedDevicesList();
            } else {
                checkAndRequestBluetoothPermissions();
            }
        } else {
            pairedDevicesList();
        }

        // The button reruns the listing. That call returns silently while the permission is still
        // missing.
        btnPaired.setOnClickListener(v -> pairedDevicesList());
    }

    private void pairedDevicesList() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // This is checked again here because the button can call this method before the
            // permission is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        pairedDevices = myBluetooth.getBondedDevices();
        ArrayList<String> list = new ArrayList<>();

        if (pairedDevices != null) {
            for (BluetoothDevice bt : pairedDevices) {
                // A null device name becomes the text "null". The address always sits after the
                // newline, which the click handler depends on.
                list.add(bt.getName() + "\n" + bt.getAddress());
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list);
        devicelist.setAdapter(adapter);
        devicelist.setOnItemClickListener((parent, view, position, id) -> {
            String fullInfo = ((TextView) view).getText().toString();
            // A textual MAC address is 17 characters long: six hex pairs and five colons. For
            // "Lamp\n00:11:22:33:44:55", the address is "00:11:22:33:44:55" and the first 5
            // characters, trimmed, give "Lamp".
            String address = fullInfo.substring(fullInfo.length() - 17);
            // trim removes the newline separator, along with any spaces at the ends of the name.
            String name = fullInfo.substring(0, fullInfo.length() - 17).trim();

            Intent returnIntent = new Intent();
            returnIntent.putExtra(EXTRA_ADDRESS, address);
            returnIntent.putExtra(EXTRA_DEVICE_NAME, name);
            returnIntent.putExtra(EXTRA_TYPE, "CLASSIC");

            setResult(RESULT_OK, returnIntent);
            finish();
        });
    }

    // --- متدهای کمکی مجوزها ---

    private boolean hasAllBluetoothPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    private void checkAndRequestBluetoothPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only the first result is checked. An empty array
        // (cancelled dialog) or a denial ends the activity as cancelled, and requestCode is not
        // examined.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pairedDevicesList();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
