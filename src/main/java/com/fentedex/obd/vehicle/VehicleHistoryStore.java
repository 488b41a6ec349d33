/*
 * Keeps a running per-VIN average for a fixed set of signals in private SharedPreferences and
 * flags captures that stray from it. Each VIN maps to a JSON string holding a session count plus
 * one blended baseline per signal. compare reads that record and writes drift messages into the
 * snapshot, while save folds the current averages into it, so calling save first would compare
 * against a baseline already blended with this capture.
 */
package com.fentedex.obd.vehicle;

import android.content.Context;
import android.content.SharedPreferences;

import com.fentedex.obd.model.LiveDatum;
import com.fentedex.obd.model.SignalStats;
import com.fentedex.obd.model.VehicleSnapshot;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stores per-VIN signal baselines on device and reports drift against them.
 */
public final class VehicleHistoryStore {
    /**
     * Keys pick which PIDs are stored and checked; values are absolute drift limits in each
     * signal's units.
     */
    private static final Map<String, Double> THRESHOLDS = Map.of(
        "0106", 8.0, "0107", 8.0, "0108", 8.0, "0109", 8.0, "0142", 0.6
    );

    private final SharedPreferences prefs;
    public VehicleHistoryStore(Context context) { prefs = context.getSharedPreferences("vehicle_health_history", Context.MODE_PRIVATE); }

    public void compare(VehicleSnapshot snapshot) {
        // Cleared first so every early return leaves no stale messages.
        snapshot.historicalTrends.clear();
        if (!valid(snapshot)) return;
        JSONObject old = read(snapshot.vin);
        // Needs at least two saved sessions before any baseline is trusted.
        if (old.optInt("sessions", 0) < 2) return;
        for (Map.Entry<String, Double> entry : THRESHOLDS.entrySet()) {
            SignalStats current = snapshot.signalStats.get(entry.getKey());
            if (current == null || current.count < 3 || !old.has(entry.getKey())) continue;
            double baseline = old.optDouble(entry.getKey());
            double value = current.average();
            // Example: baseline 90 and average 99 give drift +9, which meets the 8.0 limit and is
            // reported.
            double drift = value - baseline;
            if (Math.abs(drift) >= entry.getValue()) {
                snapshot.historicalTrends.add(current.label + String.format(
                    " shifted from a %.1f historical baseline to %.1f %s in this capture (%+.1f). Compare only under similar operating conditions.",
                    baseline, value, current.unit, drift));
            }
        }
    }

    public void save(VehicleSnapshot snapshot) {
        if (!valid(snapshot)) return;
        Map<String, Double> averages = new HashMap<>();
        for (String pid : THRESHOLDS.keySet()) {
            SignalStats stats = snapshot.signalStats.get(pid);
            if (stats != null && stats.count >= 3) averages.put(pid, stats.average());
        }
        // With no qualifying signal, nothing is written and the session count does not grow.
        if (averages.isEmpty()) return;
        try {
            JSONObject old = read(snapshot.vin);
            // Built fresh, so PIDs absent from this capture drop out of the stored record.
            JSONObject next = new JSONObject();
            int sessions = old.optInt("sessions", 0);
            next.put("sessions", sessions + 1);
            for (Map.Entry<String, Double> entry : averages.entrySet()) {
                // Moving average weighted toward the stored baseline.
                double value = sessions == 0 ? entry.getValue() :
                    old.optDouble(entry.getKey(), entry.getValue()) * 0.75 + entry.getValue() * 0.25;
                // Example: stored 90 and new 98 give 90*0.75 + 98*0.25 = 92.
                next.put(entry.getKey(), value);
            }
            prefs.edit().putString(snapshot.vin, next.toString()).apply();
        } catch (Exception ignored) {}
    }

    // Requires a well-formed VIN, a running engine and a warm (or unreported) coolant temperature.
    private boolean valid(VehicleSnapshot snapshot) {
        if (snapshot.vin == null || !snapshot.vin.matches("[A-HJ-NPR-Z0-9]{17}")) return false;
        double rpm = latest(snapshot, "010C");
        double coolant = latest(snapshot, "0105");
        // latest returns 0 when a PID is missing, so coolant 0 counts as unreported and missing
        // rpm fails.
        return rpm > 400 && (coolant == 0 || coolant > 70);
    }
    private static double latest(VehicleSnapshot snapshot, String pid) {
        for (LiveDatum datum : snapshot.live) if (datum.pid().equals(pid)) return datum.value();
        return 0;
    }
    /**
     * Missing or unparsable data yields an empty object, read as zero sessions.
     */
    private JSONObject read(String vin) { try { return new JSONObject(prefs.getString(vin, "{}")); } catch (Exception ignored) { return new JSONObject(); } }
}
