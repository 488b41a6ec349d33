package com.fentedex.obd.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the AI gateway (an AI service that cannot be had here): a plain HTTP server on
 * loopback. It refuses a request whose X-FenteDex-Key is not its token; for "plan" it proposes
 * read-only tests from the posted codes, findings and symptoms; for "final" it builds the report
 * from the posted codes, findings and automated test results.
 */
public final class GatewayStandIn {
    private GatewayStandIn() {}

    /** Returns the gateway URL to enter in Settings. */
    public static String serve(String token) throws IOException {
        return Loopback.serve("/api/diagnose", exchange -> {
            if (!token.equals(exchange.getRequestHeaders().getFirst("X-FenteDex-Key")))
                return new Loopback.Reply(401, "{\"error\":\"invalid access token\"}");
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject snapshot = request.getJSONObject("snapshot");
            JSONObject answer = request.getString("phase").equals("plan")
                    ? new JSONObject().put("plan", plan(snapshot, request.optString("symptoms")))
                    : new JSONObject().put("diagnosis", report(snapshot, request.optString("symptoms"), request.getJSONArray("automated_test_results")));
            return new Loopback.Reply(200, answer.toString());
        });
    }

    private static JSONObject plan(JSONObject snapshot, String symptoms) throws Exception {
        Set<String> codes = new LinkedHashSet<>(each(snapshot, "dtcs", "code"));
        List<String> findings = each(snapshot, "on_device_health_findings", "title");
        JSONArray tests = new JSONArray();
        if (codes.stream().anyMatch(c -> c.startsWith("P030"))) {
            tests.put(test("MISFIRE_MONITOR_REFRESH", "Misfire codes are set: read the cylinder misfire monitors again."));
            tests.put(test("IDLE_STABILITY_SAMPLE", "Misfire codes are set: sample idle speed for instability."));
        }
        if (codes.stream().anyMatch(c -> c.matches("P017[0-5]")))
            tests.put(test("FUEL_AIR_CORRELATION", "Fuel-trim codes are set: sample trims against airflow."));
        if (findings.stream().anyMatch(f -> f.toLowerCase(Locale.US).contains("voltage")))
            tests.put(test("CHARGING_STABILITY", "A voltage finding was reported: sample charging voltage."));
        String said = symptoms.toLowerCase(Locale.US);
        if (said.contains("hot") || said.contains("overheat"))
            tests.put(test("TEMPERATURE_CORRELATION", "The symptoms mention heat: compare the temperatures."));
        if (tests.length() == 0) tests.put(test("REFRESH_DIAGNOSTICS", "Nothing points anywhere yet: read codes and monitors again."));
        return new JSONObject().put("reasoning_summary", codes.size() + " code(s) and " + findings.size()
                + " on-device finding(s) reviewed; " + tests.length() + " read-only test(s) proposed.").put("tests", tests);
    }

    private static JSONObject report(JSONObject snapshot, String symptoms, JSONArray results) throws Exception {
        JSONArray tested = new JSONArray();
        for (int i = 0; i < results.length(); i++) {
            JSONObject r = results.getJSONObject(i);
            tested.put(r.getString("test_id") + " (" + r.getString("status") + "): " + r.getString("observation"));
        }
        Set<String> codes = new LinkedHashSet<>(each(snapshot, "dtcs", "code"));
        List<String> severities = each(snapshot, "on_device_health_findings", "severity");
        JSONArray causes = new JSONArray(), manual = new JSONArray();
        for (String code : codes) {
            String cause = "Fault reported as " + code;
            if (code.matches("P030[1-9]")) {
                cause = "Cylinder " + code.charAt(4) + " misfire: ignition coil, spark plug or injector";
                manual.put("Swap the cylinder " + code.charAt(4) + " ignition coil with a neighbour and see whether the misfire follows it.");
            } else if (code.matches("P017[0-5]")) {
                cause = "Lean mixture: intake vacuum leak or weak fuel delivery";
                manual.put("Smoke-test the intake for vacuum leaks.");
            }
            causes.put(new JSONObject().put("cause", cause).put("confidence", "medium").put("evidence", code + " with " + tested.length() + " automated test(s) run"));
        }
        String urgency = severities.contains("urgent") ? "high: stop driving" : severities.contains("warning") ? "medium: repair soon" : "low";
        return new JSONObject()
                .put("summary", codes.size() + " code(s), " + severities.size() + " finding(s) and " + tested.length()
                        + " automated test(s) reviewed" + (symptoms.isBlank() ? "." : " against: " + symptoms))
                .put("urgency", urgency).put("automated_test_findings", tested).put("likely_causes", causes)
                .put("remaining_manual_tests", manual).put("safety_note", "Only read-only tests were run; the vehicle was not changed.");
    }

    private static JSONObject test(String id, String reason) throws Exception {
        return new JSONObject().put("id", id).put("reason", reason);
    }

    /** The given field of each object in one of the snapshot's arrays. */
    private static List<String> each(JSONObject snapshot, String array, String field) throws Exception {
        List<String> values = new ArrayList<>();
        JSONArray items = snapshot.getJSONArray(array);
        for (int i = 0; i < items.length(); i++) values.add(items.getJSONObject(i).getString(field));
        return values;
    }
}
