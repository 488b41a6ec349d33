/*
 * Tests ObdSession both through MainActivity and directly, using a recorded vehicle script
 * replayed by Loopback or by a paired Elm327StandIn device. They cover the identity and signals
 * shown after connecting, code scan output, codes spread over several CAN frames, and live data
 * with drift against a stored baseline and unit switching. They also cover error messages on the
 * status line, the automated tests and their accumulated statistics, unsupported tests, and an
 * adapter that never answers.
 */
package com.fentedex.obd.obd;

import static com.fentedex.obd.Start.TOKEN;
import static com.fentedex.obd.Start.await;
import static com.fentedex.obd.Start.card;
import static com.fentedex.obd.Start.connect;
import static com.fentedex.obd.Start.launch;
import static com.fentedex.obd.Start.status;
import static com.fentedex.obd.Start.tap;
import static com.fentedex.obd.Start.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.fentedex.obd.MainActivity;
import com.fentedex.obd.model.AutomatedTestResult;
import com.fentedex.obd.stubs.Elm327StandIn;
import com.fentedex.obd.stubs.Loopback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ObdSessionTest {
    /**
     * VIN the recorded script reports; it is also the key in the health-history preferences.
     */
    private static final String VIN = "1FTPW14V09FA12345";

    /**
     * Loads the recorded vehicle script that most tests replay.
     */
    private static String f150() throws Exception { return Loopback.text("f150-5.4l.car"); }

    @Test public void connectShowsTheVehicleAndItsSignals() throws Exception {
        MainActivity app = launch(f150(), "");
        connect(app);
        // 24 is the number of standard definitions whose PIDs appear anywhere in the chained
        // bitmaps.
        assertEquals("Connected • 24 signals discovered", status(app));
        assertEquals("2009 FORD F-150\n5.4L SOHC 3-valve Triton V8\nVIN: " + VIN + "\nBody: Pickup\nDrive: 4WD/4-Wheel Drive/4x4"
                + "\nTransmission: Automatic\nECU: ECM-EngineControl\nCalibration: 9L3A-12A650-AJB\nProtocol: AUTO, ISO 15765-4 (CAN 11/500)",
                card(app, "VEHICLE"));
        // Control module voltage is PID 0x42: found only by following the bitmap chain 00 → 20 → 40.
        assertTrue(card(app, "AVAILABLE DATA").contains("• Control module voltage\n• Ambient air temperature"));
    }

    @Test public void scanShowsCodesReadinessFreezeFrameAndFordMisfireMonitors() throws Exception {
        MainActivity app = launch(f150(), "");
        connect(app);
        tap(app, "Scan codes");
        await(() -> status(app).equals("Code scan complete • live priorities updated"));
        // Codes appear in request order, stored then pending then permanent, and a code repeated
        // under several statuses is listed each time.
        assertEquals("P0302  •  stored\nP0302  •  pending\nP0171  •  pending\nP0302  •  permanent", card(app, "TROUBLE CODES"));
        String health = card(app, "SMART HEALTH CHECK");
        for (String shown : new String[] {"READINESS • MIL ON • ECU reports 1 DTC(s)\nNot ready: Evaporative system",
                "Freeze-frame values captured: 7", "Mode 06 onboard tests captured: 22", "FORD MISFIRE MONITORS",
                "• Cylinder 2 EWMA misfire result over the previous 10 driving cycles: raw 34 (limits 0–65535, PASS)",
                "WARNING • Diagnostic trouble codes are present"})
            assertTrue(shown, health.contains(shown));
    }

    @Test public void codesSpreadOverSeveralCanLinesAreAllRead() throws Exception {
        // The 03 reply is split over two numbered CAN frames, separated by '|' in the inline
        // script; all four codes must be read in frame order.
        MainActivity app = launch("0100: 41 00 80 00 00 00\n03: 00A|0: 43 04 00 17 03 02|1: 01 71 01 33 00 00 00\n", "");
        connect(app);
        tap(app, "Scan codes");
        await(() -> status(app).equals("Code scan complete • live priorities updated"));
        assertEquals("P0017  •  stored\nP0302  •  stored\nP0171  •  stored\nP0133  •  stored", card(app, "TROUBLE CODES"));
    }

    @Test public void liveDataGroupsByCategoryShowsDriftAndSavesTheBaseline() throws Exception {
        // Seeds a history entry for the VIN: two earlier sessions and a 0.0 baseline for long-term
        // fuel trim (0107).
        var history = RuntimeEnvironment.getApplication().getSharedPreferences("vehicle_health_history", Context.MODE_PRIVATE);
        history.edit().putString(VIN, "{\"sessions\":2,\"0107\":0.0}").commit();
        MainActivity app = launch(f150(), "");
        connect(app);
        tap(app, "Start live");
        await(() -> card(app, "SMART HEALTH CHECK").contains("HISTORICAL DRIFT"));
        // The drift line compares the 8.6 % captured now with the stored 0.0 baseline.
        assertTrue(card(app, "SMART HEALTH CHECK").contains("Long-term fuel trim B1 shifted from a 0.0 historical baseline to 8.6 % in this capture (+8.6)"));
        tap(app, "Stop live");
        // Stopping live data saves the history, which raises the session count from 2 to 3.
        await(() -> history.getString(VIN, "").contains("\"sessions\":3"));
        // The expected new baseline is 8.59375 × 0.25 = 2.1484375.
        assertEquals(8.59375 * 0.25, new JSONObject(history.getString(VIN, "")).getDouble("0107"), 1e-9);
        String live = card(app, "LIVE DATA");
        assertTrue(live, live.startsWith("ENGINE\nCalculated engine load: 25.10 %\n"));
        assertTrue(live, live.contains("\n\nTEMPERATURES\nCoolant temperature: 194 °F\n"));

        tap(app, "Settings");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Switches to metric and saves; the live card is redrawn, so 194 °F becomes 90 °C.
        views(dialog.getWindow().getDecorView(), RadioButton.class).get(1).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(card(app, "LIVE DATA").contains("Coolant temperature: 90 °C"));
    }

    @Test public void connectAndScanErrorsShowOnTheStatusLine() throws Exception {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(app, "Connect");
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        // Answers the permission request with a denial to reach the permission message.
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Bluetooth permission is required.", status(app));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        tap(app, "Connect");
        assertEquals("Enable Bluetooth in Android settings first.", status(app));
        shadowOf(adapter).setEnabled(true);
        // With Bluetooth enabled but no paired devices, the status asks for pairing first.
        shadowOf(adapter).setBondedDevices(Set.of());
        tap(app, "Connect");
        assertEquals("Pair the OBDLink MX in Android Bluetooth settings first.", status(app));

        // Scanning without a link shows the requireLink message behind the "Scan failed: " prefix.
        tap(app, "Scan codes");
        await(() -> status(app).startsWith("Scan failed"));
        assertEquals("Scan failed: no adapter connected; tap Connect first", status(app));

        BluetoothDevice device = adapter.getRemoteDevice("00:04:3E:4F:42:44");
        shadowOf(adapter).setBondedDevices(Set.of(device));
        // The device's socket is closed beforehand, and the connect attempt is then expected to
        // fail with "socket closed".
        device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        connect(app);
        assertEquals("Connection failed: socket closed", status(app));
    }

    @Test public void automatedTestsReadWhatTheirNamesSay() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ObdSession obd = new ObdSession();
        obd.connect(Elm327StandIn.pair("OBDLink MX", f150()));
        // Clears the statistics so that the sample counts below start from zero.
        obd.beginLiveCapture();
        // Each second entry is a fragment that the observation must contain.
        String[][] expected = {
                {"REFRESH_DIAGNOSTICS", "4 code entries (P0302 stored, P0302 pending, P0171 pending, P0302 permanent); MIL on; "
                        + "not ready: Evaporative system; 7 freeze-frame values; 22 Mode 06 results"},
                {"MISFIRE_MONITOR_REFRESH", "18 misfire monitor results, 1 outside their limits; highest: MID A1 / TID 81, raw 40 (limits 0–33)"},
                {"IDLE_STABILITY_SAMPLE", "Engine speed averaged 720.0 rpm (620.0–810.0) over 8 samples; Vehicle speed averaged 0.0 mph"},
                {"FUEL_AIR_CORRELATION", "Short-term fuel trim B1 averaged 6.1 % (4.7–7.8) over 8 samples; Long-term fuel trim B1 averaged 8.6 %"},
                {"TEMPERATURE_CORRELATION", "Coolant temperature averaged 194.0 °F (194.0–194.0) over 8 samples; Intake air temperature"},
                {"CHARGING_STABILITY", "; Control module voltage averaged 14.0 V (14.0–14.1) over 8 samples"}};
        for (String[] test : expected) {
            AutomatedTestResult result = obd.runAutomatedTest(test[0]);
            assertEquals(test[0], "completed", result.status());
            assertTrue(result.observation(), result.observation().contains(test[1]));
        }
        // The idle and charging samples both went into the one capture.
        assertEquals(16, obd.snapshot().signalStats.get("010C").count);
        // The idle finding comes from the accumulated engine-speed statistics.
        assertTrue(obd.snapshot().findings.stream().anyMatch(f -> f.title().equals("Unstable idle pattern detected")));
    }

    @Test public void testsOnACarWithoutTheirSignalsSayNotSupported() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ObdSession obd = new ObdSession();
        // The vehicle answers only the first bitmap request, so no sampled PID is supported and no
        // misfire result is reported.
        obd.connect(Elm327StandIn.pair("OBDLink MX", "0100: 41 00 80 00 00 00\n"));
        for (String id : new String[] {"MISFIRE_MONITOR_REFRESH", "IDLE_STABILITY_SAMPLE", "CHARGING_STABILITY"})
            assertEquals(id, "not supported", obd.runAutomatedTest(id).status());
    }

    @Test public void aSilentAdapterFailsTheConnect() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
                .getAdapter().getRemoteDevice("00:04:3E:4F:42:44");
        Exception failure = assertThrows(Exception.class, () -> new ObdSession().connect(device));
        assertEquals("no reply from the adapter to ATZ", failure.getMessage());
    }
}
