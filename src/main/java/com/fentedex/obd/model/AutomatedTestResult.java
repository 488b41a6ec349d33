/*
 * Holds the outcome of one automated test and serialises it with snake_case keys, the form
 * diagnose sends as automated_test_results.
 */
package com.fentedex.obd.model;

import org.json.JSONException;
import org.json.JSONObject;

public record AutomatedTestResult(
        String testId,
        String status,
        String observation,
        long durationMs
) {
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("test_id", testId)
                .put("status", status)
                .put("observation", observation)
                .put("duration_ms", durationMs);
    }
}
