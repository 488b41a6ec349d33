package com.fentedex.obd.ai;

import static com.fentedex.obd.Start.TOKEN;
import static com.fentedex.obd.Start.await;
import static com.fentedex.obd.Start.card;
import static com.fentedex.obd.Start.connect;
import static com.fentedex.obd.Start.launch;
import static com.fentedex.obd.Start.status;
import static com.fentedex.obd.Start.tap;
import static com.fentedex.obd.Start.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.fentedex.obd.MainActivity;
import com.fentedex.obd.model.VehicleSnapshot;
import com.fentedex.obd.stubs.GatewayStandIn;
import com.fentedex.obd.stubs.Loopback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticClientTest {
    private static MainActivity connectedTo(String gateway) throws Exception {
        // Launches with the recorded vehicle script and the given gateway address, then connects
        // before returning.
        MainActivity app = launch(Loopback.text("f150-5.4l.car"), gateway);
        connect(app);
        return app;
    }

    @Test public void analyzeTestsAndReports() throws Exception {
        MainActivity app = connectedTo(GatewayStandIn.serve(TOKEN));
        tap(app, "Scan codes");
        // Waits for the code scan so that its two codes are included in the report.
        await(() -> status(app).startsWith("Code scan complete"));
        // The first EditText holds the complaint, which shows up in the report as "against: Shakes
        // at idle".
        views(app.getWindow().getDecorView(), EditText.class).get(0).setText("Shakes at idle");
        tap(app, "Analyze, test & report");
        await(() -> status(app).equals("Analyze → test → report complete"));
        String report = card(app, "AI TROUBLESHOOTING");
        // Each fragment is checked with contains, so the text between fragments may vary.
        for (String shown : new String[] {"2 code(s), ", " against: Shakes at idle\n\nUrgency: medium: repair soon\n\nAutomatically tested:\n",
                "• MISFIRE_MONITOR_REFRESH (completed): 18 misfire monitor results, 1 outside their limits",
                "• IDLE_STABILITY_SAMPLE (completed): Engine speed averaged ", "• FUEL_AIR_CORRELATION (completed): Short-term fuel trim B1",
                "1. Cylinder 2 misfire: ignition coil, spark plug or injector (medium)", "\n\nSafety: Only read-only tests were run"})
            assertTrue(shown, report.contains(shown));
    }

    @Test public void aWrongTokenFailsTheWorkflow() throws Exception {
        MainActivity app = connectedTo(GatewayStandIn.serve("another-token"));
        tap(app, "Analyze, test & report");
        await(() -> card(app, "AI TROUBLESHOOTING").startsWith("AI diagnostic workflow failed"));
        // The 401 body is shown verbatim, and the card still states that the vehicle was not
        // controlled.
        assertTrue(card(app, "AI TROUBLESHOOTING").startsWith(
                "AI diagnostic workflow failed: AI server error 401: {\"error\":\"invalid access token\"}\n\nThe vehicle was not controlled"));
    }

    @Test public void planKeepsThreeDistinctAllowListedTests() throws Exception {
        // The reply lists six tests. The second IDLE_STABILITY_SAMPLE is a duplicate, CLEAR_CODES
        // is not on the allow list, and FUEL_AIR_CORRELATION would be a fourth distinct test, so
        // the three expected entries remain.
        String gateway = Loopback.serve("/plan", exchange -> new Loopback.Reply(200, "{\"plan\":{\"reasoning_summary\":\"why\",\"tests\":["
                + "{\"id\":\"IDLE_STABILITY_SAMPLE\",\"reason\":\"a\"},{\"id\":\"IDLE_STABILITY_SAMPLE\",\"reason\":\"again\"},"
                + "{\"id\":\"CLEAR_CODES\",\"reason\":\"writes\"},{\"id\":\"CHARGING_STABILITY\",\"reason\":\"b\"},"
                + "{\"id\":\"REFRESH_DIAGNOSTICS\",\"reason\":\"c\"},{\"id\":\"FUEL_AIR_CORRELATION\",\"reason\":\"d\"}]}}"));
        // Calls plan directly with token "t", an empty snapshot and an empty complaint; this
        // loopback handler never checks the token.
        DiagnosticClient.DiagnosticPlan plan = new DiagnosticClient().plan(gateway, "t", new VehicleSnapshot(), "");
        assertEquals("why", plan.summary());
        // For the duplicated ID, the first reason ("a") is the one kept.
        assertEquals(List.of(new DiagnosticClient.RequestedTest("IDLE_STABILITY_SAMPLE", "a"),
                new DiagnosticClient.RequestedTest("CHARGING_STABILITY", "b"),
                new DiagnosticClient.RequestedTest("REFRESH_DIAGNOSTICS", "c")), plan.tests());
    }
}
