/*
 * Talks to a remote diagnosis service over HTTP in two calls sharing one JSON envelope of phase,
 * vehicle snapshot and symptoms. plan sends phase "plan" and turns the reply into a short list of
 * automated tests, filtered against a fixed allow-list. diagnose sends phase "final" with the
 * results of the tests that were run and renders the returned diagnosis as display text. Both go
 * through post, which throws on any non-2xx status, so callers get either parsed JSON or an
 * exception.
 */
package com.fentedex.obd.ai;

import com.fentedex.obd.model.AutomatedTestResult;
import com.fentedex.obd.model.VehicleSnapshot;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DiagnosticClient {
    /**
     * Only these test ids survive plan; any other id the server proposes is dropped silently
     * rather than raising an error.
     */
    private static final Set<String> ALLOWED_TESTS = Set.of(
            "REFRESH_DIAGNOSTICS", "MISFIRE_MONITOR_REFRESH", "IDLE_STABILITY_SAMPLE",
            "FUEL_AIR_CORRELATION", "TEMPERATURE_CORRELATION", "CHARGING_STABILITY");
    public record RequestedTest(String id, String reason) {}

    public record DiagnosticPlan(String summary, List<RequestedTest> tests) {}

    /**
     * Throws if the reply has no plan object; a missing or non-array tests field gives an empty
     * test list instead.
     */
    public DiagnosticPlan plan(
            String endpoint, String accessToken, VehicleSnapshot snapshot, String symptoms
    ) throws Exception {
        JSONObject body = post(endpoint, accessToken, new JSONObject()
                .put("phase", "plan")
                .put("snapshot", snapshot.toJson())
                .put("symptoms", symptoms));
        JSONObject plan = body.getJSONObject("plan");
        JSONArray raw = plan.optJSONArray("tests");
        List<RequestedTest> tests = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        // Keep at most three distinct, allow-listed tests in the order the server proposed them
        if (raw != null) for (int i = 0; i < raw.length() && tests.size() < 3; i++) {
            JSONObject test = raw.optJSONObject(i);
            if (test == null) continue;
            String id = test.optString("id");
            // seen.add is false for a repeat, so proposals A, A, B, X, C, D with X not allowed
            // yield A, B, C, and D is never examined.
            if (ALLOWED_TESTS.contains(id) && seen.add(id))
                tests.add(new RequestedTest(id, test.optString("reason")));
        }
        return new DiagnosticPlan(plan.optString("reasoning_summary"), tests);
    }

    /**
     * Results are serialised in list order, and an empty list still sends an empty array; a reply
     * without a diagnosis object throws JSONException.
     */
    public String diagnose(
            String endpoint, String accessToken, VehicleSnapshot snapshot, String symptoms,
            List<AutomatedTestResult> results
    ) throws Exception {
        JSONArray tests = new JSONArray();
        for (AutomatedTestResult result : results) tests.put(result.toJson());
        return format(post(endpoint, accessToken, new JSONObject()
                .put("phase", "final")
                .put("snapshot", snapshot.toJson())
                .put("symptoms", symptoms)
                .put("automated_test_results", tests)).getJSONObject("diagnosis"));
    }

    private JSONObject post(String endpoint, String accessToken, JSONObject request) throws Exception {
        HttpURLConnection c =
                (HttpURLConnection) new URL(endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(10000);
        c.setReadTimeout(120000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The key header is sent only for a non-blank token, so a null or empty token produces a
        // request without it.
        if (accessToken != null && !accessToken.isBlank())
            c.setRequestProperty("X-FenteDex-Key", accessToken);
        c.getOutputStream().write(request.toString().getBytes(StandardCharsets.UTF_8));
        int status = c.getResponseCode();
        var stream = status >= 200 && status < 300 ? c.getInputStream() : c.getErrorStream();
        StringBuilder body = new StringBuilder();
        // The error stream is null when the server sent no body
        if (stream != null) {
            try (BufferedReader r =
                         new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                // readLine strips line breaks, so the body is joined into one line, which JSON
                // parsing and the error message tolerate.
                for (String line; (line = r.readLine()) != null; ) body.append(line);
            }
        }
        if (status < 200 || status >= 300) {
            throw new IllegalStateException("AI server error " + status + ": " + body);
        }
        return new JSONObject(body.toString());
    }

    /**
     * optString turns missing fields into empty strings, so the Urgency and Safety lines always
     * print, while the two bullet sections appear only for non-empty arrays.
     */
    private String format(JSONObject d) {
        StringBuilder s = new StringBuilder();
        s.append(d.optString("summary")).append("\n\nUrgency: ")
                .append(d.optString("urgency"));
        JSONArray performed = d.optJSONArray("automated_test_findings");
        if (performed != null && performed.length() > 0) {
            s.append("\n\nAutomatically tested:");
            for (int i = 0; i < performed.length(); i++)
                s.append("\n• ").append(performed.optString(i));
        }
        JSONArray causes = d.optJSONArray("likely_causes");
        if (causes != null) for (int i = 0; i < causes.length(); i++) {
            JSONObject c = causes.optJSONObject(i);
            if (c == null) continue;
            // Numbering follows the array index, so causes [object, 7, object] print as 1. and 3.
            // because the non-object entry is skipped.
            s.append("\n\n").append(i + 1).append(". ")
                    .append(c.optString("cause")).append(" (")
                    .append(c.optString("confidence")).append(")\nEvidence: ")
                    .append(c.optString("evidence"));
        }
        JSONArray manual = d.optJSONArray("remaining_manual_tests");
        if (manual != null && manual.length() > 0) {
            s.append("\n\nTests that require you or a technician:");
            for (int i = 0; i < manual.length(); i++)
                s.append("\n• ").append(manual.optString(i));
        }
        s.append("\n\nSafety: ").append(d.optString("safety_note"));
        return s.toString();
    }
}
