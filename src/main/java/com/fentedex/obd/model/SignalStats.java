/*
 * Accumulates running statistics for one signal without storing samples: add updates the count,
 * the extremes and two sums, from which average and stddev are computed on demand.
 */
package com.fentedex.obd.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignalStats {
    public final String pid;
    public final String label;
    public final String category;
    public final String unit;
    public int count;
    /**
     * Infinite starting extremes let the first add set both; before any add they stay infinite,
     * and toJson then throws because org.json rejects non-finite numbers.
     */
    public double min = Double.POSITIVE_INFINITY;
    public double max = Double.NEGATIVE_INFINITY;
    public double sum;
    public double sumSquares;
    public SignalStats(LiveDatum d) {
        pid = d.pid(); label = d.label(); category = d.category(); unit = d.unit();
    }

    public void add(double v) {
        count++;
        min = Math.min(min, v);
        max = Math.max(max, v);
        sum += v;
        sumSquares += v * v;
    }

    public double average() { return count == 0 ? 0.0 : sum / count; }
    // Population standard deviation from the running sums
    public double stddev() {
        if (count < 2) return 0.0;
        double avg = average();
        // Mean of squares minus squared mean, clamped at zero against rounding; samples 2 and 4
        // give 20/2 - 3*3 = 1, so the result is 1.
        return Math.sqrt(Math.max(0.0, sumSquares / count - avg * avg));
    }

    public SignalStats copy() {
        // The constructor reads only pid, label, category and unit, so the 0 value is ignored.
        SignalStats s = new SignalStats(new LiveDatum(pid, label, category, 0, unit));
        s.count = count;
        s.min = min;
        s.max = max;
        s.sum = sum;
        s.sumSquares = sumSquares;
        return s;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("pid", pid)
                .put("label", label)
                .put("category", category)
                .put("unit", unit)
                .put("samples", count)
                .put("minimum", min)
                .put("maximum", max)
                .put("average", average())
                .put("standard_deviation", stddev());
    }
}
