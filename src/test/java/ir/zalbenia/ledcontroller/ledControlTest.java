/*
 * Runs ledControl as the launcher screen and takes it through the real picker flow with
 * Robolectric. setUp enables the adapter and bonds one device named Lamp. pick taps Connect, runs
 * MainActivity with the started intent, taps the first row and feeds the result back; offer then
 * completes the connection by exposing one characteristic and idling the main looper. The tests
 * check the starting UI, the status text for success, failure, cancel and refused permission, and
 * what the slider writes before, during and after a connection.
 */
package ir.zalbenia.ledcontroller;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Robolectric's Bluetooth shadows play the adapter and the LED module "Lamp". */
@RunWith(RobolectricTestRunner.class)
public class ledControlTest {

    /**
     * The bonded device and notifyConnection share this address, so the connection event matches
     * Lamp.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothDevice lamp;
    private ledControl screen;

    @Before
    public void setUp() {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        lamp = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(lamp).setName("Lamp");
        adapter.setBondedDevices(Collections.singleton(lamp));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the manifest's launcher entry resolves to ledControl before building the
        // activity from that intent.
        assertEquals(ledControl.class.getName(), launch.getComponent().getClassName());
        screen = Robolectric.buildActivity(ledControl.class, launch).setup().get();
    }

    private String status() {
        // Reads the status TextView that every path in ledControl writes to.
        return ((TextView) screen.findViewById(R.id.tv)).getText().toString();
    }

    /**
     * setProgress fires onProgressChanged, which calls send, so this is how the tests move the
     * slider.
     */
    private void slide(int value) {
        ((SeekBar) screen.findViewById(R.id.sk)).setProgress(value);
    }

    /** Taps Connect, picks Lamp in the picker and returns the connection that BleManager opens. */
    private ShadowBluetoothGatt pick() {
        // Granted first so Connect goes straight to the picker with no permission dialog.
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT);
        screen.findViewById(R.id.btc).performClick();
        ShadowActivity shadow = shadowOf(screen);
        // The intent ledControl started for its result, used both to build the picker and to route
        // its result back.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MainActivity.class.getName(), pick.getComponent().getClassName());

        MainActivity picker = Robolectric.buildActivity(MainActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        // Row 0 is Lamp, the only bonded device.
        shadowOf(list).performItemClick(0);
        // receiveResult calls onActivityResult, which sets the connecting status and calls
        // connect.
        shadow.receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Connecting to Lamp…", status());

        List<BluetoothGatt> gatts = shadowOf(lamp).getBluetoothGatts();
        // Each connect adds a GATT to the device's list, so the last one belongs to the connection
        // just opened; a test that picks twice gets the second.
        return shadowOf(gatts.get(gatts.size() - 1));
    }

    /** The module connects and offers one characteristic with these properties. */
    private ShadowBluetoothGatt offer(ShadowBluetoothGatt gatt, int properties) {
        // Random UUIDs: the outcome depends only on the characteristic's properties, not on any
        // particular ID.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), properties, BluetoothGattCharacteristic.PERMISSION_WRITE));
        gatt.addDiscoverableService(service);
        // Reports the link as up, which lets discovery find the service added above.
        gatt.notifyConnection(ADDRESS);
        // Runs the callbacks queued on the main thread so status and connection state are settled
        // before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    private ShadowBluetoothGatt connect(int properties) {
        return offer(pick(), properties);
    }

    @Test
    public void startsOnTheControlScreen() {
        assertEquals("Connect", ((TextView) screen.findViewById(R.id.btc)).getText().toString());
        assertEquals("Disconnect", ((TextView) screen.findViewById(R.id.btd)).getText().toString());
        // The slider runs from 0 to 255.
        assertEquals(255, ((SeekBar) screen.findViewById(R.id.sk)).getMax());
        assertEquals("", status());
    }

    @Test
    public void connectsToThePickedDeviceOrReportsFailure() {
        connect(BluetoothGattCharacteristic.PROPERTY_WRITE);
        assertEquals("Lamp connected", status());

        // A characteristic offering only write-without-response leaves the status at the failure
        // message.
        connect(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        assertEquals("Connection to Lamp failed or ended", status());

        screen.findViewById(R.id.btc).performClick();
        ShadowActivity shadow = shadowOf(screen);
        // A cancelled picker with no data intent.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("No device selected", status());
    }

    @Test
    public void refusedPermissionOpensNoPickerAndSaysSo() {
        screen.findViewById(R.id.btc).performClick();
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(BLUETOOTH_CONNECT, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // Cleared so the null check below shows that the denial itself opened nothing.
        shadow.clearNextStartedActivities();
        screen.onRequestPermissionsResult(101, new String[]{BLUETOOTH_CONNECT}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivity());
        assertEquals("Bluetooth permission is needed to connect", status());
    }

    @Test
    public void sendsTheSliderValueOnlyWhileConnectedAndNeverZero() {
        // 100 is set before any connection and 150 after connect is called but before the link is
        // up; the null check after offer shows neither was written.
        slide(100);
        ShadowBluetoothGatt gatt = pick();
        slide(150);
        offer(gatt, BluetoothGattCharacteristic.PROPERTY_WRITE);
        assertNull(gatt.getLatestWrittenBytes());

        slide(200);
        // The bytes are the decimal text, so 200 arrives as the three characters "200".
        assertArrayEquals("200".getBytes(), gatt.getLatestWrittenBytes());
        slide(0);
        // Setting 0 writes nothing, so the last written bytes are still those of 200.
        assertArrayEquals("200".getBytes(), gatt.getLatestWrittenBytes());
    }

    @Test
    public void disconnectStopsSending() {
        ShadowBluetoothGatt gatt = connect(BluetoothGattCharacteristic.PROPERTY_WRITE);
        screen.findViewById(R.id.btd).performClick();
        assertEquals("Disconnected", status());
        slide(50);
        // Null means nothing was written on this connection at all, including the 50 set after
        // Disconnect.
        assertNull(gatt.getLatestWrittenBytes());
    }
}
