/*
 * Holds everything collected from one vehicle session as public mutable fields: identity strings,
 * the vehicle profile, trouble codes, live and freeze-frame values, readiness, monitor results,
 * per-signal statistics, findings and trend notes. copy() builds a second snapshot with new lists
 * and maps, and toJson() flattens the snapshot into one JSON object with snake_case keys.
 */
package com.fentedex.obd.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VehicleSnapshot {
    /**
     * Identity fields start as placeholder text rather than null.
     */
    public String vin = "Unavailable", protocol = "Unknown", adapter = "Unknown", ecuName = "Unavailable", calibrationId = "Unavailable";
    public VehicleProfile profile = new VehicleProfile();
    public final List<Dtc> codes = new ArrayList<>();
    public final List<LiveDatum> live = new ArrayList<>();
    public final List<String> availableSignals = new ArrayList<>();
    public ReadinessStatus readiness = new ReadinessStatus();
    public final List<LiveDatum> freezeFrame = new ArrayList<>();
    public final List<MonitorResult> monitorResults = new ArrayList<>();
    /**
     * Keyed by PID string, such as "010C", which HealthAnalyzer looks up. The linked map keeps
     * insertion order, so the statistics array in toJson follows the order in which signals were
     * first added.
     */
    public final Map<String, SignalStats> signalStats = new LinkedHashMap<>();
    public final List<HealthFinding> findings = new ArrayList<>();
    public final List<String> historicalTrends = new ArrayList<>();

    /**
     * Calls copy() on the profile, readiness and each SignalStats. Elements of the other lists are
     * added by reference, so the two snapshots share those element objects.
     */
    public VehicleSnapshot copy() {
        VehicleSnapshot s = new VehicleSnapshot();
        s.vin = vin; s.protocol = protocol; s.adapter = adapter; s.ecuName = ecuName;
        s.calibrationId = calibrationId; s.profile = profile.copy();
        s.codes.addAll(codes); s.live.addAll(live); s.availableSignals.addAll(availableSignals);
        s.readiness = readiness.copy(); s.freezeFrame.addAll(freezeFrame);
        s.monitorResults.addAll(monitorResults);
        for (final var e : signalStats.entrySet()) s.signalStats.put(e.getKey(), e.getValue().copy());
        s.findings.addAll(findings); s.historicalTrends.addAll(historicalTrends);
        return s;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject()
                .put("vin", vin).put("protocol", protocol).put("adapter", adapter)
                .put("ecu_name", ecuName).put("calibration_id", calibrationId)
                .put("vehicle", profile.toJson());
        JSONArray dtcs = new JSONArray();
        for (final Dtc d : codes) dtcs.put(new JSONObject().put("code", d.code()).put("status", d.status()));
        JSONArray pids = new JSONArray();
        for (final LiveDatum d : live) pids.put(new JSONObject().put("pid", d.pid()).put("label", d.label()).put("category", d.category()).put("value", d.value()).put("unit", d.unit()));
        JSONArray freeze = new JSONArray();
        // Freeze-frame entries leave out the category that live-data entries carry.
        for (final LiveDatum d : freezeFrame) freeze.put(new JSONObject().put("pid", d.pid()).put("label", d.label()).put("value", d.value()).put("unit", d.unit()));
        JSONArray monitors = new JSONArray();
        for (final MonitorResult m : monitorResults) monitors.put(m.toJson());
        JSONArray stats = new JSONArray();
        for (final SignalStats s : signalStats.values()) stats.put(s.toJson());
        JSONArray health = new JSONArray();
        for (final HealthFinding f : findings) health.put(f.toJson());
        // The signal-name and trend lists are written directly as JSON arrays of strings.
        return root.put("dtcs", dtcs).put("live_data", pids).put("available_standard_signals", new JSONArray(availableSignals))
                .put("readiness", readiness.toJson()).put("freeze_frame", freeze)
                .put("mode_06_monitor_results", monitors)
                .put("live_capture_statistics", stats)
                .put("on_device_health_findings", health)
                .put("historical_vehicle_trends", new JSONArray(historicalTrends));
    }
}
