/*
 * Runs a single-screen OBD diagnostics app: it builds its whole layout in code, connects to a
 * paired Bluetooth adapter through ObdSession, and shows vehicle identity, codes, health findings
 * and live data. All vehicle and network work runs as tasks on one background thread, so tasks
 * queue and never overlap. Each task takes a copy() of the session snapshot and hands it to
 * render() on the UI thread. The live-polling loop holds that thread until liveRunning turns
 * false, so actions that queue work first clear the flag. Gateway URL, token and unit system are
 * loaded from shared preferences in onCreate and written back by saveSettings.
 */
package com.fentedex.obd;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fentedex.obd.ai.DiagnosticClient;
import com.fentedex.obd.model.AutomatedTestResult;
import com.fentedex.obd.model.Dtc;
import com.fentedex.obd.model.HealthFinding;
import com.fentedex.obd.model.LiveDatum;
import com.fentedex.obd.model.MonitorResult;
import com.fentedex.obd.model.VehicleSnapshot;
import com.fentedex.obd.obd.ObdSession;
import com.fentedex.obd.units.UnitFormatter;
import com.fentedex.obd.vehicle.VehicleDecoder;
import com.fentedex.obd.vehicle.VehicleHistoryStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends AppCompatActivity {
  /**
   * Preferences file name; onCreate reads the keys endpoint, access_token and unit_system from it,
   * and saveSettings writes them.
   */
  private static final String SETTINGS = "garage_ai_settings";
  private static final int GREEN = Color.rgb(19, 78, 55);
  private static final int GOLD = Color.rgb(245, 158, 11);
  private static final int INK = Color.rgb(28, 40, 35);
  private static final int MUTED = Color.rgb(89, 105, 98);
  /**
   * A single thread runs connect, scan, live polling, history saves and the AI workflow in the
   * order they were submitted.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final ObdSession obd = new ObdSession();
  private final DiagnosticClient ai = new DiagnosticClient();
  private final VehicleDecoder vehicleDecoder = new VehicleDecoder();
  /**
   * Created in onCreate, because it is given this activity as a Context.
   */
  private VehicleHistoryStore historyStore;
  /**
   * Assigned in buildUi; render and setStatus expect buildUi to have run first.
   */
  private TextView status, vehicle, capabilities, codes, health, live, diagnosis;
  private MaterialButton liveButton;
  private EditText symptoms;
  private String gatewayUrl;
  private String gatewayToken;
  /**
   * Shared with obd through setUnitSystem and used by render to convert live values; changed only
   * in onCreate and on Save in settings.
   */
  private UnitFormatter.System unitSystem = UnitFormatter.System.US;
  /**
   * Written on the UI thread and read by the worker's polling loop; volatile lets the loop see a
   * stop request on its next check.
   */
  private volatile boolean liveRunning;

  /**
   * Registered in a field initializer, before the activity starts, as AndroidX requires; the
   * callback continues to the adapter picker only if the permission is granted.
   */
  private final ActivityResultLauncher<String> bluetoothPermission =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        if (granted) chooseAdapter();
        else setStatus("Bluetooth permission is required.");
      });

  /**
   * Settings are loaded and the unit system is pushed into obd before the UI is built, so the
   * first render already uses the saved units.
   */
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().setStatusBarColor(GREEN);
    SharedPreferences prefs = getSharedPreferences(SETTINGS, MODE_PRIVATE);
    gatewayUrl = prefs.getString("endpoint", BuildConfig.DEFAULT_AI_BACKEND_URL);
    gatewayToken = prefs.getString("access_token", "");
    try {
      // valueOf throws if the stored name matches no enum constant; the catch then falls back to
      // US instead of failing startup.
      unitSystem = UnitFormatter.System.valueOf(prefs.getString("unit_system", UnitFormatter.System.US.name()));
    } catch (Exception invalidSetting) {
      unitSystem = UnitFormatter.System.US;
    }
    obd.setUnitSystem(unitSystem);
    historyStore = new VehicleHistoryStore(this);
    setContentView(buildUi());
  }

  /**
   * Builds the layout in code: a header, a status pill, three action buttons, five text cards and
   * an AI card, all inside a ScrollView; it also fills the view fields that render updates later.
   */
  private View buildUi() {
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(dp(16), dp(18), dp(16), dp(32));
    page.setBackgroundColor(Color.rgb(244, 247, 245));

    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout brand = new LinearLayout(this);
    brand.setOrientation(LinearLayout.VERTICAL);
    brand.addView(text("GARAGE AI", 29, true, INK));
    brand.addView(text("Vehicle intelligence, grounded in live data", 13, false, MUTED));
    // Width 0 with weight 1 lets the brand column take all space left after the Settings button.
    header.addView(brand, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    MaterialButton settings = button("Settings", view -> showSettings());
    settings.setTextColor(GREEN);
    settings.setStrokeColorResource(android.R.color.transparent);
    settings.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
    header.addView(settings);
    page.addView(header);

    status = text("Disconnected", 14, true, GREEN);
    status.setPadding(dp(14), dp(11), dp(14), dp(11));
    status.setBackground(rounded(Color.rgb(225, 239, 231), 18));
    LinearLayout.LayoutParams statusLp = matchWrap();
    statusLp.setMargins(0, dp(16), 0, dp(14));
    page.addView(status, statusLp);

    LinearLayout actions = new LinearLayout(this);
    actions.setGravity(Gravity.CENTER);
    MaterialButton connect = button("Connect", view -> requestAdapter());
    MaterialButton scan = button("Scan codes", view -> runScan());
    // Kept in a field because connect, runDiagnosis and the live loop reset its label when they
    // stop live polling.
    liveButton = button("Start live", view -> toggleLive());
    actions.addView(connect, weightedButton());
    actions.addView(scan, weightedButton());
    actions.addView(liveButton, weightedButton());
    page.addView(actions);

    vehicle = text("Connect to identify the vehicle.", 15, false, INK);
    addCard(page, "VEHICLE", vehicle);
    capabilities = text("Supported signals will be discovered automatically.", 14, false, MUTED);
    addCard(page, "AVAILABLE DATA", capabilities);
    codes = text("No code scan yet.", 15, false, INK);
    addCard(page, "TROUBLE CODES", codes);
    health = text("Capture live data to establish a health baseline.", 15, false, INK);
    addCard(page, "SMART HEALTH CHECK", health);
    live = text("Live polling is off.", 15, false, INK);
    addCard(page, "LIVE DATA", live);

    LinearLayout aiContent = new LinearLayout(this);
    aiContent.setOrientation(LinearLayout.VERTICAL);
    symptoms = new EditText(this);
    symptoms.setHint("Describe what the vehicle is doing, when it happens, noises, smells, and recent repairs…");
    symptoms.setMinLines(3);
    symptoms.setTextColor(INK);
    symptoms.setHintTextColor(MUTED);
    symptoms.setPadding(dp(12), dp(10), dp(12), dp(10));
    symptoms.setBackground(rounded(Color.rgb(241, 245, 243), 12));
    aiContent.addView(symptoms, matchWrap());
    MaterialButton analyze = button("Analyze, test & report", view -> runDiagnosis());
    LinearLayout.LayoutParams analyzeLp = matchWrap();
    analyzeLp.setMargins(0, dp(12), 0, dp(8));
    aiContent.addView(analyze, analyzeLp);
    diagnosis = text("Connect and describe the symptoms. Garage AI will plan supported read-only tests, collect additional vehicle data automatically, then produce an evidence-based report.", 15, false, INK);
    aiContent.addView(diagnosis);
    addCard(page, "AI TROUBLESHOOTING", aiContent);

    TextView safety = text("SAFETY  •  Never operate this app while driving. Verify every diagnosis before replacing parts. Stop driving for oil-pressure, overheating, braking, or flashing-MIL warnings.", 12, true, MUTED);
    safety.setPadding(dp(4), dp(8), dp(4), 0);
    page.addView(safety);

    ScrollView scroll = new ScrollView(this);
    // Makes the page fill the screen height even when the content is shorter.
    scroll.setFillViewport(true);
    scroll.addView(page);
    return scroll;
  }

  /**
   * Shows a dialog prefilled with the current units, URL and token; nothing changes until Save,
   * which updates the fields, pushes units into obd, persists, and re-renders so values switch
   * units at once.
   */
  private void showSettings() {
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(22), dp(4), dp(22), 0);
    TextView note = text("Advanced gateway settings. These normally only need to be entered once.", 13, false, MUTED);
    box.addView(note);
    TextView unitsLabel = text("Display units", 14, true, INK);
    unitsLabel.setPadding(0, dp(16), 0, 0);
    box.addView(unitsLabel);
    RadioGroup unitChoices = new RadioGroup(this);
    RadioButton us = new RadioButton(this); us.setText("US (°F, mph, mi, psi)");
    RadioButton metric = new RadioButton(this); metric.setText("Metric (°C, km/h, km, kPa)");
    unitChoices.addView(us); unitChoices.addView(metric);
    (unitSystem == UnitFormatter.System.US ? us : metric).setChecked(true);
    // Exactly one of the two radio buttons starts checked, so Save can derive the system from
    // us.isChecked() alone.
    box.addView(unitChoices);
    EditText url = new EditText(this);
    url.setHint("Gateway URL");
    url.setText(gatewayUrl);
    box.addView(url);
    EditText token = new EditText(this);
    token.setHint("Gateway access token");
    token.setText(gatewayToken);
    token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    box.addView(token);
    new AlertDialog.Builder(this)
        .setTitle("Garage AI settings")
        .setView(box)
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Save", (d, w) -> {
          // Trimmed so stray spaces typed around the URL or token are not saved or sent.
          gatewayUrl = url.getText().toString().trim();
          gatewayToken = token.getText().toString().trim();
          unitSystem = us.isChecked() ? UnitFormatter.System.US : UnitFormatter.System.METRIC;
          obd.setUnitSystem(unitSystem);
          saveSettings();
          // Re-renders the current snapshot so the new unit system shows without waiting for the
          // next poll.
          render(obd.snapshot().copy());
          setStatus("Settings saved");
        })
        .show();
  }

  /**
   * BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API S); on older versions the
   * picker opens directly.
   */
  private void requestAdapter() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
        this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
      bluetoothPermission.launch(Manifest.permission.BLUETOOTH_CONNECT);
    } else chooseAdapter();
  }

  /**
   * Lists only bonded devices, so an adapter must be paired in system settings first; each step
   * that fails ends with a status message instead of a dialog.
   */
  @SuppressWarnings("MissingPermission") private void chooseAdapter() {
    BluetoothAdapter adapter = getSystemService(BluetoothManager.class) == null
        ? null : getSystemService(BluetoothManager.class).getAdapter();
    if (adapter == null) { setStatus("Bluetooth is not available on this phone."); return; }
    if (!adapter.isEnabled()) { setStatus("Enable Bluetooth in Android settings first."); return; }
    Set<BluetoothDevice> bonded = adapter.getBondedDevices();
    if (bonded.isEmpty()) { setStatus("Pair the OBDLink MX in Android Bluetooth settings first."); return; }
    List<BluetoothDevice> devices = new ArrayList<>(bonded);
    // Sorts by name, or by address when the name is null, so the list order stays stable; e.g.
    // names "Vlink" and "OBDLink MX" appear as OBDLink MX first.
    devices.sort(Comparator.comparing(d -> d.getName() == null ? d.getAddress() : d.getName()));
    String[] labels = devices.stream()
        .map(d -> (d.getName() == null ? "Bluetooth device" : d.getName()) + "\n" + d.getAddress())
        .toArray(String[]::new);
    new AlertDialog.Builder(this)
        .setTitle("Choose paired adapter")
        .setItems(labels, (dialog, which) -> connect(devices.get(which)))
        .show();
  }

  /**
   * Connects on the worker and renders twice: once right after connecting with the raw snapshot,
   * and again after the optional VIN decode with the profile filled in.
   */
  @SuppressWarnings("MissingPermission") private void connect(BluetoothDevice device) {
    // Stops any live loop first; otherwise the connect task would wait behind the polling loop on
    // the single worker thread.
    liveRunning = false; liveButton.setText("Start live");
    setStatus("Connecting to " + (device.getName() == null ? device.getAddress() : device.getName()) + "…");
    worker.submit(() -> {
      try {
        obd.connect(device);
        VehicleSnapshot initial = obd.snapshot().copy();
        runOnUiThread(() -> { setStatus("Connected • decoding VIN"); render(initial); });
        // "Unavailable" is the VIN value the snapshot holds when none was read, so no decode
        // request is made in that case.
        if (!initial.vin.equals("Unavailable")) {
          // VIN decoding is best effort; the connection stays usable without it.
          try { obd.snapshot().profile = vehicleDecoder.decode(initial.vin); } catch (Exception decoderFailure) {}
        }
        VehicleSnapshot decoded = obd.snapshot().copy();
        runOnUiThread(() -> { setStatus("Connected • " + decoded.availableSignals.size() + " signals discovered"); render(decoded); });
      } catch (Exception e) {
        // Closes the session on any failure so a half-open connection is not left for the next
        // attempt.
        obd.close(); runOnUiThread(() -> setStatus("Connection failed: " + e.getMessage()));
      }
    });
  }

  private void runScan() {
    setStatus("Reading codes, freeze frame, readiness, and onboard monitor results…");
    worker.submit(() -> {
      // refreshCodes returns the updated snapshot; it is copied on the worker before being passed
      // to the UI thread.
      try { var snap = obd.refreshCodes().copy(); runOnUiThread(() -> { setStatus("Code scan complete • live priorities updated"); render(snap); }); }
      catch (Exception e) { runOnUiThread(() -> setStatus("Scan failed: " + e.getMessage())); }
    });
  }

  /**
   * Flips the live flag: turning it off lets the running loop exit and queues a history save
   * behind it; turning it on starts capture and submits the polling loop.
   */
  private void toggleLive() {
    liveRunning = !liveRunning;
    liveButton.setText(liveRunning ? "Stop live" : "Start live");
    if (!liveRunning) {
      setStatus("Live capture stopped • snapshot retained and baseline updated");
      // Queued on the same worker, so the save runs only after the polling loop has finished its
      // last refresh.
      worker.submit(() -> historyStore.save(obd.snapshot().copy()));
      return;
    }
    obd.beginLiveCapture();
    setStatus("Capturing code-relevant live data and stability statistics…");
    worker.submit(() -> {
      while (liveRunning) {
        try {
          var snap = obd.refreshLive();
          // Compares each new reading with stored history before copying, so the rendered copy
          // includes whatever compare adds to the snapshot.
          historyStore.compare(snap);
          var copy = snap.copy();
          runOnUiThread(() -> render(copy));
          // Waits 650 ms after each refresh, so one cycle lasts the refresh time plus 650 ms.
          Thread.sleep(650);
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
          liveRunning = false;
        } catch (Exception e) {
          // Any other error stops polling and resets the button on the UI thread, since the worker
          // cannot touch views.
          liveRunning = false;
          runOnUiThread(() -> { liveButton.setText("Start live"); setStatus("Live data stopped: " + e.getMessage()); });
        }
      }
    });
  }

  /**
   * Runs plan, then the requested tests, then the final report on the worker; the live loop is
   * stopped first so this task is not stuck queued behind it.
   */
  private void runDiagnosis() {
    liveRunning = false; liveButton.setText("Start live");
    // Persists the URL and token now in use before any network call.
    saveSettings();
    // Read on the UI thread before submitting, because the worker must not read the EditText.
    final String symptomText = symptoms.getText().toString().trim();
    diagnosis.setText("Stage 1 of 3 • AI is reviewing the current evidence and planning additional tests…");
    worker.submit(() -> {
      try {
        var plan = ai.plan(gatewayUrl, gatewayToken, obd.snapshot().copy(), symptomText);
        List<AutomatedTestResult> results = new ArrayList<>();
        // Live capture is restarted only when the plan asks for tests; with an empty plan the code
        // goes straight to the report.
        if (!plan.tests().isEmpty()) obd.beginLiveCapture();
        for (int i = 0; i < plan.tests().size(); i++) {
          var requested = plan.tests().get(i);
          // Copied into per-iteration locals so the UI lambda can capture them; e.g. with three
          // tests the status reads "test 2 of 3" on the second pass.
          int number = i + 1;
          int total = plan.tests().size();
          runOnUiThread(() -> {
            setStatus("Automatic diagnostic test " + number + " of " + total);
            diagnosis.setText("Stage 2 of 3 • " + requested.id().replace('_', ' ') + "\n\nWhy: " + requested.reason());
          });
          // Tests run one after another on this thread, and each result is collected in plan order
          // for the final diagnose call.
          results.add(obd.runAutomatedTest(requested.id()));
          var progress = obd.snapshot().copy();
          runOnUiThread(() -> render(progress));
        }
        // The post-test snapshot is saved to history before the report request, so it is kept even
        // if that request fails.
        historyStore.save(obd.snapshot().copy());
        runOnUiThread(() -> {
          setStatus("Automatic tests complete • preparing diagnosis");
          diagnosis.setText("Stage 3 of 3 • AI is comparing the new test results and preparing the final report…");
        });
        String report = ai.diagnose(gatewayUrl, gatewayToken, obd.snapshot().copy(), symptomText, results);
        runOnUiThread(() -> {
          setStatus("Analyze → test → report complete");
          diagnosis.setText(report);
        });
      } catch (Exception e) {
        // Any failure in planning, testing or reporting ends the workflow here with the error
        // message shown in the diagnosis card.
        runOnUiThread(() -> diagnosis.setText(
            "AI diagnostic workflow failed: " + e.getMessage()
                + "\n\nThe vehicle was not controlled or changed. Open Settings and verify the gateway URL and token."));
      }
    });
  }

  /**
   * Rewrites every card from one snapshot; it is called on the UI thread with copies made on the
   * worker.
   */
  private void render(VehicleSnapshot s) {
    StringBuilder v = new StringBuilder();
    // Title comes from the decoded profile only when decoding succeeded; otherwise a pending label
    // is shown.
    v.append(s.profile.isDecoded() ? s.profile.title() : "Vehicle identity pending").append('\n');
    String engine = s.profile.engineDescription(); if (!engine.isBlank()) v.append(engine).append('\n');
    appendLine(v, "VIN", s.vin); appendLine(v, "Body", s.profile.bodyClass);
    appendLine(v, "Drive", s.profile.driveType); appendLine(v, "Transmission", s.profile.transmission);
    appendLine(v, "ECU", s.ecuName); appendLine(v, "Calibration", s.calibrationId);
    appendLine(v, "Protocol", s.protocol);
    vehicle.setText(v.toString().trim());

    StringBuilder available = new StringBuilder(s.availableSignals.size() + " standardized signals reported by this vehicle");
    if (!s.availableSignals.isEmpty()) {
      // Joins signals as a bullet list; e.g. ["RPM", "Speed"] becomes "• RPM\n• Speed".
      available.append("\n\n• ").append(String.join("\n• ", s.availableSignals));
      available.append("\n\nLive capture automatically prioritizes signals related to the current codes.");
    }
    capabilities.setText(available);

    if (s.codes.isEmpty()) codes.setText("No standardized stored, pending, or permanent powertrain codes reported.");
    else {
      StringBuilder b = new StringBuilder();
      for (Dtc d : s.codes) b.append(d.code()).append("  •  ").append(d.status()).append('\n');
      codes.setText(b.toString().trim());
    }
    StringBuilder h = new StringBuilder();
    // Each finding becomes an upper-case severity line plus its evidence, followed by a blank
    // line.
    for (HealthFinding f : s.findings) h.append(f.severity().toUpperCase(Locale.US)).append(" • ").append(f.title()).append('\n').append(f.evidence()).append("\n\n");
    if (s.readiness.available) {
      h.append("READINESS • MIL ").append(s.readiness.milOn ? "ON" : "OFF").append(" • ECU reports ").append(s.readiness.ecuDtcCount).append(" DTC(s)\n");
      if (!s.readiness.notReady.isEmpty()) h.append("Not ready: ").append(String.join(", ", s.readiness.notReady)).append('\n');
    }
    if (!s.freezeFrame.isEmpty()) h.append("Freeze-frame values captured: ").append(s.freezeFrame.size()).append('\n');
    if (!s.monitorResults.isEmpty()) h.append("Mode 06 onboard tests captured: ").append(s.monitorResults.size()).append('\n');
    // Matches on description text, case-insensitive, and ignores blank descriptions; the misfire
    // section is added only when at least one result matches.
    boolean hasNamedMisfire = s.monitorResults.stream().anyMatch(monitor -> !monitor.description().isBlank()
        && monitor.description().toLowerCase(Locale.US).contains("misfire"));
    if (hasNamedMisfire) {
      h.append("\nFORD MISFIRE MONITORS\n");
      for (MonitorResult m : s.monitorResults) if (!m.description().isBlank() && m.description().toLowerCase(Locale.US).contains("misfire"))
        h.append("• ").append(m.description()).append(": raw ").append(m.value()).append(" (limits ").append(m.minimum()).append("–").append(m.maximum()).append(", ").append(m.passed() ? "PASS" : "FAIL").append(")\n");
    }
    if (!s.historicalTrends.isEmpty()) h.append("\nHISTORICAL DRIFT\n• ").append(String.join("\n• ", s.historicalTrends)).append('\n');
    // An empty builder means no findings, readiness, freeze frame, monitors or trends, so a how-to
    // hint is shown instead.
    health.setText(h.length() == 0 ? "No health assessment yet. Run Scan codes, then capture live data with the engine running." : h.toString().trim());

    if (s.live.isEmpty()) live.setText("No live snapshot yet.");
    else {
      Map<String, List<LiveDatum>> groups = new LinkedHashMap<>();
      // LinkedHashMap keeps the order in which categories first appear; e.g. Engine, Fuel, Engine
      // yields an Engine group with two items, then Fuel.
      for (LiveDatum d : s.live) groups.computeIfAbsent(d.category(), k -> new ArrayList<>()).add(d);
      StringBuilder b = new StringBuilder();
      for (var group : groups.entrySet()) {
        if (b.length() > 0) b.append('\n');
        b.append(group.getKey().toUpperCase(Locale.US)).append('\n');
        for (LiveDatum d : group.getValue()) {
          // Converts each datum to the chosen unit system; a blank unit is left out instead of
          // printing a trailing space.
          var shown = UnitFormatter.display(d, unitSystem);
          b.append(d.label()).append(": ").append(format(shown.value())).append(shown.unit().isBlank() ? "" : " " + shown.unit()).append('\n');
        }
      }
      live.setText(b.toString().trim());
    }
  }
  /**
   * Skips null, blank and "Unavailable" values, so unknown fields simply disappear from the
   * vehicle card.
   */
  private static void appendLine(StringBuilder b, String label, String value) {
    if (value != null && !value.isBlank() && !value.equals("Unavailable")) b.append(label).append(": ").append(value).append('\n');
  }

  /**
   * Values within 0.01 of a whole number print with no decimals, others with two; e.g. 2.004
   * prints "2" and 2.5 prints "2.50".
   */
  private static String format(double n) {
    return Math.abs(n - Math.rint(n)) < 0.01 ? String.format(Locale.US, "%.0f", n) : String.format(Locale.US, "%.2f", n);
  }
  private void setStatus(String message) { status.setText(message); }
  /**
   * commit writes synchronously under the same three keys that onCreate reads back.
   */
  private void saveSettings() {
    getSharedPreferences(SETTINGS, MODE_PRIVATE).edit()
        .putString("endpoint", gatewayUrl).putString("access_token", gatewayToken)
        .putString("unit_system", unitSystem.name()).commit();
  }
  /**
   * Saves on every pause so settings survive the app being killed in the background.
   */
  @Override protected void onPause() { saveSettings(); super.onPause(); }
  /**
   * Clears the live flag, closes the session, then interrupts the worker with shutdownNow so a
   * sleeping poll loop wakes and exits.
   */
  @Override protected void onDestroy() { liveRunning = false; obd.close(); worker.shutdownNow(); super.onDestroy(); }

  /**
   * Wraps content in a rounded white card with a spaced heading and adds it to the page with a 14
   * dp top margin.
   */
  private void addCard(LinearLayout page, String heading, View content) {
    MaterialCardView card = new MaterialCardView(this);
    card.setRadius(dp(18)); card.setCardElevation(dp(1)); card.setCardBackgroundColor(Color.WHITE);
    card.setStrokeColor(Color.rgb(226, 232, 228)); card.setStrokeWidth(dp(1));
    LinearLayout inner = new LinearLayout(this); inner.setOrientation(LinearLayout.VERTICAL);
    inner.setPadding(dp(16), dp(15), dp(16), dp(16));
    TextView h = text(heading, 12, true, GREEN); h.setLetterSpacing(.12f); inner.addView(h);
    LinearLayout.LayoutParams cp = matchWrap(); cp.setMargins(0, dp(8), 0, 0);
    inner.addView(content, cp); card.addView(inner);
    LinearLayout.LayoutParams lp = matchWrap(); lp.setMargins(0, dp(14), 0, 0);
    page.addView(card, lp);
  }
  private MaterialButton button(String label, View.OnClickListener listener) {
    MaterialButton b = new MaterialButton(this); b.setText(label); b.setAllCaps(false);
    b.setTextSize(13); b.setTextColor(Color.WHITE); b.setBackgroundTintList(ColorStateList.valueOf(GREEN));
    b.setCornerRadius(dp(12)); b.setOnClickListener(listener); return b;
  }
  /**
   * Size is passed to setTextSize, whose single-argument form uses scaled sp units.
   */
  private TextView text(String value, int size, boolean bold, int color) {
    TextView v = new TextView(this); v.setText(value); v.setTextSize(size); v.setTextColor(color);
    v.setLineSpacing(0, 1.15f); if (bold) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return v;
  }
  /**
   * Radius is given in dp and converted to pixels here.
   */
  private GradientDrawable rounded(int color, int radius) {
    GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d;
  }
  private LinearLayout.LayoutParams matchWrap() {
    return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  }
  /**
   * Zero width with weight 1 makes the three action buttons share the row equally, each 50 dp tall
   * with 3 dp side margins.
   */
  private LinearLayout.LayoutParams weightedButton() {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(50), 1);
    p.setMargins(dp(3), 0, dp(3), 0); return p;
  }
  /**
   * Converts dp to pixels with the screen density and rounds; e.g. 16 dp at density 2.625 gives 42
   * px.
   */
  private int dp(int n) { return Math.round(n * getResources().getDisplayMetrics().density); }
}
