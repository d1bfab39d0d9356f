/*
 * Drives the MainActivity device picker under Robolectric, setting the bonded devices and enabled
 * state on the shadow of the default adapter. One test checks listing, refresh and the result
 * returned for a tapped row. The other checks that the picker cancels when Bluetooth is off or
 * permission is denied.
 */
package ir.zalbenia.ledcontroller;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
    /**
     * LinkedHashSet keeps insertion order, so the adapter reports devices in bonding order,
     * matching the row positions asserted below.
     */
    private final Set<BluetoothDevice> bonded = new LinkedHashSet<>();

    private void bond(String name, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        bonded.add(device);
        // The whole accumulated set is handed to the shadow each time, so a second bond adds to
        // the first rather than replacing it.
        adapter.setBondedDevices(bonded);
    }

    @Test
    public void listsBondedDevicesRefreshesAndReturnsTheTappedOne() {
        adapter.setEnabled(true);
        // Granted up front so the picker lists devices during setup instead of asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_CONNECT);
        bond("Lamp", "AA:BB:CC:DD:EE:01");
        MainActivity picker = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.listView);
        assertEquals(1, list.getCount());

        bond("Strip", "AA:BB:CC:DD:EE:02");
        // The second bond shows up only after the refresh button is clicked, taking the count from
        // 1 to 2.
        picker.findViewById(R.id.button).performClick();
        assertEquals(2, list.getCount());
        // Each row reads the name, a newline, then the address.
        assertEquals("Lamp\nAA:BB:CC:DD:EE:01", list.getItemAtPosition(0));
        assertEquals("Strip\nAA:BB:CC:DD:EE:02", list.getItemAtPosition(1));

        // Builds the row views so performItemClick has a child to click.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        ShadowActivity result = shadowOf(picker);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        Intent data = result.getResultIntent();
        assertEquals("AA:BB:CC:DD:EE:02", data.getStringExtra(MainActivity.EXTRA_ADDRESS));
        assertEquals("Strip", data.getStringExtra(MainActivity.EXTRA_DEVICE_NAME));
        // The picker reports devices bonded this way with the type "CLASSIC".
        assertEquals("CLASSIC", data.getStringExtra(MainActivity.EXTRA_TYPE));
    }

    @Test
    public void cancelsWhenBluetoothIsOffOrPermissionIsRefused() {
        adapter.setEnabled(false);
        // With the adapter off, the picker finishes during setup with RESULT_CANCELED.
        MainActivity off = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(off.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(off).getResultCode());

        adapter.setEnabled(true);
        // This test grants nothing, so the picker asks for BLUETOOTH_CONNECT, and the denial is
        // delivered with request code 100.
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(BLUETOOTH_CONNECT, shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        refused.onRequestPermissionsResult(100, new String[]{BLUETOOTH_CONNECT}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
    }
}
