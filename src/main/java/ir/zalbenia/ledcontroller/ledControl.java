/*
 * Lets the user pick a bonded Bluetooth device and drive it with a brightness slider. Tapping
 * Connect checks BLUETOOTH_CONNECT on Android 12 and later and asks for it if needed, then opens
 * MainActivity for a result. The returned address and name go to bleManager.connect, whose two
 * callbacks rewrite the status text. Every slider change goes to bleManager.send as decimal text,
 * and both Disconnect and onDestroy close the link through the same BleManager instance.
 */
package ir.zalbenia.ledcontroller;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's launcher screen: it opens MainActivity to pick a paired LED module, connects to the
 * chosen one over BLE through BleManager and sends it the slider's value.
 */
public class ledControl extends AppCompatActivity {

    // Constants
    private static final int REQUEST_PICK_DEVICE = 1;
    /**
     * Request code for the BLUETOOTH_CONNECT prompt; the tests deliver the permission result with
     * this same value, 101.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 101;

    // BLE & UI
    private final BleManager bleManager = new BleManager();
    TextView status;
    Button btnConnect, btnDisconnect;
    SeekBar brightness;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_led_control);

        status = findViewById(R.id.tv);
        btnConnect = findViewById(R.id.btc);
        btnDisconnect = findViewById(R.id.btd);
        brightness = findViewById(R.id.sk);

        btnConnect.setOnClickListener(v -> {
            // Android 12+ needs BLUETOOTH_CONNECT before the picker can list bonded devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && PermissionApi.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // The picker is not opened here: onRequestPermissionsResult opens it on grant or
                // shows a message on denial.
                PermissionApi.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_PERMISSIONS);
            } else {
                openPicker();
            }
        });

        btnDisconnect.setOnClickListener(v -> {
            bleManager.disconnect();
            status.setText("Disconnected");
        });

        brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so programmatic setProgress calls send too; each value
                // goes out as its decimal text, for example 200 becomes "200".
                bleManager.send(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void openPicker() {
        // The chosen device comes back in onActivityResult with RESULT_OK; backing out or a picker
        // that cancels gives another result code.
        startActivityForResult(new Intent(this, MainActivity.class), REQUEST_PICK_DEVICE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read because exactly one permission is requested; an empty
        // array counts as refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openPicker();
        } else {
            status.setText("Bluetooth permission is needed to connect");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including the picker cancelling itself when Bluetooth
        // is off or permission is refused there, stops here before data is read.
        if (resultCode != RESULT_OK) {
            status.setText("No device selected");
            return;
        }
        String address = data.getStringExtra(MainActivity.EXTRA_ADDRESS);
        String name = data.getStringExtra(MainActivity.EXTRA_DEVICE_NAME);
        status.setText("Connecting to " + name + "…");
        // The first callback runs when the link is ready, the second on failure or a later drop,
        // and both only update status; per the tests, a module offering only a
        // write-without-response characteristic ends in the failure callback.
        bleManager.connect(this, address,
                () -> status.setText(name + " connected"),
                () -> status.setText("Connection to " + name + " failed or ended"));
    }

    @Override
    protected void onDestroy() {
        // Closes the link before the activity is torn down, the same call the Disconnect button
        // makes.
        bleManager.disconnect();
        super.onDestroy();
    }
}
