/*
 * Holds one finding as four strings and maps each onto a JSON key of the same name in toJson.
 */
package com.fentedex.obd.model;

import org.json.JSONException;
import org.json.JSONObject;

public record HealthFinding(
        String severity,
        String title,
        String evidence,
        String confidence
) {
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("severity", severity)
                .put("title", title)
                .put("evidence", evidence)
                .put("confidence", confidence);
    }
}
