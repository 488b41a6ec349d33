/*
 * Holds one monitor test's raw value and inclusive limits, derives pass/fail and a normalised
 * margin from them, and serialises raw and derived values together.
 */
package com.fentedex.obd.model;

import org.json.JSONException;
import org.json.JSONObject;

public record MonitorResult(
        String monitorId,
        String testId,
        String unitsAndScalingId,
        int value,
        int minimum,
        int maximum,
        String description,
        String displayUnit
) {

    /**
     * Fills description and displayUnit with empty strings so toJson writes strings for both keys.
     */
    public MonitorResult(
            String monitorId,
            String testId,
            String unitsAndScalingId,
            int value,
            int minimum,
            int maximum
    ) {
        this(monitorId, testId, unitsAndScalingId, value, minimum, maximum, "", "");
    }

    public boolean passed() {
        return value >= minimum && value <= maximum;
    }

    // Distance to the nearer limit relative to the allowed range; negative when outside it
    public double marginRatio() {
        // Range is clamped to 1 so equal limits avoid division by zero. With limits 10..30, value
        // 25 gives min(15, 5)/20 = 0.25 and value 35 gives min(25, -5)/20 = -0.25.
        double range = Math.max(1, maximum - minimum);
        return Math.min(value - minimum, maximum - value) / range;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("monitor_id", monitorId)
                .put("test_id", testId)
                .put("units_scaling_id", unitsAndScalingId)
                .put("raw_value", value)
                .put("raw_minimum", minimum)
                .put("raw_maximum", maximum)
                .put("passed", passed())
                .put("margin_ratio", marginRatio())
                .put("vehicle_specific_description", description)
                .put("documented_unit", displayUnit);
    }
}
