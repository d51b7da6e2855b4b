/*
 * Exercises MainActivity, which scans for Bluetooth LE sensors and lists them. Tests grant
 * Bluetooth through AppHost, let ElnoroSensor objects advertise and read rows through the ListView
 * adapter; because the list can carry header views, each row helper shifts its index by
 * getHeaderViewsCount. Later tests tap rows to connect, checking the started
 * SensorSelectionActivity intent, the GATT count on Robolectric's shadow device and the error
 * dialog, and long-press a row to disconnect.
 */
package com.garvono.GarvonoApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import standin.ElnoroSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;

    @Before
    public void startApp() {
        app = AppHost.newProcess();
        // setup() takes the activity through create, start and resume, so the header views and
        // list exist before any test reads them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.listScanResult);
    }

    private View header(int id) {
        return activity.findViewById(id);
    }

    private void scan() {
        // Permissions are granted first so the click starts a scan instead of asking; 100 ms lets
        // the scan begin.
        AppHost.grantBluetooth();
        header(R.id.buttonScan).performClick();
        AppHost.run(100);
    }

    private ElnoroSensor sensorFound(String serial, String address) {
        ElnoroSensor sensor = new ElnoroSensor("Elnoro " + serial, serial, address, -60);
        sensor.advertise();
        // The wait lets the scan callback deliver the advertisement before the list is read.
        AppHost.waitFor("the sensor listed", () -> rows() > 0);
        return sensor;
    }

    private int rows() {
        // Adapter counts include header views, so these are subtracted and row 0 is the first scan
        // result.
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    private MyScanResult row(int index) {
        return (MyScanResult) list.getAdapter().getItem(index + list.getHeaderViewsCount());
    }

    private View rowView(int index) {
        return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
    }

    private void tap(int index) {
        int position = index + list.getHeaderViewsCount();
        // performItemClick is given the position including headers, with the same number passed as
        // the row id.
        list.performItemClick(rowView(index), position, position);
    }

    @Test
    public void mainScreenShowsTheWelcomeWithTheLogoTheInstructionsAndTheScanList() {
        TextView welcome = (TextView) header(R.id.welcome_message);
        assertTrue(welcome.getText().toString().startsWith("Bienvenido a Garvono"));
        ImageSpan[] logo = ((Spanned) welcome.getText()).getSpans(0, welcome.getText().length(), ImageSpan.class);
        assertEquals(1, logo.length);
        // The only ImageSpan must start at the last character, so the logo ends the welcome text.
        assertEquals(welcome.getText().length() - 1, ((Spanned) welcome.getText()).getSpanStart(logo[0]));

        String instructions = ((TextView) header(R.id.instructions_text)).getText().toString();
        assertTrue(instructions.contains("Instrucciones:"));
        // A literal <b> would mean the instructions' markup was shown as text instead of rendered.
        assertFalse(instructions.contains("<b>"));
        assertEquals(View.VISIBLE, header(R.id.buttonScan).getVisibility());
        assertEquals(View.GONE, header(R.id.buttonScanStop).getVisibility());
        assertEquals(0, rows());
    }

    @Test
    public void scanListsOnlyElnoroDevicesNewestFirstAndARepeatReplacesItsRow() {
        scan();
        assertEquals(View.GONE, header(R.id.buttonScan).getVisibility());
        assertEquals(View.VISIBLE, header(R.id.buttonScanStop).getVisibility());

        // This advertisement lacks the Elnoro name and must not produce a row.
        new ElnoroSensor("Otro sensor", "999", "11:22:33:44:55:66", -40).advertise();
        ElnoroSensor first = sensorFound("000000000001", "AA:BB:CC:DD:EE:01");
        ElnoroSensor second = new ElnoroSensor("Elnoro 000000000002", "000000000002", "AA:BB:CC:DD:EE:02", -90);
        second.advertise();
        AppHost.waitFor("two sensors", () -> rows() == 2);
        // The sensor found later sits in row 0 and pushes the first one down.
        assertEquals(second.address, row(0).macAddress);
        assertEquals(first.address, row(1).macAddress);

        // Re-advertising an address already listed updates that row in place: the count stays at
        // 2, and row 1 now carries rssi -80.
        first.rssi = -80;
        first.advertise();
        AppHost.run(100);
        assertEquals(2, rows());
        assertEquals(-80, row(1).rssi);
        // Row text is the MAC address, a dash and the advertised name.
        assertEquals("AA:BB:CC:DD:EE:01 - Elnoro 000000000001",
                ((TextView) rowView(1).findViewById(R.id.device_info_text)).getText().toString());

        header(R.id.buttonScanStop).performClick();
        assertEquals(View.VISIBLE, header(R.id.buttonScan).getVisibility());
        // Once the scan is stopped, new advertisements add nothing.
        new ElnoroSensor("Elnoro 000000000003", "000000000003", "AA:BB:CC:DD:EE:03", -50).advertise();
        AppHost.run(100);
        assertEquals(2, rows());
    }

    @Test
    public void closingTheScreenDuringAScanEndsTheScan() {
        scan();
        AppHost.waitFor("the scan", () -> !scanCallbacks().isEmpty());
        // The scan's callback is registered on the LE scanner's shadow, and destroying the
        // activity must remove it.
        controller.pause().stop().destroy();
        AppHost.waitFor("the scan ended", () -> scanCallbacks().isEmpty());
    }

    private Set<ScanCallback> scanCallbacks() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    @Test
    public void aDeniedPermissionShowsTheDialogAndNoScan() {
        header(R.id.buttonScan).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Scanning asks for three permissions at once. Denying any one of them, here the second,
        // must show the Permisos Necesarios dialog and leave the scan button visible, since no
        // scan started.
        assertEquals(3, request.requestedPermissions.length);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        AppHost.run(50);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Permisos Necesarios", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(View.VISIBLE, header(R.id.buttonScan).getVisibility());
    }

    private SensorSelectionActivity connect(ElnoroSensor sensor) {
        tap(0);
        // The connection finishes later, so the test waits until an activity start is queued
        // before taking it.
        AppHost.waitFor("the selection screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SensorSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(sensor.serial, next.getStringExtra("serial"));
        return null;
    }

    @Test
    public void tappingASensorConnectsMarksItsRowAndOpensTheSelectionScreen() {
        scan();
        ElnoroSensor sensor = sensorFound("000000000001", "AA:BB:CC:DD:EE:01");
        connect(sensor);
        assertEquals(View.VISIBLE, header(R.id.buttonScan).getVisibility());
        assertTrue(row(0).isConnected());
        assertEquals(sensor.serial, row(0).connectedSerial);
        // A connected row is drawn in light_gray.
        assertEquals(activity.getColor(R.color.light_gray), ((ColorDrawable) rowView(0).getBackground()).getColor());

        // A connected row opens the screen again without a new connection.
        tap(0);
        // The intent is read without waiting, and the device still has a single GATT, so no second
        // connection was opened.
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(sensor.serial, again.getStringExtra("serial"));
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sensor.address)).getBluetoothGatts().size());
    }

    @Test
    public void aSensorThatFailsTheLinkShowsTheConnectionErrorAndASecondTapWhileConnectingIsIgnored() {
        scan();
        ElnoroSensor sensor = sensorFound("000000000001", "AA:BB:CC:DD:EE:01");
        // With failsLink set, the second tap comes while the first link is still pending and must
        // not open another GATT.
        sensor.failsLink = true;
        tap(0);
        tap(0);
        AppHost.waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error de Conexión", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sensor.address)).getBluetoothGatts().size());
        assertFalse(row(0).isConnected());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aLongPressDisconnectsUnmarksTheRowAndClosesTheSensorsEcgScreen() {
        scan();
        ElnoroSensor sensor = sensorFound("000000000001", "AA:BB:CC:DD:EE:01");
        connect(sensor);
        // An ECGActivity for this serial is opened directly, with only hr_enabled, so there is a
        // screen for the disconnect to close.
        Intent ecg = new Intent(activity, ECGActivity.class).putExtra("serial", sensor.serial).putExtra("hr_enabled", true);
        ECGActivity ecgActivity = Robolectric.buildActivity(ECGActivity.class, ecg).setup().get();

        int position = list.getHeaderViewsCount();
        // The listener returns true because it consumes the press. Disconnecting must clear the
        // row's mark, finish the ECGActivity for that serial and leave no connected device
        // registered for the address.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, rowView(0), position, position));
        AppHost.waitFor("the row unmarked", () -> !row(0).isConnected());
        assertTrue(ecgActivity.isFinishing());
        assertNull(com.elnoro.mds.internal.connectivity.ElnoroConnectedDevices.getConnectedRxDevice(sensor.address));
    }
}
