package com.fentedex.obd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fentedex.obd.stubs.Elm327StandIn;
import com.fentedex.obd.stubs.GatewayStandIn;
import com.fentedex.obd.stubs.Loopback;
import com.fentedex.obd.stubs.VpicStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: MainActivity under Robolectric as a driver meets it, with the ELM327 stand-in paired as
 * "OBDLink MX" (the F-150 of stubs/f150-5.4l.car), the vPIC and gateway stand-ins on loopback and
 * Settings pointing at the gateway. It taps Connect, Scan codes, Start live / Stop live and Analyze,
 * then prints each card. Run it with: mvn -q test -Dtest=Start
 * Its static helpers, which drive the screen, serve the tests as well.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static final String TOKEN = "garage-token";
    public static final String[] CARDS = {"VEHICLE", "AVAILABLE DATA", "TROUBLE CODES", "SMART HEALTH CHECK", "LIVE DATA", "AI TROUBLESHOOTING"};

    @Test public void start() throws Exception {
        MainActivity app = launch(Loopback.text("f150-5.4l.car"), GatewayStandIn.serve(TOKEN));
        connect(app);
        tap(app, "Scan codes");
        await(() -> status(app).startsWith("Code scan complete"));
        tap(app, "Start live");
        long until = System.currentTimeMillis() + 3000;
        await(() -> System.currentTimeMillis() > until);
        tap(app, "Stop live");
        views(app.getWindow().getDecorView(), EditText.class).get(0).setText("Rough idle at stoplights since last week");
        tap(app, "Analyze, test & report");
        await(() -> status(app).equals("Analyze → test → report complete"));
        System.out.println("STATUS\n" + status(app) + "\n");
        for (String heading : CARDS) System.out.println(heading + "\n" + card(app, heading) + "\n");
    }

    /** Grants Bluetooth, serves vPIC, pairs the stand-in with this car, points Settings at the gateway, and opens the app. */
    public static MainActivity launch(String car, String gateway) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        System.setProperty("fentedex.vpic.url", VpicStandIn.serve());
        RuntimeEnvironment.getApplication().getSharedPreferences("garage_ai_settings", Context.MODE_PRIVATE).edit()
                .putString("endpoint", gateway).putString("access_token", TOKEN).commit();
        Elm327StandIn.pair("OBDLink MX", car);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps Connect, picks the paired adapter and waits for the connection to settle. */
    public static void connect(MainActivity app) {
        tap(app, "Connect");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        await(() -> status(app).startsWith("Connect") && !status(app).contains("…") && !status(app).endsWith("decoding VIN"));
    }

    public static void tap(MainActivity app, String label) {
        views(app.getWindow().getDecorView(), TextView.class).stream().filter(v -> v.getText().toString().equals(label))
                .findFirst().orElseThrow(() -> new AssertionError("no " + label)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String status(MainActivity app) {
        ViewGroup page = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) ((ViewGroup) page.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /** The text under a card's heading (for the AI card, its report). */
    public static String card(MainActivity app, String heading) {
        TextView title = views(app.getWindow().getDecorView(), TextView.class).stream()
                .filter(v -> v.getText().toString().equals(heading)).findFirst().orElseThrow();
        View content = ((ViewGroup) title.getParent()).getChildAt(1);
        if (content instanceof ViewGroup group) content = group.getChildAt(group.getChildCount() - 1);
        return ((TextView) content).getText().toString();
    }

    /** Runs the main looper until the worker's results show, for at most 30 seconds. */
    public static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        return found;
    }
}
