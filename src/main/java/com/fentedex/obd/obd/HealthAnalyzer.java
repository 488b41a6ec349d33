/*
 * Turns a snapshot's live values, RPM statistics, monitor results and codes into a list of
 * findings, each with a severity, title, evidence and confidence. Live values are indexed by PID
 * string. A missing PID either skips its check or falls back to a default (RPM 0, speed 0,
 * throttle 100), and these defaults keep the running and idle checks from firing. Checks run in a
 * fixed order, so findings are listed in that order.
 */
package com.fentedex.obd.obd;

import com.fentedex.obd.model.HealthFinding;
import com.fentedex.obd.model.LiveDatum;
import com.fentedex.obd.model.MonitorResult;
import com.fentedex.obd.model.SignalStats;
import com.fentedex.obd.model.VehicleSnapshot;
import com.fentedex.obd.units.UnitFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Conservative on-device heuristics. Missing channels skip their checks instead of causing a diagnosis. */
public final class HealthAnalyzer {
    private HealthAnalyzer() {}

    /**
     * Uses US units for displayed temperatures.
     */
    public static List<HealthFinding> analyze(VehicleSnapshot s) { return analyze(s, UnitFormatter.System.US); }

    public static List<HealthFinding> analyze(VehicleSnapshot s, UnitFormatter.System units) {
        final List<HealthFinding> out = new ArrayList<>();
        final Map<String, Double> v = new HashMap<>();
        // If a PID appears more than once, the later value overwrites the earlier one.
        for (final LiveDatum d : s.live) v.put(d.pid(), d.value());
        final double rpm = v.getOrDefault("010C", 0.0);
        final double speed = v.getOrDefault("010D", 0.0);
        final double throttle = v.getOrDefault("0111", 100.0);
        // With no RPM value, the engine counts as off.
        final boolean running = rpm > 400.0;
        // Engine-off and running states use different lower voltage limits.
        checkLimit(out, v, "0142", running ? 12.5 : 11.8, 15.2, "Charging voltage outside expected range",
                "Electrical voltage was %.2f V with the engine " + (running ? "running" : "off"));
        final Double coolant = v.get("0105");
        // Coolant is in °C. Above 115 is urgent, above 105 up to 115 is a warning, and exactly 105
        // adds nothing.
        if (coolant != null && coolant > 115) out.add(finding("urgent", "Engine temperature is critically high", "Coolant temperature is " + temperature(coolant, units), "high"));
        else if (coolant != null && coolant > 105) out.add(finding("warning", "Engine temperature is elevated", "Coolant temperature is " + temperature(coolant, units), "medium"));
        final Double runtime = v.get("011F");
        // Runtime is in seconds, so 900 means more than 15 minutes running with coolant still
        // below 70 °C.
        if (running && runtime != null && runtime > 900 && coolant != null && coolant < 70)
            out.add(finding("watch", "Engine is warming unusually slowly", "Coolant is " + temperature(coolant, units) + String.format(" after %.0f minutes", runtime / 60.0), "medium"));
        fuelTrim(out, v, "0106", "0107", "Bank 1"); fuelTrim(out, v, "0108", "0109", "Bank 2");
        final SignalStats rpmStats = s.signalStats.get("010C");
        // Needs at least 8 RPM samples averaging between 500 and 1200 with the vehicle nearly
        // stopped and the throttle nearly closed. A standard deviation above 100 raises the
        // severity from watch to warning.
        if (rpmStats != null && rpmStats.count >= 8 && rpmStats.average() > 500 && rpmStats.average() < 1200
                && speed < 3 && throttle < 15 && rpmStats.stddev() > 55) {
            out.add(finding(rpmStats.stddev() > 100 ? "warning" : "watch", "Unstable idle pattern detected",
                    String.format("RPM varied %.0f–%.0f with %.0f rpm standard deviation across %d samples. This can support a misfire, air/fuel, or idle-control fault but does not identify a cylinder.", rpmStats.min, rpmStats.max, rpmStats.stddev(), rpmStats.count), "medium"));
        }
        MonitorResult highestFordMisfire = null;
        for (final MonitorResult m : s.monitorResults) {
            // Matches the "Cylinder " descriptions that FordMode06.enrich writes for TIDs 0B and
            // 0C, and keeps the result with the highest raw value.
            if (m.description().startsWith("Cylinder ") && (m.testId().endsWith("0B") || m.testId().endsWith("0C")) && (highestFordMisfire == null || m.value() > highestFordMisfire.value())) highestFordMisfire = m;
            // A result without a description is named by its monitor and test IDs.
            final String name = m.description().isBlank() ? m.monitorId() + " / " + m.testId() : m.description();
            if (!m.passed()) out.add(finding("warning", "On-board monitor test failed", name + ": ECU raw value " + m.value() + " is outside its raw limit " + m.minimum() + "–" + m.maximum(), "high"));
            else if (m.marginRatio() >= 0 && m.marginRatio() < 0.05) out.add(finding("watch", "On-board monitor result is near its limit", name + " is within 5% of an ECU-reported test limit", "medium"));
        }
        if (highestFordMisfire != null) {
            final String evidence = highestFordMisfire.description() + "; ECU raw result " + highestFordMisfire.value() + ", raw limits " + highestFordMisfire.minimum() + "–" + highestFordMisfire.maximum() + " (" + highestFordMisfire.unitsAndScalingId() + ").";
            // Any raw value above zero makes this a watch rather than normal.
            out.add(finding(highestFordMisfire.value() > 0 ? "watch" : "normal", "Ford cylinder misfire monitor data captured", evidence + " Compare all cylinders and the ECU limits; this result alone does not identify a failed coil or plug.", "high"));
        }
        // Uses the same idle rules as above, but with a lower average-RPM floor of 450 and a
        // requirement that coolant is above 75 °C.
        if (isWarmRoughIdleFord54(s, rpmStats, speed, throttle, coolant)) {
            out.add(finding("watch", "Rough idle may not be a combustion misfire", "On this Ford F-150 5.4L application, Ford service information also directs technicians to compare enhanced VCTDC/VCTDC2 cam-timing data and cylinder-head temperature. Those enhanced PIDs are not part of generic OBD-II.", "medium"));
        }
        if (!s.codes.isEmpty()) out.add(finding("warning", "Diagnostic trouble codes are present", s.codes.size() + " stored, pending, or permanent code entries were reported", "high"));
        // Added only when no other check fired and some live data exists.
        if (out.isEmpty() && !s.live.isEmpty()) out.add(finding("normal", "No clear anomaly in the captured snapshot", "Available standardized values and monitor limits did not cross the app's conservative rules. This does not rule out intermittent or manufacturer-specific faults.", "medium"));
        return out;
    }

    private static void fuelTrim(List<HealthFinding> out, Map<String, Double> v, String st, String lt, String bank) {
        // Both the short-term and long-term trim for the bank must be present.
        if (!v.containsKey(st) || !v.containsKey(lt)) return;
        final double combined = v.get(st) + v.get(lt);
        final String title, evidence; final String severity, confidence;
        // For example, +8 and +14 make +22, a warning about adding fuel. +5 and +9 make +14, a
        // watch. A total of exactly 20 is a watch, and 12 adds nothing.
        if (Math.abs(combined) > 20) { severity = "warning"; title = bank + (combined > 0 ? " is adding substantial fuel" : " is removing substantial fuel"); evidence = String.format("Combined short- and long-term trim is %+.1f%%", combined); confidence = "high"; }
        else if (Math.abs(combined) > 12) { severity = "watch"; title = bank + " fuel correction is elevated"; evidence = String.format("Combined fuel trim is %+.1f%%", combined); confidence = "medium"; }
        else return;
        out.add(finding(severity, title, evidence, confidence));
    }
    private static void checkLimit(List<HealthFinding> out, Map<String, Double> v, String pid, double min, double max, String title, String evidence) { final Double x = v.get(pid); if (x != null && (x < min || x > max)) out.add(finding("warning", title, String.format(evidence, x), "medium")); }
    private static String temperature(double c, UnitFormatter.System units) {
        // Converts the °C reading to the chosen unit system before formatting it to one decimal
        // place.
        final var d = UnitFormatter.display(c, "°C", units);
        return String.format("%.1f %s", d.value(), d.unit());
    }
    private static boolean isWarmRoughIdleFord54(VehicleSnapshot s, SignalStats rpm, double speed, double throttle, Double coolant) {
        // Make, model and engine text are joined and lowercased so the substring checks ignore
        // case. The displacement field is checked as a second way to match 5.4.
        final String identity = (s.profile.make + " " + s.profile.model + " " + s.profile.engineDescription()).toLowerCase();
        return identity.contains("ford") && identity.contains("f-150") && (identity.contains("5.4") || s.profile.displacementLiters.startsWith("5.4"))
                && coolant != null && coolant > 75 && rpm != null && rpm.count >= 8 && rpm.average() > 450 && rpm.average() < 1200
                && speed < 3 && throttle < 15 && rpm.stddev() > 55;
    }
    private static HealthFinding finding(String severity, String title, String evidence, String confidence) { return new HealthFinding(severity, title, evidence, confidence); }
}
